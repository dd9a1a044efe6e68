/*
 * Combo box bound to one MDAProperty. forceEnabled returns a new copy with the same model, ID,
 * object class and property but a replaced enable condition.
 */
package com.drarara.commons.mda.metadata.ui;

public class UIComboDef extends UIPropComponentDef {

	public UIComboDef(UIMetaModel pUIMetaModel, String pComponentID, Condition pEnableCondition, Class<?> pObjectClass, MDAProperty pProperty) {
		super(pUIMetaModel, pComponentID, pEnableCondition, pObjectClass, pProperty);
	}
 
	@Override
	public UIComboDef forceEnabled(Condition pEnabled) {
		return new UIComboDef(getUIMetaModel(), getComponentID(),pEnabled, getObjectClass(), getMDAProperty());
	}

}
