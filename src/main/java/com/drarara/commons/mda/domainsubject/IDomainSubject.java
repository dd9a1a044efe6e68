package com.drarara.commons.mda.domainsubject;

import com.drarara.commons.mda.core.RealmID;
import com.drarara.commons.mda.objmgr.IDValue;

/**
 * A domain object that exposes its display name, ID value, owning subject and realm.
 */
public interface IDomainSubject {

	/**
	 * 
	 * @return the display name of the domain subject.
	 */
	public String getDisplayName();

	/**
	 * 
	 * @return the IDValue of the domainObject.
	 */
	public IDValue getIDValue();

	/**
	 * 
	 * @return the owner domainSubject (ex: an Entity for an attribute)
	 */
	public IDomainSubject getOwner();

	/**
	 * 
	 * @return the RealmID (DomainID + RealmQualifier)
	 */
	public RealmID getRealmID();

}
