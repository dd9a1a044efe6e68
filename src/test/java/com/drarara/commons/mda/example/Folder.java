/*
 * A folder holds no state but its object manager, and every getter and setter reads or writes a
 * named property for this instance in that manager. Its documents and members are found by asking
 * the manager for the objects that reference this folder through the folder-documents and
 * person-folder references. The public constructor registers the new object, while the
 * package-private loading constructor only stores the manager.
 */
package com.drarara.commons.mda.example;

import com.drarara.commons.mda.core.RealmID;
import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.objmgr.ObjMgr;

import java.util.Collection;
import java.util.UUID;

/**
 * Root class of the example domain: a folder owns its documents.
 */
public class Folder implements IDomainSubject {

	private ObjMgr mObjectMgr;

	/** Used by the object manager when it loads a folder. */
	Folder(boolean pLoaded, ObjMgr pObjectMgr) {
		mObjectMgr = pObjectMgr;
	}

	public Folder(ObjMgr pObjectMgr) {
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

	@SuppressWarnings("unchecked")
	public Collection<Document> getDocuments() {
		return (Collection<Document>) mObjectMgr.getReferencingObjects(ExampleModel.FOLDER_DOCUMENTS, this);
	}

	@SuppressWarnings("unchecked")
	public Collection<Person> getMembers() {
		return (Collection<Person>) mObjectMgr.getReferencingObjects(ExampleModel.PERSON_FOLDER, this);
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
		// Null marks a folder as a root subject with no owner.
		return null;
	}

	@Override
	public RealmID getRealmID() {
		return mObjectMgr.getRealmID();
	}

	@Override
	public String toString() {
		return "Folder[" + getName() + "]";
	}
}
