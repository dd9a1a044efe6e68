/*
 * Stores the example domain without editions on tables prepared by a schema script before each
 * test, reads it back through fresh sessions, and checks the written columns and audit values.
 * Each Session couples a PersistenceMgr with an ObjMgr whose changes reach it through the
 * registered change listener, and persist commits them in one revision. The tests cover loads
 * through property, reference, and/or/not and limit filters with pending changes merged in. They
 * also cover updates and cascading deletes, and the failures of persist on stale revisions,
 * missing or still-used references and closed or foreign-locked storage.
 */
package com.drarara.commons.mda.persistence.noneditioned;

import com.drarara.commons.mda.example.DocStatus;
import com.drarara.commons.mda.example.Document;
import com.drarara.commons.mda.example.ExampleDatabase;
import com.drarara.commons.mda.example.ExampleMapping;
import com.drarara.commons.mda.example.ExampleModel;
import com.drarara.commons.mda.example.Folder;
import com.drarara.commons.mda.example.Person;
import com.drarara.commons.mda.example.Report;
import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.objmgr.AndFilter;
import com.drarara.commons.mda.objmgr.LimitFilter;
import com.drarara.commons.mda.objmgr.NotFilter;
import com.drarara.commons.mda.objmgr.ObjMgr;
import com.drarara.commons.mda.objmgr.OrFilter;
import com.drarara.commons.mda.objmgr.PropFilter;
import com.drarara.commons.mda.objmgr.PropFilter.Operator;
import com.drarara.commons.mda.objmgr.RefFilter;
import com.drarara.commons.mda.objmgr.inmem.InMemoryDataProvider;
import com.drarara.commons.mda.persistence.AlwaysWritableStatusProvider;
import com.drarara.commons.mda.persistence.ExampleTrees;
import com.drarara.commons.mda.persistence.IPersistenceStatusProvider;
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
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The example domain persisted on PostgreSQL without editions, and loaded back.
 */
class PersistenceMgrTest {

	private final DataSource mDataSource = ExampleDatabase.dataSource();
	private final JdbcTemplate mJdbc = new JdbcTemplate(mDataSource);
	private final MetaModel mMetaModel = ExampleModel.createMetaModel();
	private final ModelMapper mMapper = ExampleMapping.createModelMapper(mMetaModel);

	/** A unit of work as the user's program opens it: a persistence manager and its object manager. */
	private final class Session {
		final PersistenceMgr mPm;
		final ObjMgr mOm;

		/**
		 * Each session owns a fresh InMemoryDataProvider, so two sessions never share an instance
		 * and one can go stale against another's commits.
		 */
		Session(String pUser, IPersistenceStatusProvider pStatus, PersistenceLock pLock) {
			mPm = new PersistenceMgr(mMapper, mDataSource, new InMemoryDataProvider(mMetaModel), List.of(), pStatus,
					pUser, pLock);
			mOm = new ObjMgr(mMetaModel, mPm.getDataProvider(), false, null);
			// The listener collects this ObjMgr's changes for persist, and its isDirty reports
			// whether any are pending.
			mOm.registerChangeListener(mPm.getChangeListener());
		}

		/** The object of this session with the ID of pObject (of another session). */
		<T> T load(Class<T> pClass, Object pObject) {
			// Resolves the ID in this session's ObjMgr, which yields this session's own instance
			// rather than pObject.
			return mOm.getObjectByID(pClass, ((IDomainSubject) pObject).getIDValue());
		}
	}

	private Session session() {
		// User alice, with storage that is always writable and no lock held.
		return new Session("alice", new AlwaysWritableStatusProvider(), null);
	}

	@BeforeEach
	void cleanSchema() {
		// The row counts and names asserted below assume the tables start as this script leaves
		// them.
		ExampleDatabase.runScript(mDataSource, "example_schema.sql");
	}

	@Test
	void persistsInOneRevisionAndReloads() {
		Session s = session();
		// the person is registered before the folder she refers to
		Person author = new Person(s.mOm);
		author.setName("Ada");
		Folder folder = new Folder(s.mOm);
		folder.setName("Specs");
		author.setHomeFolder(folder);
		Document doc = new Document(s.mOm, folder);
		doc.setName("Intro");
		doc.setPosition(1);
		doc.setSize(1234L);
		doc.setPublished(true);
		doc.setPublishedOn(new Date(1700000000123L));
		doc.setLanguage(Locale.CANADA_FRENCH);
		doc.setStatus(DocStatus.PUBLISHED);
		doc.setAuthor(author);
		Report report = new Report(s.mOm, folder);
		report.setName("Review");
		report.setSummary("all good");
		// One commit writes the person, the folder, the document and the report.
		s.mPm.persist();

		List<Map<String, Object>> rows = mJdbc.queryForList("select CLASSNAME, REVISION, CREDATE, CREATOR, UPDDATE, UPDATOR from EX_FOLDER"
				+ " union all select CLASSNAME, REVISION, CREDATE, CREATOR, UPDDATE, UPDATOR from EX_PERSON"
				+ " union all select CLASSNAME, REVISION, CREDATE, CREATOR, UPDDATE, UPDATOR from EX_DOCUMENT");
		// Four rows, because the report is stored in EX_DOCUMENT beside the document.
		assertEquals(4, rows.size());
		Map<String, Object> first = rows.get(0);
		// All rows share one revision and one creation time, their update time equals the creation
		// time on insert, and alice is the creator.
		for (Map<String, Object> row : rows) {
			assertEquals(first.get("revision"), row.get("revision"));
			assertEquals(first.get("credate"), row.get("credate"));
			assertEquals(first.get("credate"), row.get("upddate"));
			assertEquals("alice", row.get("creator"));
		}
		// Persist writes the revision, creation date and update user back into the objects.
		assertEquals(first.get("revision"), s.mOm.getPropVal(report, "InternalRevisionID"));
		assertEquals(((Date) first.get("credate")).getTime(), ((Date) s.mOm.getPropVal(folder, "InternalCreationDate")).getTime());
		assertEquals("alice", s.mOm.getPropVal(author, "InternalUpdateUser"));
		// Nothing is pending after a successful commit.
		assertFalse(s.mPm.getChangeListener().isDirty());

		// A second session reads everything back from the database.
		Session t = session();
		Folder folder2 = t.load(Folder.class, folder);
		assertEquals("Specs", folder2.getName());
		// Intro and Review, the report counting as a document.
		assertEquals(2, folder2.getDocuments().size());
		Document doc2 = t.load(Document.class, doc);
		// Within one ObjMgr the same ID resolves to the same instance, so the document's folder
		// reference and the lookup agree.
		assertSame(folder2, doc2.getFolder());
		// Each type round-trips: int, long, boolean, a date to the millisecond (123 kept), a
		// locale and an enum.
		assertEquals(List.of(1, 1234L, true, 1700000000123L, Locale.CANADA_FRENCH, DocStatus.PUBLISHED),
				List.of(doc2.getPosition(), doc2.getSize(), doc2.getPublished(), doc2.getPublishedOn().getTime(),
						doc2.getLanguage(), doc2.getStatus()));
		// The chain from document to author to home folder ends at the very same folder instance.
		assertSame(folder2, doc2.getAuthor().getHomeFolder());
		Report report2 = t.load(Report.class, report);
		assertEquals("all good", report2.getSummary());
		assertTrue(folder2.getDocuments().contains(report2));
	}

	/** Folder Specs (Intro by Ada, Design, Report Review) and Archive (Old); Ada lives in Specs, Bob in Archive. */
	private Map<String, Object> populate() {
		// All eight objects are written by a single persist, so each starts at revision 1, as
		// Intro and Review show in the next test.
		Session s = session();
		Folder specs = new Folder(s.mOm);
		specs.setName("Specs");
		Folder archive = new Folder(s.mOm);
		archive.setName("Archive");
		Person ada = new Person(s.mOm);
		ada.setName("Ada");
		ada.setHomeFolder(specs);
		Person bob = new Person(s.mOm);
		bob.setName("Bob");
		bob.setHomeFolder(archive);
		Document intro = doc(new Document(s.mOm, specs), "Intro", 1, DocStatus.DRAFT);
		intro.setAuthor(ada);
		Document design = doc(new Document(s.mOm, specs), "Design", 2, DocStatus.PUBLISHED);
		Document review = doc(new Report(s.mOm, specs), "Review", 3, DocStatus.PUBLISHED);
		Document old = doc(new Document(s.mOm, archive), "Old", 1, DocStatus.DRAFT);
		s.mPm.persist();
		return Map.of("Specs", specs, "Archive", archive, "Ada", ada, "Bob", bob, "Intro", intro, "Design", design,
				"Review", review, "Old", old);
	}

	/**
	 * Sets name, position and status and returns the same instance, so a Report can be filled
	 * through the Document type.
	 */
	private static Document doc(Document pDoc, String pName, int pPosition, DocStatus pStatus) {
		pDoc.setName(pName);
		pDoc.setPosition(pPosition);
		pDoc.setStatus(pStatus);
		return pDoc;
	}

	private static List<String> names(Collection<? extends Document> pDocs) {
		// Keeps the order of the collection, for the assertions where order matters; sorted
		// compares contents only.
		return pDocs.stream().map(Document::getName).collect(Collectors.toList());
	}

	private static List<String> sorted(Collection<? extends Document> pDocs) {
		return names(pDocs).stream().sorted().collect(Collectors.toList());
	}

	@Test
	void loadsByFiltersAndMergesPendingChanges() {
		Map<String, Object> o = populate();
		Session t = session();
		ObjMgr om = t.mOm;
		// Matches the documents whose owning folder, through FOLDER_DOCUMENTS, is Specs.
		RefFilter inSpecs = new RefFilter(ExampleModel.FOLDER_DOCUMENTS, ((Folder) o.get("Specs")).getIDValue());
		// Design and Review are PUBLISHED, while Intro and Old are DRAFT.
		assertEquals(List.of("Design", "Review"),
				sorted(om.getObjects(Document.class, new PropFilter("Status", DocStatus.PUBLISHED))));
		assertEquals(List.of("Intro"), sorted(om.getObjects(Document.class, new PropFilter("Name", Operator.LIKE, "In%"))));
		assertEquals(List.of("Design", "Intro", "Review"), sorted(om.getObjects(Document.class, inSpecs)));
		// Specs holds positions 1, 2 and 3, so Position > 1 leaves Design (2) and Review (3).
		assertEquals(List.of("Design", "Review"), sorted(om.getObjects(Document.class,
				new AndFilter(inSpecs, new PropFilter("Position", Operator.GT, 1)))));
		// Old matches by name and Intro through its author Ada.
		assertEquals(List.of("Intro", "Old"), sorted(om.getObjects(Document.class, new OrFilter(
				new PropFilter("Name", "Old"), new RefFilter(ExampleModel.DOCUMENT_AUTHOR, ((Person) o.get("Ada")).getIDValue())))));
		// The negation keeps only Old, the document in Archive.
		assertEquals(List.of("Old"), sorted(om.getObjects(Document.class, new NotFilter(inSpecs))));
		// the limit with its ordering, on the table's rows (in object managers that hold no other matching object)
		assertEquals(List.of("Review", "Design"),
				names(session().mOm.getObjects(Document.class, new LimitFilter(inSpecs, 2).desc("Position"))));
		// A null inner filter matches all documents; by name the four are Design, Intro, Old and
		// Review, and the limit of 3 drops Review.
		assertEquals(List.of("Design", "Intro", "Old"),
				names(session().mOm.getObjects(Document.class, new LimitFilter(null, 3).asc("Name"))));
		// a subclass query reads only its rows
		assertEquals(List.of("Review"), names(om.getObjects(Report.class, null)));
		// the children of a parent
		Folder specs = t.load(Folder.class, o.get("Specs"));
		assertEquals(List.of("Design", "Intro", "Review"), sorted(specs.getDocuments()));
		// Ada's home folder is Specs, so she is its only member; Bob lives in Archive.
		assertEquals(List.of("Ada"), specs.getMembers().stream().map(Person::getName).collect(Collectors.toList()));
		// Only Intro names Ada as its author.
		assertEquals(List.of("Intro"), names(t.load(Person.class, o.get("Ada")).getAuthoredDocuments()));

		// pending changes of the same object manager are merged into what a load returns
		doc(new Document(om, specs), "Draft", 4, DocStatus.DRAFT);
		// These changes are pending in this ObjMgr only and are not yet persisted.
		t.load(Document.class, o.get("Design")).setName("Design v2");
		om.removeObject(t.load(Document.class, o.get("Intro")));
		// The database still holds Design and Intro, but the load returns the renamed Design, the
		// new Draft and no Intro.
		assertEquals(List.of("Design v2", "Draft", "Review"), sorted(om.getObjects(Document.class, inSpecs)));
		// The row still named Design in the table is dropped because its pending name no longer
		// matches.
		assertEquals(List.of(), names(om.getObjects(Document.class, new PropFilter("Name", "Design"))));
		// Draft (position 4) comes from memory and Review (3) from the table; Design (2) does not
		// match.
		assertEquals(List.of("Draft", "Review"), sorted(om.getObjects(Document.class, new PropFilter("Position", Operator.GT, 2))));
	}

	@Test
	void updatesAndDeletesWithCascade() {
		Map<String, Object> o = populate();
		Session t = session();
		// Populate left every row at revision 1; this persist moves Design to 2.
		Document design = t.load(Document.class, o.get("Design"));
		design.setName("Design v1");
		t.mPm.persist();
		// the revision set after the commit lets the same object manager write again
		design.setName("Design v2");
		// Archive owns Old (CASCADE) and is Bob's home folder (SET_NULL)
		t.mOm.removeObject(t.load(Folder.class, o.get("Archive")));
		// This persist gives revision 3 both to the renamed Design and to Bob, whose home folder
		// the deletion cleared, as the queries below show.
		t.mPm.persist();

		// Archive is gone, and with it its document Old.
		assertEquals(List.of("Specs"), mJdbc.queryForList("select NAME from EX_FOLDER", String.class));
		// TOUCHED is true only where the update time has passed the creation time.
		List<Map<String, Object>> docs = mJdbc.queryForList("select NAME, REVISION, CREDATE < UPDDATE as TOUCHED from EX_DOCUMENT order by NAME");
		assertEquals(List.of(Map.of("name", "Design v2", "revision", 3L, "touched", true),
				Map.of("name", "Intro", "revision", 1L, "touched", false), Map.of("name", "Review", "revision", 1L, "touched", false)),
				docs);
		Map<String, Object> bob = mJdbc.queryForMap("select REVISION, HOMEFOLDER_ID from EX_PERSON where NAME = 'Bob'");
		assertEquals(3L, bob.get("revision"));
		// Bob survives, with no home folder.
		assertNull(bob.get("homefolder_id"));

		// with the audit taken from the objects, a change of the audit alone (no updatable column)
		Session u = session();
		u.mPm.setUseAuditingInfoFromObjects(true);
		u.mOm.setPropVal(u.load(Document.class, o.get("Intro")), "InternalUpdateUser", "carol");
		u.mPm.persist();
		// Intro jumps from revision 1 to 4 because the value is the number of the commit, 2 and 3
		// having gone to the earlier ones; UPDATOR is carol although the session user is alice.
		assertEquals(Map.of("updator", "carol", "revision", 4L),
				mJdbc.queryForMap("select UPDATOR, REVISION from EX_DOCUMENT where NAME = 'Intro'"));
	}

	@Test
	void refusesStaleRevisionsBrokenReferencesAndClosedStorage() {
		Map<String, Object> o = populate();
		// a stale revision: the other user's row is left as it is, and so is everything else
		Session a = session();
		Session b = new Session("bob", new AlwaysWritableStatusProvider(), null);
		Document designA = a.load(Document.class, o.get("Design"));
		Document designB = b.load(Document.class, o.get("Design"));
		designA.setName("Design by alice");
		// alice's commit takes revision 2 while bob still holds Design at revision 1.
		a.mPm.persist();
		designB.setName("Design by bob");
		new Person(b.mOm).setName("Eve");
		// bob's commit would have been revision 3, and the message names alice as the last
		// updater.
		PersistenceCommitException stale = assertThrows(PersistenceCommitException.class, b.mPm::persist);
		assertEquals("The changes could not be committed; the transaction was rolled back.", stale.getMessage());
		assertInstanceOf(PersistenceOptimisticLockingException.class, stale.getCause());
		assertEquals("The object " + designB.getIDValue() + " of class " + Document.class.getName()
				+ " (revision 1, last updated by alice) was changed or removed since it was read; the changes of bob (revision 3)"
				+ " were not persisted.", stale.getCause().getMessage());
		// Design keeps alice's name.
		assertEquals(List.of("Design by alice"), mJdbc.queryForList("select NAME from EX_DOCUMENT where POSITION = 2", String.class));
		// Eve was part of the same failed commit and is not written either.
		assertEquals(0, mJdbc.queryForObject("select count(*) from EX_PERSON where NAME = 'Eve'", Integer.class));
		// bob's changes stay pending after the rollback.
		assertTrue(b.mPm.getChangeListener().isDirty());

		// referencing a person another user deleted
		Session c = session();
		Document intro = c.load(Document.class, o.get("Intro"));
		// Loaded before Bob is deleted, so this instance outlives its row.
		Person bobC = c.load(Person.class, o.get("Bob"));
		Session d = session();
		d.mOm.removeObject(d.load(Person.class, o.get("Bob")));
		d.mPm.persist();
		intro.setAuthor(bobC);
		// The reference points to a Person row that no longer exists; the message lists its class
		// and ID.
		PersistenceCommitException removed = assertThrows(PersistenceCommitException.class, c.mPm::persist);
		assertInstanceOf(PersistenceRIViolationException.class, removed.getCause());
		assertEquals("Referenced objects don't exist: [class=Person ids=[" + bobC.getIDValue() + "]].",
				removed.getCause().getMessage());

		// deleting a person another user made an author meanwhile
		Session f = session();
		Person carl = new Person(f.mOm);
		carl.setName("Carl");
		f.mPm.persist();
		Session e = session();
		Person carlE = e.load(Person.class, carl);
		// e sees no document authored by Carl when it loads him.
		assertEquals(List.of(), names(carlE.getAuthoredDocuments()));
		f.load(Document.class, o.get("Review")).setAuthor(carl);
		// Review now names Carl as its author in the database, after e has read him.
		f.mPm.persist();
		e.mOm.removeObject(carlE);
		// The deletion is refused through DocumentAuthor, although e saw no such document.
		PersistenceCommitException referenced = assertThrows(PersistenceCommitException.class, e.mPm::persist);
		assertInstanceOf(PersistenceRIViolationException.class, referenced.getCause());
		assertEquals("The object " + carl.getIDValue() + " of class " + Person.class.getName()
				+ " can't be deleted: it is still referenced by [ref=DocumentAuthor].", referenced.getCause().getMessage());
		// Bob was deleted and Eve never written, which leaves Ada and Carl.
		assertEquals(List.of("Ada", "Carl"), mJdbc.queryForList("select NAME from EX_PERSON order by NAME", String.class));

		// a closed storage, or one locked with another lock, refuses; the holder of the lock writes
		PersistenceLock mine = new PersistenceLock("s1", "alice", new Date(1000));
		// Both sessions hold mine; one storage is CLOSED, the other LOCKED by a lock with another
		// id and user.
		for (Session refused : List.of(new Session("alice", ExampleTrees.status(PersistenceStatus.CLOSED, null), mine),
				new Session("alice", ExampleTrees.status(PersistenceStatus.LOCKED, new PersistenceLock("s2", "bob", new Date(1000))), mine))) {
			new Folder(refused.mOm).setName("Denied");
			// Thrown directly rather than wrapped in PersistenceCommitException.
			PersistenceClosedEditionException denied = assertThrows(PersistenceClosedEditionException.class, refused.mPm::persist);
			assertEquals("The changes can't be persisted: the storage is locked or closed.", denied.getMessage());
		}
		// The storage reports a separate lock with the same values as mine, and persist accepts
		// it.
		Session holder = new Session("alice", ExampleTrees.status(PersistenceStatus.LOCKED, new PersistenceLock("s1", "alice", new Date(1000))), mine);
		new Folder(holder.mOm).setName("Allowed");
		holder.mPm.persist();
		// Neither Denied folder reached the table.
		assertEquals(List.of("Allowed"), mJdbc.queryForList("select NAME from EX_FOLDER where NAME in ('Denied', 'Allowed')", String.class));
	}
}
