/*
 * Tests of MDAConsistencyChecker on the example tables. The first test persists a small tree
 * through a non-editioned persistence manager and expects no findings. It then breaks rows with
 * plain SQL and checks the messages from checkClassNames, checkReferences and checkFull, and from
 * a subclass that skips one reference. The second test inserts editioned rows directly and checks
 * that references are resolved within each edition. byReference groups reference messages under
 * the header that precedes them, so assertions do not depend on the order of rows.
 */
package com.drarara.commons.mda.persistence;

import com.drarara.commons.mda.example.Document;
import com.drarara.commons.mda.example.ExampleDatabase;
import com.drarara.commons.mda.example.ExampleDomain;
import com.drarara.commons.mda.example.ExampleDomainMetadata;
import com.drarara.commons.mda.example.ExampleModel;
import com.drarara.commons.mda.example.Folder;
import com.drarara.commons.mda.example.Person;
import com.drarara.commons.mda.example.Report;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.objmgr.ObjMgr;
import com.drarara.commons.mda.objmgr.inmem.InMemoryDataProvider;
import com.drarara.commons.mda.persistence.noneditioned.PersistenceMgr;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The consistency checks of the example domain's tables, on clean data and on data broken
 * by plain SQL.
 */
class MDAConsistencyCheckerTest {

	private final DataSource mDataSource = ExampleDatabase.dataSource();
	private final JdbcTemplate mJdbc = new JdbcTemplate(mDataSource);

	/** The reference messages, sorted, by the reference named in the header they follow. */
	private static Map<String, List<String>> byReference(List<String> pMessages) {
		// Each header opens a new list, keyed by the text between the header prefix and " using
		// sql:\n"; every later message goes into the current list, so the input must start with a
		// header.
		Map<String, List<String>> res = new HashMap<String, List<String>>();
		List<String> current = null;
		for (String message : pMessages) {
			if (message.startsWith("Errors on Reference ")) {
				current = new ArrayList<String>();
				res.put(message.substring("Errors on Reference ".length(), message.indexOf(" using sql:\n")), current);
			} else {
				current.add(message);
			}
		}
		// rows come in the order of their random IDs
		res.values().forEach(messages -> messages.sort(null));
		return res;
	}

	/**
	 * Specs holds Intro (by Ada, reviewed by Bob) and the report Review; the session persists them
	 * on a clean schema, then plain SQL breaks them.
	 */
	@Test
	void reportsUnexpectedClassNamesAndBrokenReferences() {
		// Recreates the non-editioned schema so the test starts from empty tables.
		ExampleDatabase.runScript(mDataSource, "example_schema.sql");
		// false here pairs with the non-editioned schema, as true does with the editioned one in
		// the second test.
		ExampleDomainMetadata metadata = new ExampleDomainMetadata(false);
		PersistenceMgr pm = new PersistenceMgr(metadata.getModelMapper(), mDataSource,
				new InMemoryDataProvider(metadata.getMetaModel()), List.of(), new AlwaysWritableStatusProvider(), "alice", null);
		ObjMgr om = new ObjMgr(metadata.getMetaModel(), pm.getDataProvider(), false, null);
		// Registered before any object is created, so that the changes reach the persistence
		// manager.
		om.registerChangeListener(pm.getChangeListener());
		Folder specs = new Folder(om);
		specs.setName("Specs");
		Person ada = new Person(om);
		ada.setName("Ada");
		Person bob = new Person(om);
		bob.setName("Bob");
		Document intro = new Document(om, specs);
		intro.setAuthor(ada);
		intro.setReviewer(bob);
		Report review = new Report(om, specs);
		review.setAuthor(ada);
		pm.persist();

		MDAConsistencyChecker checker = new MDAConsistencyChecker(mDataSource, metadata);
		// Freshly persisted data yields no findings.
		assertEquals(List.of(), checker.checkFull());
		// as a program reaches it through its domain
		assertEquals(List.of(), new ExampleDomain(mDataSource).getConsistencyChecker().checkFull());

		// A random ID that no row has, used as a dangling author.
		UUID ghost = UUID.randomUUID();
		// Bob is Intro's reviewer, so giving his row an unknown class also breaks that reference.
		mJdbc.update("update EX_PERSON set CLASSNAME = 'Robot' where ID = ?", bob.getInternalID());
		mJdbc.update("update EX_FOLDER set CLASSNAME = 'Drawer' where ID = ?", specs.getInternalID());
		// The Report loses its folder, which is a mandatory reference.
		mJdbc.update("update EX_DOCUMENT set FOLDER_ID = null where ID = ?", review.getInternalID());
		mJdbc.update("update EX_DOCUMENT set AUTHOR_ID = ? where ID = ?", ghost, intro.getInternalID());

		// Sorted, so the two messages compare regardless of the order in which the tables are
		// checked.
		List<String> classNames = new ArrayList<String>(checker.checkClassNames());
		classNames.sort(null);
		assertEquals(List.of("Unexpected CLASSNAME value 'Drawer' in table EX_FOLDER",
				"Unexpected CLASSNAME value 'Robot' in table EX_PERSON"), classNames);
		// The common start of the messages about Intro: a tab, the class and the ID.
		String introAt = "\tDocument for id=[" + intro.getInternalID() + "] ";
		List<String> references = checker.checkReferences();
		// Review's author, Ada, is untouched, so only Intro appears under DocumentAuthor, while
		// FolderDocuments lists both the bad folder class and the null folder.
		assertEquals(Map.of("DocumentAuthor", List.of(introAt + "references a missing author [" + ghost + "]"),
				"DocumentReviewer", List.of(introAt + "references a object [" + bob.getInternalID() + "] with invalid class Robot"),
				"FolderDocuments", List.of(introAt + "references a object [" + specs.getInternalID() + "] with invalid class Drawer",
						"\tReport for id=[" + review.getInternalID() + "] is mandatory but null")), byReference(references));
		// The first reference message is a header that includes the SQL it ran.
		String header = references.get(0);
		assertTrue(header.contains(" using sql:\nselect REFING.CLASSNAME REFING_CLASS, REFING.ID REFING_ID0"), header);

		List<String> full = new ArrayList<String>(checker.checkClassNames());
		full.addAll(references);
		// checkFull returns the class-name messages followed by the reference messages, in that
		// order.
		assertEquals(full, checker.checkFull());
		// Overriding isCheckingReference to return false for the author reference removes that
		// group from the results.
		MDAConsistencyChecker skipping = new MDAConsistencyChecker(mDataSource, metadata) {
			@Override
			protected boolean isCheckingReference(RefDef pRefDef) {
				return !ExampleModel.DOCUMENT_AUTHOR.equals(pRefDef.getRefName());
			}
		};
		assertEquals(Set.of("DocumentReviewer", "FolderDocuments"), byReference(skipping.checkReferences()).keySet());
	}

	/**
	 * With editions, a document is checked in each edition of the model against the folders of that
	 * edition: folder G exists only in edition 1.1.
	 */
	@Test
	void checksReferencesWithinEachEdition() {
		ExampleDatabase.runScript(mDataSource, "example_editioned_schema.sql");
		// One branch, two folders f and g, and one document d.
		UUID branch = UUID.randomUUID(), f = UUID.randomUUID(), g = UUID.randomUUID(), d = UUID.randomUUID();
		// Branch 1, whose root model is folder f.
		mJdbc.update("insert into MTA_MODEL_BRANCH (UUID, O_ROOTMODEL, BRANCHID) values (?, ?, 1)", branch, f);
		// Editions 1 and 2 each get folder f and document d inside f.
		for (long edition : new long[] {1, 2}) {
			mJdbc.update("insert into MTA_MODEL_EDITION (O_MODELBRANCH, EDITIONID) values (?, ?)", branch, edition);
			mJdbc.update("insert into EX_FOLDER (ID, BRANCHID, EDITIONID, CLASSNAME, REVISION) values (?, 1, ?, 'Folder', 1)", f, edition);
			mJdbc.update("insert into EX_DOCUMENT (ID, BRANCHID, EDITIONID, CLASSNAME, REVISION, FOLDER_ID) values (?, 1, ?, 'Document', 1, ?)",
					d, edition, f);
		}
		// Folder g exists only in edition 1.
		mJdbc.update("insert into EX_FOLDER (ID, BRANCHID, EDITIONID, CLASSNAME, REVISION) values (?, 1, 1, 'Folder', 1)", g);
		MDAConsistencyChecker checker = new MDAConsistencyChecker(mDataSource, new ExampleDomainMetadata(true));
		assertEquals(List.of(), checker.checkFull());

		// Every document row, in both editions, now points at g: edition 1 has it, edition 2 does
		// not, so only one finding reports edition 1.2, that is branch 1, edition 2.
		mJdbc.update("update EX_DOCUMENT set FOLDER_ID = ?", g);
		assertEquals(Map.of("FolderDocuments", List.of("\tIn Edition 1.2 Document for id=[" + d + "] references a missing folder [" + g + "]")),
				byReference(checker.checkReferences()));
	}
}
