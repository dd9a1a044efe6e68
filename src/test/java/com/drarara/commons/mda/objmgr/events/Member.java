package com.drarara.commons.mda.objmgr.events;

import com.drarara.commons.mda.example.Folder;
import com.drarara.commons.mda.example.Person;
import com.drarara.commons.mda.objmgr.ObjMgr;

/**
 * A person with a computed address, as a user's class declares one for nested property listeners.
 */
public class Member extends Person {

	public Member(ObjMgr pObjectMgr) {
		super(pObjectMgr);
	}

	@ComputedProperty(dependencies = {"name", "homeFolder.name"})
	public String getAddress() {
		Folder home = getHomeFolder();
		return getName() + "@" + (home == null ? "-" : home.getName());
	}
}
