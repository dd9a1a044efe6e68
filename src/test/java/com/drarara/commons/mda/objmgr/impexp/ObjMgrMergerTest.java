/*
 * Tests merging a source object manager into a target one, plus two helpers used by the merge: the
 * tracker of bypassed references and the ID translator. Each test instance builds a fresh target
 * with one folder, two persons and a document. setUpTrees then copies these objects into a new
 * in-memory store that backs the source, so both sides share IDs, and makes the two sides differ.
 * After a merge, the assertions read the target's own objects through the fields, expecting the
 * same instances to have been updated in place. mSource, mSrcFolder and mSrcPlan are set only by
 * setUpTrees, so tests that use them call it first.
 */
package com.drarara.commons.mda.objmgr.impexp;

import com.drarara.commons.mda.example.Document;
import com.drarara.commons.mda.example.ExampleModel;
import com.drarara.commons.mda.example.Folder;
import com.drarara.commons.mda.example.Person;
import com.drarara.commons.mda.example.Report;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.metadata.RefDef.RefDelBehavior;
import com.drarara.commons.mda.metadata.RefDef.RefType;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.objmgr.ObjInst;
import com.drarara.commons.mda.objmgr.ObjMgr;
import com.drarara.commons.mda.objmgr.exception.ObjMgrObjectNotFoundException;
import com.drarara.commons.mda.objmgr.impexp.ObjInstCollectionIDTranslator.IDValueTranslator;
import com.drarara.commons.mda.objmgr.impexp.ObjMgrMerger.MergeElement;
import com.drarara.commons.mda.objmgr.inmem.InMemoryDataProvider;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An imported object set (the source, an object manager over a store filled with object
 * instances, as one read from XML) merged into the user's object manager (the target).
 */
class ObjMgrMergerTest {

	private final MetaModel mMetaModel = ExampleModel.createMetaModel();
	/**
	 * The user's object manager, over an empty in-memory store built from the example metamodel.
	 */
	private final ObjMgr mTarget = new ObjMgr(mMetaModel, new InMemoryDataProvider(mMetaModel), false, null);
	private final Folder mFolder = new Folder(mTarget);
	private final Person mAlice = new Person(mTarget);
	private final Person mBob = new Person(mTarget);
	/**
	 * Plan is created inside mFolder, so it is the folder's only document until setUpTrees adds
	 * Draft.
	 */
	private final Document mPlan = new Document(mTarget, mFolder);
	/**
	 * Left null until setUpTrees builds the source from a copy of the target.
	 */
	private ObjMgr mSource;
	private Folder mSrcFolder;
	private Document mSrcPlan;

	/**
	 * Target: folder "Docs" with "Plan" (author Alice) and, added after the export, "Draft". Source:
	 * the export, then renamed "Archive", Plan reviewed by Bob and a new document "Memo" by Alice.
	 */
	private Document setUpTrees() {
		// The names are set before the copy so that the source starts with the same values as the
		// target.
		mFolder.setName("Docs");
		mAlice.setName("Alice");
		mBob.setName("Bob");
		mPlan.setName("Plan");
		mPlan.setAuthor(mAlice);
		// The source's store holds copies of the target's folders, persons and documents with the
		// same IDs, so each target ID finds its counterpart in the source.
		mSource = new ObjMgr(mMetaModel, export(mMetaModel, mTarget, Folder.class, Person.class, Document.class), false, null);
		// Draft is created after the copy, so it exists only in the target.
		Document draft = new Document(mTarget, mFolder);
		draft.setName("Draft");
		mSrcFolder = mSource.getObjectByID(Folder.class, mFolder.getIDValue());
		mSrcPlan = mSource.getObjectByID(Document.class, mPlan.getIDValue());
		mSrcFolder.setName("Archive");
		// The reviewer is Bob's source counterpart, looked up by Bob's target ID; the target's
		// Plan keeps no reviewer.
		mSrcPlan.setReviewer(mSource.getObjectByID(Person.class, mBob.getIDValue()));
		// Memo exists only in the source and has position 3, which the tests expect to see copied
		// or dropped.
		Document memo = new Document(mSource, mSrcFolder);
		memo.setName("Memo");
		memo.setPosition(3);
		memo.setAuthor(mSource.getObjectByID(Person.class, mAlice.getIDValue()));
		return memo;
	}

	/** A new store holding a copy of the object instances of the given classes. */
	private static InMemoryDataProvider export(MetaModel pMetaModel, ObjMgr pObjMgr, Class<?>... pClasses) {
		// For each class, reads every object's instance and rebuilds it with the same class,
		// property values and referenced IDs, then adds it to the new store.
		InMemoryDataProvider provider = new InMemoryDataProvider(pMetaModel);
		for (Class<?> c : pClasses) {
			for (Object object : pObjMgr.getObjects(c, null)) {
				ObjInst inst = pObjMgr.internalGetObjInst(object);
				Map<RefDef, IDValue> refs = new HashMap<>();
				// Records the referenced ID for each reference that getReferencedClasses returns
				// for the object's class, so the copy points at the same IDs.
				pMetaModel.getReferencedClasses(inst.getObjectClass()).forEach(r -> refs.put(r, inst.getReferencedID(r)));
				provider.addObjInst(new ObjInst(pMetaModel, inst.getObjectClass(), inst.getPropVals(), refs));
			}
		}
		return provider;
	}

	private Set<String> documentNames() {
		// Collected as a set, so the assertions ignore the order of the folder's documents.
		return mFolder.getDocuments().stream().map(Document::getName).collect(Collectors.toSet());
	}

	@Test
	void mergeMakesTheTargetTreeLikeTheSource() {
		Document srcMemo = setUpTrees();
		// Draft's ID is taken before the merge, because afterwards the object should be gone and
		// can no longer be found by name.
		IDValue draftID = mFolder.getDocuments().stream().filter(d -> "Draft".equals(d.getName())).findFirst().get().getIDValue();

		// Merging the tree rooted at the folder with an override policy should make the target
		// take every source value.
		new ObjMgrMerger(mMetaModel, mSource, mTarget, new OverrideTargetPolicy()).merge(Folder.class, mFolder.getIDValue());

		assertEquals("Archive", mFolder.getName());
		assertEquals(Set.of("Plan", "Memo"), documentNames());
		assertThrows(ObjMgrObjectNotFoundException.class, () -> mTarget.getObjectByID(Document.class, draftID));
		// The reference resolves to the target's own Bob, not to the source copy.
		assertSame(mBob, mPlan.getReviewer());
		// Memo is created in the target under the ID it has in the source.
		Document memo = mTarget.getObjectByID(Document.class, srcMemo.getIDValue());
		assertSame(mFolder, memo.getFolder());
		assertSame(mAlice, memo.getAuthor());
		assertEquals(3, memo.getPosition());
	}

	@Test
	void listFormCopiesNewRootsAndLeavesNotCopiedProps() {
		Document srcMemo = setUpTrees();
		// Plan's position differs on the two sides (1 in the target, 2 in the source), so the test
		// can show that the target value survives.
		mPlan.setPosition(1);
		mSrcPlan.setPosition(2);
		// Carol exists only in the source; her home folder is the source folder, and she becomes
		// Plan's author.
		Person carol = new Person(mSource);
		carol.setName("Carol");
		carol.setHomeFolder(mSrcFolder);
		mSrcPlan.setAuthor(carol);
		// A Report that exists only in the source, used to check that the subclass and its own
		// property are copied.
		Report srcReport = new Report(mSource, mSrcFolder);
		srcReport.setSummary("Q1");
		ObjMgrMerger merger = new ObjMgrMerger(mMetaModel, mSource, mTarget, new OverrideTargetPolicy());
		// Position is excluded from copying, so Plan keeps 1 and the new Memo gets no position at
		// all, not 3.
		merger.addNotCopiedProp("Position");

		// Carol's home folder and Plan's author each point into the other element's tree
		merger.merge(List.of(new MergeElement(Person.class, carol.getIDValue(), true, true),
				new MergeElement(Folder.class, mFolder.getIDValue(), true, true)));

		// Carol is copied under her source ID, with her home folder resolved to the target's
		// folder.
		Person targetCarol = mTarget.getObjectByID(Person.class, carol.getIDValue());
		assertEquals("Carol", targetCarol.getName());
		assertSame(mFolder, targetCarol.getHomeFolder());
		assertSame(targetCarol, mPlan.getAuthor());
		assertEquals(1, mPlan.getPosition());
		assertNull(mTarget.getObjectByID(Document.class, srcMemo.getIDValue()).getPosition());
		// assertInstanceOf returns the object already cast, so the summary is read from the copied
		// Report.
		assertEquals("Q1", assertInstanceOf(Report.class, mTarget.getObjectByID(Document.class, srcReport.getIDValue())).getSummary());
	}

	@Test
	void policyKeepingTheTargetKeepsItAndIsAskedAboutEachDifference() {
		Document srcMemo = setUpTrees();
		List<String> asked = new ArrayList<>();
		// Answers KEEP_TARGET to every question and records each one as a string, to show what the
		// merger asks.
		IMergePolicy keepTarget = new IMergePolicy() {
			@Override
			public MergePropAction propertyValuesDiffer(PropDifference pDifference) {
				// Written as name:target->source, for example Name:Docs->Archive for the renamed
				// folder.
				asked.add(pDifference.getPropDef().getName() + ":" + pDifference.getTargetPropValue() + "->" + pDifference.getSourcePropValue());
				return MergePropAction.KEEP_TARGET;
			}

			@Override
			public MergeChildAction unmatchedChild(UnmatchedChildDifference pDifference) {
				// A null side marks a child that only the other side has; the expected strings
				// rely on the documents printing as Document[name].
				asked.add("child:" + pDifference.getTargetChild() + "->" + pDifference.getSourceChild());
				return MergeChildAction.KEEP_TARGET;
			}

			@Override
			public MergeRefAction referencesDiffers(RefDifference pDifference) {
				asked.add(pDifference.getReference().getRefName() + ":" + pDifference.getTargetReferencedObject() + "->" + pDifference.getSourceReferencedObject());
				return MergeRefAction.KEEP_TARGET;
			}
		};

		new ObjMgrMerger(mMetaModel, mSource, mTarget, keepTarget).merge(Folder.class, mFolder.getIDValue());

		// Keeping the target undoes every source change: the name stays Docs, Draft stays, Memo is
		// not created and Plan has no reviewer.
		assertEquals("Docs", mFolder.getName());
		assertEquals(Set.of("Plan", "Draft"), documentNames());
		assertNull(mPlan.getReviewer());
		assertThrows(ObjMgrObjectNotFoundException.class, () -> mTarget.getObjectByID(Document.class, srcMemo.getIDValue()));
		// Four differences are expected: the folder name, Memo only in the source, Draft only in
		// the target, and the reviewer only in the source.
		assertEquals(Set.of("Name:Docs->Archive", "child:null->Document[Memo]", "child:Document[Draft]->null",
				"DocumentReviewer:null->Person[Bob]"), Set.copyOf(asked));
		// Set.copyOf would hide repeats, so the size check shows that each difference was asked
		// about exactly once.
		assertEquals(4, asked.size());
	}

	@Test
	void objectsMissingFromTheTargetStopTheMerge() {
		setUpTrees();
		// A document whose folder the target lacks cannot be placed
		Folder srcOther = new Folder(mSource);
		Document lost = new Document(mSource, srcOther);
		RuntimeException noParent = assertThrows(RuntimeException.class, () -> new ObjMgrMerger(mMetaModel, mSource,
				mTarget, new OverrideTargetPolicy()).merge(Document.class, lost.getIDValue()));
		// The actual message is passed as the failure text, so a mismatch shows what was thrown.
		assertTrue(noParent.getMessage().contains("parent is not found in target"), noParent.getMessage());

		// A reference to a person that only the source has fails phase 2, and the merger is spent
		Person carol = new Person(mSource);
		mSrcPlan.setAuthor(carol);
		ObjMgrMerger merger = new ObjMgrMerger(mMetaModel, mSource, mTarget, new OverrideTargetPolicy());
		RuntimeException noRef = assertThrows(RuntimeException.class, () -> merger.merge(Folder.class, mFolder.getIDValue()));
		assertInstanceOf(ObjMgrObjectNotFoundException.class, noRef.getCause());
		// After a failed merge the same merger refuses further use.
		assertThrows(IllegalStateException.class, () -> merger.merge(Folder.class, mFolder.getIDValue()));
	}

	@Test
	void singleOwnedChildIsMatchedByItsOwnID() {
		// A folder with at most one keeper (OWNERSHIP_PROP), which the example domain lacks
		MetaModel mm = new MetaModel(ExampleModel.BUNDLE, getClass().getClassLoader());
		// A minimal metamodel: Folder and Person with only the internal ID and a name, linked by
		// an ownership reference with cascading delete.
		mm.addTypeDef("UUID", UUID.class, null);
		mm.addTypeDef("String", String.class, 255);
		for (Class<?> c : List.of(Folder.class, Person.class)) {
			mm.addClass(c, false, "L", "L", "D");
			mm.addPropDef(c, ExampleModel.INTERNAL_ID, "UUID", "L", "D");
			mm.addPropDef(c, "Name", "String", "L", "D");
		}
		mm.addRefDef("FolderKeeper", RefType.OWNERSHIP_PROP, Person.class, Folder.class, "Keeper", "KeptFolder",
				RefDelBehavior.CASCADE, "L", "L");
		// The ID definitions, each built on the internal ID property, are added after
		// updatePostLoad.
		mm.updatePostLoad();
		for (Class<?> c : List.of(Folder.class, Person.class)) {
			mm.createIDDef(c).addPropDef(mm.getPropDef(c, ExampleModel.INTERNAL_ID));
		}
		ObjMgr target = new ObjMgr(mm, new InMemoryDataProvider(mm), false, null);
		Folder folder = new Folder(target);
		Person ann = new Person(target);
		// Ann keeps the folder in the target.
		target.setReference(ann, "FolderKeeper", folder);
		// The source starts as a copy of the target, so its folder and its Ann share their IDs.
		ObjMgr source = new ObjMgr(mm, export(mm, target, Folder.class, Person.class), false, null);
		Folder srcFolder = source.getObjectByID(Folder.class, folder.getIDValue());
		// In the source, Ann is removed and a new person Ben, with his own ID, keeps the folder
		// instead.
		source.removeObject(source.getReferencingObject("FolderKeeper", srcFolder));
		Person srcBen = new Person(source);
		srcBen.setName("Ben");
		source.setReference(srcBen, "FolderKeeper", srcFolder);

		new ObjMgrMerger(mm, source, target, new OverrideTargetPolicy()).merge(Folder.class, folder.getIDValue());

		// Ben's ID differs from Ann's, so the child is not matched to Ann: the keeper is a new
		// target object carrying Ben's ID and name, and Ann is deleted.
		Object keeper = target.getReferencingObject("FolderKeeper", folder);
		assertNotSame(ann, keeper);
		assertEquals(srcBen.getIDValue(), target.getIDValue(keeper));
		assertEquals("Ben", target.getPropVal(keeper, "Name"));
		assertThrows(ObjMgrObjectNotFoundException.class, () -> target.getObjectByID(Person.class, ann.getIDValue()));
	}

	@Test
	void aBypassedReferenceSetAgainIsNoLongerTracked() {
		TrackBypassedObjMgrValidationsRef tracker = new TrackBypassedObjMgrValidationsRef(mMetaModel);
		// The tracker sees the target's changes as a registered change listener.
		mTarget.registerChangeListener(tracker);
		// Plan's author is set first so that the remove phase has a value to null.
		mPlan.setAuthor(mAlice);
		// the author (VETO) nulled in the remove phase, then set again as phase 2 does
		tracker.setRemovePhase(true);
		mPlan.setAuthor(null);
		tracker.setRemovePhase(false);
		// Nulling the author during the remove phase is recorded once.
		assertEquals(1, tracker.getNullifiedMandatoryRefs().size());
		// Setting the author again outside the remove phase clears the record.
		mPlan.setAuthor(mBob);
		assertTrue(tracker.getNullifiedMandatoryRefs().isEmpty());
	}

	@Test
	void translateIDsReKeysObjectsAndTheirReferences() {
		mPlan.setAuthor(mAlice);
		// Copies of the four instances: the folder, Alice, Bob and Plan.
		List<ObjInst> originals = new ArrayList<>(export(mMetaModel, mTarget, Folder.class, Person.class, Document.class).getObjInsts());
		List<Class<?>> asked = new ArrayList<>();
		// Records the class it is asked about and returns a fresh random ID of that class.
		IDValueTranslator newIDs = (pClass, pOriginal) -> {
			asked.add(pClass);
			return mMetaModel.buildSimpleIDValue(pClass, UUID.randomUUID());
		};

		List<ObjInst> translated = new ArrayList<>(new ObjInstCollectionIDTranslator(mMetaModel).translateIDs(originals, newIDs));

		// one call per distinct ID; new IDs everywhere; references follow the objects they point to
		assertEquals(4, asked.size());
		Map<IDValue, IDValue> newByOld = new HashMap<>();
		// Pairs each original with the translated instance at the same index, so the test expects
		// the order to be kept; every ID must change.
		for (int i = 0; i < originals.size(); i++) {
			assertNotEquals(originals.get(i).getIDValue(), translated.get(i).getIDValue());
			newByOld.put(originals.get(i).getIDValue(), translated.get(i).getIDValue());
		}
		// Finds the translated Plan at the index of Plan's original ID.
		ObjInst plan = translated.get(originals.stream().map(ObjInst::getIDValue).collect(Collectors.toList()).indexOf(mPlan.getIDValue()));
		// Plan's folder and author references now hold the new IDs of the folder and of Alice.
		assertEquals(newByOld.get(mFolder.getIDValue()), plan.getReferencedID(ExampleModel.FOLDER_DOCUMENTS));
		assertEquals(newByOld.get(mAlice.getIDValue()), plan.getReferencedID(ExampleModel.DOCUMENT_AUTHOR));
		// An unset reference stays null after translation.
		assertNull(plan.getReferencedID(ExampleModel.DOCUMENT_REVIEWER));
	}
}
