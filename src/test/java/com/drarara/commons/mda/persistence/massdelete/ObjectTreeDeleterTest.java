/*
 * Persists the example trees, then deletes object trees directly in the database with deleters
 * from ObjectTreeDeleterBuilder. It checks the returned row counts and the rows left in EX_FOLDER,
 * EX_PERSON and EX_DOCUMENT. The default and the set-based collector are both run and must delete
 * the same rows. A deletion restricted to one edition must leave the copy in the other edition in
 * place.
 */
package com.drarara.commons.mda.persistence.massdelete;

import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.example.Document;
import com.drarara.commons.mda.example.ExampleDatabase;
import com.drarara.commons.mda.example.ExampleMapping;
import com.drarara.commons.mda.example.ExampleModel;
import com.drarara.commons.mda.example.Folder;
import com.drarara.commons.mda.example.Person;
import com.drarara.commons.mda.example.Report;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.persistence.ExampleTrees;
import com.drarara.commons.mda.persistence.PersistenceEdition;
import com.drarara.commons.mda.persistence.metadata.ModelMapper;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * An object tree of the example domain deleted in the database.
 */
class ObjectTreeDeleterTest {

	private final DataSource mDataSource = ExampleDatabase.dataSource();
	private final JdbcTemplate mJdbc = new JdbcTemplate(mDataSource);
	private final MetaModel mMetaModel = ExampleModel.createMetaModel();
	private final ModelMapper mMapper = ExampleMapping.createModelMapper(mMetaModel);

	/** The rows of EX_FOLDER, EX_PERSON and EX_DOCUMENT. */
	private List<Integer> counts() {
		// Counts are returned in the order folders, persons, documents.
		return List.of("EX_FOLDER", "EX_PERSON", "EX_DOCUMENT").stream()
				.map(t -> mJdbc.queryForObject("select count(*) from " + t, Integer.class)).toList();
	}

	@Test
	void deletesAFolderAndItsDocuments() {
		IDValue specs = ExampleTrees.persist(mDataSource, mMetaModel, mMapper, null).get("Specs").getIDValue();
		// Two folders (Specs and Archive), two persons and four documents, three of them in Specs.
		assertEquals(List.of(2, 2, 4), counts());

		int deleted = ObjectTreeDeleterBuilder.builder(mMetaModel, mMapper, mDataSource).build()
				.deleteObjectTree(Folder.class, specs, true);
		// Specs plus its three documents; the person count stays 2.
		assertEquals(4, deleted);
		// Written as differences: one folder and three documents fewer, persons unchanged.
		assertEquals(List.of(2 - 1, 2, 4 - 3), counts());
		assertEquals(List.of("Old"), mJdbc.queryForList("select NAME from EX_DOCUMENT", String.class));
	}

	@Test
	void bothCollectorsDeleteTheSameRows() {
		for (boolean setBased : new boolean[] {false, true}) {
			// Each pass persists anew; the second pass asserts the same counts as the first, so
			// persist leaves the tables holding only these trees.
			Map<String, IDomainSubject> o = ExampleTrees.persist(mDataSource, mMetaModel, mMapper, null);
			ObjectTreeDeleter deleter = ObjectTreeDeleterBuilder.builder(mMetaModel, mMapper, mDataSource)
					.usingSetBasedCollector(setBased).build();
			// The flag alone decides whether a SetBasedObjectTreeDeleter is built.
			assertEquals(setBased, deleter instanceof SetBasedObjectTreeDeleter);
			// the root stays
			assertEquals(3, deleter.deleteObjectTree(Folder.class, o.get("Specs").getIDValue(), false));
			assertEquals(List.of(2, 2, 1), counts());
			// A second call on the same root finds only Specs itself left to delete.
			assertEquals(1, deleter.deleteObjectTree(Folder.class, o.get("Specs").getIDValue(), true));
			// Archive and its document Old go; the two persons remain.
			assertEquals(2, deleter.deleteObjectTree(Folder.class, o.get("Archive").getIDValue(), true));
			assertEquals(List.of(0, 2, 0), counts());
		}
	}

	@Test
	void restrictsDeletionToOneEdition() {
		IllegalStateException noEditions = assertThrows(IllegalStateException.class,
				() -> ObjectTreeDeleterBuilder.builder(mMetaModel, mMapper, mDataSource).restrictingDeletionToModelEdition(1, 1));
		assertEquals("Illegal restriction: classes [" + String.join(", ", Document.class.getName(), Folder.class.getName(),
				Person.class.getName(), Report.class.getName()) + "] lack column BRANCHID or EDITIONID", noEditions.getMessage());

		MetaModel mm = ExampleModel.createMetaModel(true);
		ModelMapper mapper = ExampleMapping.createModelMapper(mm);
		IDValue specs = ExampleTrees.persist(mDataSource, mm, mapper, new PersistenceEdition(1, 1)).get("Specs").getIDValue();
		ExampleTrees.copyEdition(mDataSource);
		// copyEdition doubled every table, so each row now exists in editions 1 and 2.
		assertEquals(List.of(4, 4, 8), counts());
		ObjectTreeDeleterBuilder builder = ObjectTreeDeleterBuilder.builder(mm, mapper, mDataSource);
		// the simple collector in edition 1, the set-based one in edition 2
		assertEquals(4, builder.restrictingDeletionToModelEdition(1, 1).build().deleteObjectTree(Folder.class, specs, true));
		assertEquals(List.of(3, 4, 5), counts());
		// Specs survives only in edition 2.
		assertEquals(List.of(2L), mJdbc.queryForList("select EDITIONID from EX_FOLDER where NAME = 'Specs'", Long.class));
		// The same builder is reused with a new restriction; the set-based collector deletes the
		// edition 2 tree, leaving Archive and Old in both editions.
		assertEquals(4, builder.restrictingDeletionToModelEdition(1, 2).usingSetBasedCollector(true).build()
				.deleteObjectTree(Folder.class, specs, true));
		assertEquals(List.of(2, 4, 2), counts());
	}
}
