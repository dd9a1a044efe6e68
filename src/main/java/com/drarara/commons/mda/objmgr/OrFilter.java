/*
 * Combines child filters by logical OR, stopping at the first child that accepts the instance.
 */
package com.drarara.commons.mda.objmgr;

public class OrFilter extends AbstractFilter {
	private AbstractFilter[] mFilters;

	public OrFilter(AbstractFilter... pFilters) {
		super();
		mFilters = pFilters;
	}

	public AbstractFilter[] getFilters() {
		return mFilters;
	}

	@Override
	public boolean accepts(ObjInst pObjInst) {
		for (AbstractFilter childfilter : mFilters) {
			if (childfilter.accepts(pObjInst)) {
				return true;
			}
		}
		// An empty filter array rejects every instance.
		return false;
	}
}
