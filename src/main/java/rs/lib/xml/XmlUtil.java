/*
 * Static helpers for reading DOM attributes and parsing XML. The attribute readers turn a null
 * element, an absent attribute or an empty value into null, and getFloat returns NaN for anything
 * it cannot parse. The parse methods return null on any failure after printing its stack trace.
 */
package rs.lib.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import rs.lib.Log2;

public class XmlUtil {

	public static final String getAttribute(Element element, String name) {
		String text;
		if (element != null) {
			text = element.getAttribute(name);
		} else {
			text = null;
		}
		// DOM getAttribute returns an empty string for a missing attribute, so both cases become
		// null here.
		if (text != null && text.length() == 0) {
			text = null;
		}
		return text;
	}

	public static String getString(Element element, String name) {
		return getAttribute(element, name);
	}

	public static final float getFloat(Element element, String name) {
		// NaN is the result when the element, the attribute or valid number text is missing; only
		// a parse failure is logged.
		float value = Float.NaN;
		String text = getAttribute(element, name);
		if (element != null && text != null) {
			try {
				value = Float.parseFloat(text);
			} catch (NumberFormatException e) {
				Log2.error("XMLUtil.getNumber(), error parsing integer: " + e.getMessage());
			}
		}
		return value;
	}

	public static Document parseXml(String xmlString) {
		// getBytes encodes with the platform's default charset.
		InputStream stream = new ByteArrayInputStream(xmlString.getBytes());
		return parseXml(stream);
	}

	public static Document parseXml(InputStream stream) {
		Document dom = null;
		try {
			dom = createDocumentBuilderFactory().newDocumentBuilder().parse(stream, "utf-8");
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return dom;
	}

	private static DocumentBuilderFactory createDocumentBuilderFactory()
			throws ParserConfigurationException {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setIgnoringComments(true);
		documentBuilderFactory.setIgnoringElementContentWhitespace(true);
		// Turn off external entity resolution where the parser supports it
		try {
			// A rejected feature skips any remaining setFeature call and is ignored, so the
			// factory is still returned.
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// the parser does not support these features
		}
		return documentBuilderFactory;
	}
}
