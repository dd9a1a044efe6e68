package com.drarara.commons.mda.persistence.massdelete;

import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.persistence.metadata.ModelMapper;
import com.drarara.commons.mda.persistence.metadata.PropDefMapping;
import com.drarara.commons.sql.spring.jdbc.CustomExceptionTranslatorSupport;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.sql.DataSource;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Builder of {@link ObjectTreeDeleter}.
 * 
 */
public class ObjectTreeDeleterBuilder {

	/**
	 * All fields are final and every configuration method returns a new builder, so configuring
	 * one builder never changes another that shares the same mapper and data source.
	 */
	private final MetaModel metaModel;
	private final ModelMapper mapper;
	private final DataSource dataSource;

	// Optional parameters or constraints having default value
	private final DeleteConstraint deleteConstraint;
	private final boolean useSetBasedCollector;

	private ObjectTreeDeleterBuilder(final MetaModel metaModel, final ModelMapper mapper, final DataSource dataSource) {
		// Defaults are no delete restriction and the simple deleter rather than the set-based one.
		this(metaModel, mapper, dataSource, DeleteConstraint.NoOpDeleteConstraint.getInstance(), false);
	}

	private ObjectTreeDeleterBuilder(final MetaModel metaModel, final ModelMapper mapper, final DataSource dataSource, final DeleteConstraint deleteConstraint, final boolean useSetBasedCollector) {
		this.metaModel = metaModel;
		this.mapper = mapper;
		this.dataSource = dataSource;
		this.deleteConstraint = deleteConstraint;
		this.useSetBasedCollector = useSetBasedCollector;
	}

	public static ObjectTreeDeleterBuilder builder(final MetaModel metaModel, final ModelMapper mapper, final DataSource dataSource) {
		return new ObjectTreeDeleterBuilder(metaModel, mapper, dataSource);
	}

	/**
	 * Restricting the deletion to an edition of a model branch.
	 * 
	 * When set, the delete query of a record searched by ID will also include branch ID and
	 * edition ID as part of the WHERE statement.
	 * 
	 * @param branchId The branch ID  
	 * @param editionId The edition ID
	 * @return A builder instance
	 */
	public ObjectTreeDeleterBuilder restrictingDeletionToModelEdition(final long branchId, final long editionId) {
		// The check below is case-sensitive: a mapped column must be named exactly BRANCHID and
		// EDITIONID, even though the constraint itself matches the names case-insensitively.
		final Set<String> requiredColumns = Set.of("BRANCHID", "EDITIONID");
		
		// Make sure of the existence of the branch ID and edition ID columns
		final List<String> classesWithoutRequiredColumns = metaModel.getManagedClasses().stream()
				.filter(cls -> mapper.getTableName(cls) != null)
				.filter(cls -> 
					!mapper.getAllPropDefMappings(cls).stream()
							.map(PropDefMapping::getRepoColumnName)
							.collect(Collectors.toSet())
							.containsAll(requiredColumns))
				.map(Class::getName).sorted().toList(); 
		// Classes without a table are skipped. Every offending class is listed, sorted by name so
		// the message is stable, and the failure happens here rather than when a DELETE is built.
		if (!classesWithoutRequiredColumns.isEmpty()) {
			final String details = String.join(", ", classesWithoutRequiredColumns);
			throw new IllegalStateException("Illegal restriction: classes [" + details + "] lack column BRANCHID or EDITIONID");
		}
		final DeleteConstraint constraint = new RestrictedToModelEditionDeleteConstraint(branchId, editionId);
		return new ObjectTreeDeleterBuilder(metaModel, mapper, dataSource, constraint, useSetBasedCollector);
	}

	public ObjectTreeDeleterBuilder usingSetBasedCollector(final @Nullable Boolean flag) {
		// A null flag means false, so the simple deleter is kept.
		return new ObjectTreeDeleterBuilder(metaModel, mapper, dataSource, deleteConstraint, flag != null && flag.booleanValue());
	}

	/**
	 * Builds an {@link ObjectTreeDeleter} instance.
	 * 
	 * @return A new instance of {@link ObjectTreeDeleter}
	 */
	public ObjectTreeDeleter build() {
		// Each build gets its own SQL builder and template, with whatever constraint was
		// configured before this call.
		final MassDeleteSqlBuilder massDeleteSqlBuilder = new MassDeleteSqlBuilder(mapper, deleteConstraint);
		final NamedParameterJdbcTemplate jdbcTemplate = CustomExceptionTranslatorSupport.namedParameterJdbcTemplate(dataSource);
		if (useSetBasedCollector) {
			return new SetBasedObjectTreeDeleter(metaModel, massDeleteSqlBuilder, jdbcTemplate);
		}
		return new SimpleObjectTreeDeleter(metaModel, mapper, massDeleteSqlBuilder, jdbcTemplate);
	}
}
