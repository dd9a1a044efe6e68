package com.drarara.commons.mda.metadata.ui;

/**
 * This class defines a tabular section inside a {@link UIPageDef}
 * 
 * @see UINavTreeDef
 * 
 */
public class UITableSectionDef extends UISectionDef {

	/**
	 * Fixed at construction; there is no setter, so changing it needs a new section.
	 */
	private boolean mEditable;

	public UITableSectionDef(UIMetaModel pUIMetaModel, String pSectionID, Class<?> pObjectClass, boolean pEditable) {
		super(pUIMetaModel, pSectionID, pObjectClass);
		this.mEditable = pEditable;
	}

	public boolean isEditable() {
		return this.mEditable;
	}

}
