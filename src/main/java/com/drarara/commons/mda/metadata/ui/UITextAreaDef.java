package com.drarara.commons.mda.metadata.ui;

/**
 * The class is used to create a textarea on a property
 * 
 * @see UITextBoxDef
 */
public class UITextAreaDef extends UITextBoxDef {

    public UITextAreaDef(UIMetaModel pUIMetaModel, String pComponentID, Condition pEnabledCondition, Class<?> pObjectClass, MDAProperty pMDAProperty) {
        super(pUIMetaModel, pComponentID, pEnabledCondition, pObjectClass, pMDAProperty);
    }

    /**
     * Overrides the text box version so the copy stays a UITextAreaDef.
     */
    @Override
    public UITextAreaDef forceEnabled(Condition pEnabledCond) {
        return new UITextAreaDef(getUIMetaModel(), getComponentID(), pEnabledCond, getObjectClass(), getMDAProperty());
    }
}
