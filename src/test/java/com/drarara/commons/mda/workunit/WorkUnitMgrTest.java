/*
 * Exercises work units that one WorkUnitMgr opens over the example domain's main realm, backed by
 * the example database. Before each test the schema script runs, and a setup unit persists the
 * folder Specs with two documents, then closes. Each test opens units per user and loads Specs by
 * its internal ID. A persist in one unit must write to the database and update the other open
 * units, while closed units keep their state. Close listeners are checked, and so are nested
 * units, which hand their changes to their parent on persist and hold back the parent's own
 * persist while they are open.
 */
package com.drarara.commons.mda.workunit;

import com.drarara.commons.mda.core.MDADomainManager;
import com.drarara.commons.mda.core.RealmID;
import com.drarara.commons.mda.example.Document;
import com.drarara.commons.mda.example.ExampleDatabase;
import com.drarara.commons.mda.example.ExampleDomain;
import com.drarara.commons.mda.example.Folder;
import com.drarara.commons.mda.example.Person;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.objmgr.PropFilter;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Work units of one manager over the example domain's realm, as a user's program opens
 * them.
 */
class WorkUnitMgrTest {

	private final DataSource mDataSource = ExampleDatabase.dataSource();
	private final JdbcTemplate mJdbc = new JdbcTemplate(mDataSource);
	private WorkUnitMgr mWorkUnitMgr;
	/** The folder Specs with the documents Intro and Design. */
	private UUID mSpecsID;

	@BeforeEach
	void populate() {
		// The schema script runs before every test, so each test starts from the tables it creates
		// and the rows the setup unit writes.
		ExampleDatabase.runScript(mDataSource, "example_schema.sql");
		MDADomainManager manager = new MDADomainManager();
		manager.registerDomain(new ExampleDomain(mDataSource));
		// The manager holds the registered domain, and work units are created for one realm of it.
		mWorkUnitMgr = manager.createWorkUnitMgr(new RealmID(ExampleDomain.DOMAIN_ID, "main"));
		IWorkUnit wu = mWorkUnitMgr.createWorkUnit("setup");
		Folder specs = new Folder(wu.getObjMgr());
		specs.setName("Specs");
		new Document(wu.getObjMgr(), specs).setName("Intro");
		new Document(wu.getObjMgr(), specs).setName("Design");
		wu.persist();
		wu.close();
		// The ID is kept so that every test unit can load its own Specs instance by ID.
		mSpecsID = specs.getInternalID();
	}

	private Folder specs(IWorkUnit pWorkUnit) {
		return WorkUnitUtil.getObjectBySimpleID(pWorkUnit, Folder.class, mSpecsID);
	}

	private static List<String> names(Collection<? extends Document> pDocuments) {
		return pDocuments.stream().map(Document::getName).sorted().collect(Collectors.toList());
	}

	@Test
	void persistsAChangeAndPropagatesItToTheOtherUnit() {
		IWorkUnit first = mWorkUnitMgr.createWorkUnit("alice");
		IWorkUnit second = mWorkUnitMgr.createWorkUnit("bob");
		Folder specs1 = specs(first);
		Folder specs2 = specs(second);
		List<String> events = new ArrayList<>();
		// The listener records each dirty change as old and new value.
		first.addDirtyStatusChangeListener(e -> events.add(e.getOldValue() + "->" + e.getNewValue()));

		specs1.setName("Specs 2");
		assertTrue(first.isDirty());
		assertEquals("Specs", specs2.getName());
		first.persist();

		// Editing the name makes the unit dirty once (false to true), and persisting clears it
		// (true to false).
		assertEquals(List.of("false->true", "true->false"), events);
		assertFalse(first.isDirty());
		// UPDATOR holds the user name the unit was opened with.
		assertEquals(List.of("Specs 2|alice"), mJdbc.query("select NAME, UPDATOR from EX_FOLDER",
				(rs, i) -> rs.getString(1) + "|" + rs.getString(2)));
		// The second unit sees the new name without reloading and is not made dirty by it.
		assertEquals("Specs 2", specs2.getName());
		assertEquals(specs1.getInternalID(), specs2.getInternalID());
		assertFalse(second.isDirty());
		// the propagated revision lets the second unit write the folder in turn
		specs2.setName("Specs 3");
		second.persist();
		// queryForObject needs exactly one row, so this also shows that the update did not add a
		// folder.
		assertEquals("Specs 3", mJdbc.queryForObject("select NAME from EX_FOLDER", String.class));
	}

	@Test
	void insertsAndDeletesReachTheOpenUnitsOnly() {
		IWorkUnit first = mWorkUnitMgr.createWorkUnit("alice");
		IWorkUnit second = mWorkUnitMgr.createWorkUnit("bob");
		IWorkUnit closed = mWorkUnitMgr.createWorkUnit("carol");
		Folder specs1 = specs(first);
		Folder specs2 = specs(second);
		Folder specs3 = specs(closed);
		assertEquals(List.of("Design", "Intro"), names(specs2.getDocuments()));
		assertEquals(List.of("Design", "Intro"), names(specs3.getDocuments()));
		IDValue intro2 = WorkUnitUtil.getUniqueObject(second, Document.class, new PropFilter("Name", "Intro")).getIDValue();
		// This unit is closed before the change is persisted, so it must not receive the change.
		mWorkUnitMgr.closeWorkUnit(closed);
		assertTrue(closed.isClosed());

		first.getObjMgr().removeObject(WorkUnitUtil.getUniqueObject(first, Document.class, new PropFilter("Name", "Intro")));
		new Document(first.getObjMgr(), specs1).setName("Plan");
		specs1.setName("Specs 2");
		first.persist();

		assertEquals(List.of("Design", "Plan"), names(specs2.getDocuments()));
		assertEquals("Specs 2", specs2.getName());
		// The document removed in the first unit is unloaded from the second, and a lookup by name
		// there returns null.
		assertFalse(second.getObjMgr().isObjectLoaded(intro2));
		assertNull(WorkUnitUtil.getUniqueObject(second, Document.class, new PropFilter("Name", "Intro")));
		assertFalse(second.isDirty());
		// the closed unit kept what it had
		assertEquals(List.of("Design", "Intro"), names(specs3.getDocuments()));
		assertEquals("Specs", specs3.getName());
	}

	@Test
	void aCloseListenerMayRemoveItselfWhileHandlingTheClose() {
		IWorkUnit unit = mWorkUnitMgr.createWorkUnit("alice");
		List<String> events = new ArrayList<>();
		unit.addCloseListener(new ICloseListener() {
			public void handleClose(CloseEvent pEvent) {
				events.add("removing");
				// The listener removes itself while the close is being dispatched. This must
				// neither throw nor skip the listener added after it, so both run in the order
				// they were added.
				unit.removeCloseListener(this);
			}
		});
		unit.addCloseListener(e -> events.add("closed"));

		mWorkUnitMgr.closeWorkUnit(unit);
		assertEquals(List.of("removing", "closed"), events);
	}

	@Test
	void aNestedUnitWritesIntoItsParentOnlyOnPersist() {
		IWorkUnit parent = mWorkUnitMgr.createWorkUnit("alice");
		Folder specs = specs(parent);
		IWorkUnit nested = parent.createNestedWorkUnit();
		assertTrue(nested.isNested());
		assertSame(nested, parent.getNestedWorkUnit());
		assertEquals(parent.getRealmID(), nested.getRealmID());
		// A unit holds one nested unit at a time, and a nested unit cannot nest in turn.
		assertThrows(IllegalStateException.class, parent::createNestedWorkUnit);
		assertThrows(UnsupportedOperationException.class, nested::createNestedWorkUnit);

		Folder nestedSpecs = specs(nested);
		nestedSpecs.setName("Specs 2");
		Person ada = new Person(nested.getObjMgr());
		ada.setName("Ada");
		ada.setHomeFolder(nestedSpecs);
		assertTrue(nested.isDirty());
		// Changes in the nested unit stay there: the parent's folder keeps its name and has no
		// members, and the parent is not dirty.
		assertEquals("Specs", specs.getName());
		assertFalse(parent.isDirty());
		assertTrue(specs.getMembers().isEmpty());
		// The parent refuses to persist while its nested unit is open, with this message.
		IllegalStateException e = assertThrows(IllegalStateException.class, parent::persist);
		assertEquals("Nested IWorkUnit still running. Close nested IWorkUnit first.", e.getMessage());

		nested.persist();
		assertEquals("Specs 2", specs.getName());
		// A nested persist writes into the parent, which becomes dirty and must persist in turn to
		// reach the database.
		assertTrue(parent.isDirty());
		assertFalse(nested.isDirty());
		// a second persist hands on only what changed since the first
		nestedSpecs.setName("Specs 3");
		nested.persist();
		assertEquals("Specs 3", specs.getName());
		assertEquals(List.of("Ada"), specs.getMembers().stream().map(Person::getName).collect(Collectors.toList()));
		nested.close();
		assertFalse(parent.hasNested());
		parent.persist();
		assertEquals(List.of("Specs 3"), mJdbc.queryForList("select NAME from EX_FOLDER", String.class));
		// The database ends with one folder row holding the last name, and one person row whose
		// home folder ID is the Specs ID.
		assertEquals(List.of("Ada|" + mSpecsID), mJdbc.query("select NAME, HOMEFOLDER_ID from EX_PERSON",
				(rs, i) -> rs.getString(1) + "|" + rs.getObject(2)));
		// closing the nested unit frees the place for another
		assertTrue(parent.createNestedWorkUnit().isNested());
	}
}
