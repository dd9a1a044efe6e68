/*
 * Binds a UI component to one bean property, described either by a metamodel PropDef or by a bare
 * name and type. The MDAProperty wrapper supplies the name, bean property name and type. Label and
 * description come from the PropDef when there is one, else from the parent component's defaults.
 * The constructor rejects a PropDef that the metamodel does not accept for the bound class.
 */
package com.drarara.commons.mda.metadata.ui;

import com.drarara.commons.mda.metadata.PropDef;

import java.util.Locale;

public abstract class UIPropComponentDef extends UIComponentDef {
	/**
	 * Built either from a PropDef, copying its bean property name and Java type, or from an
	 * explicit name and type with no PropDef at all.
	 */
	public static class MDAProperty {

		protected final PropDef mPropDef;

		protected final String mBeanPropName;

		protected final Class<?> mBeanPropType;

		public MDAProperty(PropDef pPropDef) {
			super();
			this.mPropDef = pPropDef;
			this.mBeanPropName = pPropDef.getBeanPropName();
			this.mBeanPropType = pPropDef.getPropType().getJavaType();
		}

		public MDAProperty(String pBeanPropName, Class<?> pBeanPropType) {
			super();
			this.mPropDef = null;
			this.mBeanPropName = pBeanPropName;
			this.mBeanPropType = pBeanPropType;
		}

		public PropDef getPropDef() {
			return mPropDef;
		}

		public String getBeanPropName() {
			return mBeanPropName;
		}

		public Class<?> getBeanPropType() {
			return mBeanPropType;
		}

		/**
		 * Both constructors give a name: the PropDef's name when present, else the bean property
		 * name.
		 */
		public String getName() {
			if (this.mPropDef != null) {
				return this.mPropDef.getName();
			}
			return this.mBeanPropName;
		}
	}

	// the class which will be used to bind the component
	protected Class<?> mObjectClass = null;

	private MDAProperty mMDAProperty;

	/**
	 * pProperty must not be null, since it is dereferenced right after being stored.
	 */
	UIPropComponentDef(UIMetaModel pUIMetaModel, String pComponentID, Condition pEnableCondition, Class<?> pObjectClass,
			MDAProperty pProperty) {
		super(pUIMetaModel, pComponentID, pEnableCondition);
		this.mObjectClass = pObjectClass;
		this.mMDAProperty = pProperty;

		// Check that the propDef belongs to the bean
		if ((this.mMDAProperty.getPropDef() != null)
				&& !pUIMetaModel.getMetaModel().acceptsPropDef(pObjectClass, this.mMDAProperty.getPropDef())) {
			// Thrown during construction, so no component is built for a PropDef the metamodel
			// refuses on pObjectClass; a name-and-type property has no PropDef and skips this
			// check.
			throw new RuntimeException("Property " + this.mMDAProperty.getPropDef().getName()
					+ " is not accepted by class " + pObjectClass.getName());
		}

	}

	@Override
	public String getName() {
		return this.mMDAProperty.getName();
	}

	@Override
	public String getDescription(Locale pLocale) {
		// Without a PropDef there is no metamodel description, so the base component's description
		// is used.
		if (this.mMDAProperty.getPropDef() != null) {
			return this.mMDAProperty.getPropDef().getDescription(pLocale);
		} else {
			return super.getDescription(pLocale);
		}
	}

	@Override
	public String getLabel(Locale pLocale) {
		if (this.mMDAProperty.getPropDef() != null) {
			return this.mMDAProperty.getPropDef().getLabel(pLocale);
		} else {
			return super.getLabel(pLocale);
		}
	}

	@Override
	public String getBeanPropName() {
		return this.mMDAProperty.getBeanPropName();
	}

	@Override
	public Class<?> getBeanPropType() {
		return this.mMDAProperty.getBeanPropType();
	}

	@Override
	public Class<?> getObjectClass() {
		return this.mObjectClass;
	}

	public final PropDef getPropDef() {
		return this.mMDAProperty.getPropDef();
	}

	public final MDAProperty getMDAProperty() {
		return this.mMDAProperty;
	}

}
