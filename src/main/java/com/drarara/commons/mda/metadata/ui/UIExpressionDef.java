/*
 * Expression component that reuses the text area definition unchanged. Only forceEnabled is
 * overridden, so copies keep the UIExpressionDef type.
 */
package com.drarara.commons.mda.metadata.ui;

public class UIExpressionDef extends UITextAreaDef {
	

	public UIExpressionDef(UIMetaModel pUIMetaModel, String pComponentID, Condition pEnabledCondition,
			Class<?> pObjectClass, MDAProperty pMDAProperty) {
		super(pUIMetaModel, pComponentID, pEnabledCondition, pObjectClass, pMDAProperty);
	}

	@Override
	public UIExpressionDef forceEnabled(Condition pEnabledCond) {
		return new UIExpressionDef(getUIMetaModel(), getComponentID(), pEnabledCond, getObjectClass(), getMDAProperty());
	}

	

}
