/*
 * Like Folder, a person keeps all its values in the object manager, reading and writing the Name
 * and Email properties and the home-folder reference by name for this instance. The home folder is
 * followed forwards through the person-folder reference. Authored and reviewed documents are
 * looked up backwards through the document-author and document-reviewer references. The public
 * constructor registers the object with the manager, while the loading constructor only stores the
 * manager.
 */
package com.drarara.commons.mda.example;

import com.drarara.commons.mda.core.RealmID;
import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.objmgr.ObjMgr;

import java.util.Collection;
import java.util.UUID;

/**
 * Second root class of the example domain: documents name a person as author (VETO on delete)
 * and as reviewer (SET_NULL on delete); a person may belong to a home folder.
 */
public class Person implements IDomainSubject {

	private ObjMgr mObjectMgr;

	/** Used by the object manager when it loads a person. */
	Person(boolean pLoaded, ObjMgr pObjectMgr) {
		mObjectMgr = pObjectMgr;
	}

	public Person(ObjMgr pObjectMgr) {
		mObjectMgr = pObjectMgr;
		mObjectMgr.registerObject(this);
	}

	public UUID getInternalID() {
		return (UUID) mObjectMgr.getPropVal(this, ExampleModel.INTERNAL_ID);
	}

	public String getName() {
		return (String) mObjectMgr.getPropVal(this, "Name");
	}

	public void setName(String pName) {
		mObjectMgr.setPropVal(this, "Name", pName);
	}

	public String getEmail() {
		return (String) mObjectMgr.getPropVal(this, "Email");
	}

	public void setEmail(String pEmail) {
		mObjectMgr.setPropVal(this, "Email", pEmail);
	}

	public Folder getHomeFolder() {
		return (Folder) mObjectMgr.getReferencedObject(ExampleModel.PERSON_FOLDER, this);
	}

	public void setHomeFolder(Folder pFolder) {
		// Because Folder.getMembers queries the same PERSON_FOLDER reference, setting a home
		// folder makes this person appear among that folder's members.
		mObjectMgr.setReference(this, ExampleModel.PERSON_FOLDER, pFolder);
	}

	public Collection<?> getHomeFolderCandidates() {
		// Candidates are whatever the manager offers for the person-folder reference starting from
		// this person, returned untyped as Collection<?>.
		return mObjectMgr.getCandidateObjects(ExampleModel.PERSON_FOLDER, this);
	}

	@SuppressWarnings("unchecked")
	public Collection<Document> getAuthoredDocuments() {
		return (Collection<Document>) mObjectMgr.getReferencingObjects(ExampleModel.DOCUMENT_AUTHOR, this);
	}

	@SuppressWarnings("unchecked")
	public Collection<Document> getReviewedDocuments() {
		return (Collection<Document>) mObjectMgr.getReferencingObjects(ExampleModel.DOCUMENT_REVIEWER, this);
	}

	@Override
	public String getDisplayName() {
		return getName();
	}

	@Override
	public IDValue getIDValue() {
		return mObjectMgr.getIDValue(this);
	}

	@Override
	public IDomainSubject getOwner() {
		return null;
	}

	@Override
	public RealmID getRealmID() {
		return mObjectMgr.getRealmID();
	}

	@Override
	public String toString() {
		return "Person[" + getName() + "]";
	}
}
