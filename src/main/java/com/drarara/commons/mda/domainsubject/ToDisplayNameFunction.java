/*
 * Maps a domain subject to its display name, wherever a Function from IDomainSubject to String is
 * expected.
 */
package com.drarara.commons.mda.domainsubject;

import com.drarara.commons.util.function.Function;

public class ToDisplayNameFunction implements Function<IDomainSubject, String> {

	@Override
	public String apply(IDomainSubject pElement) {
		return pElement.getDisplayName();
	}

}
