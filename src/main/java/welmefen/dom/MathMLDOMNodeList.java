package welmefen.dom;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * NodeList facilities.
 */

public class MathMLDOMNodeList implements NodeList 
{
	private Vector<Node> nodelist;
	/**
	 * Updated only by addNode. getLength reads the vector directly, so prefer it.
	 */
	public int length;

	/**
	 * Constructor
	 */
	public MathMLDOMNodeList() 
	{
		nodelist = new Vector<Node>();
	}

	/**
	 * Gets the number of <code>Node</code>s in the list. The range of valid 
	 * child node indices is 0 to <code>length-1</code> inclusive. 
	 * @return The length of the list of nodes
	 */
	public int getLength() 
	{
		return nodelist.size();
	}

	/**
	 * Returns the <code>index</code>th item in the collection. If 
	 * <code>index</code> is greater than or equal to the number of nodes in the 
	 * list, this returns <code>null</code>.
	 * @param index Index into the collection.
	 * @return The node at the <code>index</code>th position in the 
	 *   <code>NodeList</code>, or <code>null</code> if that is not a valid 
	 *   index.
	 */
	public Node item(int index) 
	{
		// Negative indices return null as well, instead of throwing.
		if (index < 0 || index >= nodelist.size())
			return null;
		return nodelist.elementAt(index);
	}

	/**
	 * Add a new node to the node list. The first node is stored at index 0.
	 * @param n The node to add to the list
	 */
	public void addNode(Node n) 
	{
		nodelist.addElement(n);
		// Keeps the public field equal to the node count after each add.
		length = nodelist.size();
	}
}

// end of MathMLDOMNodeList.java
