/*
 * Builds a parameterized SQL select that reads rows of the table at the end of a reference path,
 * filtered by the id of a root object. Tables get aliases T0 to Tn by depth, where n is the path
 * length, and the selected table is Tn. buildSelect writes the select list and calls
 * buildFromClause for the inner joins from Tn back to T1. It then adds a where clause from
 * firstLevelCondition, or from the root id directly when the path is empty, and merges the edition
 * bindings. Table references are restricted by classNameCondition and editionCondition, which
 * share the modelMapper and the optional persistenceEdition held for the builder's lifetime.
 */
package com.drarara.commons.mda.persistence.query;

import com.google.common.base.Joiner;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.persistence.IPersistenceEdition;
import com.drarara.commons.mda.persistence.metadata.ModelMapper;
import com.drarara.commons.mda.persistence.metadata.PropDefMapping;
import com.drarara.commons.mda.persistence.metadata.RefDefMapping;
import com.drarara.commons.util.collections.GuavaCollectors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Builder for a SQL query selecting columns of the objects of a target class
 * reached from a root object by following a path of references.
 * <p>
 * The tables along the path are joined with inner joins, each restricted to the
 * class names of the referencing class and its descendants and, when an edition
 * is given, to that edition and branch for editioned classes. The first level of
 * the path is filtered on the id of the root object.
 */
public class SelectReferencingSqlBuilder {

    /**
     * Named parameter for the branch id. buildSelect binds it only when an edition is set,
     * matching the placeholder written by editionCondition.
     */
    private static final String V_BRANCHID = "V_BRANCHID";

    private static final String V_EDITIONID = "V_EDITIONID";

    private final ModelMapper modelMapper;

    /**
     * Null when built with the one-argument constructor. In that case editionCondition never
     * filters and buildSelect adds no edition bindings.
     */
    private final IPersistenceEdition persistenceEdition;

    public SelectReferencingSqlBuilder(ModelMapper modelMapper) {
        this.modelMapper = modelMapper;
        this.persistenceEdition = null;
    }

    public SelectReferencingSqlBuilder(ModelMapper modelMapper, IPersistenceEdition edition) {
        this.modelMapper = modelMapper;
        this.persistenceEdition = edition;
    }

    /**
     * Sorts the id PropDefs before mapping them to column names, so repeated calls give the same
     * column order whatever the Set's iteration order.
     */
    public QueryFragment buildSelectIds(Class<?> rootObjectClass, IDValue rootObjectId,
            List<RefDef> pathFromRoot, Class<?> targetClass) {
        List<PropDef> idPropDefs = getSortedPropDefs(modelMapper.getIDDef(targetClass).getPropDefs());

        List<String> columnNames = idPropDefs.stream().
                map(propDef -> modelMapper.getPropDefMapping(propDef.getOwnerClass(), propDef).getRepoColumnName()).
                collect(GuavaCollectors.toImmutableList());

        return buildSelect(rootObjectClass, rootObjectId, pathFromRoot, targetClass, columnNames);
    }

    /**
     * Example with a two-step path [r0, r1]: the select reads T2 columns. The from clause starts
     * with the target table as T2 and joins r1's to-class table as T1. The where clause requires
     * T1's r0 reference columns to equal the root id. Column names are used as given, each
     * prefixed with the target alias.
     */
    public QueryFragment buildSelect(Class<?> rootObjectClass, IDValue rootObjectId, List<RefDef> pathFromRoot,
            Class<?> targetClass, List<String> columnNames) {
        int toQueryTableIdx = pathFromRoot.size();
        String targetTableAlias = getAlias(toQueryTableIdx);

        // Select clause for the requested columns of the last entity.
        String selectClause = "select\n"
                + columnNames.stream().map(colName -> "  " + targetTableAlias + "." + colName)
                .collect(Collectors.joining(",\n"))
                + "\n";

        // From clause based on the referenced relationships.
        String fromClause = buildFromClause(pathFromRoot, targetClass);

        // Condition restricting the first level of the path to the given root object.
        QueryFragment firstLevelCondition;
        // With an empty path the target table itself is T0 and is matched against the root id, but
        // its class filter and column mappings come from rootObjectClass, not targetClass.
        if (pathFromRoot.isEmpty()) {
            // If there's no traversed relation, we match the table's id columns with the given root id values directly.
            List<String> condFragments = new LinkedList<>();
            Map<String, Object> bindings = new HashMap<>();
            // Each id entry becomes "T0.COL = :COL", reusing the column name as the parameter
            // name, and its value passes through the mapping's converter before it is bound.
            for (Map.Entry<PropDef, Object> idEntry : rootObjectId.getIdPropValues().entrySet()) {
                PropDefMapping propDefMapping = modelMapper.getPropDefMapping(rootObjectClass, idEntry.getKey());
                String column = targetTableAlias + "." + propDefMapping.getRepoColumnName();
                String paramName = propDefMapping.getRepoColumnName();
                condFragments.add(column + " = :" + paramName);
                Object rawValue = idEntry.getValue();
                Object dbValue = propDefMapping.getConverter().convertToDB(rawValue);
                bindings.put(paramName, dbValue);
            }
            String condition = Joiner.on(" and ").join(condFragments);

            firstLevelCondition = new QueryFragment(
                    classNameCondition(targetTableAlias, rootObjectClass) + " and " + condition + " and "
                            + editionCondition(targetTableAlias, rootObjectClass), bindings);
        } else {
            // The first reference is never joined as a table. Instead its columns on T1 are
            // compared with the root id values, which is why buildFromClause stops before index 0.
            firstLevelCondition = firstLevelCondition(rootObjectClass, rootObjectId, pathFromRoot.get(0), getAlias(1),
                    targetClass);
        }
        String whereClause = "where\n  " + firstLevelCondition.getStmt() + "\n";

        String selectSql = selectClause + fromClause + whereClause;

        // Copied into a LinkedHashMap so the edition entries come after the id bindings. They are
        // added whenever an edition is set, whether or not any class on the path is editioned.
        Map<String, Object> bindings = new LinkedHashMap<>(firstLevelCondition.getBindings());
        if (persistenceEdition != null) {
            bindings.put(V_EDITIONID, persistenceEdition.getEditionID());
            bindings.put(V_BRANCHID, persistenceEdition.getBranchID());
        }

        return new QueryFragment(selectSql, bindings);
    }

    private QueryFragment firstLevelCondition(Class<?> rootObjectClass, IDValue rootObjectId,
            RefDef firstLevelRefDef, String tableAlias, Class<?> targetClass) {

        // Joins the reference-to-id match on the given alias with the class and edition filters
        // for the reference's from class. The returned bindings are only those of the id match;
        // buildSelect adds the edition values.
        QueryFragment byParentIdCondition = buildByParentIdCondition(rootObjectClass, rootObjectId, firstLevelRefDef,
                tableAlias);
        String conditionString = classNameCondition(tableAlias, firstLevelRefDef.getFromClass()) + " and "
                + byParentIdCondition.getStmt()
                + " and " + editionCondition(tableAlias, firstLevelRefDef.getFromClass());

        return new QueryFragment(conditionString, byParentIdCondition.getBindings());
    }

    private QueryFragment buildByParentIdCondition(Class<?> parentClass, IDValue parentId,
            RefDef rootToChildRefDef,
            String childTableAlias) {
        RefDefMapping refDefMapping = modelMapper.getRefDefMapping(rootToChildRefDef.getFromClass(), rootToChildRefDef);
        Map<String, Object> bindings = new HashMap<>();
        List<String> condFragments = new LinkedList<>();
        // Each column of the reference mapping is compared with a parameter of the same name. The
        // parent value is looked up by the mapping's PropDef, so a PropDef missing from the id
        // yields null, which goes to the converter unchanged.
        for (PropDefMapping propDefMapping : refDefMapping.getPropDefMappings()) {
            String column;
            // A null alias writes bare column names. Callers in this class always pass an alias.
            if (childTableAlias != null) {
                column = childTableAlias + "." + propDefMapping.getRepoColumnName();
            } else {
                column = propDefMapping.getRepoColumnName();
            }

            String paramName = propDefMapping.getRepoColumnName();
            condFragments.add(column + " = :" + paramName);
            Object rawValue = parentId.getIdPropValues().get(propDefMapping.getPropDef());
            Object dbValue = propDefMapping.getConverter().convertToDB(rawValue);
            bindings.put(paramName, dbValue);
        }
        String condition = Joiner.on(" and ").join(condFragments);

        return new QueryFragment(condition, bindings);
    }

    private String buildFromClause(List<RefDef> pathToChild, Class<?> childClass) {
        int toQueryTableIdx = pathToChild.size();
        String childTableAlias = getAlias(toQueryTableIdx);

        StringBuilder fromClause = new StringBuilder();
        fromClause.append("from\n");

        fromClause.append("  " + modelMapper.getTableName(childClass) + " " + childTableAlias + "\n");

        // Walks the path backward from its last reference down to index 1. Reference i joins its
        // to-class table as Ti onto the T(i+1) already present. With a path of size 3: from the
        // target as T3, join T2 via path[2], then T1 via path[1].
        for (int i = pathToChild.size() - 1; i > 0; i--) {
            RefDef refDef = pathToChild.get(i);
            String fromTableAlias = getAlias(i + 1);
            String toTableName = modelMapper.getTableName(refDef.getToClass());

            String toTableAlias = getAlias(i);
            fromClause.append("  inner join ").append(toTableName).append(" ").append(toTableAlias).append("\n");

            RefDefMapping refDefMapping = modelMapper.getRefDefMapping(refDef.getFromClass(), refDef);
            // Each mapped column of T(i+1) must equal the T(i) column mapped to the same PropDef,
            // resolved through that PropDef's own owner class. Several columns are combined with
            // "and".
            String refJoinCondition = refDefMapping.getPropDefMappings().stream().map(propDefMapping -> {
                PropDef toPropDef = propDefMapping.getPropDef();
                PropDefMapping toPropDefMapping = modelMapper.getPropDefMapping(toPropDef.getOwnerClass(), toPropDef);
                return fromTableAlias + "." + propDefMapping.getRepoColumnName() + " = " + toTableAlias + "."
                        + toPropDefMapping.getRepoColumnName();
            }).collect(Collectors.joining(" and "));

            // Class and edition filters apply to the from side, T(i+1). So tables Tn down to T2
            // are filtered here, and T1 is filtered in the where clause.
            String classNameRestriction = classNameCondition(fromTableAlias, refDef.getFromClass());
            String editionCondition = editionCondition(fromTableAlias, refDef.getFromClass());
            fromClause.append("    on (" + refJoinCondition + " and " + classNameRestriction + " and " + editionCondition
                    + ")" + "\n");
        }

        return fromClause.toString();
    }

    private String classNameCondition(String tableAlias, Class<?> objectClass) {

        String classNameField;
        if (tableAlias != null) {
            classNameField = tableAlias + ".CLASSNAME";
        } else {
            classNameField = "CLASSNAME";
        }

        // Lists each class returned by getClassDescendants by quoted simple name, giving for
        // example "T1.CLASSNAME in ('A', 'B')".
        String classNames = modelMapper.getMetaModel().getClassDescendants(objectClass).stream()
                .map(c -> "'" + c.getSimpleName() + "'").collect(Collectors.joining(", "));

        return classNameField + " in (" + classNames + ")";
    }

    /**
     * Returns "1 = 1" when there is nothing to filter, so callers can always splice the result in
     * with " and ". The class def is looked up by simple name, and the method is protected so
     * subclasses can override the filter.
     */
    protected String editionCondition(String tableAlias, Class<?> objectClass) {
        boolean editioned = modelMapper.getMetaModel().getClassDef(objectClass.getSimpleName()).isEditioned();
        if (editioned && persistenceEdition != null) {
            return "(" + tableAlias + ".EDITIONID = :" + V_EDITIONID + " and " + tableAlias + ".BRANCHID = :"
                    + V_BRANCHID + ")";
        } else {
            return "1 = 1";
        }
    }

    private List<PropDef> getSortedPropDefs(Set<PropDef> pPropDefs) {
        // Copies the set into a list and sorts it by PropDef's natural order.
        List<PropDef> sorted = new ArrayList<>(pPropDefs);
        Collections.sort(sorted);
        return sorted;
    }

    /**
     * Depth 0 is used only for the target table when the path is empty.
     */
    private String getAlias(int tableDepth) {
        return "T" + tableDepth;
    }
}
