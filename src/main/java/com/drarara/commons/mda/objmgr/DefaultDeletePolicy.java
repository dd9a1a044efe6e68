package com.drarara.commons.mda.objmgr;

import com.drarara.commons.mda.metadata.RefDef;

/**
 * Default implementation of {@link IDeletePolicy}. It
 * basically just returns the {@link RefDef.RefDelBehavior} of the {@link RefDef} as-is. 
 *
 */

public class DefaultDeletePolicy implements IDeletePolicy {

	@Override
	public RefDef.RefDelBehavior getDeleteBehavior(RefDef pRefDef) {
		// No substitution: the behavior configured on the RefDef itself is returned unchanged.
		return pRefDef.getDelBehavior();
	}

}
