/*
 * Parses XML files with one shared DocumentBuilder, configured once in the static block to skip
 * external entities and DTDs, and converts a DOM node list into a PropertiesExt keyed by each
 * element's name attribute.
 */
package com.lanretro.cas.ucf.util;

import com.lanretro.cas.ucf.sensors.DB.PropertiesExt;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class XmlUtils {
    private static final Logger logger = LoggerFactory.getLogger(XmlUtils.class);
    private static final DocumentBuilderFactory DBF = DocumentBuilderFactory.newInstance();

    static private DocumentBuilder DB = null;

    static {
        // Do not resolve external entities or DTDs while parsing
        try {
            // If one feature is unsupported, the later ones in this block are not set; the failure
            // is only logged.
            DBF.setFeature("http://xml.org/sax/features/external-general-entities", false);
            DBF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DBF.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            logger.warn("Could not disable external entities.", e);
        }
        DBF.setXIncludeAware(false);
        try {
            // On failure the error is logged and DB stays null.
            DB = DBF.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            logger.error("Error creating DocumentBuilder.", e);
        }
    }

    /** Disable creation */
    private XmlUtils() {
    }

    public static Document parseXML(File file) throws SAXException, IOException {
        return DB.parse(file);
    }

    public static PropertiesExt nodeList2properties(NodeList lst) {
        if (lst == null) {
            throw new NullPointerException("Node list can't be NULL");
        }

        PropertiesExt prop = new PropertiesExt();
        int length = lst.getLength();
        for (int i = 0; i < length; i++) {
            Node e = lst.item(i);
            if (!(e instanceof Element)) {
                continue;
            }
            // getAttribute returns an empty string when the attribute is absent, so unnamed
            // elements are skipped.
            String name = ((Element) e).getAttribute("name");
            if (name.isEmpty()) {
                continue;
            }
            // Only the first child counts: a text child 8080 under the name port stores port=8080,
            // while an element child or no child gives an empty value.
            Node v = e.getFirstChild();
            String value = (v != null ? v.getNodeValue() : null);
            // Properties rejects null values, hence the empty string; a repeated name keeps the
            // last value.
            prop.put(name, value == null ? "" : value);
        }
        return prop;
    }
}
