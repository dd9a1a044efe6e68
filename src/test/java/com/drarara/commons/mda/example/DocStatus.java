package com.drarara.commons.mda.example;

/**
 * Life-cycle status of a {@link Document}.
 */
public enum DocStatus {
	DRAFT, PUBLISHED
}
