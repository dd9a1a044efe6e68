/*
 * Models an enable condition in three forms: never true (FALSE), always true (TRUE, with no
 * expression) or sometimes true, with an expression string and its dependency strings. The
 * condition() factory folds its input into the shared constants where it can. and() combines two
 * conditions by short-circuiting on those forms, or otherwise joins the expressions with && and
 * merges their dependencies.
 */
package com.drarara.commons.mda.metadata.ui;

import java.util.HashSet;
import java.util.Set;

public class Condition {

	public boolean isSomeTimesTrue() {
		return mSomeTimesTrue;
	}

	public void setSomeTimesTrue(boolean pSomeTimesTrue) {
		this.mSomeTimesTrue = pSomeTimesTrue;
	}

	public String getConditionExpression() {
		return mConditionExpression;
	}

	public String[] getConditionDependencies() {
		return mConditionDependencies;
	}

	/**
	 * Use when the condition is never true.
	 */
	public final static Condition FALSE = new Condition(false, null,
			new String[0]);
	/**
	 * Use when the condition is always true.
	 */
	public final static Condition TRUE = new Condition(true, null,
			new String[0]);

	/**
	 * Only non-final field; the expression and the dependencies are fixed at construction.
	 */
	private boolean mSomeTimesTrue;
	private final String mConditionExpression;
	private final String[] mConditionDependencies;

	/**
	 * Stores the dependency array as given, without copying it.
	 */
	public Condition(boolean pSometimesTrue, String pCondition,
			String[] pConditionDependencies) {
		this.mSomeTimesTrue = pSometimesTrue;
		this.mConditionExpression = pCondition;
		this.mConditionDependencies = pConditionDependencies;
	}

	/**
	 * Always sometimes-true; unlike condition(), a null expression here is not folded into TRUE.
	 */
	public static Condition partialCondition(String pCondition,
			String[] pConditionDependencies) {
		return new Condition(true, pCondition, pConditionDependencies);
	}

	public static Condition condition(boolean pSomeTimesTrue,
			String pCondExpression, String[] pCondDependencies) {
		// A false flag overrides any expression, so condition(false, "a", deps) returns FALSE.
		if (!pSomeTimesTrue) {
			return FALSE;
		}
		// True with no expression means unconditional, so the shared TRUE is returned.
		if (pCondExpression == null) {
			return TRUE;
		}
		return new Condition(true, pCondExpression, pCondDependencies);
	}

	public static Condition and(Condition pCond1, Condition pCond2) {
		// If either side is never true, the conjunction is never true.
		if (!pCond1.isSomeTimesTrue() || !pCond2.isSomeTimesTrue()) {
			return FALSE;
		}
		// A null expression on a sometimes-true side means always true, so the other side alone
		// decides; and(TRUE, c) returns c itself.
		if (pCond1.getConditionExpression() == null) {
			return pCond2;
		} else if (pCond2.getConditionExpression() == null) {
			return pCond1;
		}
		// The HashSet drops duplicates but leaves the order unspecified: {a,b} and {b,c} merge
		// into a, b and c in any order.
		Set<String> deps = new HashSet<>();
		for (String string : pCond1.getConditionDependencies()) {
			deps.add(string);
		}
		for (String string : pCond2.getConditionDependencies()) {
			deps.add(string);
		}
		String[] mergedDeps = deps.toArray(new String[0]);
		StringBuilder cond = new StringBuilder();
		// The parentheses keep the result grouped when it is nested in a later and(): "x" and "y"
		// give "(x && y)".
		cond.append("(").append(pCond1.getConditionExpression()).append(" && ")
				.append(pCond2.getConditionExpression()).append(")");
		return partialCondition(cond.toString(), mergedDeps);
	}

}
