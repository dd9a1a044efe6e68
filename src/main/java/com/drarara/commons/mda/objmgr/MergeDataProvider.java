package com.drarara.commons.mda.objmgr;

import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.RefDef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A Data Provider used to merge the result of one or several {@link IDataProvider}s.
 * <br>How those data providers are used together is determined by the {@link IMergeProviderPolicy}.
 * 
 * 
 */
public class MergeDataProvider implements IDataProvider {

	/**
	 * The merge policy
	 */
	private IMergeProviderPolicy mMergePolicy;

	/**
	 * The {@link MetaModel}, used to resolve references by name.
	 */
	private MetaModel mMetaModel;

	/**
	 * The provider to be used to generate a new ID value, or null.
	 */
	private IDataProvider mProviderForNewId;

	/**
	 * Constructor that takes the merge policy and the provider for new IDs.
	 */
	public MergeDataProvider(final MetaModel pMetaModel, IMergeProviderPolicy pMergePolicy, IDataProvider pProviderForNewID) {
		this.mMetaModel = pMetaModel;
		this.mMergePolicy = pMergePolicy;
		this.mProviderForNewId = pProviderForNewID;
	}

	/**
	 * Build a basic MergeDataProvider.
	 * <br>It can be used when the user is in a situation where it is known for sure that the
	 * providers do not overlap.
	 * <br>It will return a data provider that will have all default providers set, and will
	 * use {@link MultiRuleMergeProviderPolicy#mergeAll(IDataProvider...)} as its merge policy. 
	 * @param pMetaModel the MetaModel
	 * @param pProviders a non-null set of IDataProviders to include
	 * @return a non-null instance of {@link MergeDataProvider} 
	 */
	public static MergeDataProvider simpleMerge(final MetaModel pMetaModel, IDataProvider... pProviders) {
		// No provider for new IDs is set, so getNewIDValue asks the given providers in order.
		return new MergeDataProvider(pMetaModel, MultiRuleMergeProviderPolicy.mergeAll(pProviders), null);
	}

	/**
	 * Overrides the default provider for new ID.
	 */
	public void setProviderForNewID(IDataProvider pProviderForNewId) {
		this.mProviderForNewId = pProviderForNewId;
	}

	@Override
	public ObjInst loadObjectByID(Class<?> pObjectClass, IDValue pObjectID) {
		// Providers are asked in the order the policy returns them, and the first non-null result
		// wins. Objects from later providers with the same ID are never seen.
		List<? extends IDataProvider> provs = mMergePolicy.getProvidersToUse(pObjectClass);
		for (IDataProvider prov : provs) {
			ObjInst result = prov.loadObjectByID(pObjectClass, pObjectID);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	@Override
	public List<ObjInst> loadReferencingObjectsByParentID(String pRefName, IDValue pToObjectID) {
		// Providers are chosen by the class on the "from" side of the reference, because that side
		// holds the referencing objects being loaded.
		RefDef refDef = mMetaModel.getRefDef(pRefName);
		List<? extends IDataProvider> provs = mMergePolicy.getProvidersToUse(refDef.getFromClass());
		// All objInst in all ID returned from all providers
		List<List<ObjInst>> allObjInsts = new ArrayList<List<ObjInst>>();
		for (IDataProvider prov : provs) {
			allObjInsts.add(prov.loadReferencingObjectsByParentID(pRefName, pToObjectID));
		}
		return merge(allObjInsts);
	}

	@Override
	public IDValue getNewIDValue(Class<?> pObjectClass) {
		// When a provider is set, its answer is final, even if it is null. The policy providers
		// are asked only when none is set.
		if (mProviderForNewId != null) {
			// Try the user-defined provider
			return mProviderForNewId.getNewIDValue(pObjectClass);
		}
		
		List<? extends IDataProvider> provs = mMergePolicy.getProvidersToUse(pObjectClass);
		for (IDataProvider prov : provs) {
			IDValue result = prov.getNewIDValue(pObjectClass);
			if (result != null) {
				return result;
			}
		}
		// Reached when every policy provider returns null, and also when the policy returns no
		// providers at all.
		throw new RuntimeException("NewIDValue returned null for all providers !!!");
	}

	@Override
	public List<ObjInst> loadObjects(Class<?> pObjectClass, AbstractFilter pFilter) {
		List<? extends IDataProvider> provs = mMergePolicy.getProvidersToUse(pObjectClass);

		// All objInst in all ID returned from all providers
		List<List<ObjInst>> allObjInsts = new ArrayList<List<ObjInst>>();
		for (IDataProvider prov : provs) {
			allObjInsts.add(prov.loadObjects(pObjectClass, pFilter));
		}
		List<ObjInst> result = merge(allObjInsts);
		// Each provider ordered and limited its own list, so a limit filter orders and limits the
		// merged lists once more. Nulls come last when ascending and first when descending, as in
		// the database.
		if (pFilter instanceof LimitFilter && provs.size() > 1) {
			LimitFilter limitFilter = (LimitFilter) pFilter;
			Comparator<ObjInst> order = (first, second) -> 0;
			for (LimitFilter.OrderByCriteria crit : limitFilter.getOrderByCriterias()) {
				Comparator<ObjInst> byCrit = Comparator.comparing(
						objInst -> (Comparable<Object>) objInst.getPropVal(crit.getRefOrPropName()),
						Comparator.nullsLast(Comparator.naturalOrder()));
				order = order.thenComparing(crit.isAscending() ? byCrit : byCrit.reversed());
			}
			Integer limit = limitFilter.getLimit();
			result = result.stream().sorted(order).limit(limit != null ? limit : Long.MAX_VALUE)
					.collect(Collectors.toList());
		}
		return result;
	}

	/**
	 * For each list, add all objects in it to the result
	 * <br>If more than one list is non-empty, then we create a new {@link ArrayList}
	 * instance to hold the result. 
	 */
	private List<ObjInst> merge(List<List<ObjInst>> pListOfList) {
		// Concatenate the non-empty lists, copying only when needed
		boolean copied = false;

		// Example: inputs [], [a,b], [c] first take the second list itself, then copy it and
		// append c, giving a new list [a,b,c]. A single non-empty list is returned as is, without
		// a copy. When every list is empty, the result is the immutable empty list.
		List<ObjInst> result = Collections.emptyList();
		for (List<ObjInst> currentList : pListOfList) {
			if (!currentList.isEmpty()) {
				if (result.isEmpty()) {
					result = currentList;
				} else {
					if (!copied) {
						result = new ArrayList<ObjInst>(result);
						copied = true;
					}
					result.addAll(currentList);
				}
			}
		}
		return result;
	}

	@Override
	public Date getCurrentTime() {
		// Uses this JVM's clock; the wrapped providers are not consulted.
		return new Date();
	}
}
