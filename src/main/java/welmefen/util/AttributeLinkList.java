/*
 * Stores an element's attributes as a singly linked chain of links, each holding a short key, a
 * name, a value and a DOM attribute node that is built lazily. New attributes are pushed onto the
 * front, so iteration runs newest first, and each lookup walks the chain from first, by key or by
 * name depending on the overload. Changing a value drops the cached node, and the node accessors
 * build a MathMLDOMAttribute bound to element when none is cached. The lookup and mutation methods
 * are synchronized on the list; size, isEmpty, hasAttribute, getFirst and toString are not.
 */
package welmefen.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import welmefen.constants.AttributeConstants;
import welmefen.dom.MathMLDOMAttribute;
import welmefen.parser.mathml.MathMLDictionary;

public class AttributeLinkList {

    private AttributeLink first;
    /**
     * The owner passed to every MathMLDOMAttribute this list creates. It stays null after the
     * no-argument constructor unless setElement is called.
     */
    private Element element;

    public AttributeLinkList() {}

    public AttributeLinkList(Element element) {
        this.element = element;
    }

    /**
     * Copies names and values but not cached nodes, and each copy looks up its key again from its
     * name.
     */
    public AttributeLinkList(AttributeLinkList list) {
        element = list.getElement();

        AttributeLink current = list.getFirst();
        if (current == null) {
            first = null;
        } else {
            while (current != null) {
                AttributeLink newLink =
                    new AttributeLink(current.attName,
                                      current.attValue);
                // Each copy is pushed onto the front, so the new list holds the links in reverse
                // order: a source of {c,b,a} gives {a,b,c}.
                newLink.next = first;
                first = newLink;                    // newLink --> List.first

                current = current.next;
            }
        }
    }

    /**
     * Counts by walking the whole chain, one step per attribute.
     */
    public int size() {
        int size = 0;
        AttributeLink current = first;
        while (current != null) {
            ++size;
            current = current.next;
        }
        return size;
    }

    public boolean isEmpty() {
        return first == null;
    }

    public AttributeLink getFirst() {
        return first;
    }

    public Element getElement() {
        return element;
    }

    public void setElement(Element element) {
        this.element = element;
    }

    public boolean hasAttribute(String name) {
        AttributeLink current = first;
        // find appropriate node
        while (current != null &&
               !(current.attName.equals(name)))
            current = current.next;

        if (current ==
            null)             // not found
            return false;
        else
            return true;
    }

    public synchronized String getAttribute(short key) {
        AttributeLink current = first;
        // find appropriate node
        while (current != null &&
               !(current.attKey == key))
            current = current.next;

        if (current ==
            null)             // not found, return null
            return null;
        else
            return current.attValue;
    }

    public synchronized String getAttribute(String name) {
        AttributeLink current = first;
        // find appropriate node
        while (current != null &&
               !(current.attName.equals(name)))
            current = current.next;

        if (current ==
            null)             // not found, return null
            return null;
        else
            return current.attValue;
    }

    /**
     * When no link has this key, a new link goes to the front with its name taken from
     * AttributeConstants.ATTRIBUTE_NAMES, so key must be a valid index into that table.
     */
    public synchronized void setAttribute(short key, String value) {
        AttributeLink current = first;
        // find appropriate node
        while (current != null &&
               !(current.attKey == key))
            current = current.next;

        if (current ==
            null) {      // not found, then add to start
            AttributeLink newLink = new AttributeLink(key,
                                                      value);
            // set values for this node
            newLink.next = first;
            first = newLink;                    // newLink --> List.first
        } else {
            current.attValue = value;
            // Dropping the cached node makes the next getAttributeNode build a fresh attribute
            // that carries the new value.
            current.attNode = null;
        }
    }

    /**
     * Matches on name only; a new link gets its key from MathMLDictionary.getAttribute.
     */
    public synchronized void setAttribute(String name,
                                          String value) {
        AttributeLink current = first;
        // find appropriate node
        while (current != null &&
               !(current.attName.equals(name)))
            current = current.next;

        if (current ==
            null) {      // not found, then add to start
            AttributeLink newLink =
                new AttributeLink(name,
                                  value);
            // set values for this node
            newLink.next = first;
            first = newLink;                    // newLink --> List.first
        } else {
            current.attValue = value;
            current.attNode = null;
        }
    }

    public synchronized void removeAttribute(short key) {
        AttributeLink current = first;
        // previous trails current by one link so a match further along can be unlinked; a match at
        // the head moves first instead.
        AttributeLink previous = first;
        // find node
        while (current != null &&
               !(current.attKey == key)) {
            previous = current;
            current = current.next;
        }

        if (current == null)             // if it can't be found
            return;
        if (current == first)            // if it's the first one
            first = current.next;        // reassign first
        else
            previous.next = current.next;
    }

    public synchronized void removeAttribute(String name) {
        AttributeLink current = first;
        AttributeLink previous = first;
        // find node
        while (current != null &&
               !(current.attName.equals(name))) {
            previous = current;
            current = current.next;
        }

        if (current == null)             // if it can't be found
            return;
        if (current == first)            // if it's the first one
            first = current.next;        // reassign first
        else
            previous.next = current.next;
    }

    /**
     * Index 0 is the first link. An index of size() or more walks past the end, leaving link null,
     * and the next line throws NullPointerException.
     */
    public synchronized Node getAttributeNode(int index) {
        AttributeLink link = first;
        for (int i = 1; i <= index; i++)
        { link = link.next; }

        // The node is built once and cached on the link, so repeated calls return the same object
        // until the value changes.
        if (link.attNode != null)
        { return link.attNode; }
        else
        {
             MathMLDOMAttribute attr = new MathMLDOMAttribute(element,
                                                              link.attName,
                                                              link.attValue);
             link.attNode = attr;
             return attr;
        }
    }

    public synchronized Node getAttributeNode(String name) {
        AttributeLink current = first;
        // find appropriate node
        while (current != null &&
               !(current.attName.equals(name)))
            current = current.next;

        if (current ==
            null)             // not found, return null
            return null;
        else if (current.attNode != null)
            return current.attNode;
        else
        {
            MathMLDOMAttribute attr = new MathMLDOMAttribute(element,
                                                             current.attName,
                                                             current.attValue);
            current.attNode = attr;
            return attr;
        }
    }

    /**
     * Stores attr itself as the cached node, using its name and value. Returns the node it
     * replaced, built from the old value if none was cached, or null when the name was new.
     */
    public synchronized Node setAttributeNode(Node attr) {
        AttributeLink current = first;
        Node returnNode = null;
        String name = attr.getNodeName();
        String value = attr.getNodeValue();

        // find appropriate node
        while (current != null &&
               !(current.attName.equals(name)))
            current = current.next;

        if (current ==
            null) {      // not found, then add to start
            AttributeLink newLink =
                new AttributeLink(name, value);
            // set values for this node
            newLink.attNode = attr;
            // The value is read from attr only here, so later changes to attr are not copied into
            // attValue.
            newLink.next = first;
            first = newLink;                    // newLink --> List.first
        } else {
            if (current.attNode == null)
            { returnNode = new MathMLDOMAttribute(element, current.attName, current.attValue); }
            else
            { returnNode = current.attNode; }

            current.attValue = value;
            current.attNode = attr;
        }

        return returnNode;
    }

    /**
     * Unlinks the named attribute and returns its node, either the cached one or one built from
     * the removed value; returns null when the name is absent.
     */
    public synchronized Node removeAttributeNode(String name) {
        Node returnNode;
        AttributeLink current = first;
        AttributeLink previous = first;
        // find node
        while (current != null &&
               !(current.attName.equals(name))) {
            previous = current;
            current = current.next;
        }

        if (current == null)             // if it can't be found
            return null;
        if (current == first)            // if it's the first one
            first = current.next;        // reassign first
        else
            previous.next = current.next;

        if (current.attNode == null)
        { returnNode = new MathMLDOMAttribute(element, current.attName, current.attValue); }
        else
        { returnNode = current.attNode; }

        return returnNode;
    }

    /**
     * Returns two parallel arrays in list order, names at index 0 and values at index 1, both of
     * length size().
     */
    public synchronized String[][] getAttributeInfos() {
        int size = size();
        String[] names = new String[size];
        String[] values = new String[size];

        int i = 0;
        AttributeLink current = first;
        while (current != null) {
            names[i] = current.attName;
            values[i] = current.attValue;
            current = current.next;
            ++i;
        }

        String[][] result = new String[2][];
        result[0] = names;
        result[1] = values;
        return result;
    }

    /**
     * Lists the pairs newest first: setting a=1 and then b=2 yields "{b=2,a=1}".
     */
    public String toString() {
        String result = "{";
        AttributeLink current = first;
        while (current != null) {
            result += current.attName;
            result += "=";
            result += current.attValue;
            if (current.next != null)
            { result += ","; }
            current = current.next;
        }
        result += "}";
        return result;
    }

    /**
     * One entry of the chain; attNode stays null until a node accessor builds or receives a node.
     */
    private class AttributeLink {

        short attKey;
        String attName;
        String attValue;
        Node attNode;
        AttributeLink next;

        public AttributeLink(short key, String value) {
            attKey = key;
            attName = AttributeConstants.ATTRIBUTE_NAMES[key];
            attValue = value;
        }

        public AttributeLink(String name, String value) {
            // The key is whatever MathMLDictionary.getAttribute returns for the name, and the
            // key-based methods find this link only by that value.
            attKey = MathMLDictionary.getAttribute(name);
            attName = name;
            attValue = value;
        }
    }
}
