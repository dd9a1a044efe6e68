/*
 * Component definition for a property whose type is an enum managed by the MetaModel; construction
 * rejects any other type. Label and description lookups use a per-instance cache of EnumValDef
 * entries. The cache is refilled from the MetaModel whenever a different locale is requested, so
 * alternating between locales reloads it each time. An optional candidates method name is carried
 * along, and forceEnabled keeps it.
 */
package com.drarara.commons.mda.metadata.ui;

import com.drarara.commons.mda.metadata.EnumValDef;

import java.util.Locale;
import java.util.Map;

public class UIEnumDef extends UIPropComponentDef {

	private Class<? extends Enum<?>> mEnumClass;
	/**
	 * The locale the cache was last filled for; null until the first lookup.
	 */
	private Locale mLocale = null;
	private Map<Enum<?>, EnumValDef> mEnumLabelsCache = null;
	/**
	 * Stays null when the five-argument constructor is used.
	 */
	private String candidatesMethodName= null;

	public UIEnumDef(UIMetaModel pUIMetaModel, String pComponentID, Condition pEnabledCondition,
			Class<?> pObjectClass, MDAProperty pMDAProperty) {
		this(pUIMetaModel, pComponentID, pEnabledCondition, pObjectClass, pMDAProperty,null);
	}

	@SuppressWarnings("unchecked")
	public UIEnumDef(UIMetaModel pUIMetaModel, String pComponentID, Condition pEnabledCondition,
			Class<?> pObjectClass, MDAProperty pMDAProperty, String candidatesMethodName) {

		super(pUIMetaModel, pComponentID, pEnabledCondition, pObjectClass, pMDAProperty);

		Class<?> enumClass = pMDAProperty.getBeanPropType();
		// The check runs after super(), and a rejected property raises a RuntimeException that
		// names both the property and its type.
		if (!pUIMetaModel.getMetaModel().isManagedEnum(enumClass)) {
			throw new RuntimeException("UIEnumDef is not allowed for property " + pMDAProperty.getName()
					+ " because type " + enumClass.getSimpleName() + " is not an managed enum type.");
		}
		// This unchecked cast relies on isManagedEnum having accepted the type.
		this.mEnumClass = (Class<? extends Enum<?>>) enumClass;
		this.candidatesMethodName = candidatesMethodName;
	}

	@Override
	public UIComponentDef forceEnabled(Condition pEnabledCondition) {
		return new UIEnumDef(getUIMetaModel(), getComponentID(), pEnabledCondition, getObjectClass(), getMDAProperty(),
				getCandidatesMethodName());
	}
	
	public String getCandidatesMethodName() {
		return candidatesMethodName;
	}

	public Class<? extends Enum<?>> getEnumClass() {
		return mEnumClass;
	}

	public Map<Enum<?>, EnumValDef> getEnumValues(Locale pLocale) {
		// Callers receive the cached map itself, not a copy.
		updateEnumLabelsCache(pLocale);
		return this.mEnumLabelsCache;
	}

	public Enum<?>[] getEnumConstants() {
		return mEnumClass.getEnumConstants();
	}

	public String getEnumLabel(Enum<?> pEnumValue, Locale pLocale) {
		EnumValDef valdef = getEnumValDef(pEnumValue, pLocale);
		// With no entry for the constant, the Java name is used instead: Color.RED gives "RED".
		if (valdef == null)
			return pEnumValue.name();
		return valdef.getLabel();
	}

	public String getEnumDescription(Enum<?> pEnumValue, Locale pLocale) {
		EnumValDef valdef = getEnumValDef(pEnumValue, pLocale);
		if (valdef == null)
			return pEnumValue.name();
		return valdef.getDescription();
	}

	private EnumValDef getEnumValDef(Enum<?> pEnumValue, Locale pLocale) {
		updateEnumLabelsCache(pLocale);
		return this.mEnumLabelsCache.get(pEnumValue);
	}

	// Reloads the cached enum values whenever the requested locale changes
	private void updateEnumLabelsCache(Locale pLocale) {
		// A null locale is rejected rather than treated as the default locale.
		if (pLocale == null) {
			throw new RuntimeException("updateEnumLabelsCache: Locale mut be set");
		}
		// Reloads only on first use or when the locale changes; repeated calls with an equal
		// locale reuse the same map.
		if (this.mLocale == null || !pLocale.equals(this.mLocale)) {
			this.mLocale = pLocale;
			// The old map is cleared before the new one is fetched, which also empties any map an
			// earlier getEnumValues call handed out.
			if (mEnumLabelsCache != null) {
				mEnumLabelsCache.clear();
			}
			this.mEnumLabelsCache = getUIMetaModel().getMetaModel().getEnumValues(mEnumClass, mLocale);

		}
	}
}
