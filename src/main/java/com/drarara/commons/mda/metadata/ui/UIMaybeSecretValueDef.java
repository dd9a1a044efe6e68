/*
 * Expression-based component definition whose forceEnabled returns a new instance with the given
 * enabled condition, reusing the meta model, component ID, object class and property of this one.
 */
package com.drarara.commons.mda.metadata.ui;

public class UIMaybeSecretValueDef extends UIExpressionDef {

    public UIMaybeSecretValueDef(UIMetaModel uiMetaModel, String componentID, Condition enabledCondition, Class<?> objectClass, MDAProperty mdaProperty) {
        super(uiMetaModel, componentID, enabledCondition, objectClass, mdaProperty);
    }

    @Override
    public UIMaybeSecretValueDef forceEnabled(Condition condition) {
        return new UIMaybeSecretValueDef(getUIMetaModel(), getComponentID(), condition, getObjectClass(), getMDAProperty()
        );
    }

}
