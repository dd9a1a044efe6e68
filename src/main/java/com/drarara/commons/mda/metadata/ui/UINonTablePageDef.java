package com.drarara.commons.mda.metadata.ui;

/**
 * This class defines a page with non table {@link UISectionDef}
 * 
 * @see UINavTreeDef
 * @see UINavNodeDef
 * 
 */
public abstract class UINonTablePageDef extends UIPageDef {

	/**
	 * Public, unlike the package-private UIPageDef constructor.
	 */
	public UINonTablePageDef(UIMetaModel pUIMetaModel, String pPageID, Class<?> pObjectClass) {
		super(pUIMetaModel, pPageID, pObjectClass);

	}

}
