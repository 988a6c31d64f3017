package net.brivomex.applet.graph;

import java.util.ArrayList;

import net.brivomex.applet.misc.FIFOStack;

/**
 * A Graph is an abstract structure used to apply mathematical concepts to problems such as molecular
 * structure and conformation.
 *
 * A Graph is a collection of Nodes.
 * @see Node
 */
public class Graph {

    /**
     * Shared by every BFS call and cleared at its start, so traversals must not overlap.
     */
    private FIFOStack<Node> queue;
    protected NodeList nodes;
	private ArrayList<Cycle> cycles;
	/**
	 * Cleared by every node or edge change; set only once getCycles has rebuilt the list.
	 */
	private boolean areCyclesCached;

    public Graph(){
        nodes = new NodeList();
		cycles = new ArrayList<Cycle>();
        queue = new FIFOStack<Node>();
		areCyclesCached = false;
    }

    public void addNode(Node n){
        nodes.addNode(n);
        areCyclesCached = false;
    }

    public void addEdge(Node n1, Node n2){
        n1.adjacent.addNode(n2);
        n2.adjacent.addNode(n1);
        areCyclesCached = false;
    }

    public boolean removeNode(Node n){
        for(int i=0;i<nodes.size();i++){
            Node m = nodes.get(i);
            if(m.adjacent.contains(n))
                m.adjacent.remove(n);
        }
        areCyclesCached = false;
        return nodes.remove(n);
    }

    public boolean removeEdge(Node n1, Node n2){
        if(n1.adjacent.contains(n2) && n2.adjacent.contains(n1)){
            n1.adjacent.remove(n2);
            n2.adjacent.remove(n1);
        }
        else
            return false;
        areCyclesCached = false;
        return true;
    }

    private void resetNodes(){
        int nodeCount = nodes.size();
        for(int i=0;i<nodeCount;i++)
            nodes.nodeAt(i).reset();
    }

    public int BFS(Node start, Node end){
        return BFS(start, end, true);
    }

    /**
     * Performs a breadth-first traversal of the graph from the start node to the end node.
     * As the graph is traversed, the distance for each node from the start and its path back to
     * the start is set.  The return value is the path length (or -1 if none found).
     * @param start the Node to begin the traversal
     * @param end the Node to stop the traversal
     * @param reset whether to reset all nodes before the traversal
     * @return the path length (or -1 if none found)
     */
    public int BFS(Node start, Node end, boolean reset){
        // With reset false, nodes marked beforehand stay blocked; inCycle uses this to keep paths
        // away from n.
        if(reset) resetNodes();

        start.value = 0;
        queue.clear();
        queue.push(start);

        while(queue.isEmpty() == false){
            Node v = queue.pop();
            v.mark();
            int adjCount = v.adjacent.size();
            for(int i=0; i<adjCount; i++){
                Node n = v.adjacent.nodeAt(i);
                if( n.isMarked() == false){
                    n.mark();
                    n.value = v.value + 1;
                    n.path = v;
                    queue.push(n);
                }
                // Stops the first time end is seen as a neighbour and returns its stored distance.
                if(n == end)
                    return n.value;
                }
        }

        return -1;
    }

    /**
     * Determines if the given node belongs to a cycle in the graph.
     * As the method checks for inclusion in a cycle, the nodes on the shortest path belonging to
     * the cycle have the path member set.
     * @param n the Node to check
     * @return true or false
     */
    public boolean inCycle(Node n){

		// if we already know the rings in this molecule, can take a shortcut
		if(areCyclesCached){
			// Uses the cycles from the last getCycles; no path pointers are set on this branch.
			for(int i = 0; i < cycles.size(); i++){
				Cycle cycle = cycles.get(i);
				if(cycle.contains(n)){
					return true;
				}
			}
			return false;
		}

		// For each pair of neighbours, finds the shortest path between them that avoids n; that
		// path plus the two edges through n is a cycle. Example: in a six-node ring the two
		// neighbours are joined by a 4-edge path.
		int size = n.adjacent.size();
        int i,j;
        int iIdx = 0, jIdx = 0;
        int shortestPath = -1;
        int pathLength;

        for(i = 0; i<size; i++){
            for(j=0; j<i; j++){
                Node m1 = n.adjacent.nodeAt(i);
                Node m2 = n.adjacent.nodeAt(j);

				// A neighbour whose only neighbour is n cannot lie on a cycle through n.
				if(m1.adjacent.size() == 1 || m2.adjacent.size() == 1) continue;

                // Fresh state per pair, with n marked so no path passes through it.
                resetNodes();
                n.mark();

                pathLength = BFS(m1, m2, false);

                // Ignores -1 (no path) and keeps the pair with the shortest path.
                if(pathLength > 0 && (pathLength < shortestPath || shortestPath == -1)){
                    shortestPath = pathLength;
                    iIdx = i;
                    jIdx = j;
                }
            }
        }

        if(shortestPath > 0){
            Node m1 = n.adjacent.nodeAt(iIdx);
            Node m2 = n.adjacent.nodeAt(jIdx);

            // Repeats the best pair's traversal because later pairs overwrote the path pointers.
            resetNodes();
            n.mark();

            BFS(m1, m2, false);

            // the path must circle back around
            m1.path = n;
            n.path = m2;

            return true;
        }
        else
            return false;
    }

	/**
	 * Determines if two atoms are in the same cycle in the graph.
	 * @param n1 the Node to check
	 * @param n2 the Node to check
	 * @return true or false
	 */
	public boolean inSameCycle(Node n1, Node n2){
		// find all cycles in the graph
		this.cycles = getCycles();
		for(int i = 0; i < cycles.size(); i++){
			Cycle cycle = cycles.get(i);
			if(cycle.contains(n1) && cycle.contains(n2)) return true;
		}
		return false;
	}

	/**
	 * Returns an ArrayList of all Cycles in the molecule.
	 * @return the ArrayList of Cycles
	 */
	public ArrayList<Cycle> getCycles(){
		// The same list instance is returned and later cleared and refilled, so callers see it
		// change.
		if(areCyclesCached){
			return cycles;
		}
		cycles.clear();
		int size = nodes.size();
		for(int i = 0; i < size; i++){
			Node n = nodes.nodeAt(i);
			// A node already in a found cycle starts no new search, so each cycle is found once,
			// from its first uncovered member.
			boolean isInPartialSolution = false;
			for(int j = 0; j < cycles.size(); j++){
				if(cycles.get(j).contains(n)){
					isInPartialSolution = true;
				}
			}
			if(!isInPartialSolution && inCycle(n)){
				Cycle cycle = new Cycle();
				Node current = n;
				// Walks the loop of path pointers that inCycle just closed, ending back at n.
				do {
					cycle.add(current);
					current = current.path;
				} while(current != n);
				cycles.add(cycle);
			}
		}
		mergeCycles();
		for(int i = 0; i < cycles.size(); i++){
			Cycle cycle = cycles.get(i);
			cycle.centralityIndex = calculateCentralityIndex(cycle);
		}
		areCyclesCached = true;
		return cycles;
	}

	private void mergeCycles(){
		// Size is fixed first, so composites appended here are not compared again. Each
		// overlapping pair adds one composite and the originals remain. Example: two 6-cycles
		// sharing 2 nodes give a 10-node composite.
		int size = cycles.size();
		for(int i = 0; i < size; i++){
			for(int j = 0; j < i; j++){
				Cycle cycle1 = cycles.get(i);
				Cycle cycle2 = cycles.get(j);
				for(int k = 0; k < cycle1.size(); k++){
					if(cycle2.contains(cycle1.get(k))){
						// the cycles share a node, so add a non-unique "composite" cycle containing both
						Cycle mergedCycle = new Cycle(cycle1.size() + cycle2.size());
						mergedCycle.unique = false;
						// copy the members of the old cycles unless they were encountered already
						for(int l = 0; l < cycle1.size(); l++){
							if(!mergedCycle.contains(cycle1.get(l))){
								mergedCycle.add(cycle1.get(l));
							}
						}
						for(int l = 0; l < cycle2.size(); l++){
							if(!mergedCycle.contains(cycle2.get(l))){
								mergedCycle.add(cycle2.get(l));
							}
						}
						cycles.add(mergedCycle);
						break;
					}
				}
			}
		}
	}
	
	private double calculateCentralityIndex(Cycle cycle){

		double numerator = 0;
		// for each node of the cycle...
		for(int i = 0; i < cycle.size(); i++){
			Node n = cycle.get(i);
			// for each cycle in the set...
			for(int j = 0; j < cycles.size(); j++){
				Cycle c = cycles.get(j);
				if(cycle != c && c.contains(n)){
					numerator++;
				}
			}
		}
		
		// Average number of other cycles each member belongs to. Example: 6 members, two of them
		// in 2 other cycles each, gives 4/6 ≈ 0.67.
		return numerator / cycle.size();
	}
	
	/**
	 * Nodes of one cycle; unique is false for composites made by mergeCycles.
	 */
	public static class Cycle extends ArrayList<Node> {
		
		private double centralityIndex = 0;
		private boolean unique;

		public Cycle(){
			this.unique = true;
		}

		public Cycle(int initialSize){
			super(initialSize);
			this.unique = true;
		}
		
		public boolean isUnique() {
			return this.unique;
		}
		
		public double getCentralityIndex() {
			return this.centralityIndex;
		}

	}
}
