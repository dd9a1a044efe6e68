package com.drarara.commons.validation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The messages of a validation, in the order they were added.
 */
public class ValidationReport {

	/**
	 * A shared report without messages; adding a message to it throws
	 * UnsupportedOperationException.
	 */
	public static final ValidationReport EMPTY_REPORT = new ValidationReport(
			Collections.<ValidationMessage<?>> emptyList());

	private final List<ValidationMessage<?>> mMessages;

	public ValidationReport() {
		this(new ArrayList<ValidationMessage<?>>());
	}

	/**
	 * A report holding the one given message.
	 */
	public ValidationReport(ValidationMessage<?> pMessage) {
		this();
		addMessage(pMessage);
	}

	private ValidationReport(List<ValidationMessage<?>> pMessages) {
		mMessages = pMessages;
	}

	public void addMessage(ValidationMessage<?> pMessage) {
		mMessages.add(pMessage);
	}

	/**
	 * Adds all the messages of the given report after those of this one.
	 */
	public void appendReport(ValidationReport pReport) {
		mMessages.addAll(pReport.mMessages);
	}

	/**
	 * Removes all the messages.
	 */
	public void purge() {
		mMessages.clear();
	}

	/**
	 * @return a read-only view of the messages, in the order they were added; it follows later
	 *         changes of the report.
	 */
	public List<ValidationMessage<?>> getMessages() {
		return Collections.unmodifiableList(mMessages);
	}

}
