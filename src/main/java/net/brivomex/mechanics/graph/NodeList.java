/*
 * ArrayList of nodes with index helpers; firstNode and lastNode throw IndexOutOfBoundsException on
 * an empty list.
 */
package net.brivomex.mechanics.graph;

import java.util.ArrayList;

public class NodeList
extends ArrayList<Node>
{

	public NodeList()
		{
		super();
		}
	
	public void addNode(Node node)
		{
		add(node);
		}
	
	public Node nodeAt(int i)
		{
		return get(i);
		}
	
	public Node firstNode()
		{
		return nodeAt(0);
		}
	
	public Node lastNode()
		{
		return nodeAt(size()-1);
		}

}
