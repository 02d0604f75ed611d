/*
 * Parses XML strings into DOM documents using one shared DocumentBuilderFactory, configured when
 * the class loads. The factory does not validate, drops ignorable element-content whitespace,
 * leaves entity references unexpanded and turns off external general and parameter entities.
 * getDocument makes a new DocumentBuilder for each call, and getNodeText joins a node's direct
 * text children. Failures are logged and surface as null results.
 */
package com.quateren.xml;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUtils {

    static Logger logger = LogManager.getLogger(XMLUtils.class);
    /**
     * This field is public and not final. Because initializeDocumentBuilderFactory builds a
     * factory only when the field is null, a factory assigned here by other code is kept as it is.
     */
    public static DocumentBuilderFactory documentBuilderFactory;

    static {
        initializeDocumentBuilderFactory();
    }

    public static void initializeDocumentBuilderFactory() {
        if (documentBuilderFactory == null) {
            try {
                documentBuilderFactory = DocumentBuilderFactory.newInstance();
                documentBuilderFactory.setValidating(false);
                // Ignore the whitespace
                documentBuilderFactory.setIgnoringElementContentWhitespace(true);
                // Do not resolve external entities
                documentBuilderFactory.setExpandEntityReferences(false);
                // If the first setFeature throws, the second is skipped, but the factory is
                // already assigned and is used with whatever settings it has.
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (FactoryConfigurationError err) {
                // If newInstance fails, the field stays null and getDocumentBuilder cannot create
                // builders.
                logger.fatal("Unable to get DocumentBuilderFactory ", err);
            } catch (ParserConfigurationException ex) {
                logger.error("Unable to disable external entities", ex);
            }
        }
    }

    public static DocumentBuilder getDocumentBuilder() {
        DocumentBuilder builder = null;
        try {
            builder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            logger.fatal("Unable to get DocumentBuilder", ex);
        }
        return builder;
    }

    public static Document getDocument(String xmlString) {
        DocumentBuilder builder = getDocumentBuilder();
        InputSource input = new InputSource(new StringReader(xmlString));
        Document document = null;
        try {
            // A SAXException or IOException is logged and the method returns null instead of a
            // document.
            document = builder.parse(input);
        } catch (SAXException e) {
            logger.error("SAXException occured", e);
        } catch (IOException e) {
            logger.error("IOException occured", e);
        }
        return document;
    }
    
    /**
     * This method returns the text contained in this node.
     * 
     * @param node the node
     * 
     * @return  the text in the input XML.
     */
    public static String getNodeText(Node node) {
    	String nodeValue = "";
    	if ( node == null ) {
    		return null;
    	}
    	// Only direct TEXT_NODE children count; CDATA sections and text inside child elements are
    	// skipped. For example, <a> x<b>y</b>z </a> gives " x" + "z ", which trims to "xz". A node
    	// with no children returns "".
    	if ( node.hasChildNodes()) {
    		NodeList nodeList =  node.getChildNodes();
    		for( int i=0; i < nodeList.getLength(); i++) {
    			Node childNode = nodeList.item(i);
    			if ( childNode.getNodeType() == Node.TEXT_NODE ) {
    				nodeValue+= childNode.getNodeValue();
    			}
    		}
    	}
    	return nodeValue.trim();
    }
}
