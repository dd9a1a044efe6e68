package com.drarara.commons.mda.metadata.ui;

/**
 * This class will transform the first letter of the text in uppercase
 * 
 * @see UITextBoxDef
 * 
 */
public class UITextCapitalizerBoxDef extends UITextBoxDef {

	/**
	 * Adds no behavior of its own; it differs from UITextBoxDef only by its type.
	 */
	public UITextCapitalizerBoxDef(UIMetaModel pUIMetaModel, String pComponentID, Condition pEnabledCondition,
			Class<?> pObjectClass, MDAProperty pMDAProperty) {
		super(pUIMetaModel, pComponentID, pEnabledCondition, pObjectClass, pMDAProperty);
	}

	/**
	 * Overrides the text box version so the copy stays a UITextCapitalizerBoxDef.
	 */
	@Override
	public UITextCapitalizerBoxDef forceEnabled(Condition pEnabledCond) {
		return new UITextCapitalizerBoxDef(getUIMetaModel(), getComponentID(), pEnabledCond, getObjectClass(),
				getMDAProperty());
	}

}
