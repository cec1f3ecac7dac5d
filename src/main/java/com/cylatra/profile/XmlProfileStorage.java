/*
 * Turns a profile into XML text and parses it back with DOM. save builds one string: a profile
 * root, a section element per top-level section, key elements with name, type and value
 * attributes, then nested subsection elements, recursively. load parses the stream, visits every
 * section element, reuses or creates the matching profile section, and fills it from its children.
 * Unknown elements, missing attributes or unknown types abort the load with
 * ProfileNotLoadedException.
 */
package com.cylatra.profile;

import com.cylatra.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlProfileStorage extends ProfileStorage {
	private static final String
		TAG_SECTION = "section",
		TAG_SUBSECTION = "subsection",
		TAG_KEY = "key",
		ATTR_VALUE = "value",
		ATTR_TYPE = "type",
		TYPE_STRING = "string",
		TYPE_INTEGER = "integer",
		TYPE_BOOLEAN = "boolean",
		TYPE_LONG = "long",
		ATTR_NAME = "name";

	@Override
	void save(OutputStream out, Profile profile) throws ProfileNotSavedException {
		// Elements are written with no whitespace between them, which matches what fillSection
		// accepts on load.
		StringBuilder builder = new StringBuilder();
		builder.append("<profile>");
		for (Section section : profile.enumerateSections()) {
			toXml(section, builder, TAG_SECTION);
		}
		builder.append("</profile>");
		try {
			// getBytes uses the platform default charset, and the text declares no encoding.
			out.write(builder.toString().getBytes());
		} catch (IOException e) {
			throw new ProfileNotSavedException(e);
		}
	}

	/**
	 * Writes keys grouped by type (strings, integers, booleans, then longs), each group in key
	 * order, followed by subsections; the loader accepts them in any order. Only the name is
	 * escaped, since the tag is a constant.
	 */
	public void toXml(Section section, StringBuilder builder, String tag) {
		builder.append("<").append(tag).append(" ").append(ATTR_NAME).append("=\"").append(escape(section.getName())).append("\">");
		for (Map.Entry<String, String> entry : section.enumerateStrings()) {
			appendEntry(builder, entry, TYPE_STRING);
		}
		for (Map.Entry<String, Integer> entry : section.enumerateIntegers()) {
			appendEntry(builder, entry, TYPE_INTEGER);
		}
		for (Map.Entry<String, Boolean> entry : section.enumerateBooleans()) {
			appendEntry(builder, entry, TYPE_BOOLEAN);
		}
		for (Map.Entry<String, Long> entry : section.enumerateLongs()) {
			appendEntry(builder, entry, TYPE_LONG);
		}
		for (Section subsection : section.getSubsections()) {
			toXml(subsection, builder, TAG_SUBSECTION);
		}
		builder.append("</").append(tag).append(">");
	}

	private void appendEntry(StringBuilder builder, Map.Entry entry,
			String type) {
		// Both name and value go through escape: a value a"b is written as a&quot;b.
		builder.append("<").append(TAG_KEY).append(" ").
			append(ATTR_NAME).append("=\"").append(escape(entry.getKey())).append("\" ").
			append(ATTR_TYPE).append("=\"").append(type).append("\" ").
			append(ATTR_VALUE).append("=\"").append(escape(entry.getValue())).append("\"/>");
	}

	/**
	 * Escapes the five XML special characters. & must come first, or the & in entities added later
	 * would be escaped again, e.g. "<" would become "&amp;lt;".
	 */
	private String escape(Object o) {
		return o.toString().
			replace("&", "&amp;").
			replace("<", "&lt;").
			replace(">", "&gt;").
			replace("'", "&apos;").
			replace("\"", "&quot;");
	}

	@Override
	void load(InputStream in, Profile profile) throws ProfileNotLoadedException {
		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// Reject DOCTYPE declarations where the parser supports it; stored profiles never contain one
			try {
				builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			builderFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document doc = builder.parse(in);
			// getElementsByTagName searches all descendants in document order; subsections use
			// another tag, so only section elements match.
			NodeList sections = doc.getDocumentElement().getElementsByTagName(TAG_SECTION);
			// An empty profile saves as <profile></profile>, which has no sections and so fails to
			// load with this exception.
			if (sections.getLength() > 0) {
				for (int i = 0; i < sections.getLength(); i++) {
					Node sectionNode = sections.item(i);
					parseSection(sectionNode, profile);
				}
			}
			else throw new ProfileNotLoadedException("Error loading profile: storage is empty");
		} catch (ParserConfigurationException e) {
			throw new ProfileNotLoadedException(e);
		} catch (SAXException e) {
			throw new ProfileNotLoadedException(e);
		} catch (IOException e) {
			throw new ProfileNotLoadedException(e);
		}

	}

	private void parseSection(Node sectionNode, Profile profile) throws ProfileNotLoadedException {
		NamedNodeMap sectionAttributes = sectionNode.getAttributes();
		Node sectionNameNode = sectionAttributes.getNamedItem(ATTR_NAME);
		if (sectionNameNode == null) throw new ProfileNotLoadedException("Nameless section");
		String sectionName = sectionNameNode.getNodeValue();
		// Sections need a non-empty name attribute, since it is the key into the profile's map.
		if (sectionName == null || "".equals(sectionName)) throw new ProfileNotLoadedException("Nameless section");
		// getSection reuses an existing section, so loaded keys overwrite values of the same type
		// and key, and other keys stay.
		Section section = profile.getSection(sectionName);
		NodeList keys = sectionNode.getChildNodes();
		// A section with no children is still created above; only a warning is logged.
		if (keys != null && keys.getLength() >= 1) {
			fillSection(keys, section);
		}
		else Debug.warning(XmlProfileStorage.class, "Empty saved section: " + sectionName);
	}

	private void parseSubsection(Node subsectionNode, Section parent) throws ProfileNotLoadedException {
		NamedNodeMap sectionAttributes = subsectionNode.getAttributes();
		Node subsectionNameNode = sectionAttributes.getNamedItem(ATTR_NAME);
		String subsectionName = subsectionNameNode.getNodeValue();
		// Unlike a section, a subsection may have an empty name.
		if (subsectionName == null) subsectionName = "";
		// addSubsection always appends, so loading into a profile whose sections already hold
		// subsections adds new ones beside them.
		Section subsection = parent.addSubsection(subsectionName);
		NodeList keys = subsectionNode.getChildNodes();
		if (keys != null && keys.getLength() >= 1) {
			fillSection(keys, subsection);
		}
		else Debug.warning(XmlProfileStorage.class, "Empty saved subsection: " + subsectionName);
	}

	/**
	 * Each child node must be a key or a subsection; a whitespace text node between elements is
	 * named #text and ends the load, so indented XML is rejected.
	 */
	private void fillSection(NodeList keys, Section section) throws ProfileNotLoadedException {
		for (int i = 0; i < keys.getLength(); i++) {
			Node keyNode = keys.item(i);
			String keyNodeName = keyNode.getNodeName();
			if (TAG_KEY.equals(keyNodeName)) {
				NamedNodeMap attributes = keyNode.getAttributes();
				Node keyNameNode = attributes.getNamedItem(ATTR_NAME);
				Node keyValueNode = attributes.getNamedItem(ATTR_VALUE);
				Node keyTypeNode = attributes.getNamedItem(ATTR_TYPE);
				if (keyNameNode == null || keyTypeNode == null || keyValueNode == null) {
					throw new ProfileNotLoadedException("Not enough attributes in node <key>");
				}

				String keyName = keyNameNode.getNodeValue();
				String keyValue = keyValueNode.getNodeValue();
				String keyType = keyTypeNode.getNodeValue();

				// An empty value is allowed, as for an empty string, but name and type must be
				// non-empty.
				if (keyName == null || keyValue == null || keyType == null || "".equals(keyName) || "".equals(keyType)) {
					throw new ProfileNotLoadedException(String.format("Unexpected key attributes. name:'%s', value:'%s', type:'%s'", keyName, keyValue, keyType));
				}

				appendToSection(section, keyName, keyValue, keyType);
			}
			else if (TAG_SUBSECTION.equals(keyNodeName)) {
				parseSubsection(keyNode, section);
			}
			else {
				throw new ProfileNotLoadedException("Unexpected node: " + keyNodeName);
			}
		}
	}

	private void appendToSection(Section section, String keyName, String keyValue, String keyType) throws ProfileNotLoadedException {
		if (TYPE_INTEGER.equals(keyType)) {
			// Non-numeric text throws NumberFormatException, which is unchecked and not converted
			// here.
			int value = Integer.valueOf(keyValue);
			section.set(keyName, value);
		}
		else if (TYPE_STRING.equals(keyType)) {
			section.set(keyName, keyValue);
		}
		else if (TYPE_BOOLEAN.equals(keyType)) {
			// Any text other than "true", ignoring case, gives false; for example, "yes" loads as
			// false.
			boolean value = Boolean.valueOf(keyValue);
			section.set(keyName, value);
		}
		else if (TYPE_LONG.equals(keyType)) {
			long value = Long.valueOf(keyValue);
			section.set(keyName, value);
		}
		else {
			throw new ProfileNotLoadedException("Unexpected key type: " + keyType);
		}
	}
}
