/*
 * Tests a nested property event manager whose dependencies come from AnnotationDependencyProvider.
 * Listeners on a dotted path such as homeFolder.name follow both the end value and a change of the
 * object in between. Collection paths report sets of additions and removals, and a computed
 * property declared on Member fires when one of its dependencies changes. The constructor adds
 * Member to the example metamodel before creating the manager, registers the event manager as pojo
 * listener, and creates the two named folders the tests use.
 */
package com.drarara.commons.mda.objmgr.events;

import com.drarara.commons.mda.core.RealmID;
import com.drarara.commons.mda.example.ExampleModel;
import com.drarara.commons.mda.example.Folder;
import com.drarara.commons.mda.example.Person;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.objmgr.ObjMgr;
import com.drarara.commons.mda.objmgr.events.NestedPropChangedEvent.ChangeType;
import com.drarara.commons.mda.objmgr.inmem.InMemoryDataProvider;
import com.drarara.commons.util.invocation.InvocationUtils;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Nested property paths and computed properties, wired as a user's program wires them.
 */
class PojoNestedPropertyEventManagerTest {

	private final ObjMgr mObjMgr;

	private final PojoNestedPropertyEventManager mManager = new PojoNestedPropertyEventManager(
			new AnnotationDependencyProvider());

	private final List<List<Object>> mEvents = new ArrayList<>();

	/**
	 * Value events are stored as observed object, path, old value and new value; other change
	 * types are stored with their sets of additions and removals instead.
	 */
	private final IPojoNestedPropertyListener mListener = pEvent -> mEvents.add(pEvent.getChangeType() == ChangeType.PROP_VALUE
			? Arrays.asList(pEvent.getObservedObject(), pEvent.getObservedPropertyName(),
					pEvent.getObservedPropertyOldValue(), pEvent.getObservedPropertyNewValue())
			: Arrays.asList(pEvent.getObservedObject(), pEvent.getObservedPropertyName(), pEvent.getAdditions(),
					pEvent.getRemovals()));

	private final Folder mInbox;

	private final Folder mArchive;

	PojoNestedPropertyEventManagerTest() {
		MetaModel mm = ExampleModel.createMetaModel();
		// Member reuses Person's label keys. Its ID definition on the internal ID is created after
		// updatePostLoad, and without it Member objects could not be created.
		mm.addClass(Member.class, false, "Person_Label", "Person_PluralLabel", "Person_Description");
		mm.updatePostLoad();
		mm.createIDDef(Member.class).addPropDef(mm.getPropDef(Member.class, ExampleModel.INTERNAL_ID));
		mObjMgr = new ObjMgr(mm, new InMemoryDataProvider(mm), false, new RealmID("example", "events"));
		// The event manager is registered before the folders exist, but no listener is registered
		// yet, so the initial setName calls record nothing.
		mObjMgr.registerPojoListener(mManager);
		mInbox = new Folder(mObjMgr);
		mInbox.setName("Inbox");
		mArchive = new Folder(mObjMgr);
		mArchive.setName("Archive");
	}

	@Test
	void nestedPathFollowsTheParentsNameAndTheMoveToAnotherParent() {
		Person ann = new Person(mObjMgr);
		ann.setHomeFolder(mInbox);
		mManager.registerNestedPropertyListener(mListener, ann, "homeFolder.name");

		// The expected events trace as follows: renaming inbox gives Inbox to Mail, and moving ann
		// gives Mail to Archive. Renaming the old inbox is then ignored, and renaming archive
		// gives Archive to Attic. After the listener is unregistered, the last two changes record
		// nothing.
		mInbox.setName("Mail");
		ann.setHomeFolder(mArchive);
		mInbox.setName("Old mail");
		mArchive.setName("Attic");
		mManager.unregisterNestedPropertyListener(mListener, ann, "homeFolder.name");
		mArchive.setName("Cellar");
		ann.setHomeFolder(mInbox);
		assertEquals(List.of(List.of(ann, "homeFolder.name", "Inbox", "Mail"),
				List.of(ann, "homeFolder.name", "Mail", "Archive"),
				List.of(ann, "homeFolder.name", "Archive", "Attic")), mEvents);
	}

	@Test
	void nestedCollectionPathNotifiesContentChanges() {
		Person ann = new Person(mObjMgr);
		ann.setHomeFolder(mInbox);
		mManager.registerNestedPropertyListener(mListener, ann, "homeFolder.members");

		Person bob = new Person(mObjMgr);
		bob.setHomeFolder(mInbox);
		bob.setHomeFolder(mArchive);
		// Bob joining inbox is reported as the addition {bob}, and his move to archive as the
		// removal {bob}.
		assertEquals(List.of(List.of(ann, "homeFolder.members", Set.of(bob), Set.of()),
				List.of(ann, "homeFolder.members", Set.of(), Set.of(bob))), mEvents);
	}

	@Test
	void computedPropertyIsNotifiedWhenADependencyChanges() {
		Member ann = new Member(mObjMgr);
		ann.setName("Ann");
		ann.setHomeFolder(mInbox);
		mManager.registerNestedPropertyListener(mListener, ann, "address");

		// Each change to name, to the folder's name or to the home folder recomputes the address:
		// Ann@Inbox to Bea@Inbox, then Bea@Mail, then Bea@Archive. The rename of the old inbox is
		// not reported, clearing the folder gives Bea@-, and nothing is recorded after
		// unregistering.
		ann.setName("Bea");
		mInbox.setName("Mail");
		ann.setHomeFolder(mArchive);
		mInbox.setName("Old mail");
		ann.setHomeFolder(null);
		mManager.unregisterNestedPropertyListener(mListener, ann, "address");
		ann.setName("Cy");
		assertEquals(List.of(List.of(ann, "address", "Ann@Inbox", "Bea@Inbox"),
				List.of(ann, "address", "Bea@Inbox", "Bea@Mail"),
				List.of(ann, "address", "Bea@Mail", "Bea@Archive"),
				List.of(ann, "address", "Bea@Archive", "Bea@-")), mEvents);
	}

	@Test
	void nullIntermediateObjectGivesAnUndefinedValue() {
		Person ann = new Person(mObjMgr);
		mManager.registerNestedPropertyListener(mListener, ann, "homeFolder.name");

		// With no home folder the path has no value, reported as UNDEFINED_VALUE rather than null;
		// renaming inbox after ann left it records nothing.
		ann.setHomeFolder(mInbox);
		ann.setHomeFolder(null);
		mInbox.setName("Mail");
		assertEquals(List.of(List.of(ann, "homeFolder.name", InvocationUtils.UNDEFINED_VALUE, "Inbox"),
				List.of(ann, "homeFolder.name", "Inbox", InvocationUtils.UNDEFINED_VALUE)), mEvents);
	}

	@Test
	void reRegistrationIsRefusedUntilUnregisteredAndASharedPathStaysForTheOtherListener() {
		Person ann = new Person(mObjMgr);
		ann.setHomeFolder(mInbox);
		List<Object> otherValues = new ArrayList<>();
		IPojoNestedPropertyListener other = pEvent -> otherValues.add(pEvent.getObservedPropertyNewValue());
		mManager.registerNestedPropertyListener(mListener, ann, "homeFolder.name");
		mManager.registerNestedPropertyListener(other, ann, "homeFolder.name");
		// The same listener on the same object and path a second time is refused.
		assertThrows(RuntimeException.class,
				() -> mManager.registerNestedPropertyListener(mListener, ann, "homeFolder.name"));

		mManager.unregisterNestedPropertyListener(mListener, ann, "homeFolder.name");
		// Only the other listener sees Mail, because mListener is unregistered at that point; the
		// move to archive then reaches both listeners.
		mInbox.setName("Mail");
		mManager.registerNestedPropertyListener(mListener, ann, "homeFolder.name");
		ann.setHomeFolder(mArchive);
		assertEquals(List.of("Mail", "Archive"), otherValues);
		assertEquals(List.of(List.of(ann, "homeFolder.name", "Mail", "Archive")), mEvents);
	}
}
