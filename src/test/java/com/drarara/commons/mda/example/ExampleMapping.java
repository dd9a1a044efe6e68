package com.drarara.commons.mda.example;

import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.persistence.metadata.ModelMapper;
import com.drarara.commons.mda.persistence.metadata.ModelMapperAdapter;
import com.drarara.commons.sql.conversion.ByteArray2UUIDConverter;
import com.drarara.commons.sql.conversion.IDBConverter;
import com.drarara.commons.sql.conversion.Varchar2BooleanConverter;
import com.drarara.commons.sql.meta.DBType;
import com.drarara.commons.util.conversion.ConversionUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The persistence mapping of the example domain, as a program that uses the library writes it:
 * one table per class hierarchy (<code>EX_FOLDER</code>, <code>EX_PERSON</code>,
 * <code>EX_DOCUMENT</code>, see <code>example_schema.sql</code>), a column per property named as
 * the property in upper case (<code>InternalID</code> in <code>ID</code>), a column
 * <code>&lt;TO ROLE&gt;_ID</code> per reference, and the audit properties mapped select-only to the
 * columns the persistence layer writes itself.
 */
public final class ExampleMapping {

	/** Audit (and edition) properties and their columns; the persistence layer writes them. */
	public static final Map<String, String> SELECT_ONLY_COLUMNS = Map.of("InternalRevisionID", "REVISION",
			"InternalCreationDate", "CREDATE", "InternalCreationUser", "CREATOR", "InternalUpdateDate", "UPDDATE",
			"InternalUpdateUser", "UPDATOR", "InternalBranchID", "BRANCHID", "InternalEditionID", "EDITIONID");

	/** An enum stored by its constant name. */
	public static final IDBConverter<String, Enum<?>> ENUM_CONVERTER = new IDBConverter<String, Enum<?>>() {

		@Override
		public String convertToDB(Enum<?> pValue) {
			return pValue == null ? null : pValue.name();
		}

		@Override
		public Enum<?> convertFromDB(String pValue, Class<?> pJavaType) {
			return (Enum<?>) ConversionUtils.convertStringToEnum(pValue, pJavaType);
		}
	};

	/** A locale stored as its {@link Locale#toString()} text, e.g. "fr_CH". */
	public static final IDBConverter<String, Locale> LOCALE_CONVERTER = new IDBConverter<String, Locale>() {

		@Override
		public String convertToDB(Locale pValue) {
			return pValue == null ? null : pValue.toString();
		}

		@Override
		public Locale convertFromDB(String pValue, Class<?> pJavaType) {
			return ConversionUtils.convertStringToLocale(pValue);
		}
	};

	private ExampleMapping() {
	}

	/**
	 * Builds the mapping of a metamodel of {@link ExampleModel} (with or without editions) and
	 * adapts it to PostgreSQL.
	 */
	public static ModelMapper createModelMapper(MetaModel pMetaModel) {
		ModelMapper mapper = new ModelMapper(pMetaModel);
		// The portable converters; the adapter drops those PostgreSQL does not need (uuid and
		// boolean columns)
		mapper.addTypeDefMapping(pMetaModel.getTypeDef("UUID"), new ByteArray2UUIDConverter());
		mapper.addTypeDefMapping(pMetaModel.getTypeDef("Boolean"), new Varchar2BooleanConverter());
		mapper.addTypeDefMapping(pMetaModel.getTypeDef("Locale"), LOCALE_CONVERTER);
		mapper.addTypeDefMapping(pMetaModel.getTypeDef("DocStatus"), ENUM_CONVERTER);
		for (String type : List.of("String", "Integer", "Long", "Date")) {
			mapper.addTypeDefMapping(pMetaModel.getTypeDef(type));
		}
		for (Class<?> c : List.of(Folder.class, Person.class, Document.class, Report.class)) {
			String table = "EX_" + pMetaModel.getManagedRootClass(c).getSimpleName().toUpperCase(Locale.ROOT);
			mapper.addTableMapping(c, pMetaModel.getIDDef(c), table);
			for (PropDef propDef : pMetaModel.getPropDefs(c)) {
				if (propDef.getOwnerClass() != c) {
					continue; // mapped on the superclass
				}
				String name = propDef.getName();
				if (SELECT_ONLY_COLUMNS.containsKey(name)) {
					mapper.addPropDefMapping(c, propDef, SELECT_ONLY_COLUMNS.get(name), true, false, false);
				} else if (ExampleModel.INTERNAL_ID.equals(name)) {
					mapper.addPropDefMapping(c, propDef, "ID", true, true, false);
				} else {
					mapper.addPropDefMapping(c, propDef, name.toUpperCase(Locale.ROOT), true, true, true);
				}
			}
		}
		for (RefDef refDef : pMetaModel.getRefDefs().values()) {
			PropDef toID = pMetaModel.getPropDef(refDef.getToClass(), ExampleModel.INTERNAL_ID);
			mapper.addRefDefMapping(refDef.getFromClass(), refDef,
					Map.of(refDef.getToRoleName().toUpperCase(Locale.ROOT) + "_ID", toID));
		}
		mapper.updatePostLoad();
		new ModelMapperAdapter(DBType.POSTGRESQL).adaptModelMapper(mapper);
		return mapper;
	}
}
