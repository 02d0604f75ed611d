/*
 * Exercises XMLUtils parsing and text extraction, the XSLT transform of XMLTransformUtils and the
 * masked comparison of XMLCompareUtils, all in one test. XMLTransformUtils sets the
 * TransformerFactory system property for the whole JVM. For that reason the class saves the
 * property before its test and afterwards puts the old value back, or clears the property.
 */
package com.quateren.xml;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class XMLUtilsTest {

    static final String FACTORY = "javax.xml.transform.TransformerFactory";
    /**
     * Null when the property was unset before this class ran, in which case restore clears it.
     */
    static String factoryBefore;

    @BeforeAll
    static void remember() {
        factoryBefore = System.getProperty(FACTORY);
    }

    // XMLTransformUtils names Xalan JVM-wide; later tests get the JDK's default again
    @AfterAll
    static void restore() {
        if (factoryBefore == null)
            System.clearProperty(FACTORY);
        else
            System.setProperty(FACTORY, factoryBefore);
    }

    @Test
    void parseTransformAndCompare() {
        Document doc = XMLUtils.getDocument("<order id='7'> ab <item>x</item> cd </order>");
        // Only the element's direct text nodes, " ab " and " cd ", are used and the child's x is
        // skipped. The outer spaces go, but the two inner ones stay.
        assertEquals("ab  cd", XMLUtils.getNodeText(doc.getDocumentElement()));
        // Malformed input gives null rather than an exception.
        assertNull(XMLUtils.getDocument("<order>"));

        String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:output method='text'/>"
                + "<xsl:template match='/order'>#<xsl:value-of select='@id'/>:<xsl:value-of select='item'/></xsl:template>"
                + "</xsl:stylesheet>";
        assertEquals("#7:x", XMLTransformUtils.transform("<order id='7'><item>x</item></order>", xsl));
        // The factory comes from Xalan, which is why the property is restored afterwards.
        assertEquals("org.apache.xalan.processor.TransformerFactoryImpl",
                XMLTransformUtils.getTransformerFactory().getClass().getName());

        // the mask drops the time stamp; what is left compares without regard to case
        String mask = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:template match='@*|node()'><xsl:copy><xsl:apply-templates select='@*|node()'/></xsl:copy></xsl:template>"
                + "<xsl:template match='time'/>"
                + "</xsl:stylesheet>";
        // The mask copies everything except time elements, so only the to texts are compared, and
        // Ann and ANN differ only in case.
        assertTrue(XMLCompareUtils.areIdentical("<msg><to>Ann</to><time>1</time></msg>",
                "<msg><to>ANN</to><time>2</time></msg>", mask));
        // Different names stay different after the mask.
        assertFalse(XMLCompareUtils.areIdentical("<msg><to>Ann</to></msg>", "<msg><to>Bob</to></msg>", mask));
    }
}
