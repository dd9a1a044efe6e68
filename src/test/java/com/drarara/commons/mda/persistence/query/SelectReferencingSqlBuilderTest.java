/*
 * Checks that SelectReferencingSqlBuilder turns a root folder and a path of two references into
 * SQL that reaches the documents written by the folder's members. The example tree is persisted
 * first, and the builder runs on the same model mapper that stored it. Each of its two fragments
 * is then run against the same data source: the id-only fragment through a named-parameter JDBC
 * template, and the column fragment through a statement created on a plain connection. Both must
 * find the two documents Intro and Old and nothing else.
 */
package com.drarara.commons.mda.persistence.query;

import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.example.Document;
import com.drarara.commons.mda.example.ExampleDatabase;
import com.drarara.commons.mda.example.ExampleMapping;
import com.drarara.commons.mda.example.ExampleModel;
import com.drarara.commons.mda.example.Folder;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.persistence.ExampleTrees;
import com.drarara.commons.mda.persistence.metadata.ModelMapper;
import com.drarara.commons.sql.SQLResultSet;
import com.drarara.commons.sql.SQLStmt;
import com.drarara.commons.sql.spring.jdbc.CustomExceptionTranslatorSupport;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Selects of the objects reached from a root along a path of references.
 */
class SelectReferencingSqlBuilderTest {

	private final DataSource mDataSource = ExampleDatabase.dataSource();

	@Test
	void selectsAlongAReferencePath() throws SQLException {
		MetaModel mm = ExampleModel.createMetaModel();
		ModelMapper mapper = ExampleMapping.createModelMapper(mm);
		// Persisting returns the stored objects keyed by name, so later steps can look up the
		// root's ID and the expected documents.
		Map<String, IDomainSubject> o = ExampleTrees.persist(mDataSource, mm, mapper, null);
		IDValue specsID = o.get("Specs").getIDValue();
		// the documents written by the members of Specs: Ada lives there and wrote Intro and Old
		List<RefDef> path = List.of(mm.getRefDef(ExampleModel.PERSON_FOLDER), mm.getRefDef(ExampleModel.DOCUMENT_AUTHOR));
		SelectReferencingSqlBuilder builder = new SelectReferencingSqlBuilder(mapper);

		// The fragment carries its statement and its named bindings separately, so it is handed to
		// the named-parameter template. Its single column is read as UUIDs, which are compared
		// with the documents' internal IDs.
		QueryFragment ids = builder.buildSelectIds(Folder.class, specsID, path, Document.class);
		List<UUID> found = CustomExceptionTranslatorSupport.namedParameterJdbcTemplate(mDataSource)
				.queryForList(ids.getStmt(), ids.getBindings(), UUID.class);
		assertEquals(Set.of(((Document) o.get("Intro")).getInternalID(), ((Document) o.get("Old")).getInternalID()),
				Set.copyOf(found));
		// The set comparison alone would hide a document returned twice through the join, so the
		// list size is checked as well.
		assertEquals(2, found.size());

		QueryFragment columns = builder.buildSelect(Folder.class, specsID, path, Document.class, List.of("NAME", "CLASSNAME"));
		List<String> rows = new ArrayList<>();
		try (Connection connection = mDataSource.getConnection()) {
			SQLStmt stmt = columns.createStmt(connection);
			SQLResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				// The first column is read by position and the second by label, so both ways of
				// reading a row are exercised against the requested column order.
				rows.add(rs.getObject(1) + " " + rs.getObject("CLASSNAME"));
			}
			rs.close();
			stmt.close();
		}
		// The query fixes no row order, so the rows are sorted by natural order before the
		// comparison.
		rows.sort(null);
		assertEquals(List.of("Intro Document", "Old Document"), rows);
	}
}
