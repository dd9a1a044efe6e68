/*
 * Expression-based component definition whose forceEnabled builds a fresh copy with the given
 * enabled condition, carrying over the meta model, component ID, object class and property.
 */
package com.drarara.commons.mda.metadata.ui;

public class UIInterpretedValueDef extends UIExpressionDef {

	public UIInterpretedValueDef(UIMetaModel pUIMetaModel, String pComponentID, Condition pEnabledCondition, Class<?> pObjectClass,
			MDAProperty pMDAProperty) {
		super(pUIMetaModel, pComponentID, pEnabledCondition, pObjectClass, pMDAProperty);
	}

	@Override
	public UIInterpretedValueDef forceEnabled(Condition pEnabledCond) {
		return new UIInterpretedValueDef(getUIMetaModel(),getComponentID(), pEnabledCond, getObjectClass(),getMDAProperty());
	}

}
