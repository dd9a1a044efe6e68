/*
 * Pairs one section placed on a form page with its expanded flag and an optional nav node. The
 * node is kept for any section but only handed out when the section is a table section.
 */
package com.drarara.commons.mda.metadata.ui;

public class UIFormPageSection {
	private UINavNodeDef mNavNodeDef;
	private UISectionDef mSectionDef;
	private boolean mExpanded;

	UIFormPageSection(UISectionDef pSectionDef, UINavNodeDef pNavNodeDef, boolean pExpanded) {
		mSectionDef = pSectionDef;
		mNavNodeDef = pNavNodeDef;
		mExpanded = pExpanded;
	}

	public UISectionDef getSectionDef() {
		return mSectionDef;
	}

	public boolean isExpanded() {
		return mExpanded;
	}

	public UINavNodeDef getNavNodeDef() {
		// Only return nav node def for table sections
		if(mSectionDef instanceof UITableSectionDef) {
			return mNavNodeDef;
		}
		return null;
	}
}
