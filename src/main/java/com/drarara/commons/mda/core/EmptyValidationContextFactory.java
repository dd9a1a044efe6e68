/*
 * Validation context factory that ignores the object manager and the requested scopes and returns
 * a new default ValidationContext on every call.
 */
package com.drarara.commons.mda.core;

import com.drarara.commons.mda.objmgr.ObjMgr;
import com.drarara.commons.mda.validation.Scope;
import com.drarara.commons.validation.IValidationContext;
import com.drarara.commons.validation.ValidationContext;

import java.util.List;

public class EmptyValidationContextFactory implements IMDAValidationContextFactory {

    @Override
    public IValidationContext createValidationContext(ObjMgr pObjMgr, List<Scope> pScopesToSupport) {
        return new ValidationContext();
    }
}
