/*
 * Accepts an object instance by comparing one of its property values, read through getPropVal,
 * with a fixed value under an operator. Null on either side is settled before any comparison.
 * Ordering operators need both values to be Comparable. LIKE matches the value's text against a
 * pattern built once from the filter value.
 */
package com.drarara.commons.mda.objmgr;

import com.drarara.commons.util.regexp.PatternUtils;

import java.util.Objects;
import java.util.regex.Pattern;

public class PropFilter extends AbstractFilter {
	private String mPropName;
	private Operator mOperator;
	private Object mValue;

	private Pattern mLikePattern;

	public PropFilter(String pPropName, Operator pOperator, Object pValue) {
		super();
		this.mPropName = pPropName;
		this.mOperator = pOperator;
		this.mValue = pValue;
	}

	/**
	 * Shorthand for an EQUALS filter.
	 */
	public PropFilter(String pPropName, Object pValue) {
		this(pPropName, Operator.EQUALS, pValue);
	}

	/**
	 * @return the propName
	 */
	public String getPropName() {
		return mPropName;
	}

	/**
	 * @return the operator
	 */
	public Operator getOperator() {
		return mOperator;
	}

	/**
	 * @return the value
	 */
	public Object getValue() {
		return mValue;
	}

	/**
	 * Built lazily on first LIKE use and then cached, so mValue is not read again afterwards.
	 */
	private Pattern getLikePattern() {
		if (mOperator != Operator.LIKE) {
			return null;
		}
		if (mLikePattern == null) {
			String likePattern = mValue.toString();
			mLikePattern = PatternUtils.getLikePattern(likePattern);
		}
		return mLikePattern;
	}

	/**
	 * Evaluates the specified value against the like operator of this fitler.
	 * 
	 * @param pValue
	 *          a value, can be <code>null</code>.
	 * @return <i>true</i> if the given value fits the like pattern.
	 */
	private boolean isLike(Object pValue) {
		// A null or empty filter value matches nothing, so no pattern is ever built for it.
		if (pValue == null || mValue == null || mValue.toString().length() == 0) {
			return false;
		}
		return getLikePattern().matcher(pValue.toString()).matches();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		PropFilter that = (PropFilter) o;
		return mPropName.equals(that.mPropName) && mOperator == that.mOperator && Objects.equals(mValue, that.mValue);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mPropName, mOperator, mValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean accepts(ObjInst pObjInst) {
		
		Object objinstvalue = pObjInst.getPropVal(mPropName);

		// Both null: only EQUALS holds, e.g. filter (x, EQUALS, null) accepts an instance whose x
		// is null.
		if (mValue == null && objinstvalue == null) {
			switch (mOperator) {
			case EQUALS:
				return true;
			case NOT_EQUALS:
			case GT:
			case LT:
			case GTE:
			case LTE:
			case LIKE:
				return false;

			}
		}
		
		// Exactly one side null: only NOT_EQUALS holds, since nothing can be ordered or matched
		// against null.
		if (mValue == null || objinstvalue == null) {
			switch (mOperator) {
			case EQUALS:
			case GT:
			case LT:
			case GTE:
			case LTE:
			case LIKE:
				return false;
			case NOT_EQUALS:
				return true;

			}
		}

		switch (mOperator) {
		case EQUALS:
			return mValue.equals(objinstvalue);
		case NOT_EQUALS:
			return !mValue.equals(objinstvalue);
		case GT:
			if ((mValue instanceof Comparable) && (objinstvalue instanceof Comparable)) {
				// The instance value is compared to the filter value, so GT means instance >
				// filter; e.g. an instance value of 5 with a filter value of 3 gives compareTo > 0
				// and is accepted.
				return (((Comparable) objinstvalue).compareTo(mValue) > 0);
			}
			return false;
		case LT:
			if ((mValue instanceof Comparable) && (objinstvalue instanceof Comparable)) {
				return (((Comparable) objinstvalue).compareTo(mValue) < 0);
			}
			return false;

		case GTE:
			if ((mValue instanceof Comparable) && (objinstvalue instanceof Comparable)) {
				return (((Comparable) objinstvalue).compareTo(mValue) >= 0);
			}
			return false;
		case LTE:
			if ((mValue instanceof Comparable) && (objinstvalue instanceof Comparable)) {
				return (((Comparable) objinstvalue).compareTo(mValue) <= 0);
			}
			return false;

		case LIKE:
			return isLike(objinstvalue);
		}
		// Not reached for any current Operator constant.
		return false;
	}

	public static enum Operator {
		/** = */
		EQUALS,
		/** <> */
		NOT_EQUALS,
		/** > */
		GT,
		/** < */
		LT,
		/** >= */
		GTE,
		/** <= */
		LTE,
		/** like */
		LIKE;
	}
}
