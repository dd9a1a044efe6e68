/*
 * Wraps a class as a message argument that resolves to the meta-model's singular or plural label
 * for it. The label is looked up only when getArgument is called, in the locale passed to that
 * call rather than one fixed at construction.
 */
package com.drarara.commons.mda.validation.messages;

import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.util.i18n.ILocalizedArgument;

import java.util.Locale;

/** 
 * A resolvable message argument that wrap a class to display its label.
 *
 */
public class ClassArgument implements ILocalizedArgument
{

	private Class<?> mClass;
	private boolean mPlural;
	private MetaModel mMetaModel;

	public ClassArgument(MetaModel pMetaModel, Class<?> pClass, boolean pPlural)
	{
		mMetaModel = pMetaModel;
		mClass = pClass;
		mPlural = pPlural;
	}

	public static ClassArgument pluralClassLabel(MetaModel pMetaModel, Class<?> pClass)
	{
		return new ClassArgument(pMetaModel, pClass, true);
	}
	public static ClassArgument classLabel(MetaModel pMetaModel, Class<?> pClass)
	{
		return new ClassArgument(pMetaModel, pClass, false);
	}

	@Override
	public String getArgument(Locale pLocale)
	{
		// The flag never changes after construction: pluralClassLabel sets it true and classLabel
		// sets it false.
		if (mPlural)
		{
			return mMetaModel.getClassPluralLabel(mClass, pLocale);
		} else
		{
			return mMetaModel.getClassLabel(mClass, pLocale);
		}
	}

}
