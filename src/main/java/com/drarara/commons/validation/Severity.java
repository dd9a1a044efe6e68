package com.drarara.commons.validation;

/**
 * Severity of a validation message, the most severe first.
 */
public enum Severity {
	ERROR, WARNING, INFO
}
