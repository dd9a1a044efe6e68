package com.drarara.commons.mda.objmgr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A "Merge Policy" used to configure one of the {@link IMergeProviderPolicy}
 * used in an {@link MergeDataProvider}.
 * <br>It returns the providers of the first matching per-class rule, or
 * the "default providers" when no rule matches.
 */
public class MultiRuleMergeProviderPolicy implements IMergeProviderPolicy {

	
	/**
	 * Maps a set of classes, matched exactly or with their subclasses, to the providers to use.
	 */
	private static class PerClassRule {

		/**
		 * The matching classes for this rule.
		 */
		private List<Class<?>> mClassesToMatch;

		/**
		 * When true, it means that any subclasses of the
		 * mClassesToMatch must be matched.
		 */
		private boolean mMatchInherited;

		/**
		 * The list of providers to use for THIS rule.
		 */
		private List<? extends IDataProvider> mProvidersToUser;

		public PerClassRule(List<Class<?>> pClassToMatch, boolean pMatchInherited, List<? extends IDataProvider> pProvidersToUser) {
			mClassesToMatch = pClassToMatch;
			mMatchInherited = pMatchInherited;
			mProvidersToUser = pProvidersToUser;
		}

		public List<? extends IDataProvider> getProvidersToUser() {
			return mProvidersToUser;
		}

		public boolean isMatching(Class<?> pClass) {
			for (Class<?> clazz : mClassesToMatch) {
				if (mMatchInherited) {
					// Check the INVERSE of class inheritance !!!
					if (clazz.isAssignableFrom(pClass)) {
						return true;
					}
				} else {
					if (clazz.equals(pClass)) {
						return true;
					}
				}
			}
			return false;
		}

	}

	private List<MultiRuleMergeProviderPolicy.PerClassRule> mSubPolicies = new ArrayList<MultiRuleMergeProviderPolicy.PerClassRule>();

	private List<? extends IDataProvider> mDefaultProviders = new ArrayList<IDataProvider>();

	public void addRule(List<Class<?>> pClassToMatch, boolean pMatchInheritedClasses, List<IDataProvider> pProvidersToUse) {
		mSubPolicies.add(new MultiRuleMergeProviderPolicy.PerClassRule(pClassToMatch, pMatchInheritedClasses, pProvidersToUse));
	}

	public void setDefaultProviders(List<? extends IDataProvider> pProviders) {
		mDefaultProviders = pProviders;
	}

	@Override
	public List<? extends IDataProvider> getProvidersToUse(Class<?> pClassToLoad) {
		// Rules are tried in the order addRule added them, and the first match wins. A later rule
		// for an already matched class is never used.
		for (MultiRuleMergeProviderPolicy.PerClassRule policy : mSubPolicies) {
			if (policy.isMatching(pClassToLoad)) {
				return policy.getProvidersToUser();
			}
		}
		// Defaults start as an empty list, so an unmatched class gets no providers until
		// setDefaultProviders is called.
		return mDefaultProviders;
	}

	/**
	 * A method used to return a basic MultiRuleMergePolicy, with the given
	 * providers as default providers.
	 * @param pProviders one or serveral {@link IDataProvider}s 
	 * @return a policy instance that returns data for all supplied providers 
	 */
	public static MultiRuleMergeProviderPolicy mergeAll(IDataProvider... pProviders) {
		MultiRuleMergeProviderPolicy policy = new MultiRuleMergeProviderPolicy();
		// Arrays.asList gives a fixed-size view backed by the given array.
		policy.setDefaultProviders(Arrays.asList(pProviders));
		return policy;
	}

	/**
	 * Returns the Default Providers registered to this instance.
	 */
	public List<? extends IDataProvider> getDefaultProviders() {
		return this.mDefaultProviders;
	}
};
