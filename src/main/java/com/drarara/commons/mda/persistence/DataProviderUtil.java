/*
 * Builds a merged data provider for the given meta model. The listed classes are served only by
 * the built-in provider. Any other class draws on the built-in provider first and then on the base
 * provider.
 */
package com.drarara.commons.mda.persistence;

import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.objmgr.IDataProvider;
import com.drarara.commons.mda.objmgr.MergeDataProvider;
import com.drarara.commons.mda.objmgr.MultiRuleMergeProviderPolicy;

import java.util.Arrays;
import java.util.List;

public final class DataProviderUtil {

    private DataProviderUtil() {

    }

    public static IDataProvider customizeDataProvider(MetaModel pMetaModel, IDataProvider pBaseDataProvider,
            IDataProvider pBuiltInProvider, List<Class<?>> pBuiltInOnlyClasses) {

        MultiRuleMergeProviderPolicy policy = new MultiRuleMergeProviderPolicy();
        // This rule limits the listed classes to the built-in provider alone.
        policy.addRule(pBuiltInOnlyClasses, false, Arrays.asList(pBuiltInProvider));
        // The built-in provider is listed before the base provider in this default order.
        policy.setDefaultProviders(Arrays.asList(pBuiltInProvider, pBaseDataProvider));
        return new MergeDataProvider(pMetaModel, policy, pBuiltInProvider);

    }

}
