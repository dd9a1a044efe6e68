/*
 * Resolves an enum value to its label from the property's meta-model, looked up in the locale
 * passed at format time.
 */
package com.drarara.commons.mda.validation.messages;

import com.drarara.commons.mda.metadata.EnumValDef;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.util.i18n.ILocalizedArgument;

import java.util.Locale;
import java.util.Map;

public class EnumValueArgument implements ILocalizedArgument
{

	private PropDef mPropDef;
	private Enum<?> mEnumVal;

	public EnumValueArgument(PropDef pPropDef, Enum<?> pEnumVal)
	{
		mPropDef = pPropDef;
		mEnumVal = pEnumVal;
	}

	@Override
	public String getArgument(Locale pLocale)
	{
		// The map is fetched for getDeclaringClass rather than getClass, so enum constants that
		// have their own bodies still resolve to their enum type.
		Map<Enum<?>, EnumValDef> labels = mPropDef.getMetaModel().getEnumValues(mEnumVal.getDeclaringClass(), pLocale);
		return labels.get(mEnumVal).getLabel();
	}
}
