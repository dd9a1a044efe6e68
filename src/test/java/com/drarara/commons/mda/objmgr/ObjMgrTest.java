/*
 * Uses an object manager over an in-memory provider through the example domain, as a program
 * would. The tests create and link objects, load entries placed directly in the store on demand,
 * select objects with filters, and delete them with veto, cascade and set-null. They also check
 * read-only mode, reference validation and candidate lists. The static helpers preload and names
 * are shared with other tests in the package, such as the merge provider test.
 */
package com.drarara.commons.mda.objmgr;

import com.drarara.commons.mda.example.DocStatus;
import com.drarara.commons.mda.example.Document;
import com.drarara.commons.mda.example.Folder;
import com.drarara.commons.mda.example.Person;
import com.drarara.commons.mda.example.Report;
import com.drarara.commons.mda.example.ExampleModel;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.PathDef;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.metadata.RefDef.RefDelBehavior;
import com.drarara.commons.mda.metadata.RefDef.RefType;
import com.drarara.commons.mda.objmgr.PropFilter.Operator;
import com.drarara.commons.mda.objmgr.exception.ObjMgrObjectNotFoundException;
import com.drarara.commons.mda.objmgr.exception.ObjMgrReadOnlyException;
import com.drarara.commons.mda.objmgr.exception.ObjMgrValidationException;
import com.drarara.commons.mda.objmgr.exception.ObjMgrVetoedException;
import com.drarara.commons.mda.objmgr.inmem.InMemoryDataProvider;
import org.junit.jupiter.api.Test;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import static com.drarara.commons.mda.example.ExampleModel.DOCUMENT_AUTHOR;
import static com.drarara.commons.mda.example.ExampleModel.FOLDER_DOCUMENTS;
import static com.drarara.commons.mda.example.ExampleModel.INTERNAL_ID;
import static com.drarara.commons.mda.example.ExampleModel.PERSON_FOLDER;
import static com.drarara.commons.mda.example.ExampleModel.createMetaModel;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An object manager over an in-memory provider, used as a user's program uses it.
 */
class ObjMgrTest {

	/**
	 * mProvider is kept in a field so preload can write straight into it and
	 * readOnlyModeRefusesChanges can put a second, read-only manager over the same stored objects.
	 */
	private final MetaModel mMetaModel = createMetaModel();
	private final InMemoryDataProvider mProvider = new InMemoryDataProvider(mMetaModel);
	private final ObjMgr mObjMgr = new ObjMgr(mMetaModel, mProvider, false, null);

	@Test
	void managesObjectsInMemory() {
		Folder folder = new Folder(mObjMgr);
		folder.setName("Specs");
		Person ann = person("Ann", folder);
		Document spec = document("Spec", folder, 1);
		spec.setAuthor(ann);
		Report report = new Report(mObjMgr, folder);
		report.setName("Q1 report");
		report.setSummary("Figures");

		assertSame(folder, spec.getFolder());
		// The report appears among the folder's documents because Report is a subclass of Document
		// and is created in the folder.
		assertEquals(Set.of(spec, report), Set.copyOf(folder.getDocuments()));
		assertEquals(List.of(ann), List.copyOf(folder.getMembers()));
		assertEquals(List.of(spec), List.copyOf(ann.getAuthoredDocuments()));
		assertEquals("Figures", report.getSummary());
		// Looking up the report through its superclass Document returns the same instance, not a
		// second one.
		assertSame(report, mObjMgr.getObjectByID(Document.class, report.getIDValue()));
		// a superclass query returns the new report too, a subclass query no plain document
		assertEquals(Set.of(spec, report), Set.copyOf(mObjMgr.getObjects(Document.class, null)));
		assertEquals(List.of(report), List.copyOf(mObjMgr.getObjects(Report.class, null)));
		// getUniqueObject with a reference filter on the author finds the single document ann
		// wrote.
		assertSame(spec, ObjMgrUtil.getUniqueObject(mObjMgr, Document.class,
				new RefFilter(DOCUMENT_AUTHOR, ann.getIDValue())));
		// Ann is the only person whose home folder is the document's folder, so she is the only
		// reviewer candidate.
		assertEquals(List.of(ann), spec.getReviewerCandidates());
	}

	@Test
	void preloadedObjectsAreLoadedOnDemand() {
		// These entries go into the provider without passing through mObjMgr, so the manager sees
		// them only when it loads them.
		IDValue folderID = preload(Folder.class, "Archive", null);
		IDValue plainID = preload(Document.class, "Old spec", folderID);
		IDValue reportID = preload(Report.class, "Old report", folderID);

		Folder folder = mObjMgr.getObjectByID(Folder.class, folderID);
		assertEquals("Archive", folder.getName());
		// The folder's documents are found through the folder ID that each preloaded document
		// stores in its FOLDER_DOCUMENTS reference.
		assertEquals(Set.of("Old spec", "Old report"), names(folder.getDocuments()));
		Document plain = mObjMgr.getObjectByID(Document.class, plainID);
		// The document loaded by ID and the one reached through the folder are the same instance.
		assertSame(folder, plain.getFolder());
		assertTrue(folder.getDocuments().contains(plain));
		Document added = document("New spec", folder, 1);
		// one instance per ID; new objects join the loaded ones
		Collection<Document> documents = mObjMgr.getObjects(Document.class, null);
		// 3 is Old spec, Old report and New spec.
		assertEquals(3, documents.size());
		assertTrue(documents.containsAll(List.of(plain, added)));
		assertEquals(List.of(mObjMgr.getObjectByID(Report.class, reportID)),
				List.copyOf(mObjMgr.getObjects(Report.class, null)));

		IDValue unknown = mMetaModel.buildSimpleIDValue(Folder.class, UUID.randomUUID());
		ObjMgrObjectNotFoundException notFound = assertThrows(ObjMgrObjectNotFoundException.class,
				() -> mObjMgr.getObjectByID(Folder.class, unknown));
		// The message holds the string form of the missing ID.
		assertEquals("The object " + unknown + " was not found in the data provider.", notFound.getMessage());
	}

	@Test
	void filtersSelectObjects() {
		Folder folder = new Folder(mObjMgr);
		Person ann = person("Ann", null);
		Document alpha = document("Alpha", folder, 1);
		alpha.setSize(100L);
		alpha.setStatus(DocStatus.DRAFT);
		alpha.setAuthor(ann);
		document("Beta", folder, 2).setSize(200L);
		Report gamma = new Report(mObjMgr, folder);
		gamma.setName("Gamma report");
		gamma.setPosition(3);

		// Only Alpha has a status; the others have none.
		assertEquals(Set.of("Alpha"), query(new PropFilter("Status", DocStatus.DRAFT)));
		// Only Gamma report never had a size set, so only it matches equality with null.
		assertEquals(Set.of("Gamma report"), query(new PropFilter("Size", null)));
		assertEquals(Set.of("Alpha", "Beta"), query(new PropFilter("Size", Operator.NOT_EQUALS, null)));
		// The positions are Alpha 1, Beta 2 and Gamma 3, so GT 1 keeps Beta and Gamma report.
		assertEquals(Set.of("Beta", "Gamma report"), query(new PropFilter("Position", Operator.GT, 1)));
		// a null value fails every comparison
		assertEquals(Set.of("Alpha"), query(new PropFilter("Size", Operator.LTE, 100L)));
		// "%a" matches names ending in a: Alpha and Beta match, but Gamma report ends in t.
		assertEquals(Set.of("Alpha", "Beta"), query(new PropFilter("Name", Operator.LIKE, "%a")));
		assertEquals(Set.of("Beta"), query(new PropFilter("Name", Operator.LIKE, "_eta")));
		// With no wildcard LIKE must match the whole name, and case counts, so "alpha" does not
		// match "Alpha".
		assertEquals(Set.of(), query(new PropFilter("Name", Operator.LIKE, "alpha")));
		assertEquals(Set.of("Alpha"), query(new RefFilter(DOCUMENT_AUTHOR, ann.getIDValue())));
		// A reference filter with a null ID matches documents that have no author.
		assertEquals(Set.of("Beta", "Gamma report"), query(new RefFilter(DOCUMENT_AUTHOR, null)));
		// GTE 2 keeps Beta and Gamma report, and the negated "%report" then drops Gamma report.
		assertEquals(Set.of("Beta"), query(new AndFilter(new PropFilter("Position", Operator.GTE, 2),
				new NotFilter(new PropFilter("Name", Operator.LIKE, "%report")))));
		assertEquals(Set.of("Alpha", "Gamma report"), query(new OrFilter(new PropFilter("Status", DocStatus.DRAFT),
				new PropFilter("Position", 3))));
		// in memory a limit filter selects what its wrapped filter selects, and nothing without one
		assertEquals(Set.of("Beta", "Gamma report"),
				query(new LimitFilter(new PropFilter("Position", Operator.GT, 1), 10).asc("Position")));
		assertEquals(Set.of(), query(new LimitFilter(null, 10)));

		assertNull(ObjMgrUtil.getUniqueObject(mObjMgr, Document.class, new PropFilter("Name", "Delta")));
		// Positions below 3 match both Alpha and Beta, and two results make getUniqueObject throw.
		assertThrows(RuntimeException.class,
				() -> ObjMgrUtil.getUniqueObject(mObjMgr, Document.class, new PropFilter("Position", Operator.LT, 3)));
	}

	@Test
	void vetoRefusesTheDeletionAndChangesNothing() {
		Folder folder = new Folder(mObjMgr);
		Person ann = person("Ann", folder);
		Document spec = document("Spec", folder, 1);
		spec.setAuthor(ann);
		Document memo = document("Memo", folder, 2);
		memo.setReviewer(ann);

		// Only spec's author reference vetoes the removal; memo's reviewer reference to ann is not
		// reported, so the veto lists exactly one deletion.
		ObjMgrVetoedException veto = assertThrows(ObjMgrVetoedException.class, () -> mObjMgr.removeObject(ann));
		DeletionPlan.VetoedDeletion vetoed = veto.getVetoedDeletions().iterator().next();
		assertEquals(1, veto.getVetoedDeletions().size());
		assertSame(spec, vetoed.getReferencingObject());
		assertSame(ann, vetoed.getReferencedObject());
		assertEquals(DOCUMENT_AUTHOR, vetoed.getVetoRefDef().getRefName());
		assertEquals("The deletion is refused because objects are still referenced:\n"
				+ "Person Person[Ann] is referenced by Document Document[Spec]", veto.getMessage());
		// After the veto every reference is unchanged and both documents still exist.
		assertSame(ann, spec.getAuthor());
		assertSame(ann, memo.getReviewer());
		assertSame(folder, ann.getHomeFolder());
		assertEquals(2, mObjMgr.getObjects(Document.class, null).size());

		// the vetoing document goes too when its folder is removed in the same call
		mObjMgr.removeObjects(List.<Object>of(ann, folder));
		assertEquals(List.of(), List.copyOf(mObjMgr.getObjects(Person.class, null)));
		// Memo goes with the folder as well, although it never blocked the deletion.
		assertEquals(List.of(), List.copyOf(mObjMgr.getObjects(Document.class, null)));
	}

	@Test
	void cascadeRemovesOwnedChildrenAndSetNullClearsReferences() {
		Folder folder = new Folder(mObjMgr);
		Person ann = person("Ann", folder);
		Person bob = person("Bob", null);
		Document spec = document("Spec", folder, 1);
		spec.setAuthor(ann);
		spec.setReviewer(bob);
		new Report(mObjMgr, folder).setName("Report");

		// SET_NULL: the reviewed document stays, without reviewer
		mObjMgr.removeObject(bob);
		assertNull(spec.getReviewer());
		// Bob is gone while ann remains.
		assertEquals(List.of(ann), List.copyOf(mObjMgr.getObjects(Person.class, null)));

		// CASCADE: the folder takes its documents along; its member only loses the home folder
		mObjMgr.removeObject(folder);
		assertEquals(List.of(), List.copyOf(mObjMgr.getObjects(Document.class, null)));
		// Ann survives the folder's removal; only her home folder reference is cleared.
		assertNull(ann.getHomeFolder());
		// Her authored list is empty because spec was deleted along with the folder.
		assertEquals(List.of(), List.copyOf(ann.getAuthoredDocuments()));
		// The Java object spec still exists, but reading from it throws not-found, so an instance
		// must not be used after its removal.
		assertThrows(ObjMgrObjectNotFoundException.class, spec::getName);
	}

	@Test
	void readOnlyModeRefusesChanges() {
		IDValue folderID = preload(Folder.class, "Archive", null);
		preload(Document.class, "Old spec", folderID);
		// A second manager over the same provider, with read-only set to true; reading still works
		// through it.
		ObjMgr readOnly = new ObjMgr(mMetaModel, mProvider, true, null);

		Folder folder = readOnly.getObjectByID(Folder.class, folderID);
		assertEquals(Set.of("Old spec"), names(folder.getDocuments()));
		// Setting a property, creating an object, removing one and setting a reference each throw
		// the read-only exception.
		ObjMgrReadOnlyException refused = assertThrows(ObjMgrReadOnlyException.class, () -> folder.setName("New"));
		assertEquals("The object manager is read-only; no change is allowed.", refused.getMessage());
		assertThrows(ObjMgrReadOnlyException.class, () -> new Folder(readOnly));
		assertThrows(ObjMgrReadOnlyException.class, () -> readOnly.removeObject(folder));
		Document spec = folder.getDocuments().iterator().next();
		assertThrows(ObjMgrReadOnlyException.class, () -> spec.setAuthor(null));
		// After the refused calls, the folder's name and its documents are unchanged.
		assertEquals("Archive", folder.getName());
		assertEquals(1, folder.getDocuments().size());
	}

	@Test
	void validationRefusesForbiddenReferenceChanges() {
		Folder specs = new Folder(mObjMgr);
		Folder other = new Folder(mObjMgr);
		Person ann = person("Ann", specs);
		Person bob = person("Bob", other);
		Person cid = person("Cid", null);
		Document spec = document("Spec", specs, 1);
		// Spec's folder is specs, and ann is its only member.
		assertEquals(List.of(ann), spec.getReviewerCandidates());
		// Author candidates are not limited by folder, so all three persons qualify.
		assertEquals(Set.of(ann, bob, cid), Set.copyOf(spec.getAuthorCandidates()));

		// validation is off by default
		spec.setReviewer(bob);
		spec.setReviewer(null);
		// Passing false turns validation on from here.
		mObjMgr.setDisableValidation(false);
		// Bob's home folder is other, not spec's folder, so the reviewer change is refused and the
		// reviewer stays null.
		ObjMgrValidationException funcDep = assertThrows(ObjMgrValidationException.class, () -> spec.setReviewer(bob));
		assertEquals("The reference violates the functional dependency: "
				+ "The reviewer of a document is a member of its folder", funcDep.getMessage());
		assertNull(spec.getReviewer());
		spec.setReviewer(ann);
		// a reviewer without home folder is outside the dependency
		spec.setReviewer(cid);
		assertSame(cid, spec.getReviewer());

		ObjMgrValidationException owner = assertThrows(ObjMgrValidationException.class,
				() -> mObjMgr.setReference(spec, FOLDER_DOCUMENTS, other));
		assertEquals("The owner of an object cannot be changed.", owner.getMessage());
		assertSame(specs, spec.getFolder());
	}

	@Test
	void candidatesStopWhereASingleReferencingObjectIsMissing() {
		// A person's mentor is a member of the folder the person keeps: the to path goes on past a
		// folder's single keeper (NULLABLE_PROP), which the example domain lacks
		MetaModel mm = new MetaModel(ExampleModel.BUNDLE, getClass().getClassLoader());
		mm.addTypeDef("UUID", UUID.class, null);
		for (Class<?> c : List.of(Folder.class, Person.class)) {
			mm.addClass(c, false, "L", "L", "D");
			mm.addPropDef(c, INTERNAL_ID, "UUID", "L", "D");
		}
		mm.addRefDef(PERSON_FOLDER, RefType.NULLABLE_REF, Person.class, Folder.class, "Members", "HomeFolder",
				RefDelBehavior.SET_NULL, "L", "L");
		mm.addRefDef("FolderKeeper", RefType.NULLABLE_PROP, Folder.class, Person.class, "Keeper", "KeptFolder",
				RefDelBehavior.SET_NULL, "L", "L");
		RefDef mentor = mm.addRefDef("PersonMentor", RefType.NULLABLE_REF, Person.class, Person.class, "Mentees",
				"Mentor", RefDelBehavior.SET_NULL, "L", "L");
		mm.updatePostLoad();
		mentor.addFuncDepDef(new PathDef(mm, Person.class), new PathDef(mm, PERSON_FOLDER, "FolderKeeper"), "D");
		for (Class<?> c : List.of(Folder.class, Person.class)) {
			mm.createIDDef(c).addPropDef(mm.getPropDef(c, INTERNAL_ID));
		}
		ObjMgr objMgr = new ObjMgr(mm, new InMemoryDataProvider(mm), false, null);
		Person ann = new Person(objMgr);
		Folder folder = new Folder(objMgr);
		// Ann keeps the folder and bob is a member of it; ann herself has no home folder.
		objMgr.setReference(folder, "FolderKeeper", ann);
		Person bob = new Person(objMgr);
		bob.setHomeFolder(folder);

		// Ann's candidates are the members of the folder she keeps, which is only bob.
		assertEquals(List.of(bob), List.copyOf(objMgr.getCandidateObjects("PersonMentor", ann)));
		// bob keeps no folder
		assertEquals(List.of(), List.copyOf(objMgr.getCandidateObjects("PersonMentor", bob)));
	}

	/**
	 * Adds an object to a provider as a store holds it: its ID, its name and, for a document, its
	 * folder.
	 */
	static IDValue preload(MetaModel pMetaModel, InMemoryDataProvider pProvider, Class<?> pClass, UUID pID,
			String pName, IDValue pFolderID) {
		// Only the internal ID and the name are stored; every other property stays absent, as it
		// would be read from a store.
		Map<PropDef, Object> props = new HashMap<>();
		props.put(pMetaModel.getPropDef(pClass, INTERNAL_ID), pID);
		props.put(pMetaModel.getPropDef(pClass, "Name"), pName);
		Map<RefDef, IDValue> refs = new HashMap<>();
		if (pFolderID != null) {
			// The folder is recorded on the document's side as the FOLDER_DOCUMENTS reference, for
			// plain documents and reports alike.
			refs.put(pMetaModel.getRefDef(FOLDER_DOCUMENTS), pFolderID);
		}
		pProvider.addObjInst(new ObjInst(pMetaModel, pClass, props, refs));
		// The returned ID is built from the same class and UUID, so tests can look the object up
		// through the manager.
		return pMetaModel.buildSimpleIDValue(pClass, pID);
	}

	private IDValue preload(Class<?> pClass, String pName, IDValue pFolderID) {
		return preload(mMetaModel, mProvider, pClass, UUID.randomUUID(), pName, pFolderID);
	}

	private Set<String> query(AbstractFilter pFilter) {
		// Every query runs on Document.class, so reports are included as a subclass.
		return names(mObjMgr.getObjects(Document.class, pFilter));
	}

	static Set<String> names(Collection<? extends Document> pDocuments) {
		// The names are collected into a set, so order and duplicates play no part in the
		// assertions.
		return pDocuments.stream().map(Document::getName).collect(Collectors.toSet());
	}

	private Person person(String pName, Folder pHomeFolder) {
		Person person = new Person(mObjMgr);
		person.setName(pName);
		person.setHomeFolder(pHomeFolder);
		return person;
	}

	private Document document(String pName, Folder pFolder, int pPosition) {
		// The folder is given at construction; moving a document to another folder later is
		// refused once validation is on.
		Document document = new Document(mObjMgr, pFolder);
		document.setName(pName);
		document.setPosition(pPosition);
		return document;
	}
}
