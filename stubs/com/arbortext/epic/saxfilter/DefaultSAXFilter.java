/*
 * Stand-in for the Arbortext host's SAX filter base: a filter in the host's SAX pipeline that
 * passes every event on, unchanged, to the handler after it. Subclasses override the events they
 * change and call super for what they pass on. The host sets the next handler; with none set,
 * events stop here.
 */
package com.arbortext.epic.saxfilter;

import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class DefaultSAXFilter implements ContentHandler
{
	private ContentHandler next;

	/** Sets the handler that the events are passed on to. */
	public void setContentHandler(ContentHandler handler)
	{
		next = handler;
	}

	/** Called by the host with the filter's parameters before a run. */
	public void initFilter(Map parameters) throws Exception
	{
	}

	public void setDocumentLocator(Locator locator)
	{
		if (next != null)
			next.setDocumentLocator(locator);
	}

	public void startDocument() throws SAXException
	{
		if (next != null)
			next.startDocument();
	}

	public void endDocument() throws SAXException
	{
		if (next != null)
			next.endDocument();
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException
	{
		if (next != null)
			next.startPrefixMapping(prefix, uri);
	}

	public void endPrefixMapping(String prefix) throws SAXException
	{
		if (next != null)
			next.endPrefixMapping(prefix);
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
	{
		if (next != null)
			next.startElement(uri, localName, qName, atts);
	}

	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if (next != null)
			next.endElement(uri, localName, qName);
	}

	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (next != null)
			next.characters(ch, start, length);
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
	{
		if (next != null)
			next.ignorableWhitespace(ch, start, length);
	}

	public void processingInstruction(String target, String data) throws SAXException
	{
		if (next != null)
			next.processingInstruction(target, data);
	}

	public void skippedEntity(String name) throws SAXException
	{
		if (next != null)
			next.skippedEntity(name);
	}
}
