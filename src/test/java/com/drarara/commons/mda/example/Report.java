package com.drarara.commons.mda.example;

import com.drarara.commons.mda.objmgr.ObjMgr;

/**
 * A subclass of {@link Document} with a summary.
 */
public class Report extends Document {

	private ObjMgr mObjectMgr;

	/** Used by the object manager when it loads a report. */
	Report(boolean pLoaded, ObjMgr pObjectMgr) {
		super(pLoaded, pObjectMgr);
		mObjectMgr = pObjectMgr;
	}

	public Report(ObjMgr pObjectMgr, Folder pFolder) {
		super(pObjectMgr, pFolder);
		mObjectMgr = pObjectMgr;
	}

	public String getSummary() {
		return (String) mObjectMgr.getPropVal(this, "Summary");
	}

	public void setSummary(String pSummary) {
		mObjectMgr.setPropVal(this, "Summary", pSummary);
	}
}
