/*
 * Runs XSLT transforms on XML held in strings or classpath resources through one shared
 * TransformerFactory, built when the class loads. String inputs are wrapped as StreamSource,
 * getTransformer compiles a stylesheet into a Transformer, and transform writes the output into a
 * StringWriter. Errors are logged, not thrown: getTransformer returns null for a stylesheet that
 * fails to compile, and transform then returns an empty string.
 */
package com.quateren.xml;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XMLTransformUtils {

	static Logger logger = LogManager.getLogger(XMLTransformUtils.class);

	private static TransformerFactory transformerFactory;

	static {
		// Select the Xalan transformer factory before creating the instance
		System.setProperty("javax.xml.transform.TransformerFactory", "org.apache.xalan.processor.TransformerFactoryImpl");
		// The system property set just above is JVM-wide, so later TransformerFactory.newInstance
		// calls elsewhere in the process also resolve to the same implementation.
		try
		{
			transformerFactory = TransformerFactory.newInstance();
			// If setFeature throws, the factory has already been assigned and stays in use without
			// the feature; the exception is only logged.
			transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

		} catch (TransformerConfigurationException e)
		{
			logger.error("TransformerConfigurationException occured", e);
		}
	}

	public static TransformerFactory getTransformerFactory() {
		return transformerFactory;
	}

	public static Source getStringSource(String xmlString) {
		return new StreamSource(new StringReader(xmlString));
	}

	public static Source getSourceFromClasspath(String xmlInputResourceName) {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		return new StreamSource(classLoader.getResourceAsStream(xmlInputResourceName));
	}

	/**
	 * With no stylesheet, the factory returns an identity transformer that copies the input to the
	 * output.
	 */
	public static Transformer getTransformer() {
		return getTransformer((Source) null);
	}

	public static Transformer getTransformer(String xslInput) {
		Source source = XMLTransformUtils.getStringSource(xslInput);
		return getTransformer(source);
	}

	public static Transformer getTransformer(Source source) {
		Transformer transformer = null;
		try
		{
			if (source == null)
				transformer = transformerFactory.newTransformer();
			else
				transformer = transformerFactory.newTransformer(source);

		} catch (TransformerConfigurationException e)
		{
			logger.error("TransformerConfigurationException occured", e);
		}
		return transformer;
	}

	public static String transform(String xmlInput, String xslInput) {
		return transform(xmlInput, getTransformer(xslInput));
	}

	public static String transform(String xmlInput, Transformer transformer) {
		Source xmlSource = getStringSource(xmlInput);
		return transform(xmlSource, transformer);
	}

	/**
	 * Returns "" when the transformer is null. On a TransformerException it returns whatever was
	 * written to the buffer before the failure, which may be partial output.
	 */
	public static String transform(Source xmlSource, Transformer transformer) {
		StringWriter sw = new StringWriter();
		if (transformer == null)
		{
			logger.error("No transformer available, transformation skipped");
			return sw.toString();
		}
		try
		{
			transformer.transform(xmlSource, new StreamResult(sw));
		} catch (TransformerException e)
		{
			logger.error("TransformerException occured", e);
		}
		return sw.toString();
	}

}
