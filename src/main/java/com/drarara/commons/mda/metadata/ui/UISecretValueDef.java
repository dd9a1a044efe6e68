/*
 * Component for a secret property value. It adds only a forceEnabled that returns a new
 * UISecretValueDef with the given condition and the same model, ID, class and property.
 */
package com.drarara.commons.mda.metadata.ui;

public class UISecretValueDef extends UIMaybeSecretValueDef {

    public UISecretValueDef(UIMetaModel uiMetaModel, String componentID, Condition enabledCondition, Class<?> objectClass, MDAProperty mdaProperty) {
        super(uiMetaModel, componentID, enabledCondition, objectClass, mdaProperty);
    }

    @Override
    public UISecretValueDef forceEnabled(Condition condition) {
        return new UISecretValueDef(getUIMetaModel(), getComponentID(), condition, getObjectClass(), getMDAProperty());
    }
}
