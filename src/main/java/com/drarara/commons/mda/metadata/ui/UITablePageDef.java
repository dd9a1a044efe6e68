/*
 * Page that holds exactly one table section, given at construction and returned as is; ID, model
 * and object class are kept by UIPageDef.
 */
package com.drarara.commons.mda.metadata.ui;

/**
 * This class defines a table page.
 *
 *
 */
public class UITablePageDef extends UIPageDef {

    private UITableSectionDef mTableSectionDef;

    UITablePageDef(UIMetaModel pUIMetaModel, String pPageID, Class<?> pObjectClass, UITableSectionDef pTableSectionDef) {
        super(pUIMetaModel, pPageID, pObjectClass);
        mTableSectionDef = pTableSectionDef;
    }

    public UITableSectionDef getTableSectionDef() {
        return mTableSectionDef;
    }
}
