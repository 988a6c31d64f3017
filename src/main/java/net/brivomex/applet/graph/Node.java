package net.brivomex.applet.graph;

/**
 * A Node is the basic element of a Graph.
 * It represents a point that possibly maintains a relation to other points.
 *
 * A Node has the following flow control members, used by a Graph to traverse and compute with Nodes: <br>
 *   value: an int used to hold Node specific data <br>
 *   path: a prev pointer used by a Graph to return a path <br>
 *   visited: a boolean used to mark a Node as to whether it has been visited by a Graph function
 */
public class Node {

    /**
     * Same -1 that reset stores in value, meaning not reached.
     */
    public static final int unset = -1;

    public int value;
    /**
     * Predecessor toward the BFS start; inCycle links these into a closed loop.
     */
    public Node path;

    public NodeList adjacent;

    /**
     * Stays set until reset or unmark, so traversals depend on a reset before they start.
     */
    private boolean visited;

    public Node(){
    	adjacent = new NodeList();
        reset();
    }

   /**
    * Sets up a Node for traversal by a Graph.
    */
    public void reset(){
        value = -1;
        path = null;
        visited = false;
    }

   /**
    * The mark method marks this Node as having been visited by a Graph traversal.
    */
    public void mark(){
        visited = true;
    }

   /**
    * The unmark method unmarks this Node.
    */
    public void unmark(){
        visited = false;
    }

   /**
    * The isMarked method is polled by a Graph traversal to determine if this Node has been visited.
    *
    * @return true if this Node has been visited by a previous traversal; false otherwise
    */
    public boolean isMarked(){
        return visited;
    }
}
