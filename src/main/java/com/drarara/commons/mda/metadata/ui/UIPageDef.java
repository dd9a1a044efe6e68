package com.drarara.commons.mda.metadata.ui;

/**
 * This class defines a page composed of {@link UISectionDef} composed itself of
 * {@link UIComponentDef}.
 * 
 * @see UINavTreeDef
 * @see UINavNodeDef
 * 
 */
public abstract class UIPageDef {

	private UIMetaModel mUIMetaModel;

	private String mPageID;

	private Class<?> mObjectClass;

	/**
	 * Package-private, so only classes in this package can extend UIPageDef directly;
	 * UINonTablePageDef offers a public constructor.
	 */
	UIPageDef(UIMetaModel pUIMetaModel, String pPageID, Class<?> pObjectClass) {
		super();
		this.mUIMetaModel = pUIMetaModel;
		this.mPageID = pPageID;
		this.mObjectClass = pObjectClass;

	}

	public UIMetaModel getUIMetaModel() {
		return mUIMetaModel;
	}

	public String getPageID() {
		return mPageID;
	}

	public Class<?> getObjectClass() {
		return mObjectClass;
	}

}
