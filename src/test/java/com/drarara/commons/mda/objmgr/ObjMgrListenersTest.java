/*
 * Checks that an object manager reports creation, property, reference and removal changes to a
 * registered change adapter. It also checks that a simple pojo event manager passes property and
 * collection events only to listeners registered for that object and property name. Each test
 * appends its events to mEvents in arrival order and compares the whole sequence with one
 * assertion, so both the events and their order are tested.
 */
package com.drarara.commons.mda.objmgr;

import com.drarara.commons.mda.core.RealmID;
import com.drarara.commons.mda.example.ExampleModel;
import com.drarara.commons.mda.example.Folder;
import com.drarara.commons.mda.example.Person;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.objmgr.inmem.InMemoryDataProvider;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Change listeners and the simple pojo event manager on an in-memory object manager.
 */
class ObjMgrListenersTest {

	private final MetaModel mMetaModel = ExampleModel.createMetaModel();

	/**
	 * JUnit makes a new test instance per test method, so each test gets its own manager and empty
	 * event list, and listeners from one test never see another test's changes.
	 */
	private final ObjMgr mObjMgr = new ObjMgr(mMetaModel, new InMemoryDataProvider(mMetaModel), false,
			new RealmID("example", "events"));

	/**
	 * Each event is stored as a list of a tag and its values, so one assertEquals can check a
	 * whole sequence; listOf is used where a value can be null.
	 */
	private final List<List<Object>> mEvents = new ArrayList<>();

	@Test
	void changeListenerReceivesCreationPropertyReferenceAndRemoval() {
		// Each of the four callbacks appends a tag, then the object's simple class name or ID and
		// any old and new values.
		mObjMgr.registerChangeListener(new ChangeAdapter() {
			@Override
			public void objectCreated(ObjMgr pObjMgr, ObjInst pObjInst, IDValue pID) {
				mEvents.add(List.of("created", pObjInst.getObjectClass().getSimpleName(), pID));
			}

			@Override
			public void propertyChanged(ObjMgr pObjMgr, ObjInst pObjInst, IDValue pID, String pPropName, Object pOld,
					Object pNew) {
				mEvents.add(listOf("property", pID, pPropName, pOld, pNew));
			}

			@Override
			public void referenceChanged(ObjMgr pObjMgr, ObjInst pObjInst, IDValue pID, String pRefName, IDValue pOld,
					IDValue pNew) {
				mEvents.add(listOf("reference", pID, pRefName, pOld, pNew));
			}

			@Override
			public void objectRemoved(ObjMgr pObjMgr, ObjInst pObjInst, IDValue pID) {
				mEvents.add(List.of("removed", pObjInst.getObjectClass().getSimpleName(), pID));
			}
		});
		Folder inbox = new Folder(mObjMgr);
		IDValue inboxID = mObjMgr.getIDValue(inbox);
		// Creating a folder gives two events in this order: the creation, then the internal ID
		// changing from null to the assigned value.
		assertEquals(List.of(List.of("created", "Folder", inboxID),
				listOf("property", inboxID, ExampleModel.INTERNAL_ID, null, inbox.getInternalID())), mEvents);

		mEvents.clear();
		// Setting the same name a second time is not reported: only null to Inbox and Inbox to
		// Mail are expected.
		inbox.setName("Inbox");
		inbox.setName("Inbox");
		inbox.setName("Mail");
		assertEquals(List.of(listOf("property", inboxID, "Name", null, "Inbox"),
				listOf("property", inboxID, "Name", "Inbox", "Mail")), mEvents);
		Folder archive = new Folder(mObjMgr);
		Person ann = new Person(mObjMgr);
		IDValue archiveID = mObjMgr.getIDValue(archive);
		IDValue annID = mObjMgr.getIDValue(ann);
		// Cleared after creating archive and ann, so their creation events stay out of the
		// expected list.
		mEvents.clear();
		ann.setHomeFolder(inbox);
		ann.setHomeFolder(archive);
		// Removing archive, which is still ann's home folder, first reports that reference going
		// from archiveID to null and only then reports the removal.
		mObjMgr.removeObject(archive);
		assertEquals(List.of(listOf("reference", annID, ExampleModel.PERSON_FOLDER, null, inboxID),
				listOf("reference", annID, ExampleModel.PERSON_FOLDER, inboxID, archiveID),
				listOf("reference", annID, ExampleModel.PERSON_FOLDER, archiveID, null),
				List.of("removed", "Folder", archiveID)), mEvents);
	}

	@Test
	void simpleEventManagerRoutesToTheListenerOfTheObjectAndProperty() {
		PojoSimpleEventManager manager = new PojoSimpleEventManager();
		mObjMgr.registerPojoListener(manager);
		Folder inbox = new Folder(mObjMgr);
		Folder archive = new Folder(mObjMgr);
		Person ann = new Person(mObjMgr);
		IPojoListener recorder = new IPojoListener() {
			@Override
			public boolean isListening() {
				return true;
			}

			@Override
			public void propertyChanged(PojoPropChangedEvent pEvent) {
				mEvents.add(listOf(pEvent.getSource(), pEvent.getPropertyName(), pEvent.getOldVal(), pEvent.getNewVal()));
			}

			@Override
			public void collectionPropertyChanged(PojoCollectionPropChangedEvent pEvent) {
				mEvents.add(List.of(pEvent.getSource(), pEvent.getPropertyName(), pEvent.getChangedElement(),
						pEvent.isAddition()));
			}
		};
		// Registrations are per object and property name, so archive's and ann's name changes
		// below produce no events.
		manager.registerSimplePropertyListener(recorder, inbox, "name");
		manager.registerSimplePropertyListener(recorder, inbox, "members");
		manager.registerSimplePropertyListener(recorder, ann, "homeFolder");

		inbox.setName("Inbox");
		archive.setName("Archive");
		ann.setName("Ann");
		// Setting ann's home folder reports inbox's members addition (true) before ann's
		// homeFolder change; moving her to archive reports the removal from inbox's members
		// (false) before the homeFolder change.
		ann.setHomeFolder(inbox);
		ann.setHomeFolder(archive);
		manager.unregisterSimplePropertyListener(recorder, inbox, "name");
		// inbox's name listener was just unregistered, so renaming to Mail adds nothing.
		inbox.setName("Mail");
		assertEquals(List.of(listOf(inbox, "name", null, "Inbox"),
				List.of(inbox, "members", ann, true),
				listOf(ann, "homeFolder", null, inbox),
				List.of(inbox, "members", ann, false),
				List.of(ann, "homeFolder", inbox, archive)), mEvents);
	}

	/** A list that, unlike List.of, holds nulls. */
	static List<Object> listOf(Object... pValues) {
		// List.equals compares elements only, so these lists compare equal to List.of lists that
		// hold the same values.
		return java.util.Arrays.asList(pValues);
	}
}
