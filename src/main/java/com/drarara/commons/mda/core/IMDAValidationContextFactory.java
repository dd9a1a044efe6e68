/*
 * Builds a validation context for an object manager; MDADomainManager picks the factory by that
 * manager's domain.
 */
package com.drarara.commons.mda.core;

import com.drarara.commons.mda.objmgr.ObjMgr;
import com.drarara.commons.mda.validation.Scope;
import com.drarara.commons.validation.IValidationContext;

import java.util.List;

public interface IMDAValidationContextFactory {

    public IValidationContext createValidationContext(ObjMgr pObjMgr, List<Scope> pScopesToSupport);

}
