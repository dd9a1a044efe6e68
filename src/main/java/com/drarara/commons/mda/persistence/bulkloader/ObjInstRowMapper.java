/*
 * Converts one row of a bulk level query into an ObjInst of the row's concrete class. It reads the
 * simple class name from the first column and resolves it through the MetaModel. Then it maps
 * column names to property or reference mappings for that class only. It walks the loader's column
 * list, skipping CLASSNAME, converts each value, and stores plain properties directly. Reference
 * id columns are grouped per RefDef into IDValues. Columns that belong only to other classes of
 * the hierarchy are left unread.
 */
package com.drarara.commons.mda.persistence.bulkloader;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.objmgr.ObjInst;
import com.drarara.commons.mda.persistence.ConversionUtil;
import com.drarara.commons.mda.persistence.metadata.ModelMapper;
import com.drarara.commons.mda.persistence.metadata.PropDefMapping;
import com.drarara.commons.mda.persistence.metadata.RefDefMapping;
import com.drarara.commons.util.collections.GuavaCollectors;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

/**
 * Mapper to convert the result tuples from an {@link ObjInstBulkLoader} to a {@link ObjInst}
 */
public class ObjInstRowMapper implements RowMapper<ObjInst> {
    private final ModelMapper modelMapper;
    private final MetaModel metaModel;
    private final List<String> columnNames;

    public ObjInstRowMapper(ModelMapper modelMapper, MetaModel metaModel, List<String> columnNames) {
        this.modelMapper = modelMapper;
        this.metaModel = metaModel;
        this.columnNames = columnNames;
    }

    @Override
    public ObjInst mapRow(ResultSet resultSet, int rowNum) throws SQLException {

        //get the actual obj class
        String classname = (String) resultSet.getObject(1);
        Class<?> actualObjClass = metaModel.getManagedClassBySimpleName(classname);

        // Rebuilt for every row, because rows of one result set can belong to different subclasses
        // with different columns.
        Map<String, ColumnMetadata> columnsMetadata = buildColumnsMetadata(actualObjClass);

        Map<PropDef, Object> propValues = new HashMap<>();

        Map<RefDef, Map<PropDef, Object>> refDefIdMap = new HashMap<>();

        // Starting at 1 skips CLASSNAME at list index 0. For example, columns [CLASSNAME, NAME,
        // OWNER_ID] visit indexes 1 and 2.
        for (int i = 1; i < columnNames.size(); i++) {
            String colName = columnNames.get(i);

            ColumnMetadata columnMeta = columnsMetadata.get(colName);
            // A null means the column is not a selectable mapping of this row's class, such as a
            // sibling subclass's column, so its value is not read.
            if (columnMeta != null) {
                PropDefMapping propDefMapping = columnMeta.propDefMapping;
                // The value is read by column label rather than by position.
                Object dbValue = resultSet.getObject(columnMeta.propDefMapping.getRepoColumnName());
                Object value = ConversionUtil.convertFromDB(columnMeta.propDefMapping, dbValue);
                if (columnMeta.refDefMapping == null) {
                    propValues.put(propDefMapping.getPropDef(), value);
                } else {
                    RefDefMapping refDefMapping = columnMeta.refDefMapping;
                    Map<PropDef, Object> idPropValues = refDefIdMap.get(refDefMapping.getRefDef());
                    // Collects every id column of one reference into a single map. For example, a
                    // reference with two id columns ends as one map of two entries and yields one
                    // IDValue.
                    if (idPropValues == null) {
                        idPropValues = new HashMap<>();
                        refDefIdMap.put(refDefMapping.getRefDef(), idPropValues);
                    }
                    idPropValues.put(propDefMapping.getPropDef(), value);
                }
            }
        }

        // Guava's transformValues returns a lazy view, so an IDValue is built from the collected
        // id properties each time an entry is read.
        Map<RefDef, IDValue> referencedRefIds = Maps.transformValues(refDefIdMap,
                idPropValues -> new IDValue(idPropValues));

        return new ObjInst(metaModel,actualObjClass, propValues, referencedRefIds);
    }

    private Map<String, ColumnMetadata> buildColumnsMetadata(Class<?> actualObjClass) {
        ImmutableMap<String, ColumnMetadata> propDefColumnsMeta = modelMapper.getPropDefMappings(actualObjClass).stream()
                .filter(propMap -> propMap.isSelectable())
                .map(propMap -> new ColumnMetadata(propMap, null))
                .collect(GuavaCollectors.indexingUniquelyWith(c -> c.propDefMapping.getRepoColumnName()));

        ImmutableMap<String, ColumnMetadata> refDefColumnsMeta = modelMapper.getRefDefMappings(actualObjClass).stream()
                .flatMap(refMap -> refMap.getPropDefMappings().stream().filter(propMap -> propMap.isSelectable()).map(propMap -> new ColumnMetadata(propMap, refMap)))
                .collect(GuavaCollectors.indexingUniquelyWith(c -> c.propDefMapping.getRepoColumnName()));

        // ImmutableMap.Builder rejects duplicate keys at build(). A column name mapped both as a
        // property and as a reference column of the same class makes this throw.
        return ImmutableMap.<String, ColumnMetadata>builder()
                .putAll(propDefColumnsMeta)
                .putAll(refDefColumnsMeta)
                .build();
    }

    /**
     * Pairs a column's property mapping with the reference it belongs to. A null refDefMapping
     * marks a plain property column.
     */
    private static class ColumnMetadata {
        public final PropDefMapping propDefMapping;
        public final RefDefMapping refDefMapping;

        public ColumnMetadata(PropDefMapping propDefMapping, RefDefMapping refDefMapping) {
            this.propDefMapping = propDefMapping;
            this.refDefMapping = refDefMapping;
        }
    }
}
