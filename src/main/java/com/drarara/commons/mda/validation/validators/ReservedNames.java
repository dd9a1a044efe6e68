package com.drarara.commons.mda.validation.validators;

import com.drarara.commons.util.io.IOUtil;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.LoggerFactory;

/**
 * 
 * Handle the loading of the reserved names used for validation 
 *         
 */
public final class ReservedNames {

	/**
	 * Can be used to check if the name provided is not reserved for the database
	 * @param pName name to validate
	 * @return true if the name is reserved
	 */
	public static boolean isReservedDBName(String pName) {
		// Both sides are upper-cased, so the check ignores case; a null name throws.
		return getReservedDBNames().contains(pName.toUpperCase());
	}
	
	/**
	 * Return the whole list of reserved names for the database used
	 * @return reserved names for the database used
	 */
	public static Set<String> getReservedDBNames() {
		// Loaded on first use and cached; an empty set from a missing resource is cached too and
		// never reloaded.
		if (sReservedDBNames == null) {
			sReservedDBNames = loadReservedNames(RESERVED_DB_NAMES_RES);
		}
		return sReservedDBNames;
	}
	
	/**
	 * Can be used to check if the name provided is not reserved for SemQL
	 * @param pName name to validate
	 * @return true if the name is reserved
	 */
	public static boolean isReservedSemQLName(String pName) {
		return getReservedSemQLNames().contains(pName.toUpperCase());
	}
	
	/**
	 * Return the whole list of reserved names for SemQL
	 * @return reserved names for SemQL
	 */
	public static Set<String> getReservedSemQLNames() {
		if (sReservedSemQLNames == null) {
			sReservedSemQLNames = loadReservedNames(RESERVED_SEMQL_NAMES_RES);
		}
		return sReservedSemQLNames;
	}

	/**
	 * The resource name is resolved relative to this class's package. Never returns null: a
	 * missing or unreadable resource yields an empty set.
	 */
	private static Set<String> loadReservedNames(String pReservedNameFileResourceName) {
		Set<String> localSet = new HashSet<>();
		InputStream is = ReservedNames.class.getResourceAsStream(pReservedNameFileResourceName);
		if (is != null) {
			List<String> lines = null;
			try {
				lines = IOUtil.readLines(is, "UTF-8");
			} catch (RuntimeException e) {
				// lines stays null here, so the result is an empty set.
				LoggerFactory.getLogger(ReservedNames.class).error("Error loading " + pReservedNameFileResourceName + ": Cannot find resource", e);
			}
			if (lines != null) {
				for (String line : lines) {
					String trimmed = line.trim();
					// Lines starting with '#' are comments
					if (!trimmed.startsWith("#") && trimmed.length() != 0) {
						// Stored upper-cased to match the upper-cased lookups.
						localSet.add(trimmed.toUpperCase());
					}
				}
			}
		} else {
			LoggerFactory.getLogger(ReservedNames.class).error("Error loading " + pReservedNameFileResourceName + ": Cannot find resource");
		}
		// Unmodifiable because the cached set is handed out to all callers.
		return Collections.unmodifiableSet(localSet);
	}
	

	private static final String RESERVED_DB_NAMES_RES = "reserved_db_names";
	private static final String RESERVED_SEMQL_NAMES_RES = "reserved_semql_names";
	
	// Reserved names loaded from a file defined by {RESERVED_DB_NAMES_RES}
	private static Set<String> sReservedDBNames;
	// Reserved names loaded from a file defined by {RESERVED_SEMQL_NAMES_RES}
	private static Set<String> sReservedSemQLNames;

}
