package com.drarara.commons.mda.objmgr;

/**
 * A NOT filter use to wrap an {@link AbstractFilter} so that an object will be accepted if
 * the wrapped {@link AbstractFilter} does not accept the object.
 * 
 */
public class NotFilter extends AbstractFilter {

	private AbstractFilter mFilter;
	
	/**
	 * Constructor that take the filter to "negate".
	 */
	public NotFilter(final AbstractFilter pFilter) {
		this.mFilter = pFilter;
	}

	public AbstractFilter getFilter() {
		return this.mFilter;
	}

	/**
	 * Just negates the logic of the filter.
	 */
	@Override
	public boolean accepts(final ObjInst pObjInst) {
		return !mFilter.accepts(pObjInst);
	}

}
