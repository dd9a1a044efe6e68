/*
 * Wraps a property definition so that the property's label is resolved when a message is rendered,
 * in the locale requested at that moment rather than when the message was created.
 */
package com.drarara.commons.mda.validation.messages;

import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.util.i18n.ILocalizedArgument;

import java.util.Locale;

public class PropDefArgument implements ILocalizedArgument {

	/**
	 * Held as given; a null definition would surface only when getArgument is called.
	 */
	private PropDef mPropDef;

	// -- ctor ------------------------------------------------------------

	public PropDefArgument(final PropDef pPropDef) {
		mPropDef = pPropDef;
	}

	// -- ILocalizedArgument ----------------------------------------------

	@Override
	public String getArgument(final Locale pLocale) {
		// The label is looked up on each call, so the same message can be rendered in different
		// locales.
		return mPropDef.getLabel(pLocale);
	}

}
