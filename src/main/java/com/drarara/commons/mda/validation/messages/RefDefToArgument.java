package com.drarara.commons.mda.validation.messages;

import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.util.i18n.ILocalizedArgument;

import java.util.Locale;

/**
 * Localized argument renderer for {@link RefDef}s. For use with {@link MDAValidationMessage}s types that include a
 * {@link RefDef} argument.
 */
public class RefDefToArgument implements ILocalizedArgument {

    /** The reference to display. */
    private RefDef mRefDef;

    /**
     * Creates a new instance of this class.
     *
     * @param pRefDef
     *            The reference to display.
     */
    public RefDefToArgument(final RefDef pRefDef) {
        mRefDef = pRefDef;
    }

    @Override
    public String getArgument(final Locale pLocale) {
        // The label is resolved on each call, so one argument renders in whichever locale the
        // message is later formatted for.
        return mRefDef.getLabelTo(pLocale);
    }

}
