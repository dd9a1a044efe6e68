package com.drarara.commons.mda.objmgr;

import com.drarara.commons.mda.example.Document;
import com.drarara.commons.mda.example.Folder;
import com.drarara.commons.mda.example.Report;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.objmgr.inmem.InMemoryDataProvider;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import static com.drarara.commons.mda.example.ExampleModel.createMetaModel;
import static com.drarara.commons.mda.objmgr.ObjMgrTest.names;
import static com.drarara.commons.mda.objmgr.ObjMgrTest.preload;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * An object manager reading through two stores that issue no IDs themselves.
 */
class MergeDataProviderTest {

	private static final UUID ISSUED = UUID.randomUUID();

	private final MetaModel mMetaModel = createMetaModel();
	private final InMemoryDataProvider mFirst = store();
	private final InMemoryDataProvider mSecond = store();
	private final UUID mShared = UUID.randomUUID();
	private final IDValue mOnlySecond;

	MergeDataProviderTest() {
		preload(mMetaModel, mFirst, Folder.class, mShared, "Shared (first)", null);
		preload(mMetaModel, mSecond, Folder.class, mShared, "Shared (second)", null);
		mOnlySecond = preload(mMetaModel, mSecond, Folder.class, UUID.randomUUID(), "Second", null);
		preload(mMetaModel, mFirst, Document.class, UUID.randomUUID(), "Doc (first)", mOnlySecond);
		preload(mMetaModel, mSecond, Document.class, UUID.randomUUID(), "Doc (second)", mOnlySecond);
		preload(mMetaModel, mFirst, Report.class, UUID.randomUUID(), "Report (first)", mOnlySecond);
	}

	@Test
	void simpleMergeReadsThroughBothStores() {
		MergeDataProvider merged = MergeDataProvider.simpleMerge(mMetaModel, mFirst, mSecond);
		ObjMgr objMgr = new ObjMgr(mMetaModel, merged, false, null);

		// by ID the first store that has the object answers
		assertEquals("Shared (first)",
				objMgr.getObjectByID(Folder.class, mMetaModel.buildSimpleIDValue(Folder.class, mShared)).getName());
		Folder second = objMgr.getObjectByID(Folder.class, mOnlySecond);
		assertEquals("Second", second.getName());
		// lists come from both stores
		assertEquals(Set.of("Doc (first)", "Doc (second)", "Report (first)"), names(second.getDocuments()));
		assertEquals(Set.of("Report (first)"), names(objMgr.getObjects(Report.class, null)));
		// no store issues IDs, so new objects take them from the provider named for it
		merged.setProviderForNewID(issuer());
		assertEquals(ISSUED, new Document(objMgr, second).getInternalID());
	}

	@Test
	void perClassRuleChoosesTheStores() {
		MultiRuleMergeProviderPolicy policy = new MultiRuleMergeProviderPolicy();
		policy.addRule(List.of(Document.class), true, List.of(mSecond));
		policy.setDefaultProviders(List.of(mFirst, mSecond));
		ObjMgr objMgr = new ObjMgr(mMetaModel, new MergeDataProvider(mMetaModel, policy, issuer()), false, null);

		Folder second = objMgr.getObjectByID(Folder.class, mOnlySecond);
		// documents and, through the inherited match, reports are read from the second store only
		assertEquals(Set.of("Doc (second)"), names(second.getDocuments()));
		assertEquals(Set.of("Doc (second)"), names(objMgr.getObjects(Document.class, null)));
		assertEquals(Set.of(), names(objMgr.getObjects(Report.class, null)));
		// folders from both stores, the shared one answered by the first
		assertEquals(Set.of("Shared (first)", "Second"), Set.copyOf(objMgr.getObjects(Folder.class, null).stream()
				.map(Folder::getName).toList()));
		assertEquals(ISSUED, new Folder(objMgr).getInternalID());
	}

	@Test
	void limitFilterOrdersAndLimitsTheMergedLists() {
		ObjMgr objMgr = new ObjMgr(mMetaModel, MergeDataProvider.simpleMerge(mMetaModel, mFirst, mSecond), false, null);

		// the stores give "Doc (first)" and "Report (first)", then "Doc (second)"
		LimitFilter firstTwo = new LimitFilter(new PropFilter("Name", PropFilter.Operator.NOT_EQUALS, null), 2);
		assertEquals(List.of("Doc (first)", "Doc (second)"),
				objMgr.getObjects(Document.class, firstTwo.asc("Name")).stream().map(Document::getName).toList());
	}

	/** A store that holds objects but issues no IDs, as IDataProvider.getNewIDValue allows. */
	private InMemoryDataProvider store() {
		return new InMemoryDataProvider(mMetaModel) {
			@Override
			public IDValue getNewIDValue(Class<?> pObjectClass) {
				return null;
			}
		};
	}

	/** The provider named for new IDs; it issues one known ID. */
	private IDataProvider issuer() {
		return new InMemoryDataProvider(mMetaModel) {
			@Override
			public IDValue getNewIDValue(Class<?> pObjectClass) {
				return mMetaModel.buildSimpleIDValue(pObjectClass, ISSUED);
			}
		};
	}
}
