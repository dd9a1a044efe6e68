package com.drarara.commons.mda.persistence.editioned;

import com.drarara.commons.mda.metadata.IDDef;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.objmgr.LimitFilter;
import com.drarara.commons.mda.persistence.DBFilter;
import com.drarara.commons.mda.persistence.IChangedInst;
import com.drarara.commons.mda.persistence.ISelectQueryProvider;
import com.drarara.commons.mda.persistence.metadata.ModelMapper;
import com.drarara.commons.mda.persistence.metadata.PropDefMapping;
import com.drarara.commons.mda.persistence.metadata.RefDefMapping;
import com.drarara.commons.util.lang.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * {@link ISelectQueryProvider} building the SQL statements for editioned persistence, based on a {@link ModelMapper}.
 * 
 */
public class SQLQueryProvider implements ISelectQueryProvider {

    // ---- ATTRIBUTES ----

    private ModelMapper mModelMapper;

    private MetaModel mMetaModel;

    /**
     * Creates a new instance.
     * 
     * @param pModelMapper
     */
    public SQLQueryProvider(ModelMapper pModelMapper) {
        mModelMapper = pModelMapper;
        mMetaModel = mModelMapper.getMetaModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSelectSQL(Class<?> pClass, DBFilter pFilter, String pOrderByClause) {

        StringBuilder sql = new StringBuilder();
        sql.append("select ");
        sql.append(StringUtils.join(getSelectCols(pClass), ", "));
        sql.append(" from ").append(mModelMapper.getTableName(pClass));

        sql.append(" where ");
        // The edition predicate is wrapped in its own parentheses, so its inner or cannot combine
        // with the filter added after it with and.
        sql.append(getSelectEditionPredicate(pClass));

        // The filter's SQL is appended as is after the edition predicate. A null filter selects
        // every row of the current edition.
        if (pFilter != null) {
            sql.append(" and ").append(pFilter.getSQLClause());
        }

        if (pOrderByClause != null) {
            sql.append(" order by ").append(pOrderByClause);
        }

        return sql.toString();
    }

    /**
     * Returns a collection of columns that need to be selected to represent this class, i.e., all properties
     * defined in this class and all its descendants.
     */
    private Collection<String> getSelectCols(Class<?> pClass) {

        // Columns of every descendant are selected, because one table holds the rows of the whole
        // hierarchy and any row may belong to a subclass.
        List<Class<?>> descendantClasses = mMetaModel.getClassDescendants(pClass);

        List<String> selectcols = new ArrayList<String>();
        Set<String> selectColsSet = new HashSet<String>(); // to keep the order in the list, and avoid duplicates at the same time

        // CLASSNAME is always the first column, so each row's concrete class is known before its
        // properties are read.
        selectcols.add("CLASSNAME");

        for (Class<?> currentClass : descendantClasses) {

            Collection<PropDefMapping> propDefMappings = mModelMapper.getPropDefMappings(currentClass);
            Collection<RefDefMapping> refDefMappings = mModelMapper.getRefDefMappings(currentClass);

            for (PropDefMapping propMap : propDefMappings) {
                if (propMap.isSelectable()) {
                    String colName = propMap.getRepoColumnName();
                    
                    // A column mapped by several descendants is listed once, at its first
                    // position. For example, if A maps NAME and ID and B maps ID and CODE, the
                    // list is CLASSNAME, NAME, ID, CODE.
                    if (!selectColsSet.contains(colName)) {
                        selectColsSet.add(colName);
                        selectcols.add(colName);
                    }
                }
            }

            // Columns used by references are selected next, deduplicated against the property
            // columns above.
            for (RefDefMapping refMap : refDefMappings) {
                for (PropDefMapping propMap : refMap.getPropDefMappings()) {
                    if (propMap.isSelectable()) {
                        String colName = propMap.getRepoColumnName();
                        
                        if (!selectColsSet.contains(colName)) {
                            selectColsSet.add(colName);
                            selectcols.add(colName);
                        }
                    }
                }
            }
        }
        return selectcols;
    }

    /**
     * Returns predicate for use when selecting from EDITIONED or NON EDITIONED tables. Used in
     * getSelectSQL.<br />
     * Predicate for non-editioned tables test both BRANCHID and EDITIONID columns !!!
     * 
     */
    private String getSelectEditionPredicate(Class<?> pClass) {

        Set<String> editionedClassesList = new HashSet<String>();
        Set<String> nonEdtionedClassesList = new HashSet<String>();

        List<Class<?>> descendantClasses = mMetaModel.getClassDescendants(pClass);

        for (Class<?> currentClass : descendantClasses) {

            // Rows are matched on the simple class name, so two classes with the same simple name
            // in different packages match each other's rows.
            String classFilter = "'" + currentClass.getSimpleName() + "'";

            if (mMetaModel.isClassEditioned(currentClass)) {
                editionedClassesList.add(classFilter);
            } else {
                nonEdtionedClassesList.add(classFilter);
            }
        }

        Set<String> predicate = new HashSet<String>();

        // case A : editioned object tables.
        if (editionedClassesList.size() != 0) {

            StringBuffer buff = new StringBuffer();
            buff.append("(");
            buff.append("CLASSNAME in (").append(StringUtils.join(editionedClassesList, ", ")).append(")");
            buff.append(" and BRANCHID = :V_BRANCHID");
            buff.append(" and EDITIONID = :V_EDITIONID");
            buff.append(")");

            predicate.add(buff.toString());
        }

        // case B : non editioned object tables.
        if (nonEdtionedClassesList.size() != 0) {

            StringBuffer buff = new StringBuffer();
            buff.append("(");
            buff.append("CLASSNAME in (").append(StringUtils.join(nonEdtionedClassesList, ", ")).append(")");
            // Rows of non-editioned classes are stored with BRANCHID and EDITIONID both 0, so they
            // are visible from every branch and edition.
            buff.append(" and BRANCHID = 0");
            buff.append(" and EDITIONID = 0");
            buff.append(")");

            predicate.add(buff.toString());
        }

        StringBuffer buff = new StringBuffer();
        // Example with editioned class A and non-editioned class B: ((CLASSNAME in ('A') and
        // BRANCHID = :V_BRANCHID and EDITIONID = :V_EDITIONID) or (CLASSNAME in ('B') and BRANCHID
        // = 0 and EDITIONID = 0)). The set does not fix the order of the alternatives, which does
        // not matter for an or.
        buff.append("(").append(StringUtils.join(predicate, " or ")).append(")");

        return buff.toString();
    }

    /**
     * Returns predicate for use when selecting from EDITIONED or NON EDITIONED tables in the existence checks
     * (getSelectCheckExists, getSelectObjectExists).<br />
     * Predicate for non-editioned tables test both BRANCHID and EDITIONID columns !!!
     * 
     */
    private String getDMLEditionPredicate(Class<?> pClass) {

        Set<String> editionedClassesList = new HashSet<String>();
        Set<String> nonEdtionedClassesList = new HashSet<String>();

        List<Class<?>> descendantClasses = mMetaModel.getClassDescendants(pClass);

        for (Class<?> currentClass : descendantClasses) {

            String classFilter = "'" + currentClass.getSimpleName() + "'";

            if (mMetaModel.isClassEditioned(currentClass)) {
                editionedClassesList.add(classFilter);
            } else {
                nonEdtionedClassesList.add(classFilter);
            }
        }

        Set<String> predicate = new HashSet<String>();

        // case A : editioned object tables.
        if (editionedClassesList.size() != 0) {

            StringBuffer buff = new StringBuffer();
            buff.append("(");
            buff.append("CLASSNAME in (").append(StringUtils.join(editionedClassesList, ", ")).append(")");
            buff.append(" and BRANCHID = :V_BRANCHID");
            buff.append(" and EDITIONID = :V_EDITIONID");
            buff.append(")");

            predicate.add(buff.toString());
        }

        // case B : non editioned object tables.
        if (nonEdtionedClassesList.size() != 0) {

            StringBuffer buff = new StringBuffer();
            buff.append("(");
            buff.append("CLASSNAME in (").append(StringUtils.join(nonEdtionedClassesList, ", ")).append(")");
            buff.append(" and BRANCHID = 0");
            buff.append(" and EDITIONID = 0");
            buff.append(")");

            predicate.add(buff.toString());
        }

        StringBuffer buff = new StringBuffer();
        // Same output as getSelectEditionPredicate. The existence checks therefore see exactly the
        // rows a select would return.
        buff.append("(").append(StringUtils.join(predicate, " or ")).append(")");

        return buff.toString();
    }

    // -------------------------------
    // ---- DELETE ORDERS METHODS ----
    // -------------------------------

    /**
     * Returns the delete statement in function of the classname, the branchid, the editionid, the revision and the
     * given id columns.
     * 
     * Generated Statement
     * 
     * <pre>
     * delete
     * from [objTableName]
     * where [keywhere...]
     * 	and CLASSNAME  = :V_CLASSNAME
     * 	and BRANCHID   = :V_BRANCHID 
     * 	and EDITIONID  = :V_EDITIONID
     * 	and REVISION   = :V_OLD_REVISION
     * </pre>
     * 
     */
    String getDMLDeleteSQL(Class<?> objClass) {
        StringBuffer sql = new StringBuffer();
        List<String> keypredicate = getDMLKeyPredicate(objClass);

        sql.append("delete from ");
        sql.append(mModelMapper.getTableName(objClass));
        sql.append(" where ");
        sql.append(StringUtils.join(keypredicate, " and "));
        sql.append(" and CLASSNAME = :V_CLASSNAME");
        sql.append(" and BRANCHID = :V_BRANCHID");
        sql.append(" and EDITIONID = :V_EDITIONID");
        // The old revision is part of the key. If another transaction has changed or deleted the
        // row since it was read, no row is deleted, and the caller can detect this from the
        // affected row count.
        sql.append(" and REVISION = :V_OLD_REVISION");

        return sql.toString();
    }

    /**
     * Build the key predicates for the where clause of the delete, update and existence check statements.
     * 
     * Returns a list of :
     * <ul>
     * <li>ATTRIBUTE1 = :ATTRIBUTE1</li>
     * <li>ATTRIBUTE2 = :ATTRIBUTE2</li>
     * <li>...</li>
     * </ul>
     * 
     * @param objClass
     *            the class whose Key attributes must be generated
     * @return a list of attribute_name = :attribute_name
     */
    private List<String> getDMLKeyPredicate(Class<?> objClass) {
        List<String> keypredicate = new ArrayList<String>();
        IDDef idDef = mModelMapper.getIDDef(objClass);

        for (PropDef propdef : idDef.getPropDefs()) {

            PropDefMapping propMap = mModelMapper.getPropDefMapping(objClass, propdef);
            // The bind variable name equals the column name, for example ID = :ID. Order follows
            // the ID definition's properties.
            keypredicate.add(propMap.getRepoColumnName() + " = :" + propMap.getRepoColumnName());
        }
        return keypredicate;
    }

    // -------------------------------
    // ---- INSERT ORDERS METHODS ----
    // -------------------------------

    /**
     * Generate the insert statement for the given Class. For each insertable mapping, the bind variable name is :
     * 
     * <pre>
     * propMap.getRepoColumnName()
     * </pre>
     * 
     * Generated Statement
     * 
     * <pre>
     * insert into [objTableName]
     * (
     *   CLASSNAME,
     *   BRANCHID,
     *   EDITIONID,
     *   REVISION,
     *   CREDATE,
     *   CREATOR,
     *   UPDDATE,
     *   UPDATOR,
     *   ATTRIBUTE1,
     * 	ATTRIBUTE2,
     * 	...
     * 	ATTRIBUTEN
     * )
     * values
     * (
     *   :V_CLASSNAME,
     *   :V_BRANCHID,
     *   :V_EDITIONID,
     *   :V_REVISION,
     *   :V_CREDATE,
     *   :V_CREATOR,
     *   :V_UPDDATE,
     *   :V_UPDATOR,
     *   :ATTRIBUTE1,
     * 	:ATTRIBUTE2,
     * 	...
     * 	:ATTRIBUTEN
     * )
     * </pre>
     * 
     */
    String getDMLInsertSQL(Class<?> pClass) {
        StringBuffer sql = new StringBuffer();
        Collection<PropDefMapping> propDefMappings = mModelMapper.getAllPropDefMappings(pClass);

        List<String> insertcols = new ArrayList<String>();
        List<String> insertbindcols = new ArrayList<String>();

        // The eight system columns always come first and use V_-prefixed binds. Attribute columns
        // follow and are bound by their own column name, so the binder must supply the eight V_
        // values plus one per insertable column.
        insertcols.add("CLASSNAME");
        insertbindcols.add(":V_CLASSNAME");

        insertcols.add("BRANCHID");
        insertbindcols.add(":V_BRANCHID");

        insertcols.add("EDITIONID");
        insertbindcols.add(":V_EDITIONID");

        insertcols.add("REVISION");
        insertbindcols.add(":V_REVISION");

        insertcols.add("CREDATE");
        insertbindcols.add(":V_CREDATE");

        insertcols.add("CREATOR");
        insertbindcols.add(":V_CREATOR");

        insertcols.add("UPDDATE");
        insertbindcols.add(":V_UPDDATE");

        insertcols.add("UPDATOR");
        insertbindcols.add(":V_UPDATOR");

        for (PropDefMapping propMap : propDefMappings) {
            // Columns not marked insertable are left for the database to fill.
            if (propMap.isInsertable()) {
                insertcols.add(propMap.getRepoColumnName());
                insertbindcols.add(":" + propMap.getRepoColumnName());
            }
        }

        sql.append("insert into ").append(mModelMapper.getTableName(pClass));
        sql.append(" (").append(StringUtils.join(insertcols, ", ")).append(")");
        sql.append(" values");
        sql.append(" (").append(StringUtils.join(insertbindcols, ", ")).append(")");

        return sql.toString();
    }

    // -------------------------------
    // ---- UPDATE ORDERS METHODS ----
    // -------------------------------

    /**
     * Return the Query used to update the changed object in the database.<br />
     * There are two modes for generating the update query : <br />
     * <ul>
     * <li>when pOverrideCreateAuditInfo is set, the creator and the creation date are also updated.</li>
     * <li>otherwise, ONLY the updator and the update date are updated.</li>
     * </ul>
     * 
     */
    String getDMLUpdateSQL(IChangedInst pChangedInst, boolean pOverrideCreateAuditInfo) {
        StringBuffer sql = new StringBuffer();
        Class<?> objClass = pChangedInst.getObjInst().getObjectClass();

        List<String> updatepredicate = new ArrayList<String>();

        // Only changed properties are set. Properties that are not updatable are skipped even when
        // changed.
        for (String propName : pChangedInst.getChangedPropNames()) {
            PropDef propdef = mMetaModel.getPropDef(objClass, propName);
            PropDefMapping propMap = mModelMapper.getPropDefMapping(objClass, propdef);
            
            if (propMap.isUpdatable()) {
                updatepredicate.add(propMap.getRepoColumnName() + " = :" + propMap.getRepoColumnName());
            }
        }

        // A reference can map to several columns, for example a composite foreign key, and each
        // updatable one is set.
        for (String refName : pChangedInst.getChangedRefNames()) {
            RefDef refdef = mMetaModel.getReferencedRefDef(objClass, refName);
            RefDefMapping refMap = mModelMapper.getRefDefMapping(objClass, refdef);
            
            for (PropDefMapping propMap : refMap.getPropDefMappings()) {
                if (propMap.isUpdatable()) {
                    updatepredicate.add(propMap.getRepoColumnName() + " = :" + propMap.getRepoColumnName());
                }
            }
        }

        List<String> keypredicate = getDMLKeyPredicate(objClass);

        sql.append("update ");
        sql.append(mModelMapper.getTableName(objClass));

        // When set, the creation audit columns are overwritten too, so the caller must bind
        // V_CREATOR and V_CREDATE as well.
        if (pOverrideCreateAuditInfo) {
                updatepredicate.add("CREATOR  = :V_CREATOR");
                updatepredicate.add("CREDATE = :V_CREDATE");
        }

        // The update audit columns and the new revision are always written, whatever changed.
        updatepredicate.add("UPDATOR  = :V_UPDATOR");
        updatepredicate.add("UPDDATE = :V_UPDDATE");
            // update the revision field
            // the update must test that the revision still unchanged on the DB
        updatepredicate.add("REVISION = :V_NEW_REVISION");
        // Joined last, so the set clause holds no stray comma when no changed column is updatable
        sql.append(" set ");
        sql.append(StringUtils.join(updatepredicate, ", "));

        sql.append(" where ");
        sql.append(StringUtils.join(keypredicate, " and "));
        sql.append(" and CLASSNAME = :V_CLASSNAME");
        sql.append(" and BRANCHID = :V_BRANCHID");
        sql.append(" and EDITIONID = :V_EDITIONID");
        // Like the delete, the row matches only if REVISION still holds the value read earlier. A
        // concurrent change leaves zero rows updated.
        sql.append(" and REVISION = :V_OLD_REVISION");

        return sql.toString();
    }

    /**
     * Contructs a query used to get a value from a prop or ref of an object
     */
    String getSelectCheckExists(Class<?> pClass, String pColumnsClause, DBFilter pFilter) {
        StringBuffer sql = new StringBuffer();
        sql.append("select ");
        // The column clause is inserted verbatim, so it must be valid SQL for this table.
        sql.append(pColumnsClause);
        sql.append(" from ").append(mModelMapper.getTableName(pClass));
        sql.append(" where ");
        sql.append(getDMLEditionPredicate(pClass));

        if (pFilter != null) {
            sql.append(" and ").append(pFilter.getSQLClause());
        }

        return sql.toString();
    }

    /**
     * Contructs a query used to check existence of a row in the DB based on Class (also examines inheritance) + PK
     * fields
     */
    String getSelectObjectExists(Class<?> pClass) {
        StringBuffer sql = new StringBuffer();
        sql.append("select 1");
        sql.append(" from ").append(mModelMapper.getTableName(pClass));
        sql.append(" where ");
        sql.append(getDMLEditionPredicate(pClass));
        // The edition predicate covers descendants, so a row of a subclass with the same key also
        // counts as existing.
        sql.append(" and ").append(StringUtils.join(getDMLKeyPredicate(pClass), " and "));

        return sql.toString();
    }

    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // ---- ORDER BY clause
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------

    @Override
    public String buildOrderByClause(Class<?> pObjectClass, LimitFilter pLimitFilter) {

        // Returning null makes getSelectSQL leave out the order by clause.
        if (pLimitFilter == null || pLimitFilter.getOrderByCriterias().isEmpty()) {
            return null;
        }

        StringBuilder bldr = new StringBuilder();
        for (LimitFilter.OrderByCriteria crit : pLimitFilter.getOrderByCriterias()) {
            if (bldr.length() > 0) {
                bldr.append(", ");
            }

            // Sort criteria are resolved only as properties. Each becomes its mapped column, and
            // DESC is added for descending ones only, for example COL_A, COL_B DESC.
            PropDef propdef = mMetaModel.getPropDef(pObjectClass, crit.getRefOrPropName());
            PropDefMapping propmap = mModelMapper.getPropDefMapping(pObjectClass, propdef);

            String colName = propmap.getRepoColumnName();
            bldr.append(colName);

            if (!crit.isAscending()) {
                bldr.append(" DESC");
            }
        }
        return bldr.toString();
    }
}
