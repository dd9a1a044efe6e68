package com.drarara.commons.util.groovy;

import groovy.text.GStringTemplateEngine;

import java.io.IOException;
import java.util.Map;

/**
 * Renders Groovy text templates: <code>${expr}</code>, <code>&lt;%= expr %&gt;</code> and
 * <code>&lt;% code %&gt;</code> blocks, evaluated against the variables of a binding.
 */
public class GroovyEvaluatorService {

	private GStringTemplateEngine mEngine = new GStringTemplateEngine();

	/**
	 * Renders pTemplate with the entries of pBinding as its variables.
	 */
	public String evaluateString(String pTemplate, Map<String, ?> pBinding) {
		try {
			return mEngine.createTemplate(pTemplate).make(pBinding).toString();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalArgumentException("Cannot compile the template", e);
		}
	}
}
