/*
 * Holds the domain manager and exposes the most recently constructed context through a static
 * accessor.
 */
package com.drarara.commons.mda;

import com.drarara.commons.mda.core.MDADomainManager;

public class MDAContext implements IMDAContext {
    private MDADomainManager mDomainManager = null;
    private static IMDAContext sInstance = null;

    /**
     * Each new context replaces the static instance, and instance() returns null until one has
     * been constructed.
     */
    public MDAContext() {
		sInstance = this;
        mDomainManager = new MDADomainManager();
    }

    /* (non-Javadoc)
     * @see com.drarara.commons.mda.IMDAContext#getDomainManager()
     */
    @Override
	public MDADomainManager getDomainManager() {
        return mDomainManager;
    }

	public static IMDAContext instance() {
		return sInstance;
	}
}
