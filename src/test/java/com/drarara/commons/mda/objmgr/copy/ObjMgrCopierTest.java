/*
 * Copies objects inside one manager with ObjMgrCopier. The cases are a single document, a folder
 * copied together with a member person, and copies whose position, name and published values come
 * from registered value processors. The fixture sets up one folder holding a plan document and a
 * report named Plan_1 at position 4, with Bob as a member and reviewer and Alice as author outside
 * the folder. copies() tells the copies from the originals by identity.
 */
package com.drarara.commons.mda.objmgr.copy;

import com.drarara.commons.mda.example.DocStatus;
import com.drarara.commons.mda.example.Document;
import com.drarara.commons.mda.example.ExampleModel;
import com.drarara.commons.mda.example.Folder;
import com.drarara.commons.mda.example.Person;
import com.drarara.commons.mda.example.Report;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.objmgr.ObjMgr;
import com.drarara.commons.mda.objmgr.copy.ObjMgrCopier.CopyElement;
import com.drarara.commons.mda.objmgr.inmem.InMemoryDataProvider;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Copies of object trees inside one object manager.
 */
class ObjMgrCopierTest {

	private final MetaModel mMetaModel = ExampleModel.createMetaModel();
	private final ObjMgr mObjMgr = new ObjMgr(mMetaModel, new InMemoryDataProvider(mMetaModel), false, null);
	private final Folder mFolder = new Folder(mObjMgr);
	private final Person mAlice = new Person(mObjMgr);
	private final Person mBob = new Person(mObjMgr);
	private final Document mPlan = new Document(mObjMgr, mFolder);
	/**
	 * The report is a document in the same folder, so every copy of the folder's documents must be
	 * told apart from both originals.
	 */
	private final Report mReport = new Report(mObjMgr, mFolder);

	ObjMgrCopierTest() {
		mFolder.setName("Docs");
		mBob.setName("Bob");
		mBob.setHomeFolder(mFolder);
		mPlan.setName("Plan");
		mPlan.setPosition(1);
		mPlan.setPublished(Boolean.TRUE);
		mPlan.setStatus(DocStatus.DRAFT);
		mPlan.setAuthor(mAlice);
		mPlan.setReviewer(mBob);
		// The report's name Plan_1 and position 4 are the values the processors in the last test
		// have to step past.
		mReport.setName("Plan_1");
		mReport.setPosition(4);
		mReport.setSummary("Q1");
	}

	/** The documents of the folder other than the originals. */
	private List<Document> copies(Folder pFolder) {
		return pFolder.getDocuments().stream().filter(d -> d != mPlan && d != mReport).toList();
	}

	@Test
	void copiesADocumentUnderItsFolder() {
		new ObjMgrCopier(mMetaModel, mObjMgr).copy(List.of(new CopyElement(Document.class, mPlan.getIDValue())));

		assertEquals(1, copies(mFolder).size());
		Document copy = copies(mFolder).get(0);
		// The copy gets a new internal ID while keeping the other values.
		assertNotEquals(mPlan.getInternalID(), copy.getInternalID());
		assertEquals("Plan", copy.getName());
		assertEquals(1, copy.getPosition());
		assertEquals(DocStatus.DRAFT, copy.getStatus());
		// References to persons who were not copied still point at the original persons.
		assertSame(mAlice, copy.getAuthor());
		assertSame(mBob, copy.getReviewer());
	}

	@Test
	void copiedRootsTakeTheirOwnedTreeAndInnerReferencesPointAtTheCopies() {
		new ObjMgrCopier(mMetaModel, mObjMgr).copy(List.of(new CopyElement(Folder.class, mFolder.getIDValue()),
				new CopyElement(Person.class, mBob.getIDValue())));

		List<Folder> folders = List.copyOf(mObjMgr.getObjects(Folder.class, null));
		assertEquals(2, folders.size());
		// Two folders now exist; the copy is whichever one is not the original.
		Folder folderCopy = folders.get(0) == mFolder ? folders.get(1) : folders.get(0);
		assertEquals("Docs", folderCopy.getName());
		// The original folder keeps only its own two documents.
		assertEquals(2, mFolder.getDocuments().size());
		List<Document> docCopies = copies(folderCopy);
		assertEquals(2, docCopies.size());
		Document planCopy = docCopies.stream().filter(d -> "Plan".equals(d.getName())).findFirst().get();
		// The copy that is not the plan copy is the report copy, found at index 1 minus the plan
		// copy's index, and it keeps its summary.
		assertEquals("Q1", assertInstanceOf(Report.class, docCopies.get(1 - docCopies.indexOf(planCopy))).getSummary());
		// Alice is outside the copied set; Bob was copied with the folder he belongs to
		assertSame(mAlice, planCopy.getAuthor());
		Person bobCopy = planCopy.getReviewer();
		assertNotSame(mBob, bobCopy);
		assertEquals("Bob", bobCopy.getName());
		assertSame(folderCopy, bobCopy.getHomeFolder());
		// The original plan still has the original Bob as reviewer.
		assertSame(mBob, mPlan.getReviewer());

		// The folder owns the plan, so copying both in one call is refused.
		IllegalStateException twice = assertThrows(IllegalStateException.class, () -> new ObjMgrCopier(mMetaModel, mObjMgr)
				.copy(List.of(new CopyElement(Folder.class, mFolder.getIDValue()), new CopyElement(Document.class, mPlan.getIDValue()))));
		assertEquals("An object and one of its owned child cannot be duplicated at the same time", twice.getMessage());
	}

	@Test
	void valueProcessorsComputeTheCopiesValues() {
		ObjMgrCopier copier = new ObjMgrCopier(mMetaModel, mObjMgr);
		// The copy's position is 5, past 4, the highest position in the folder (plan 1, report 4).
		copier.addValueCopyProcessor("position", Set.of(Document.class), new PosInParentValueProcessor(null));
		// Plan is taken by the original and Plan_1 by the report, so the copy is named Plan_2.
		copier.addValueCopyProcessor("name", Set.of(Document.class), new UniquePropInOwnerValueProcessor(null));
		// The copy's published value is FALSE, while the original stays TRUE.
		copier.addValueCopyProcessor("published", Set.of(Document.class), new ManageDefaultValueProcessor());

		copier.copy(List.of(new CopyElement(Document.class, mPlan.getIDValue())));

		Document copy = copies(mFolder).get(0);
		assertEquals("Plan_2", copy.getName());
		assertEquals(5, copy.getPosition());
		assertEquals(Boolean.FALSE, copy.getPublished());
		assertEquals(Boolean.TRUE, mPlan.getPublished());
	}
}
