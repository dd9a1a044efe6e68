/*
 * Presents a property-style reference as a component with a bean property. The constructor checks
 * the RefDef and copies from it the bound class (its "to" class), the bean property name and type
 * (its "from" side) and the name. The getters return these copies. Label and description both come
 * from the RefDef's "from" label.
 */
package com.drarara.commons.mda.metadata.ui;

import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.metadata.exception.MDValidationException;
import com.drarara.commons.mda.metadata.exception.MDValidationMessage;

import java.util.Locale;

/**
 * This component allows treat prop refs like prop component.
 * 
 */
public class UIPropRefPickerDef extends UIRefComponentDef {

	private String mBeanPropName = null;

	private Class<?> mObjectClass;

	private Class<?> mBeanPropType;

	private String mName;

	UIPropRefPickerDef(UIMetaModel pUIMetaModel, String pComponentID, RefDef pRefDef, Condition pEnabledCondition) {
		super(pUIMetaModel, pComponentID, pEnabledCondition, pRefDef);
		// Rejects a null RefDef before any of its getters are called below.
		if (pRefDef == null) {
			throw new MDValidationException(MDValidationMessage.nullDenied(RefDef.class.getName()));
		}
		// Only OWNERSHIP_PROP, MANDATORY_PROP and NULLABLE_PROP pass; any other type fails with a
		// message naming the ref.
		if (!pRefDef.getType().equals(RefDef.RefType.OWNERSHIP_PROP)
				&& !pRefDef.getType().equals(RefDef.RefType.MANDATORY_PROP)
				&& !pRefDef.getType().equals(RefDef.RefType.NULLABLE_PROP)) {
			throw new MDValidationException(MDValidationMessage.invaldiPropRef(pRefDef.getRefName()));
		}
		this.mObjectClass = pRefDef.getToClass();
		this.mBeanPropName = pRefDef.getBeanFromRefName();
		this.mBeanPropType = pRefDef.getFromClass();
		this.mName = pRefDef.getRefName();
	}

	@Override
	public UIComponentDef forceEnabled(Condition pEnabled) {
		// Rebuilds from the same RefDef, so the copy goes through the same checks and derived
		// fields and differs only in its enabled condition.
		return new UIPropRefPickerDef(getUIMetaModel(), getComponentID(), getRefDef(), pEnabled);
	}

	@Override
	public String getName() {
		return this.mName;
	}

	@Override
	public String getDescription(Locale pLocale) {
		// Returns the same text as getLabel.
		return getRefDef().getLabelFrom(pLocale);
	}

	@Override
	public String getLabel(Locale pLocale) {
		return getRefDef().getLabelFrom(pLocale);
	}

	@Override
	public String getBeanPropName() {
		return this.mBeanPropName;
	}

	@Override
	public Class<?> getBeanPropType() {
		return this.mBeanPropType;
	}

	@Override
	public Class<?> getObjectClass() {
		return this.mObjectClass;
	}
}
