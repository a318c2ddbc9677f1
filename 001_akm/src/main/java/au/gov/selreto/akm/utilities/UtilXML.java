/*
 * Keeps a single DOM document per instance and maps named values onto it, as attributes or as
 * child element text, converting byte arrays, big integers and xs:dateTime values to and from
 * text. Readers go through getString, which returns null for anything absent, so each typed getter
 * returns null too. Writers go through setValue, which ignores null values and reuses or creates
 * the child element through setElement. setElement with a null parent creates the document lazily,
 * so a document can be built from nothing or loaded with setDOM first. Date writers and readers
 * keep the timezone offset apart, so a value can be read in UTC and written back at its original
 * offset.
 */
package au.gov.selreto.akm.utilities;

import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds one XML document and reads and writes its values. A name starting with "@" is an
 * attribute, any other name a child element whose text is the value. Binary values are Base64,
 * dates xs:dateTime.
 */
public class UtilXML {

	/**
	 * Matches the timezone suffix at the very end of the text. A value ending in "+10:00" yields
	 * "+10:00", one ending in "Z" yields "Z", and one with no suffix yields no match.
	 */
	private static final Pattern OFFSET = Pattern.compile("(Z|[+-]\\d{2}:\\d{2})$");

	/** Default namespace of a document built here. */
	private final String m_namespace;

	/**
	 * Null until setDOM parses a document or setElement builds one; clearDOM puts it back to null.
	 */
	private Document m_doc = null;

	public UtilXML(String namespace) {
		m_namespace = namespace;
	}

	/**
	 * Parses the stream into the document; input that is not XML throws IllegalArgumentException.
	 */
	public void setDOM(InputStream in) {
		try {
			// Uses a default factory, which is not namespace-aware, so node names are compared as
			// written, prefix included.
			m_doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (Exception e) {
			throw new IllegalArgumentException("The XML could not be read: " + e.getMessage(), e);
		}
	}

	public void clearDOM() {
		m_doc = null;
	}

	/**
	 * The document as XML text, or "" when there is none.
	 */
	@Override
	public String toString() {
		if (m_doc == null) return "";
		try {
			StringWriter out = new StringWriter();
			// Uses an identity transformer, so the tree is serialised as it stands, with no
			// indentation added.
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(m_doc), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new IllegalStateException("The XML could not be written", e);
		}
	}

	/**
	 * First child element of parent (of the document when parent is null) with that name.
	 */
	public Node findNode(Node parent, String name) {
		if (m_doc == null) return null;
		// Looks only at direct children, not at deeper descendants.
		NodeList nodes = (parent == null ? m_doc : parent).getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE && nodes.item(i).getNodeName().equals(name)) {
				return nodes.item(i);
			}
		}
		return null;
	}

	/**
	 * Unlike findNode, this matches elements at any depth below element, in document order.
	 */
	public NodeList getNodes(Element element, String name) {
		return element.getElementsByTagName(name);
	}

	/**
	 * The attribute or child element text, null when absent.
	 */
	public String getString(Node node, String name) {
		// A Document node is not an Element, so a null or document-level node gives null.
		if (!(node instanceof Element)) return null;
		if (name.startsWith("@")) {
			Element e = (Element) node;
			// Checks hasAttribute first because getAttribute returns an empty string for a missing
			// attribute, and this method has to report absence as null.
			return e.hasAttribute(name.substring(1)) ? e.getAttribute(name.substring(1)) : null;
		}
		Node child = findNode(node, name);
		// getTextContent joins the text of every descendant, so a child element that has its own
		// children returns all of their text run together.
		return child == null ? null : child.getTextContent();
	}

	public byte[] getBytes(Node node, String name) {
		String value = getString(node, name);
		return value == null ? null : Base64.decode(value);
	}

	public BigInteger getBigInteger(Node node, String name) {
		String value = getString(node, name);
		// The text is trimmed because pretty-printed XML can surround the digits with whitespace,
		// which the BigInteger constructor rejects.
		return value == null ? null : new BigInteger(value.trim());
	}

	/**
	 * The stored xs:dateTime as written, with its own timezone.
	 */
	public XMLGregorianCalendar getDateLocal(Node node, String name) {
		String value = getString(node, name);
		// The factory keeps the offset found in the text, and a value without one gets no
		// timezone.
		return value == null ? null : datatypes().newXMLGregorianCalendar(value.trim());
	}

	/**
	 * The stored xs:dateTime moved to UTC.
	 */
	public XMLGregorianCalendar getDateUTC(Node node, String name) {
		XMLGregorianCalendar date = getDateLocal(node, name);
		// normalize converts the value to UTC, so a time stored at +10:00 comes back ten hours
		// earlier with a "Z" zone.
		return date == null ? null : date.normalize();
	}

	/**
	 * The timezone text of the stored xs:dateTime ("Z" or "+hh:mm"), null when it has none.
	 */
	public String getDateOffset(Node node, String name) {
		String value = getString(node, name);
		if (value == null) return null;
		// The text is trimmed before matching so that trailing whitespace does not hide the suffix
		// anchored at the end.
		Matcher m = OFFSET.matcher(value.trim());
		return m.find() ? m.group(1) : null;
	}

	public Element setElement(Node parent, String name) {
		return setElement(parent, name, null);
	}

	/**
	 * Returns the child element with that name (and, when id is given, that id attribute),
	 * creating it when there is none. A null parent means the document element.
	 */
	public Element setElement(Node parent, String name, String id) {
		// With a null parent the element belongs at document level, and the document is created if
		// none exists yet.
		if (parent == null) {
			if (m_doc == null) {
				try {
					m_doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
			parent = m_doc;
		}
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			// The first matching child is reused, so calling this twice with the same name and id
			// returns the same element instead of adding a second one.
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)
					&& (id == null || id.equals(((Element) n).getAttribute("id")))) {
				return (Element) n;
			}
		}
		Element e = m_doc.createElement(name);
		// Only elements placed directly under the document get the default namespace attribute, so
		// the root element carries it and nested elements do not.
		if (parent == m_doc && m_namespace != null) e.setAttribute("xmlns", m_namespace);
		parent.appendChild(e);
		return e;
	}

	/**
	 * Writes the value as an attribute or as the text of a child element; null writes nothing.
	 */
	public void setValue(Element element, String name, String value) {
		if (value == null) return;
		if (name.startsWith("@")) {
			element.setAttribute(name.substring(1), value);
		} else {
			// The value goes into the first child with that name, overwriting its text, so writing
			// a name twice keeps one element holding the last value.
			setElement(element, name).setTextContent(value);
		}
	}

	public void setValue(Element element, String name, byte[] value) {
		if (value != null) setValue(element, name, Base64.encodeToString(value));
	}

	public void setValue(Element element, String name, BigInteger value) {
		if (value != null) setValue(element, name, value.toString());
	}

	public void setDateLocal(Element element, String name, XMLGregorianCalendar date) {
		if (date != null) setValue(element, name, date.toXMLFormat());
	}

	/**
	 * Writes the instant of date at the given timezone offset ("Z" or "+hh:mm"), at UTC when
	 * the offset is null.
	 */
	public void setDateUTC(Element element, String name, XMLGregorianCalendar date, String offset) {
		if (date == null) return;
		// Converts the offset into a custom timezone ID, so "+10:00" becomes "GMT+10:00" and both
		// null and "Z" become "GMT".
		String zone = (offset == null || offset.equals("Z")) ? "GMT" : "GMT" + offset;
		GregorianCalendar at = new GregorianCalendar(TimeZone.getTimeZone(zone));
		// Only the instant is carried over, so the text written out shows that same moment as it
		// reads at the chosen offset.
		at.setTimeInMillis(date.toGregorianCalendar().getTimeInMillis());
		// The calendar passes its zone offset on to the xs:dateTime text, so the written value
		// ends in that offset.
		setValue(element, name, datatypes().newXMLGregorianCalendar(at).toXMLFormat());
	}

	private static DatatypeFactory datatypes() {
		try {
			// A new factory is created on every call, and a configuration failure is rethrown
			// unchecked.
			return DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}
}
