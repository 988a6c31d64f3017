/*
 * Graph vertex holding its neighbour list plus scratch state for searches: a distance value, a
 * back-link and a visited flag, which reset restores to unset, null and false.
 */
package net.brivomex.mechanics.graph;

public class Node {
	
	public static final int unset = -1;
	
	public NodeList adjacent;
	
	/* variables used by Breadth-First-Search (BFS) */
	public int value;
	public Node path;
	private boolean visited;
	
	
	public Node() {
		adjacent = new NodeList();
		reset();
		}
	
	public void reset() {
		value = unset;
		path = null;
		visited = false;
		}
	
	public void mark() {
		visited = true;
		}
	
public void unmark() {
	visited = false;
	}
	
	public boolean isMarked() {
		return visited;
		}

}
