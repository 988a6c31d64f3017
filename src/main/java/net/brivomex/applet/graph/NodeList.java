package net.brivomex.applet.graph;

import java.util.ArrayList;

/**
 * A NodeList wraps an ArrayList, specialized for use as a collection of Nodes or Node pointers.
 * @see java.util.ArrayList
 */
public class NodeList extends ArrayList<Node> {

    public NodeList(){ }

    public void addNode(Node n){
        super.add(n);
    }

    public Node nodeAt(int i){
        return get(i);
    }

    /**
     * firstNode and lastNode throw IndexOutOfBoundsException on an empty list.
     */
    public Node firstNode(){
        return get(0);
    }

    public Node lastNode(){
        return get(super.size() - 1);
    }
}
