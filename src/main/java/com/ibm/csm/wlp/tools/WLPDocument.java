/*
 * Parses an XML file into a DOM with the default JAXP parser. It gives subclasses lookups by tag
 * and attribute name on that DOM, and writes the DOM back over the same file. Parsing happens in
 * the constructor, so a missing or malformed file fails there. Edits made to serverDocument stay
 * in memory until save is called.
 */
package com.ibm.csm.wlp.tools;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * An XML file of the server, parsed into a DOM that can be read, edited and saved back to the file.
 */
public class WLPDocument {
	/**
	 * Subclasses edit this tree in place; save writes out whatever state it holds at that moment.
	 */
	protected Document serverDocument;
	/**
	 * Kept only as the target of save.
	 */
	private File file;

	public WLPDocument(String server_xml) throws ParserConfigurationException, SAXException, IOException {
		this(new File(server_xml));
	}

	public WLPDocument(File server_xml) throws ParserConfigurationException, SAXException, IOException {
		file = server_xml;
		serverDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(server_xml);
	}

	/**
	 * Returns the first element with the tag name, or null when there is none.
	 */
	protected Node getNodeByName(String tagName) {
		NodeList nodes = serverDocument.getElementsByTagName(tagName);
		// When several elements share the tag, the first in document order wins and the rest are
		// ignored.
		return nodes.item(0);
	}

	/**
	 * Returns the value of the attribute, or null when the node has no such attribute.
	 */
	protected String getAttributeByName(Node node, String name) {
		// getAttributes gives null for nodes that are not elements, so node must be an element.
		Node attribute = node.getAttributes().getNamedItem(name);
		if (attribute == null) {
			return null;
		}
		return attribute.getNodeValue();
	}

	/**
	 * Writes the document back to the file that it was loaded from.
	 */
	public void save() throws IOException {
		try {
			// A new transformer on each call; a TransformerException is wrapped so callers handle
			// IOException alone.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(serverDocument), new StreamResult(file));
		} catch (TransformerException e) {
			throw new IOException(e);
		}
	}

}
