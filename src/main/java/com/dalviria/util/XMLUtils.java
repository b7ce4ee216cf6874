/*
 * Converts between XML text and DOM documents. It parses a string into a Document, reads an
 * element's text, and serializes a Document back to a string.
 */
package com.dalviria.util;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class XMLUtils
{
	/**
	 * Returns null when the text does not parse, as a missing or empty file reads.
	 */
	public static Document XMLfromString(String xml)
	{
		try
		{
			// The factory keeps its defaults, so namespaces are not processed and nothing is
			// validated; any parser, configuration or syntax error becomes null.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * The element's text, "" when it has none.
	 */
	public static String getCharacterDataFromElement(Element e)
	{
		return e.getTextContent();
	}

	public static String getStringFromDoc(Document doc) throws TransformerException
	{
		StringWriter writer = new StringWriter();
		// A default Transformer copies the tree unchanged, without indentation, and writes an XML
		// declaration before it.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
		return writer.toString();
	}
}
