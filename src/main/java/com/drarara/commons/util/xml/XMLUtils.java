package com.drarara.commons.util.xml;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

/**
 * Cursor helpers for an {@link XMLEventReader}.
 */
public final class XMLUtils {

	private XMLUtils() {
	}

	/**
	 * Reads the text of a text-only element whose start tag was the last event read, and
	 * consumes its end tag. Character data and CDATA sections are joined; comments and processing
	 * instructions are skipped.
	 *
	 * @throws XMLStreamException if the element holds a child element
	 */
	public static String getElementText(XMLEventReader pReader) throws XMLStreamException {
		return pReader.getElementText();
	}

	/**
	 * Skips whitespace, comments and processing instructions, and returns the next start or end
	 * tag without consuming it: the next read returns that tag.
	 *
	 * @throws XMLStreamException on other content or at the end of the document
	 */
	public static XMLEvent peekNextStartOrEndElement(XMLEventReader pReader) throws XMLStreamException {
		while (pReader.hasNext()) {
			XMLEvent lEvent = pReader.peek();
			if (lEvent.isStartElement() || lEvent.isEndElement()) {
				return lEvent;
			}
			boolean lIgnorable = lEvent.getEventType() == XMLEvent.COMMENT
					|| lEvent.getEventType() == XMLEvent.PROCESSING_INSTRUCTION
					|| lEvent.getEventType() == XMLEvent.SPACE
					|| lEvent.isCharacters() && lEvent.asCharacters().isWhiteSpace();
			if (!lIgnorable) {
				throw new XMLStreamException("Expected a start or end tag but found " + lEvent, lEvent.getLocation());
			}
			pReader.nextEvent();
		}
		throw new XMLStreamException("Expected a start or end tag but reached the end of the document");
	}

	/**
	 * Skips the content of the element whose start tag was the last event read, its sub-elements
	 * included, and consumes its end tag.
	 */
	public static void consumeAllSubElements(XMLEventReader pReader) throws XMLStreamException {
		int lDepth = 1;
		while (lDepth > 0) {
			XMLEvent lEvent = pReader.nextEvent();
			if (lEvent.isStartElement()) {
				lDepth++;
			} else if (lEvent.isEndElement()) {
				lDepth--;
			}
		}
	}
}
