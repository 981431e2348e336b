/*
 * Parses XML from a byte stream or a character reader into a DOM Document. Both public entry
 * points wrap their input in an InputSource and share one private parse. That parse builds a fresh
 * factory for every call, with doctype declarations rejected and secure processing on.
 */
package com.peldavik.util;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Parses untrusted XML request bodies: no DTDs, no external entities.
 */
public final class XmlUtil {

    private XmlUtil() {
    }

    public static Document parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        return parse(new InputSource(in));
    }

    public static Document parse(Reader in) throws ParserConfigurationException, SAXException, IOException {
        return parse(new InputSource(in));
    }

    private static Document parse(InputSource source) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // With this feature any document that contains a DOCTYPE fails with a SAXException, so no
        // DTD and none of the entities it would declare are read.
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // Entity references are left as reference nodes rather than replaced by their text.
        f.setExpandEntityReferences(false);
        return f.newDocumentBuilder().parse(source);
    }
}
