/*
 * Loads every object owned, directly or through further owners, by one root object, running one
 * SQL query per class level along each ownership path. The recursive overload collects the
 * to-child references of the current class and all its descendants. It queries the current class's
 * rows through the reference path from the root, then recurses into each child reference with the
 * path extended by that reference. Each level query is built by SelectReferencingSqlBuilder and
 * mapped by ObjInstRowMapper, using a column list that covers every descendant class. A per-thread
 * query counter is set by the public three-argument entry point, incremented per query, and
 * cleared afterwards.
 */
package com.drarara.commons.mda.persistence.bulkloader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.objmgr.ObjInst;
import com.drarara.commons.mda.objmgr.xml.MetaModelHelper;
import com.drarara.commons.mda.persistence.IPersistenceEdition;
import com.drarara.commons.mda.persistence.metadata.ModelMapper;
import com.drarara.commons.mda.persistence.metadata.PropDefMapping;
import com.drarara.commons.mda.persistence.metadata.RefDefMapping;
import com.drarara.commons.mda.persistence.query.QueryFragment;
import com.drarara.commons.mda.persistence.query.SelectReferencingSqlBuilder;
import com.drarara.commons.sql.spring.jdbc.CustomExceptionTranslatorSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class ObjInstBulkLoader {
    private final DataSource repositoryDataSource;
    private final ModelMapper modelMapper;
    private final MetaModel metaModel;
    private final SelectReferencingSqlBuilder sqlBuilder;
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Per-thread count of level queries for the summary log. loadLevelData unboxes its value, so
     * it must have been set to 0 by the public entry point first, or the unboxing throws
     * NullPointerException.
     */
    private final ThreadLocal<Integer> queryCount = new ThreadLocal<>();

    public ObjInstBulkLoader(DataSource repositoryDataSource, MetaModel metaModel, ModelMapper modelMapper,
                             @Nullable IPersistenceEdition edition) {
        this.repositoryDataSource = repositoryDataSource;
        this.metaModel = metaModel;
        this.modelMapper = modelMapper;
        // edition is annotated @Nullable and passed straight to the SQL builder.
        this.sqlBuilder = new SelectReferencingSqlBuilder(modelMapper, edition);
    }

    /**
     * Same traversal with no ignored classes, so every level is queried.
     */
    public List<ObjInst> loadOwnershipTree(Class<?> rootObjectClass, IDValue rootObjectID) {
        return loadOwnershipTree(rootObjectClass, rootObjectID, ImmutableSet.of());
    }

    public List<ObjInst> loadOwnershipTree(Class<?> rootObjectClass, IDValue rootObjectID, ImmutableSet<Class<?>> ignoredClasses) {
        // Reset before the recursion so the logged count covers only this tree.
        queryCount.set(0);
        logger.debug("loading rootObject:{}({}) tree", rootObjectClass.getSimpleName(), rootObjectID);
        long start = System.currentTimeMillis();
        // The traversal starts at the root class itself with an empty reference path.
        List<ObjInst> objInstances = loadOwnershipTree(rootObjectClass, rootObjectID, ImmutableList.of(), rootObjectClass,
                ignoredClasses);
        logger.debug("loading rootObject:{}({}) tree took {}ms for {} objects ({} queryies)" ,
                rootObjectClass.getSimpleName(), rootObjectID, System.currentTimeMillis()-start, objInstances.size(), queryCount.get());
        // Removes the value so a reused thread does not carry the count into later work.
        queryCount.remove();
        return objInstances;
    }

    /**
     * Depth-first, pre-order collection: the rows of currentClass come first, then each child
     * subtree in sorted reference order. pathToChild is the chain of references leading from the
     * root down to currentClass.
     */
    private List<ObjInst> loadOwnershipTree(Class<?> rootObjectClass, IDValue rootObjectID,
                                            List<RefDef> pathToChild, Class<?> currentClass, ImmutableSet<Class<?>> ignoredClasses) {
        // The set collapses a reference returned for several descendants, so its subtree is
        // queried once rather than loaded twice.
        Set<RefDef> allPossibleToChildRefDefs = new LinkedHashSet<>();

        List<Class<?>> classDescendants = this.metaModel.getClassDescendants(currentClass);
        for (Class<?> descendant : classDescendants) {
            allPossibleToChildRefDefs.addAll(this.metaModel.getToChildrenRefDefs(descendant));
        }

        List<RefDef> sortedToChildRefDefs = new ArrayList<>(allPossibleToChildRefDefs);
        // Sorting with OwnedRefDefComp makes the child traversal order independent of the order in
        // which descendants were listed.
        Collections.sort(sortedToChildRefDefs, new MetaModelHelper.OwnedRefDefComp());

        List<ObjInst> objInstances = new LinkedList<>();

        // An ignored class gets no query of its own, but its children are still explored below.
        boolean loadLevelData = !ignoredClasses.contains(currentClass);
        if (loadLevelData) {
            List<ObjInst> levelData = loadLevelData(rootObjectClass, rootObjectID, pathToChild, currentClass);
            objInstances.addAll(levelData);
        }

        // A queried level with no rows means nothing of this class exists on this path, so all
        // deeper queries are skipped. For example, if the root has no children, the grandchild
        // levels run no SQL. An ignored level always recurses because its emptiness is unknown.
        if (!loadLevelData || !objInstances.isEmpty()) {
            for (RefDef refDefToChild : sortedToChildRefDefs) {
                //recurr
                ArrayList<RefDef> pathForChild = new ArrayList<>(pathToChild);
                pathForChild.add(refDefToChild);
                // The next level's class is the reference's from-class.
                objInstances.addAll(loadOwnershipTree(rootObjectClass, rootObjectID, pathForChild,
                        refDefToChild.getFromClass(), ignoredClasses));
            }
            return objInstances;
        } else {
            return objInstances;
        }
    }

    /**
     * Runs one SELECT for targetClass and its subclasses under the root along pathToChild, and
     * maps each row to an ObjInst.
     */
    private List<ObjInst> loadLevelData(Class<?> rootObjectClass, IDValue rootObjectId,
                                        List<RefDef> pathToChild, Class<?> targetClass) {

        logger.trace("Loading class:{} rootObject:{}({}) path:{}", targetClass.getSimpleName(), rootObjectClass.getSimpleName(), rootObjectId, pathToChild);

        long start = System.currentTimeMillis();
        // The same ordered list feeds the SELECT and tells the row mapper where CLASSNAME sits
        // (index 0).
        List<String> columns = buildColumnList(targetClass);

        QueryFragment query = sqlBuilder.buildSelect(rootObjectClass,rootObjectId, pathToChild, targetClass,
                columns);

        // Counted once per level query for the total logged by the public entry point.
        queryCount.set(queryCount.get() + 1);

        JdbcTemplate jdbcTemplate = CustomExceptionTranslatorSupport.jdbcTemplate(repositoryDataSource);
        // A fetch-size hint of 300 rows per round trip for the large result sets a level can
        // return.
        jdbcTemplate.setFetchSize(300);
        NamedParameterJdbcTemplate namedJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate);

        List<ObjInst> result = namedJdbcTemplate.query(
                query.getStmt(),
                query.getBindings(),
                new ObjInstRowMapper(modelMapper, metaModel, columns)
        );
        long duration = System.currentTimeMillis()-start;
        // Slow levels surface at debug level and the rest only at trace. For example, 300 ms logs
        // at debug and 120 ms logs at trace.
        if (duration > 250){
            logger.debug("Loading class:{} took:{}ms for {} objects", targetClass.getSimpleName(), duration, result.size());
        }else{
            logger.trace("Loading class:{} took:{}ms for {} objects", targetClass.getSimpleName(), duration, result.size());
        }
        return result;


    }

    /**
     * Builds a full column list for all the possible ObjInst types
     *
     * @param childClass root class for the hierarchy
     * @return the ordered list of columns to select, starting with CLASSNAME
     */
    private List<String> buildColumnList(Class<?> childClass) {
        List<Class<?>> descendantClasses = this.metaModel.getClassDescendants(childClass);

        // Columns shared by several descendant classes are selected once, in first-seen order.
        Set<String> selectcols = new LinkedHashSet<>();
        // It must come first: the row mapper reads the class name from JDBC column 1 and skips
        // list index 0.
        selectcols.add("CLASSNAME");
        for (Class<?> currentClass : descendantClasses) {
            Collection<PropDefMapping> propDefMappings = this.modelMapper.getPropDefMappings(currentClass);
            Collection<RefDefMapping> refDefMappings = this.modelMapper.getRefDefMappings(currentClass);

            for (PropDefMapping propMap : propDefMappings) {
                if (propMap.isSelectable()) {
                    String colName = propMap.getRepoColumnName();
                    selectcols.add(colName);
                }
            }

            // Reference mappings contribute the columns holding the referenced object's id, which
            // the row mapper later groups into IDValues.
            for (RefDefMapping refMap : refDefMappings) {
                for (PropDefMapping propMap : refMap.getPropDefMappings()) {
                    if (propMap.isSelectable()) {
                        String colName = propMap.getRepoColumnName();
                        selectcols.add(colName);
                    }
                }
            }
        }
        return new ArrayList<>(selectcols);
    }
}
