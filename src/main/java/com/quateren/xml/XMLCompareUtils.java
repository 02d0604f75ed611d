package com.quateren.xml;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;

import org.apache.commons.lang.StringUtils;

/**
 * Equality is textual and case-insensitive on the transformed output, so anything the mask
 * stylesheet drops or rewrites is ignored.
 */
public class XMLCompareUtils {

	/**
	 * Compares two XML's at String level with using template as a mask.
	 * 
	 * Transform of first two arguments is performed with a
	 * transformer built using maskXsl.
	 * 
	 * @param inputXML
	 * @param referenceXML
	 * @param maskXsl
	 * @return
	 */
	public static boolean areIdentical(String inputXML, String referenceXML, String maskXsl) {
		// The stylesheet is compiled again on every call; use the Transformer overload to reuse
		// one across many comparisons.
		Transformer maskTransformer = XMLTransformUtils.getTransformer(maskXsl);

		return areIdentical(inputXML, referenceXML, maskTransformer);
	}

	/**
	 * Compares the two XML strings at string level.
	 * 
	 * Transform of first two arguments is performed with
	 * maskTransformer.
	 * 
	 * @param inputXML
	 *            , referenceXML
	 * @param maskTransformer
	 * @return
	 */
	public static boolean areIdentical(String inputXML, String referenceXML, Transformer maskTransformer) {
		if (maskTransformer == null)
			return false;
		String transformedInputXml = XMLTransformUtils.transform(inputXML, maskTransformer);
		String transformedReferenceXml = XMLTransformUtils.transform(referenceXML, maskTransformer);

		// Outputs that differ only in letter case count as identical.
		return StringUtils.equalsIgnoreCase(transformedInputXml, transformedReferenceXml);
	}

	/**
	 * Compares the two XML sources at string level.
	 * 
	 * Transform of first two arguments is performed with
	 * maskTransformer.
	 * 
	 * @param inputXML
	 *            , referenceXML
	 * @param maskTransformer
	 * @return
	 */
	public static boolean areIdentical(Source inputXML, Source referenceXML, Transformer maskTransformer) {
		if (maskTransformer == null)
			return false;
		String transformedInputXml = XMLTransformUtils.transform(inputXML, maskTransformer);
		String transformedReferenceXml = XMLTransformUtils.transform(referenceXML, maskTransformer);

		// Stream-backed sources are read during the transform, so each Source can be compared only
		// once.
		return StringUtils.equalsIgnoreCase(transformedInputXml, transformedReferenceXml);
	}
	
}
