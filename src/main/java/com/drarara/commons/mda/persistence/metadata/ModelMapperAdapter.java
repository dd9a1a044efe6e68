/*
 * Adjusts an already built ModelMapper to the database type given at construction. For Oracle it
 * turns on clob-last ordering of bindings. For PostgreSQL it swaps the Clob2String, ByteArray2UUID
 * and Varchar2Boolean converters for the no-op converter. For SQL Server the Clob2String and
 * Varchar2Boolean converters become no-op, and ByteArray2UUID becomes String2UUID. UNKNOWN leaves
 * the mapper unchanged.
 */
package com.drarara.commons.mda.persistence.metadata;

import com.google.common.base.Preconditions;
import com.drarara.commons.mda.metadata.TypeDef;
import com.drarara.commons.sql.conversion.ByteArray2UUIDConverter;
import com.drarara.commons.sql.conversion.Clob2StringConverter;
import com.drarara.commons.sql.conversion.IDBConverter;
import com.drarara.commons.sql.conversion.String2UUIDConverter;
import com.drarara.commons.sql.conversion.Varchar2BooleanConverter;
import com.drarara.commons.sql.meta.DBType;
import com.drarara.commons.util.annotations.ParametersAndReturnValuesAreNonnullByDefault;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The responsibility of {@link ModelMapperAdapter} is to adapt a {@link ModelMapper} instance
 * to the specifics of the underlying database.
 * 
 * A {@link ModelMapper} instance can be created for a standard config and then
 * fine-tuned for the current database.
 *
 */
@ParametersAndReturnValuesAreNonnullByDefault
public class ModelMapperAdapter {

	private static final Logger logger = LoggerFactory.getLogger(ModelMapperAdapter.class);

	private final DBType dbType;
	
	public ModelMapperAdapter(final DBType dbType) {
		// A null type is rejected here with NullPointerException, so the switch below never sees
		// null.
		this.dbType = Preconditions.checkNotNull(dbType);
	}

	public void adaptModelMapper(final ModelMapper modelMapper) {
		switch (dbType) {
			case ORACLE: adaptModelMapperToOracle(modelMapper); break;
			case POSTGRESQL: adaptModelMapperToPostgres(modelMapper); break; 
			case SQLSERVER: adaptModelMapperToSqlServer(modelMapper); break;
			case UNKNOWN: break;
			// Any other DBType constant throws, so a newly added database type fails loudly until
			// it gets a branch here.
			default: throw new UnsupportedOperationException(dbType + ": unsupported dbType");
		}
	}
	
	private void adaptModelMapperToOracle(final ModelMapper modelMapper) {
		modelMapper.setClobLastInBindings(true);
	}
	
	private void adaptModelMapperToPostgres(final ModelMapper modelMapper) {
		// The TypeDefs are collected first because getTypeDefs is a live key view, and removing
		// entries while iterating it would throw ConcurrentModificationException.
		final Set<TypeDef> typeDefsToReplace = new HashSet<>();
		for (final TypeDef typeDef : modelMapper.getTypeDefs()) {
			final TypeDefMapping typeDefMapping = modelMapper.getTypeDefMapping(typeDef);
			// Only mappings that report a required conversion are examined, and others keep their
			// converter.
			if (typeDefMapping.isConversionRequired()) {
				final IDBConverter converter = typeDefMapping.getConverter();
				if (converter instanceof Clob2StringConverter || converter instanceof ByteArray2UUIDConverter || converter instanceof Varchar2BooleanConverter) {
					logger.debug("Removing converter of type {} for type {}", converter.getClass().getSimpleName(), typeDef.getTypeName());
					typeDefsToReplace.add(typeDef);
				}
			}
		}
		
		for (final TypeDef typeDef : typeDefsToReplace) {
			// The replacement mapping wraps the same TypeDef, so lookups by that TypeDef now
			// return the no-op converter.
			modelMapper.removeTypeDefMapping(typeDef);
			modelMapper.addTypeDefMapping(typeDef, IDBConverter.NO_OP_CONVERTER);
		}
	}
	
	private void adaptModelMapperToSqlServer(final ModelMapper modelMapper) {
		final Map<TypeDef, IDBConverter<?,?>> typeDefsToReplace = new HashMap<>();
		
		// Look for type-def to adapt
		for (final TypeDef typeDef : modelMapper.getTypeDefs()) {
			final TypeDefMapping typeDefMapping = modelMapper.getTypeDefMapping(typeDef);
			if (typeDefMapping.isConversionRequired()) {
				final IDBConverter converter = typeDefMapping.getConverter();
				// Override the following converters
				if (converter instanceof Clob2StringConverter || converter instanceof Varchar2BooleanConverter) {
					logger.debug("Removing converter of type {} for type {}", converter.getClass().getSimpleName(), typeDef.getTypeName());
					typeDefsToReplace.put(typeDef, IDBConverter.NO_OP_CONVERTER);
				} if (converter instanceof ByteArray2UUIDConverter) {
					// Replacing by a similar converter, but mapping to VARCHAR columns
					logger.debug("Replacing converter of type {} for type {}", converter.getClass().getSimpleName(), typeDef.getTypeName());
					typeDefsToReplace.put(typeDef, new String2UUIDConverter());
				}
			}
		}
		
		// Replacements are applied after the scan, for the same reason as in the PostgreSQL case.
		for (Map.Entry<TypeDef, IDBConverter<?, ?>> entry: typeDefsToReplace.entrySet()) {
			modelMapper.removeTypeDefMapping(entry.getKey());
			modelMapper.addTypeDefMapping(entry.getKey(), entry.getValue());
		}
	}
}
