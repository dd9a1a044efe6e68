package com.drarara.commons.mda.metadata.ui;

/**
 * This class is used to display property values in a text box.
 * 
 * @see UITextCapitalizerBoxDef
 * 
 */
public class UITextBoxDef extends UIPropComponentDef {

	public UITextBoxDef(UIMetaModel pUIMetaModel, String pComponentID, Condition pEnabledCondition,
			Class<?> pObjectClass, MDAProperty pMDAProperty) {
		super(pUIMetaModel, pComponentID, pEnabledCondition, pObjectClass, pMDAProperty);
	}

	/**
	 * The new instance reuses the class and property, so the constructor's PropDef acceptance
	 * check runs again.
	 */
	@Override
	public UITextBoxDef forceEnabled(Condition pEnabledCond) {
		return new UITextBoxDef(getUIMetaModel(), getComponentID(), pEnabledCond, getObjectClass(), getMDAProperty());
	}
}
