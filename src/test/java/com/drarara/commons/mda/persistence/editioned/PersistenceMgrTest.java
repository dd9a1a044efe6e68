/*
 * Persists a small example graph into edition (1,1) of branch 1 on tables prepared by a schema
 * script before each test. Further sessions are then opened on editions 1 and 2 to check that each
 * reads and writes only its own edition's rows. Each Session pairs a PersistenceMgr bound to one
 * edition with an ObjMgr whose changes reach it through the registered change listener, and
 * persist writes them. ExampleTrees.copyEdition duplicates edition 1 into edition 2 under the same
 * IDs before edition 2 is changed. Stale revisions, missing or still-used references and closed or
 * foreign-locked storage must make persist fail with the exception types and messages shown.
 */
package com.drarara.commons.mda.persistence.editioned;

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
import com.drarara.commons.mda.objmgr.ObjMgr;
import com.drarara.commons.mda.objmgr.exception.ObjMgrObjectNotFoundException;
import com.drarara.commons.mda.objmgr.inmem.InMemoryDataProvider;
import com.drarara.commons.mda.persistence.AlwaysWritableStatusProvider;
import com.drarara.commons.mda.persistence.ExampleTrees;
import com.drarara.commons.mda.persistence.IPersistenceStatusProvider;
import com.drarara.commons.mda.persistence.PersistenceEdition;
import com.drarara.commons.mda.persistence.PersistenceLock;
import com.drarara.commons.mda.persistence.PersistenceStatus;
import com.drarara.commons.mda.persistence.exception.PersistenceClosedEditionException;
import com.drarara.commons.mda.persistence.exception.PersistenceCommitException;
import com.drarara.commons.mda.persistence.exception.PersistenceOptimisticLockingException;
import com.drarara.commons.mda.persistence.exception.PersistenceRIViolationException;
import com.drarara.commons.mda.persistence.metadata.ModelMapper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The example domain, its classes editioned, persisted on PostgreSQL in editions of
 * branch 1 and read back inside them.
 */
class PersistenceMgrTest {

	/**
	 * Reports are kept in EX_DOCUMENT, so these three tables hold every persisted object; the
	 * result maps use lower-case keys because PostgreSQL folds unquoted names.
	 */
	private static final String ROWS = "select NAME, CLASSNAME, BRANCHID, EDITIONID, REVISION from EX_FOLDER"
			+ " union all select NAME, CLASSNAME, BRANCHID, EDITIONID, REVISION from EX_PERSON"
			+ " union all select NAME, CLASSNAME, BRANCHID, EDITIONID, REVISION from EX_DOCUMENT";

	private final DataSource mDataSource = ExampleDatabase.dataSource();
	private final JdbcTemplate mJdbc = new JdbcTemplate(mDataSource);
	private final MetaModel mMetaModel = ExampleModel.createMetaModel(true);
	private final ModelMapper mMapper = ExampleMapping.createModelMapper(mMetaModel);

	/** A unit of work on one edition, as the user's program opens it. */
	private final class Session {
		final PersistenceMgr mPm;
		final ObjMgr mOm;

		/**
		 * Each session owns a fresh InMemoryDataProvider, so sessions never share instances; the
		 * branch is fixed to 1 and only the edition varies.
		 */
		Session(long pEdition, String pUser, IPersistenceStatusProvider pStatus, PersistenceLock pLock) {
			mPm = new PersistenceMgr(mMapper, mDataSource, new InMemoryDataProvider(mMetaModel), List.of(),
					new PersistenceEdition(1, pEdition), pStatus, pUser, pLock);
			mOm = new ObjMgr(mMetaModel, mPm.getDataProvider(), false, null);
			// Registering the persistence manager's listener is what lets persist see the changes
			// made through this ObjMgr; that listener's isDirty tracks them.
			mOm.registerChangeListener(mPm.getChangeListener());
		}

		/** The object of this session with the ID of pObject (of another session). */
		<T> T load(Class<T> pClass, Object pObject) {
			// Looking up by ID in this session's own ObjMgr yields this session's instance, and
			// throws ObjMgrObjectNotFoundException when the ID has no row in this session's
			// edition.
			return mOm.getObjectByID(pClass, ((IDomainSubject) pObject).getIDValue());
		}
	}

	private Session session(long pEdition) {
		// User alice, with storage that is always writable and no lock held.
		return new Session(pEdition, "alice", new AlwaysWritableStatusProvider(), null);
	}

	@BeforeEach
	void cleanSchema() {
		// The rows and counts asserted below assume the tables start as this script leaves them.
		ExampleDatabase.runScript(mDataSource, "example_editioned_schema.sql");
	}

	/** Folder Specs (Intro by Ada, Report Review), persons Ada (home Specs) and Bob, in edition (1,1). */
	private Map<String, Object> populate(Session s) {
		// Ada is registered before the folder she refers to (a second-pass update in the edition)
		Person ada = new Person(s.mOm);
		ada.setName("Ada");
		Folder specs = new Folder(s.mOm);
		specs.setName("Specs");
		ada.setHomeFolder(specs);
		Person bob = new Person(s.mOm);
		bob.setName("Bob");
		Document intro = new Document(s.mOm, specs);
		intro.setName("Intro");
		intro.setAuthor(ada);
		Report review = new Report(s.mOm, specs);
		review.setName("Review");
		// One persist writes all five objects with revision 1, as the first test reads back.
		s.mPm.persist();
		return Map.of("Specs", specs, "Ada", ada, "Bob", bob, "Intro", intro, "Review", review);
	}

	private static List<String> names(Collection<? extends Document> pDocs) {
		return pDocs.stream().map(Document::getName).sorted().collect(Collectors.toList());
	}

	@Test
	void keepsTwoEditionsSideBySide() {
		Session first = session(1);
		Map<String, Object> o = populate(first);
		Folder specs = (Folder) o.get("Specs");
		// Every row of the three tables has the same triple: branch 1, edition 1, revision 1.
		assertEquals(List.of(List.of(1L, 1L, 1L)), mJdbc.queryForList(ROWS).stream()
				.map(r -> List.of(r.get("branchid"), r.get("editionid"), r.get("revision"))).distinct()
				.collect(Collectors.toList()));
		// Persist also writes branch and edition back into the folder's internal properties.
		assertEquals(List.of(1L, 1L), List.of(first.mOm.getPropVal(specs, "InternalBranchID"),
				first.mOm.getPropVal(specs, "InternalEditionID")));

		// found in (1,1), not in (1,2)
		assertEquals(List.of("Intro", "Review"), names(session(1).load(Folder.class, specs).getDocuments()));
		Session other = session(2);
		assertThrows(ObjMgrObjectNotFoundException.class, () -> other.load(Folder.class, specs));
		// Before the copy, edition 2 holds no document at all.
		assertEquals(List.of(), names(other.mOm.getObjects(Document.class, null)));

		// updates and deletes in (1,2) leave (1,1) as it was
		ExampleTrees.copyEdition(mDataSource);
		// After copyEdition the same IDs exist in edition 2, so this session can load Ada and
		// Specs.
		Session s2 = session(2);
		s2.load(Person.class, o.get("Ada")).setName("Ada v2");
		s2.mOm.removeObject(s2.load(Folder.class, specs)); // cascades to the documents, clears Ada's home folder
		s2.mPm.persist();
		// This persist is the second commit, so Ada's row, renamed and with its home folder
		// cleared, gets revision 2; Bob is untouched and keeps the copied revision 1 in edition 2.
		assertEquals(List.of(Map.of("name", "Ada v2", "editionid", 2L, "revision", 2L, "home", false),
				Map.of("name", "Bob", "editionid", 2L, "revision", 1L, "home", false)),
				mJdbc.queryForList("select NAME, EDITIONID, REVISION, HOMEFOLDER_ID is not null as HOME from EX_PERSON"
						+ " where EDITIONID = 2 order by NAME"));
		// The sum is zero: Specs and its two documents are gone from edition 2 only.
		assertEquals(0, mJdbc.queryForObject("select count(*) from EX_FOLDER where EDITIONID = 2", Integer.class)
				+ mJdbc.queryForObject("select count(*) from EX_DOCUMENT where EDITIONID = 2", Integer.class));
		Session s1 = session(1);
		Folder specs1 = s1.load(Folder.class, specs);
		assertEquals(List.of("Intro", "Review"), names(specs1.getDocuments()));
		assertEquals(List.of(1L, 1L), List.of(s1.mOm.getPropVal(specs1, "InternalBranchID"),
				s1.mOm.getPropVal(specs1, "InternalEditionID")));
		// In edition 1 Ada still has Specs as her home folder, so she is still listed among its
		// members.
		assertEquals(List.of("Ada"), specs1.getMembers().stream().map(Person::getName).collect(Collectors.toList()));
		// No row of edition 1 was rewritten: every revision there is still 1.
		assertEquals(List.of(1L), mJdbc.queryForList("select distinct REVISION from (" + ROWS + ") r where EDITIONID = 1",
				Long.class));

		// with the audit taken from the objects, a change of the audit alone (no updatable column)
		Session u = session(1);
		u.mPm.setUseAuditingInfoFromObjects(true);
		u.mOm.setPropVal(u.load(Folder.class, specs), "InternalUpdateUser", "carol");
		u.mPm.persist();
		// The session user is alice, yet UPDATOR holds carol, the value set on the object, and the
		// row is written although no other column changed.
		assertEquals(List.of("carol"), mJdbc.queryForList("select UPDATOR from EX_FOLDER where EDITIONID = 1", String.class));
	}

	@Test
	void refusesStaleRevisionsAndBrokenReferencesInsideAnEdition() {
		Map<String, Object> o = populate(session(1));
		// From here on, edition 2 mirrors edition 1 under the same IDs.
		ExampleTrees.copyEdition(mDataSource);
		// a stale revision in (1,1); the same object written in (1,2) meanwhile does not count
		Session a = session(1);
		Session b = new Session(1, "bob", new AlwaysWritableStatusProvider(), null);
		Document introA = a.load(Document.class, o.get("Intro"));
		Document introB = b.load(Document.class, o.get("Intro"));
		Session c = session(2);
		c.load(Document.class, o.get("Intro")).setName("Intro in 2");
		// Revisions number the commits across editions: populate used 1 and this persist 2, then
		// alice's persist takes 3, so bob's attempt would be 4, as the message below states.
		c.mPm.persist();
		introA.setName("Intro by alice");
		a.mPm.persist();
		introB.setName("Intro by bob");
		// bob read Intro at revision 1 and alice's commit has since moved it on in edition 1; the
		// commit exception wraps the optimistic locking one.
		PersistenceCommitException stale = assertThrows(PersistenceCommitException.class, b.mPm::persist);
		assertInstanceOf(PersistenceOptimisticLockingException.class, stale.getCause());
		assertEquals("The object " + introB.getIDValue() + " of class " + Document.class.getName()
				+ " (revision 1, last updated by alice) was changed or removed since it was read; the changes of bob (revision 4)"
				+ " were not persisted.", stale.getCause().getMessage());
		// Ordered by edition: edition 1 keeps alice's name and edition 2 keeps c's, while bob's
		// name is nowhere.
		assertEquals(List.of("Intro by alice", "Intro in 2"),
				mJdbc.queryForList("select NAME from EX_DOCUMENT where CLASSNAME = 'Document' order by EDITIONID", String.class));

		// Bob, author of Intro in (1,1) only: (1,2) may delete him, (1,1) may not
		IDValue bobID = ((Person) o.get("Bob")).getIDValue();
		Session f = session(2);
		Person bobF = f.load(Person.class, o.get("Bob"));
		Session d1 = session(1);
		Person bob1 = d1.load(Person.class, o.get("Bob"));
		Session d2 = session(2);
		Person bob2 = d2.load(Person.class, o.get("Bob"));
		// At load time neither edition shows Bob as an author.
		assertEquals(List.of(), names(bob1.getAuthoredDocuments()));
		assertEquals(List.of(), names(bob2.getAuthoredDocuments()));
		Session e = session(1);
		e.load(Document.class, o.get("Intro")).setAuthor(e.load(Person.class, o.get("Bob")));
		// Only edition 1's Intro now names Bob as its author.
		e.mPm.persist();
		d2.mOm.removeObject(bob2);
		// This succeeds because no row of edition 2 refers to Bob.
		d2.mPm.persist();
		d1.mOm.removeObject(bob1);
		// d1 read Bob before e's commit, yet the deletion is refused because edition 1 now refers
		// to him through DocumentAuthor.
		PersistenceCommitException referenced = assertThrows(PersistenceCommitException.class, d1.mPm::persist);
		assertInstanceOf(PersistenceRIViolationException.class, referenced.getCause());
		assertEquals("The object " + bobID + " of class " + Person.class.getName()
				+ " can't be deleted: it is still referenced by [ref=DocumentAuthor].", referenced.getCause().getMessage());

		// Bob still lives in (1,1) but no longer in (1,2): Review of (1,2) can't name him
		f.load(Document.class, o.get("Review")).setAuthor(bobF);
		// f loaded Bob before d2 deleted him in edition 2, so the reference points to a row
		// missing from that edition, and persist reports it by class and ID.
		PersistenceCommitException removed = assertThrows(PersistenceCommitException.class, f.mPm::persist);
		assertInstanceOf(PersistenceRIViolationException.class, removed.getCause());
		assertEquals("Referenced objects don't exist: [class=Person ids=[" + bobID + "]].",
				removed.getCause().getMessage());
		// Edition 1 keeps Ada and Bob, while edition 2 keeps only Ada.
		assertEquals(List.of(Map.of("editionid", 1L, "n", 2L), Map.of("editionid", 2L, "n", 1L)),
				mJdbc.queryForList("select EDITIONID, count(*) as N from EX_PERSON group by EDITIONID order by EDITIONID"));
	}

	@Test
	void refusesClosedAndForeignLockedEditions() {
		// The lock this session holds: id s1, user alice.
		PersistenceLock mine = new PersistenceLock("s1", "alice", new Date(1000));
		for (IPersistenceStatusProvider refusing : List.of(ExampleTrees.status(PersistenceStatus.CLOSED, null),
				ExampleTrees.status(PersistenceStatus.LOCKED, new PersistenceLock("s2", "bob", new Date(1000))))) {
			// Each session holds mine while the provider reports CLOSED, or LOCKED with a lock of
			// another id and user.
			Session refused = new Session(1, "alice", refusing, mine);
			new Folder(refused.mOm).setName("Denied");
			// Thrown directly rather than wrapped in PersistenceCommitException.
			PersistenceClosedEditionException denied = assertThrows(PersistenceClosedEditionException.class, refused.mPm::persist);
			assertEquals("The changes can't be persisted: the storage is locked or closed.", denied.getMessage());
		}
		// The status reports a separate lock instance with the same values as mine, and persist
		// accepts it, so locks are matched by value.
		Session holder = new Session(1, "alice",
				ExampleTrees.status(PersistenceStatus.LOCKED, new PersistenceLock("s1", "alice", new Date(1000))), mine);
		new Folder(holder.mOm).setName("Allowed");
		holder.mPm.persist();
		// The only folder row is Allowed, in branch 1 edition 1; the refused Denied folders were
		// never written.
		assertEquals(List.of(Map.of("name", "Allowed", "branchid", 1L, "editionid", 1L)),
				mJdbc.queryForList("select NAME, BRANCHID, EDITIONID from EX_FOLDER"));
	}
}
