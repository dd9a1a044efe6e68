/*
 * Describes an editor for one managed class. It keeps both metamodels, the ClassDef and an editor
 * ID, and gets its label and description from the MetaModel, keyed by the managed class.
 */
package com.drarara.commons.mda.metadata.ui;

import com.drarara.commons.mda.metadata.ClassDef;
import com.drarara.commons.mda.metadata.MetaModel;

import java.util.Locale;

public class UIEditorDef {
	
	private MetaModel mMetaModel;
	private UIMetaModel mUIMetaModel;
	
	private ClassDef mClassDef;
	private Class<?> mManagedClass;
	private String mEditorID;

	UIEditorDef(MetaModel pMetaModel, UIMetaModel pUIMetaModel,
			ClassDef pClassDef, String pEditorID) {
		super();
		this.mMetaModel = pMetaModel;
		this.mUIMetaModel = pUIMetaModel;
		this.mClassDef = pClassDef;
		this.mEditorID = pEditorID;
		// Read from the ClassDef once at construction, so pClassDef must not be null.
		this.mManagedClass = mClassDef.getManagedClass();
	}
	
	public MetaModel getMetaModel() {
		return mMetaModel;
	}
	
	public UIMetaModel getUIMetaModel() {
		return mUIMetaModel;
	}

	public String getEditorID() {
		return mEditorID;
	}

	public Class<?> getManagedClass() {
		return mManagedClass;
	}
	
	public String getLabel(Locale pLocale) {
		return mMetaModel.getClassLabel(mManagedClass, pLocale);
	}

	public String getDescription(Locale pLocale) {
		return mMetaModel.getClassDescription(mManagedClass, pLocale);
	}

}
