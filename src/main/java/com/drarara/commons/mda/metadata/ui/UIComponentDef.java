/*
 * Abstract base for UI component definitions. It holds the component ID, the owning UIMetaModel
 * and the enable Condition, and it builds label and description keys from the ID to look up the
 * model's message strings. Subclasses supply the bean property details and the name. Through
 * forceEnabled they also return copies with a new condition.
 */
package com.drarara.commons.mda.metadata.ui;

import java.util.Locale;

public abstract class UIComponentDef {
	
	private String mComponentID;
	private UIMetaModel mUIMetaModel;
	private Condition mEnableCondition;
	
	UIComponentDef(UIMetaModel pUIMetaModel, String pComponentID, Condition pEnabledCondition) {
		super();
		this.mUIMetaModel = pUIMetaModel;
		this.mComponentID = pComponentID;
		this.mEnableCondition = pEnabledCondition;
	}

	public UIMetaModel getUIMetaModel() {
		return mUIMetaModel;
	}

	public String getComponentID() {
		return mComponentID;
	}
	
	public String getLabel() {
		// Uses the JVM default locale at the time of the call.
		return this.getLabel(Locale.getDefault());
	}
	
	public String getDescription() {
		return this.getDescription(Locale.getDefault());
	}
	
	public String getLabel(Locale pLocale) {
		// The key is the component ID plus "_Label": ID "name" looks up "name_Label".
		return getUIMetaModel().getMsgString(mComponentID +"_Label", pLocale);
	}
	
	public String getDescription(Locale pLocale) {
		// Same pattern with "_Description": ID "name" looks up "name_Description".
		return getUIMetaModel().getMsgString(mComponentID +"_Description", pLocale);
	}

	public abstract String getBeanPropName();

	public abstract Class<?> getBeanPropType();
	
	public abstract Class<?> getObjectClass();

	public boolean isEnabled() {
		// True for both always-true and expression-based conditions; false only for a never-true
		// condition.
		return mEnableCondition.isSomeTimesTrue();
	}
	
	public String getEnabledExpression() {
		return mEnableCondition.getConditionExpression();
	}

	public String[] getEnabledDependencies() {
		return mEnableCondition.getConditionDependencies();
	}
	
	public Condition getEnableCondition() {
		return mEnableCondition;
	}
	
	public abstract String getName();
	
	public final UIComponentDef forceEnabled(boolean pBoolean) {
		// Maps true to the shared TRUE and false to FALSE, then builds the copy through the
		// subclass's forceEnabled.
		return forceEnabled(pBoolean ? Condition.TRUE : Condition.FALSE);
	}
 
	public abstract UIComponentDef forceEnabled(Condition pEnabled);

}
