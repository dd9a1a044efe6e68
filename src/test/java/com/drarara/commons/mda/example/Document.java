/*
 * A domain object that keeps no state of its own. Every getter and setter forwards to the ObjMgr
 * it was created with. Properties are named by the same strings as in ExampleModel, and each value
 * is cast to that property's type. The folder, author and reviewer go through the reference
 * definitions FolderDocuments, DocumentAuthor and DocumentReviewer. The public constructor
 * registers a new document and ties it to its folder; the package-private one only stores the
 * manager, for documents the object manager loads.
 */
package com.drarara.commons.mda.example;

import com.drarara.commons.mda.core.RealmID;
import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.objmgr.ObjMgr;

import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * A document, owned by its folder (OWNERSHIP_REF, CASCADE). It carries a property of each type
 * the library converts.
 */
public class Document implements IDomainSubject {

	/**
	 * Holds every value of this document; only the constructors assign it.
	 */
	private ObjMgr mObjectMgr;

	/** Used by the object manager when it loads a document. */
	Document(boolean pLoaded, ObjMgr pObjectMgr) {
		// The flag is not read; the manager is stored without registering or linking the object.
		mObjectMgr = pObjectMgr;
	}

	public Document(ObjMgr pObjectMgr, Folder pFolder) {
		mObjectMgr = pObjectMgr;
		// Registers the document first, then sets its owning folder, so a new document has its
		// folder from the start.
		mObjectMgr.registerObject(this);
		mObjectMgr.setReference(this, ExampleModel.FOLDER_DOCUMENTS, pFolder);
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

	public Integer getPosition() {
		// Property names and casts must follow ExampleModel: Position is declared there as
		// Integer, Size as Long and Status as DocStatus.
		return (Integer) mObjectMgr.getPropVal(this, "Position");
	}

	public void setPosition(Integer pPosition) {
		mObjectMgr.setPropVal(this, "Position", pPosition);
	}

	public Long getSize() {
		return (Long) mObjectMgr.getPropVal(this, "Size");
	}

	public void setSize(Long pSize) {
		mObjectMgr.setPropVal(this, "Size", pSize);
	}

	public Boolean getPublished() {
		return (Boolean) mObjectMgr.getPropVal(this, "Published");
	}

	public void setPublished(Boolean pPublished) {
		mObjectMgr.setPropVal(this, "Published", pPublished);
	}

	public Date getPublishedOn() {
		return (Date) mObjectMgr.getPropVal(this, "PublishedOn");
	}

	public void setPublishedOn(Date pPublishedOn) {
		mObjectMgr.setPropVal(this, "PublishedOn", pPublishedOn);
	}

	public Locale getLanguage() {
		return (Locale) mObjectMgr.getPropVal(this, "Language");
	}

	public void setLanguage(Locale pLanguage) {
		mObjectMgr.setPropVal(this, "Language", pLanguage);
	}

	public DocStatus getStatus() {
		return (DocStatus) mObjectMgr.getPropVal(this, "Status");
	}

	public void setStatus(DocStatus pStatus) {
		mObjectMgr.setPropVal(this, "Status", pStatus);
	}

	public Folder getFolder() {
		return (Folder) mObjectMgr.getReferencedObject(ExampleModel.FOLDER_DOCUMENTS, this);
	}

	public Person getAuthor() {
		return (Person) mObjectMgr.getReferencedObject(ExampleModel.DOCUMENT_AUTHOR, this);
	}

	public void setAuthor(Person pAuthor) {
		mObjectMgr.setReference(this, ExampleModel.DOCUMENT_AUTHOR, pAuthor);
	}

	public Collection<?> getAuthorCandidates() {
		// The persons the manager offers for this document's DocumentAuthor reference.
		return mObjectMgr.getCandidateObjects(ExampleModel.DOCUMENT_AUTHOR, this);
	}

	public Person getReviewer() {
		return (Person) mObjectMgr.getReferencedObject(ExampleModel.DOCUMENT_REVIEWER, this);
	}

	public void setReviewer(Person pReviewer) {
		mObjectMgr.setReference(this, ExampleModel.DOCUMENT_REVIEWER, pReviewer);
	}

	public Collection<?> getReviewerCandidates() {
		return mObjectMgr.getCandidateObjects(ExampleModel.DOCUMENT_REVIEWER, this);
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
		// The owner is the folder on the other end of FolderDocuments, the OWNERSHIP_REF in
		// ExampleModel.
		return getFolder();
	}

	@Override
	public RealmID getRealmID() {
		return mObjectMgr.getRealmID();
	}

	@Override
	public String toString() {
		// Uses the runtime class, so a Report named "Review" prints as "Report[Review]" and a
		// document without a name prints as "Document[null]".
		return getClass().getSimpleName() + "[" + getName() + "]";
	}
}
