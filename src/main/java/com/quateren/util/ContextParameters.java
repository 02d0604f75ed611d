package com.quateren.util;

import javax.servlet.ServletContext;

/**
 * Parameters read from the init parameters of a servlet context.
 */
public class ContextParameters extends AbstractParameters {
	private ServletContext context;

	public ContextParameters(ServletContext ctx) {
		context = ctx;
	}

	@Override
	public String get(String name) {
		return context.getInitParameter(name);
	}
}
