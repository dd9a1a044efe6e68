package com.drarara.commons.mda.metadata.ui;

import com.drarara.commons.mda.metadata.RefDef;

import java.util.Locale;

/**
 * The component is used to select one or multiple objects from a list of
 * candidates for the specified class.
 * 
 * @see UIPropRefPickerDef
 */
public class UIRefPickerDef extends UIRefComponentDef {

	private String mBeanPropName = null;

	private String mCandidatesMethodName = null;

	private Class<?> mObjectClass;

	private Class<?> mBeanPropType;

	private String mName;

	// returns a UIRefPickerDef use to select objects for a relationship
	public UIRefPickerDef(UIMetaModel pUIMetaModel, String pComponentID, RefDef pRefDef, Condition pEnabled) {
		super(pUIMetaModel, pComponentID, pEnabled, pRefDef);
		this.mObjectClass = pRefDef.getFromClass();
		this.mBeanPropName = pRefDef.getBeanToRefName();
		this.mBeanPropType = pRefDef.getToClass();
		this.mCandidatesMethodName = getRefDef().getFromGetCandidatesMethodName();
		this.mName = pRefDef.getRefName();
	}

	/**
	 * Creates a UIRefPickerDef used to select one or multiple values (e.g.,
	 * strings) that does not have any predefined relation that would allow this
	 * selection.
	 * 
	 * @param pUIMetaModel
	 *            UIMetaModel containing the bean definition.
	 * @param pObjectClass
	 *            class owning the property to configure.
	 * @param pBeanPropName
	 *            property that will contain the selected values.
	 * @param pCandidatesMethodName
	 *            method used to get the list of candidate objects.
	 */
	UIRefPickerDef(UIMetaModel pUIMetaModel, String pComponentID, Class<?> pObjectClass, String pBeanPropName,
			String pCandidatesMethodName, Condition pEnabled) {
		// No relation is involved, so getRefDef() returns null. The property type is Object
		// because nothing gives a more precise type.
		super(pUIMetaModel, pComponentID, pEnabled, null);
		this.mObjectClass = pObjectClass;
		this.mBeanPropName = pBeanPropName;
		this.mBeanPropType = Object.class;
		this.mCandidatesMethodName = pCandidatesMethodName;
		this.mName = pBeanPropName;
	}

	@Override
	public UIComponentDef forceEnabled(Condition pEnabled) {
		// Rebuilds with the same kind of constructor that created this instance, so a
		// relation-backed picker stays relation-backed.
		if (getRefDef() != null) {
			return new UIRefPickerDef(getUIMetaModel(), getComponentID(), getRefDef(), pEnabled);
		}
		return new UIRefPickerDef(getUIMetaModel(), getComponentID(), getObjectClass(), getBeanPropName(),
				getCandidatesMethodName(), pEnabled);
	}

	@Override
	public String getName() {
		return this.mName;
	}

	@Override
	public String getDescription(Locale pLocale) {
		if (getRefDef() != null) {
			// With a relation, the description is that of the target class rather than a component
			// message.
			return getRefDef().getMetaModel().getClassDescription(getRefDef().getToClass(), pLocale);
		}
		return super.getDescription(pLocale);
	}

	@Override
	public String getLabel(Locale pLocale) {
		if (getRefDef() != null) {
			return getRefDef().getLabelTo(pLocale);
		}
		return super.getLabel(pLocale);
	}

	@Override
	public String getBeanPropName() {
		return this.mBeanPropName;
	}

	@Override
	public Class<?> getBeanPropType() {
		return this.mBeanPropType;
	}

	public String getCandidatesMethodName() {
		return this.mCandidatesMethodName;
	}

	/**
	 * Specifies if the picked reference may be null.
	 * 
	 * @return false for mandatory and ownership refs, true otherwise
	 */
	public boolean isNullable() {
		// Mandatory and ownership references, whether PROP or REF, must have a value. Every other
		// type, and a picker without a relation, accepts null.
		if (getRefDef() != null) {
			if (getRefDef().getType().equals(RefDef.RefType.MANDATORY_PROP)
					|| getRefDef().getType().equals(RefDef.RefType.MANDATORY_REF)
					|| getRefDef().getType().equals(RefDef.RefType.OWNERSHIP_PROP)
					|| getRefDef().getType().equals(RefDef.RefType.OWNERSHIP_REF)) {
				return false;
			}
			return true;
		}
		return true;
	}

	@Override
	public Class<?> getObjectClass() {
		return this.mObjectClass;
	}
}
