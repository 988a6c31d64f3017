/*
 * Undirected graph whose searches leave their results in the nodes: BFS gives each reached node
 * its hop count and a path link one step back toward the start. inCycle runs BFS between pairs of
 * a node's neighbours and closes the shortest route into a loop of path links. getCycles follows
 * those loops to collect rings, and inSameCycle merges rings into ring systems. Every search
 * resets or overwrites node marks, values and links, so path data holds only until the next
 * search.
 */
package net.brivomex.mechanics.graph;

import java.util.ArrayList;

import net.brivomex.applet.misc.FIFOStack;

public class Graph {
	
	protected NodeList nodes;
	private FIFOStack<Node> queue;
	
	
	/* Constructor */
	
	public Graph() {
		nodes = new NodeList();
		queue = new FIFOStack<Node>();
		}
	
	
	/* Methods */
	
	public void addNode(Node node) {
		nodes.addNode(node);
		}
	
	public void addEdge(Node a, Node b) {
		// The edge goes into both adjacency lists; adding the same pair twice leaves duplicate
		// entries.
		a.adjacent.addNode(b);
		b.adjacent.addNode(a);
		}
	
	private void resetNodes()
		{
		int i, len = nodes.size();
		for (i = 0; i < len; i++)
			nodes.nodeAt(i).reset();
		}
	
	public int BFS(Node start, Node end) {
		return BFS(start, end, true);
		}
	
	/**
	 * With resetNodes false, nodes already marked are never queued, which is how callers keep
	 * nodes out of the search. Returns the hop count to end, or -1 when end is never seen.
	 */
	public int BFS(Node start, Node end, boolean resetNodes) {
		Node current, adj;
		int i, len;
		
		if (resetNodes) resetNodes();
		
		/* Breadth-First-Search */
		
		start.value = 0;
		start.mark();
		queue.clear();
		queue.push(start);
		while (!queue.isEmpty())
			{
			current = queue.pop();
			current.mark();
			
			/* check each adjacent node to current
			 * (if the adjacent node is == end, we are done) */
			
			len = current.adjacent.size();
			for (i = 0; i < len; i++)
				{
				adj = current.adjacent.nodeAt(i);
				/* add adjacent node to queue */
				if (!adj.isMarked())
					{
					adj.value = current.value + 1;
					adj.path = current;
					adj.mark();
					queue.push(adj);
					}
				/* check if adjacent node == end */
				if (adj == end)
					{
					return adj.value;
					}
				}
			
			}
		
		return -1;
		}
	
	/**
	 * Tries each pair of neighbours of start, skipping a neighbour whose only neighbour is start,
	 * and runs BFS between them with start pre-marked so the route cannot pass through start. The
	 * shortest route of len bonds plus start closes a ring of len + 2 nodes; e.g. a triangle S, A,
	 * B gives len 1 for pair (A, B), a ring of three.
	 */
	public boolean inCycle(Node start) {
		Node A,B;
		int i,j,n;
		int min = -1;
		int mi=0, mj=0;
		
		n = start.adjacent.size();
		for (i = 0; i < n; i++)
			{
			for (j = 0; j < i; j++)
				{
				A = start.adjacent.nodeAt(i);
				B = start.adjacent.nodeAt(j);
				if ((A.adjacent.size() == 1) || (B.adjacent.size() == 1))
					{
					continue;
					}
				resetNodes();
				start.mark();
				int len = BFS(A, B, false);
				if (len > 0)
					{
					if ((len < min) || (min == -1))
						{
						min = len;
						mi = i;
						mj = j;
						}
					}
				}
			}
		if (min > 0)
			{
			/* since path given to are adjacent to the current atom,
			 * we add the current atom to that path. */
			A = start.adjacent.nodeAt(mi);
			B = start.adjacent.nodeAt(mj);
			// The best search is repeated because later pairs overwrote the path links; B's chain
			// then leads back to A, and the two assignments close the loop start, B, ..., A,
			// start.
			resetNodes();
			start.mark();
			BFS(A, B, false);
			A.path = start;
			start.path = B;
			return true;
			}
		return false;
		}
	
	public boolean inSameCycle(Node a, Node b) {
		ArrayList<ArrayList<Node>> cycles = getCycles();
		mergeCycles(cycles);
		
		// Rings are recomputed and merged on every call, which also overwrites the nodes' search
		// state.
		for (int i = 0; i < cycles.size(); i++) {
			ArrayList<Node> atoms = cycles.get(i);
			if (atoms.contains(a) && atoms.contains(b)) return true;
			}
		return false;
		}
	
	public  ArrayList<ArrayList<Node>> getCycles() {
		ArrayList<ArrayList<Node>> cycles = new ArrayList<ArrayList<Node>>();
		ArrayList<Node> cycle;
		Node current;
		int n,i,j;
		boolean inCycle;
		
		n = nodes.size();
		for (i = 0; i < n; i++)
			{
			current = nodes.nodeAt(i);
			/* only analyze atom once */
			inCycle = false;
			for (j = 0; j < cycles.size(); j++)
				if (((ArrayList)cycles.get(j)).contains(current))
					{
					inCycle = true;
					}
			if (inCycle)
				 continue;
			// inCycle leaves current's loop of path links in place, so the do-while walks it until
			// it returns to the starting node.
			if (inCycle(current))
				{
				cycle = new ArrayList<Node>();
				do
					{
					cycle.add(current);
					current = current.path;
					} while (current != nodes.nodeAt(i));
				cycles.add(cycle);
				}
			}
		
		return cycles;
		}
	
	/**
	 * Each ring that shares a node with an earlier entry takes in that entry's nodes, so the last
	 * ring of each fused system holds the whole system.
	 */
	private void mergeCycles(ArrayList<ArrayList<Node>> cycles) {
		int n = cycles.size();
		for (int i = 0; i < n; i++)
			{
			for (int j = 0; j < i; j++)
				{
				ArrayList<Node> atomsA = cycles.get(i);
				ArrayList<Node> atomsB = cycles.get(j);
				for (int a = 0; a < atomsA.size(); a++)
					if (atomsB.contains(atomsA.get(a)))
						{
						ArrayList<Node> merged = new ArrayList<Node>(atomsA.size() + atomsB.size());
						for (int m = 0; m < atomsA.size(); m++)
							if (!merged.contains(atomsA.get(m)))
								merged.add(atomsA.get(m));
						for (int m = 0; m < atomsB.size(); m++)
							if (!merged.contains(atomsB.get(m)))
								merged.add(atomsB.get(m));
						// Entry i becomes the union, so its comparisons with later j use the grown
						// set; e.g. [1,2,3] and [3,4,5] turn entry 1 into [3,4,5,1,2]. The break
						// ends the node scan at the first shared node.
						cycles.set(i, merged);
						break;
						}
				}
			}
		}

}
