package com.drarara.commons.mda.objmgr;

/**
 * An AND filter use to wrap a set of {@link AbstractFilter} so that an object will be accepted if
 * all child {@link AbstractFilter} accept the object.
 * 
 */
public class AndFilter extends AbstractFilter {

	private AbstractFilter[] mFilters;

	public AndFilter(AbstractFilter... pFilters) {
		// The array is kept as given, not copied, and getFilters returns that same array.
		this.mFilters = pFilters;
	}

	/**
	 * Returns the child filters.
	 */
	public AbstractFilter[] getFilters() {
		return this.mFilters;
	}

	/**
	 * True if all child {@link AbstractFilter} return true
	 */
	@Override
	public boolean accepts(final ObjInst pObjInst) {
		// Evaluation stops at the first child that rejects, so later children are not called. An
		// empty child array accepts every object.
		for (AbstractFilter childfilter : mFilters) {
			if (!childfilter.accepts(pObjInst)) {
				return false;
			}
		}
		return true;
	}

}
