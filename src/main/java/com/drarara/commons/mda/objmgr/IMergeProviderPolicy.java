package com.drarara.commons.mda.objmgr;

import java.util.List;

/**
 * Provides the list of {@link IDataProvider}s to get data from when loading 
 * {@link ObjInst}s for a given class.
 * 
 */
public interface IMergeProviderPolicy {
	
	/**
	 * This method is called whenever the {@link MergeDataProvider} wants to retrieve 
	 * a list of {@link ObjInst} for a given class.
	 * 
	 */
	List<? extends IDataProvider> getProvidersToUse(Class<?> pClassToLoad);
}
