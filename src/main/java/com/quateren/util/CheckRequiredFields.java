package com.quateren.util;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.validator.GenericValidator;

/**
 * This class checks for required fields by validating
 * the html form. Then based on validation adds the
 * messages into the "List". This list is then used by
 * the jsp to display the error messages.
 */

public class CheckRequiredFields {

	/**
	* Checks if fields required form has any null or blank input
	* @param request - object to the current servlet request
	* @param requiredFields - Fields that are required to be checked.
	* @param emptyFields - List receiving the error message keys
	* @return boolean - true -> if any errors or a list is null, false otherwise
	*/
	public static boolean markEmptyFields(HttpServletRequest request,
										ArrayList requiredFields,
										ArrayList emptyFields) {

		boolean isEmpty = false;
		// A null list returns true without adding any message.
		if (requiredFields == null || emptyFields == null)
			return true;

		/*
		* First check if bank id or range id is specified as -1 if they are
		* required fields.
		*/
		for (int cntr = 0; cntr < requiredFields.size(); ++cntr) {
			// A "-1" bankId or rangeId counts as missing; since "-1" is not blank, the second loop
			// adds no second message for it.
			if ("bankId".equals((String)requiredFields.get(cntr)) &&
					"-1".equals(request.getParameter((String)requiredFields.get(cntr)))) {
				emptyFields.add("bankId.required");
				isEmpty = true;
			}
			if ("rangeId".equals((String)requiredFields.get(cntr))&&
					"-1".equals(request.getParameter((String)requiredFields.get(cntr)))) {
				emptyFields.add("rangeId.required");
				isEmpty = true;
			}
		}

		for (int i = 0; i < requiredFields.size(); i++) {
			// Each blank or absent field adds "<field>.required", so a field listed twice gives
			// two messages.
			if (GenericValidator.isBlankOrNull(request.getParameter((String)requiredFields.get(i)))) {
				emptyFields.add(requiredFields.get(i) + ".required");
				isEmpty = true;
			}
		}
		return isEmpty;
	}
}
