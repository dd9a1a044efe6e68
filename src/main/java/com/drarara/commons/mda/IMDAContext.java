package com.drarara.commons.mda;

import com.drarara.commons.mda.core.MDADomainManager;

/**
 * This interface describes the MDA Context (Domains, Realms Work Units, ...)
 *
 */
public interface IMDAContext  {

    /**
     * Returns the manager through which domains are registered and looked up.
     */
    public MDADomainManager getDomainManager();
}
