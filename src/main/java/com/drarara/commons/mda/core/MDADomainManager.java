/*
 * Keeps a registry of domains keyed by domain ID, plus a reverse index from each managed class to
 * the ID of the domain that owns it. Registration and unregistration lock on the domain map so the
 * duplicate checks and both index updates happen together, while lookups read the concurrent maps
 * without locking. getMetadata returns null for an unknown domain, whereas getDomain, getRealm and
 * the methods built on them throw NoSuchDomainException.
 */
package com.drarara.commons.mda.core;

import com.drarara.commons.mda.objmgr.ObjMgr;
import com.drarara.commons.mda.validation.Scope;
import com.drarara.commons.mda.workunit.WorkUnitMgr;
import com.drarara.commons.validation.IValidationContext;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class allows to register and Query Domains
 * 
 * 
 */
public class MDADomainManager  {

    private Map<String, AbstractMDADomain> mDomains = new ConcurrentHashMap<String, AbstractMDADomain>();
    /**
     * A class maps to at most one domain, and registerDomain rejects any class already present
     * here.
     */
    private Map<Class<?>, String> mDomainsIDByClass = new ConcurrentHashMap<Class<?>, String>();
    
    public void registerDomain(AbstractMDADomain pDomain) {
        synchronized (mDomains) {

            if (mDomains.containsKey(pDomain.getDomainID())) {
                throw new RuntimeException("Duplicate Domain ID: " + pDomain.getDomainID());

            }
            
            // Classes are indexed before the domain is stored, so a failure part way through
            // leaves the domain unregistered. A class listed twice in the same domain's managed
            // classes also counts as a duplicate.
            for (Class<?> c : pDomain.getDomainMetaData().getMetaModel().getManagedClasses()) {
                if (mDomainsIDByClass.containsKey(c)) {
                    // Undo the classes this registration has already mapped
                    unregisterDomain(pDomain.getDomainID());
                    throw new RuntimeException("Duplicate Class " + c + " found in registered classes while registring domain" + pDomain.getDomainID());
                } else {
                    mDomainsIDByClass.put(c, pDomain.getDomainID());
                }
            }

            mDomains.put(pDomain.getDomainID(), pDomain);

        }
    }

    public void unregisterDomain(String pDomainID) {
        synchronized (mDomains) {
            // An unknown ID is ignored without error.
            mDomains.remove(pDomainID);
            // Remove the class mappings that point to the domain
            Set<Map.Entry<Class<?>, String>> entrySet = mDomainsIDByClass.entrySet();
            Iterator<Map.Entry<Class<?>, String>> iterator = entrySet.iterator();
            while (iterator.hasNext()) {
                Map.Entry<Class<?>, String> elem = iterator.next();
                if (elem.getValue().equals(pDomainID)) {
                    iterator.remove();
                }
            }
        }
    }

    public IMDADomainMetadata getMetadata(String pDomainID) {
        AbstractMDADomain lDomain = mDomains.get(pDomainID);
        if (lDomain == null) {
            return null;
        }

        return lDomain.getDomainMetaData();
    }

    /**
     * Resolves the class to a domain ID first and returns null when no registered domain manages
     * the class.
     */
    public IMDADomainMetadata getMetadata(Class<?> pClass) {
        String lDomainID = mDomainsIDByClass.get(pClass);
        if (lDomainID == null) {
            return null;
        }

        return getMetadata(lDomainID);

    }

    public String getDomainID(Class<?> pClass) {
        return mDomainsIDByClass.get(pClass);

    }
    
    /**
     * An unknown domain ID throws NoSuchDomainException. Otherwise the domain's realm factory
     * supplies the realm and may reject the qualifier.
     */
    public IMDARealm getRealm(RealmID pRealmID) throws InvalidRealmQualifierException, NoSuchDomainException {
		AbstractMDADomain lDomain = mDomains.get(pRealmID.getDomainID());
		if (lDomain == null) {
			throw new NoSuchDomainException(pRealmID.getDomainID());
		}
		
		return lDomain.getRealm(pRealmID.getRealmQualifier());
    }
    
    
    /**
     * Each call wraps the realm in a new WorkUnitMgr.
     */
    public WorkUnitMgr createWorkUnitMgr(RealmID pRealmID) throws InvalidRealmQualifierException, NoSuchDomainException {
    	IMDARealm lRealm = this.getRealm(pRealmID);
        return new WorkUnitMgr(lRealm);
    }

	public AbstractMDADomain getDomain(String pDomainID) {
		AbstractMDADomain lDomain = mDomains.get(pDomainID);
		if (lDomain == null) {
			throw new NoSuchDomainException(pDomainID);
		}
		return lDomain;
	}

	public IMDARealmFactory getRealmFactory(String pDomainID) throws NoSuchDomainException {
        return this.getDomain(pDomainID).getRealmFactory();
    }
	
	/**
	 * The factory is chosen by the domain of the object manager's realm, so an ObjMgr whose domain
	 * is not registered raises NoSuchDomainException.
	 */
	public IValidationContext createValidationContext(ObjMgr pObjMgr, List<Scope> pScopesToSupport) {
	    return getValidationContextFactory(pObjMgr.getRealmID().getDomainID()).createValidationContext(pObjMgr, pScopesToSupport);
	}
	
    public IMDAValidationContextFactory getValidationContextFactory(String pDomainID) {
        AbstractMDADomain lDomain = getDomain(pDomainID);
        return lDomain.getMDAValidationContextFactory();
    }
}
