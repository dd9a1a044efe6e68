/*
 * Contract for producing SELECT SQL for a class, filter and order-by clause, and for deriving that
 * clause from a limit filter.
 */
package com.drarara.commons.mda.persistence;

import com.drarara.commons.mda.objmgr.LimitFilter;

public interface ISelectQueryProvider {

	public String getSelectSQL(Class<?> pRealClass, DBFilter pDBFilter, String pOrderByClause);

	public String buildOrderByClause(Class<?> pBeanClass, LimitFilter pLimitFilter);
	
	public static final String REVISION_SEQUENCE = "SEQ_REVISION";
}
