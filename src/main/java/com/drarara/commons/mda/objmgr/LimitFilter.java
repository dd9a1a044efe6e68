package com.drarara.commons.mda.objmgr;

import java.util.ArrayList;
import java.util.List;

/**
 * A special filter used to specify how an {@link IDataProvider} must
 * apply a "LIMIT" to its SELECT. 
 * 
 *
 */
public class LimitFilter extends AbstractFilter {

	/**
	 * Helper class used to represent an order-by criteria
	 *
	 */
	public static class OrderByCriteria {
		/**
		 * The property or reference name.
		 */
		private String mRefOrPropName;
		
		/**
		 * true if the criteria is ascending, false if it is descending.
		 */
		private boolean mAscending;
		
		/**
		 * The name refers to a property or a reference, as the field comment says.
		 */
		public String getRefOrPropName() {
			return mRefOrPropName;
		}
		
		public OrderByCriteria(String pRefOrPropName, boolean pAscending) {
			mRefOrPropName = pRefOrPropName;
			mAscending = pAscending;
		}
		
		public boolean isAscending() {
			return mAscending;
		}
	}
	
	/**
	 * The wrapped filter. Can be set to NULL if no wrappedFilter is present.
	 */
	private AbstractFilter mWrappedFilter;

	/**
	 * The maximum amount of records to read
	 */
	private Integer mLimit;

	/**
	 * The criterias used to order the result
	 */
	private List<OrderByCriteria> mOrderByCriterias;

	/**
	 * Constructor
	 * @param pWrappedFilter optional filter
	 * @param pLimit the limit value
	 */
	public LimitFilter(AbstractFilter pWrappedFilter, Integer pLimit) {
		mWrappedFilter = pWrappedFilter;
		mLimit = pLimit;
		mOrderByCriterias = new ArrayList<>();
	}
	
	/**
	 * Add an "ascending order by" criteria to the list used to order the
	 * result set when applying the LIMIT filter. 
	 * @param pPropName the name of the property
	 */
	public LimitFilter asc(String pPropName) {
		// Returns this so calls can be chained. new LimitFilter(f, 10).asc("name").desc("date")
		// orders by name first, then by date.
		mOrderByCriterias.add(new OrderByCriteria(pPropName, true));
		return this;
	}
	
	/**
	 * Add an "descending order by" criteria to the list used to order the
	 * result set when applying the LIMIT filter.
	 * @param pPropName the name of the property
	 */
	public LimitFilter desc(String pPropName) {
		mOrderByCriterias.add(new OrderByCriteria(pPropName, false));
		return this;
	}
	
	/**
	 * The limit use for this filter.
	 */
	public Integer getLimit() {
		return mLimit;
	}
	
	/**
	 * Return the list of {@link OrderByCriteria}s use to order the result by.
	 * <br>They are used in the order they are passed (the number 1 is used, then 2, etc.)
	 */
	public List<OrderByCriteria> getOrderByCriterias() {
		// Returns the live list, not a copy. Adding to it changes the ordering applied by the
		// provider.
		return mOrderByCriterias;
	}

	/**
	 * Delegates to the wrapped filter. If no wrapped filter is supplied, no object
	 * is accepted.
	 */
	@Override
	public boolean accepts(ObjInst pObjInst) {
		// The limit and the ordering play no part here. Only the wrapped filter decides, and
		// without one every object is rejected.
		if (mWrappedFilter != null) {
			return mWrappedFilter.accepts(pObjInst);
		} else {
			return false;
		}
	}

	/**
	 * Return the wrapped filter or null if there is none.
	 */
	public AbstractFilter getWrappedFilter() {
		return mWrappedFilter;
	}
}
