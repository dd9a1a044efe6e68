/*
 * Describes one UI action: its ID, implementing class name, dynamic menu IDs, icon key and
 * position. Label lookup is delegated back to the owning UIMetaModel. Ordering by position and
 * then by ID suits sorted collections. equals and hashCode compare every field except the model.
 */
package com.drarara.commons.mda.metadata.ui;

import java.util.Locale;
import java.util.Set;

public class UIActionDef implements  Comparable<UIActionDef> {

	private UIMetaModel mUIMetaModel;
	private String mActionID;
	private String mActionClassName;
	private Set<String> mDynamicMenuIDs;
	private String mIconKey;
	private int mPosition = 0;

	/**
	 * Package-private, so only this package creates actions; the menu ID set is stored as given.
	 */
	UIActionDef(UIMetaModel pUIMetaModel, String pActionID,
			String pActionClassName, Set<String> pDynamicMenuIDs, String pIconKey, int pPosition) {
		super();
		this.mUIMetaModel = pUIMetaModel;
		this.mActionID = pActionID;
		this.mActionClassName = pActionClassName;
		this.mDynamicMenuIDs = pDynamicMenuIDs;
		this.mIconKey = pIconKey;
		this.mPosition = pPosition;
	}

	public Set<String> getDynamicMenuIDs() {
		return mDynamicMenuIDs;
	}

	public UIMetaModel getUIMetaModel() {
		return mUIMetaModel;
	}

	public String getActionID() {
		return mActionID;
	}

	public String getActionClassName() {
		return mActionClassName;
	}

	/**
	 * Derived resource key: action ID "save" gives "Action_save_Label".
	 */
	public String getLabelKey() {
		return "Action_" + mActionID + "_Label";
	}

	public String getIconKey() {
		return mIconKey;
	}

	/**
	 * The model resolves the text from this definition and the locale.
	 */
	public String getLabel(Locale pLocale) {
		return mUIMetaModel.getActionLabel(this, pLocale);
	}

	public int getPosition() {
		return mPosition;
	}
	
	/**
	 * Orders by ascending position. Two different actions at the same position are ordered by
	 * action ID instead of returning 0, so a sorted set keeps both rather than merging them.
	 */
	@Override
	public int compareTo(UIActionDef o) {
		if(mPosition < o.mPosition) return -1;
		if(o.mPosition < mPosition) return 1;
		// Two unequal objects with the same position and the same ID still compare as 0, for
		// example when only the icon differs, so a sorted set keeps just one of them.
		return this.equals(o) ? 0 : mActionID.compareTo(o.mActionID);
	}

	@Override
	public int hashCode() {
		// Combines the same fields that equals compares, with a null field counting as 0, so equal
		// definitions hash alike; the UIMetaModel is left out of both.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mActionClassName == null) ? 0 : mActionClassName.hashCode());
		result = prime * result + ((mActionID == null) ? 0 : mActionID.hashCode());
		result = prime * result + ((mDynamicMenuIDs == null) ? 0 : mDynamicMenuIDs.hashCode());
		result = prime * result + ((mIconKey == null) ? 0 : mIconKey.hashCode());
		// The position is added as its int value.
		result = prime * result + mPosition;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UIActionDef other = (UIActionDef) obj;
		if (mActionClassName == null) {
			if (other.mActionClassName != null)
				return false;
		} else if (!mActionClassName.equals(other.mActionClassName))
			return false;
		if (mActionID == null) {
			if (other.mActionID != null)
				return false;
		} else if (!mActionID.equals(other.mActionID))
			return false;
		if (mDynamicMenuIDs == null) {
			if (other.mDynamicMenuIDs != null)
				return false;
		} else if (!mDynamicMenuIDs.equals(other.mDynamicMenuIDs))
			return false;
		if (mIconKey == null) {
			if (other.mIconKey != null)
				return false;
		} else if (!mIconKey.equals(other.mIconKey))
			return false;
		if (mPosition != other.mPosition)
			return false;
		return true;
	}

	/**
	 * Returns only the action ID, which is null if none was given.
	 */
	@Override
	public String toString() {
		return mActionID;
	}

}
