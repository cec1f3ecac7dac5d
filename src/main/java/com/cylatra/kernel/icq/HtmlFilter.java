/*
 * Reduces a markup string to its text plus i, u and b tags by running it through a SAX parser
 * whose handler appends to a shared StringBuilder. Other tags are dropped but their text is kept,
 * and attributes are discarded. If no parser could be created, the input is null, or parsing
 * fails, filter returns the input as given. The builder is reused across calls and cleared at the
 * start of each one.
 */
package com.cylatra.kernel.icq;

import com.cylatra.util.Debug;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HtmlFilter {

    /**
     * Tag names are compared after lower-casing, so both <B> and <b> pass, and both are written
     * out as <b>.
     */
    private final Set<String> allowed = new HashSet<String>(Arrays
            .asList("i", "u", "b"));
    private final StringBuilder builder = new StringBuilder();
    private final BuildHandler handler = new BuildHandler();
    @Nullable
    private final SAXParser parser;

    public HtmlFilter() {
        SAXParser temp = null;

        try {
            temp = SAXParserFactory.newInstance().newSAXParser();
        } catch (SAXException e) {
            Debug.error(e);
        } catch (ParserConfigurationException ex) {
            Debug.error(ex);
        }
        // If creation failed, parser stays null and filter returns every input unchanged.
        parser = temp;
    }

    public String filter(String source) {
        if (parser != null && source != null) {
            try {
                builder.setLength(0);
                // The input is parsed as a whole XML document. Text outside a single root element,
                // such as "hi <b>x</b>", raises SAXException, and the original string is returned
                // because source is not reassigned.
                parser.parse(new ByteArrayInputStream(source.getBytes("utf-8")), handler);
                source = builder.toString();
            } catch (SAXException ex) {
            } catch (IOException ex) {
            }
        }
        return source;
    }

    private class BuildHandler extends DefaultHandler {

        // External entities are never loaded
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }

        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            // qName is used rather than the localName parameter, because a parser that is not
            // namespace-aware may leave localName empty.
            localName = qName.toLowerCase();
            if (allowed.contains(localName)) {
                builder.append('<').append(localName).append('>');
            }
        }

        public void characters(char ch[], int start, int length)
                throws SAXException {
            super.characters(ch, start, length);
            // The text of every element is copied, whether its tag is allowed or not. Entities
            // have already been decoded at this point and are appended as-is, so "&lt;" in the
            // input comes out as "<".
            builder.append(ch, start, length);
        }

        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            super.endElement(uri, localName, qName);
            localName = qName.toLowerCase();
            if (allowed.contains(localName)) {
                builder.append("</").append(localName).append('>');
            }
        }
    }
}
