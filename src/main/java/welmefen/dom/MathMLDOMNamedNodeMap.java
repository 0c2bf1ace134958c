package welmefen.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import welmefen.app.Equation;
import welmefen.resources.Messages;
import welmefen.schema.Box;

/**
 * Used to represent the attributes of an Element node.
 */
public class MathMLDOMNamedNodeMap implements NamedNodeMap
{
	// ownerDocument points to the Equation instance
	private Document ownerDocument;

	// points to the Element instance, Box instance in this version
	private Element ownerElement;

	/**
	 * Constructor
	 */
	public MathMLDOMNamedNodeMap(Element elt)
	{
		// The owner document is captured once here and is what setNamedItem compares against by
		// identity.
		ownerDocument = elt.getOwnerDocument();
		ownerElement = elt;
	}

	// DOM Level 1 methods
	/**
	 * The <code>getNamedItem</code> method returns a specified node.
	 * @param name The name of a node to retrieve.
	 * @return A <code>Node</code> (of any type) with the specified name, or 
	 *   <code>null</code> if the specified name did not identify any node in the 
	 *   map.
	 */
	public Node getNamedItem(String name) {
		// The owner element must be a Box, or every accessor in this class throws
		// ClassCastException.
		return ((Box) ownerElement).attributeList.getAttributeNode(name);
	}

	/**
	 * The <code>setNamedItem</code> method adds a node using its 
	 * <code>nodeName</code> attribute.
	 * <br>As the <code>nodeName</code> attribute is used to derive the name which 
	 * the node must be stored under, multiple nodes of certain types 
	 * (those that have a "special" string value) cannot be stored as the names 
	 * would clash. This is seen as preferable to allowing nodes to be aliased.
	 * @param arg A node to store in a named node map. The node will later be 
	 *   accessible using the value of its <code>nodeName</code> attribute. If a 
	 *   node with that name is already present in the map, it is replaced by the 
	 *   new one.
	 * @return If the new <code>Node</code> replaces an existing node with the same 
	 *   name the previously existing <code>Node</code> is returned, 
	 *   otherwise <code>null</code> is returned.
	 * @exception DOMException
	 *   WRONG_DOCUMENT_ERR: Raised if <code>arg</code> was created from a 
	 *   different document than the one that created the <code>NamedNodeMap</code>.
	 *   <br>INUSE_ATTRIBUTE_ERR: Raised if <code>arg</code> is an 
	 *   <code>Attribute</code> object that is already an attribute of another 
	 *   <code>Element</code> object. The DOM user must explicitly clone 
	 *   <code>Attr</code> nodes to re-use them in other elements.
	 */
	public Node setNamedItem(Node arg) throws DOMException {
		// The argument must be a MathMLDOMAttribute, otherwise the casts below throw
		// ClassCastException before any DOMException.
		String message = null;
		// if owner document and owner element values are not set, then set the
		// values to the document/element of the document/element that this
		// attribute was added to.
		if (arg.getOwnerDocument() == null)
			((MathMLDOMAttribute) arg).setOwnerDocument(ownerDocument);
		// Binding unset owners first means a fresh attribute always passes both checks below. Only
		// an attribute already bound to another document or element is rejected.
		if (((MathMLDOMAttribute) arg).getOwnerElement() == null)
			((MathMLDOMAttribute) arg).setOwnerElement(ownerElement);


		// Identity comparison, not equals.
		if (arg.getOwnerDocument() != ownerDocument) {
			message = Messages.getString("The argument node was created from a different document.");
			throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, message);
		}

		// if the owner element of the attribute is not NULL yet, but it is
		// trying to be added to another element map, thats inuse, not
		// allowed.
		// If it's in use by some other DOM interface, then you can't add it.
		if (((MathMLDOMAttribute) arg).getOwnerElement() != ownerElement) {
			// This fires when the attribute was bound to a different element earlier. That binding
			// is kept, so the caller has to clone the attribute.
			message = Messages.getString("The argument is already an attribute of another element.")+" "+
		              Messages.getString("To re-use it, you must explicitly clone it first.");
			throw new DOMException(DOMException.INUSE_ATTRIBUTE_ERR, message);
		}

		((Equation) ownerDocument).setTainted(true);
		// The equation is marked tainted before the store, even when the new node replaces one
		// with the same name.
		return ((Box) ownerElement).attributeList.setAttributeNode(arg);
	}

	/**
	 * The <code>removeNamedItem</code> method removes a node specified by name.
	 * @param name The name of a node to remove.
	 * @return The node removed from the map.
	 * @exception DOMException
	 *   NOT_FOUND_ERR: Raised if there is no node named <code>name</code> in the 
	 *   map.
	 */
	public Node removeNamedItem(String name) throws DOMException {
		Node returnNode;
		// A null result means no attribute had that name. The equation is marked tainted only when
		// something was actually removed.
		returnNode = ((Box) ownerElement).attributeList.removeAttributeNode(name);
		if (returnNode != null) {
			((Equation) ownerDocument).setTainted(true);
			return returnNode;
		} else {
			String message = Messages.getString("There is no item with the specified name.");
			throw new DOMException(DOMException.NOT_FOUND_ERR, message);
		}
	}

	/**
	 * The <code>item</code> method returns the <code>index</code>th item in the 
	 * map.
	 * @param index Index into the map.
	 * @return The node at the <code>index</code>th position in the map.
	 */
	public Node item(int index) {
		return ((Box) ownerElement).attributeList.getAttributeNode(index);
	}

	/**
	 * The number of nodes in this map. The range of valid child node indices is 
	 * <code>0</code> to <code>length-1</code> inclusive.
	 */
	public int getLength() {
		return ((Box) ownerElement).attributeList.size();
	}

	// DOM Level 2

	/**
	 * Namespaces are not supported; always returns <code>null</code>.
	 */
	public Node getNamedItemNS(String namespaceURI, String localName) {
		return null;
	}

	/**
	 * Namespaces are not supported; the node is not stored and
	 * <code>null</code> is always returned.
	 */
	public Node setNamedItemNS(Node arg) throws DOMException {
		// The node is dropped silently, so namespaced callers must use setNamedItem to store
		// anything.
		return null;
	}

	/**
	 * Namespaces are not supported; nothing is removed and
	 * <code>null</code> is always returned.
	 */
	public Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException {
		return null;
	}
}
