/*
 * Wraps a reference definition so that a message shows the from-side label of the reference,
 * resolved in the locale requested when the message is rendered.
 */
package com.drarara.commons.mda.validation.messages;

import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.util.i18n.ILocalizedArgument;

import java.util.Locale;

public class RefDefFromArgument implements ILocalizedArgument {

	private RefDef mRefDef;

	// -- ctor ------------------------------------------------------------

	public RefDefFromArgument(final RefDef pRefDef) {
		mRefDef = pRefDef;
	}

	// -- ILocalizedArgument ----------------------------------------------

	@Override
	public String getArgument(final Locale pLocale) {
		// Uses the from-side label, so a message names the reference as seen from the object that
		// holds it.
		return mRefDef.getLabelFrom(pLocale);
	}

}
