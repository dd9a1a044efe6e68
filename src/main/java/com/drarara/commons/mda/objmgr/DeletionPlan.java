package com.drarara.commons.mda.objmgr;

import com.drarara.commons.mda.metadata.RefDef;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Internal class used to calculate the deletion plan so that we can verify
 * the integrity of the domain model prior to deleting one/several objects.<br>
 * <br>
 * A simple example of this:<br>
 * <br>
 * A --> vetoDelete --> B<br>
 * C --> cascadeDelete --> A<br>
 * <br>
 * If you attempt toDelete(B) it will fail, since we know that:<br>
 * - A is pointing to B with the "vetoDelete" reference that
 *   prevents it from being deleted
 * - C is pointing to A with the "cascadeDelete" reference so it will be
 *   deleted
 * - meaning that B can not be deleted. 
 */
public class DeletionPlan {
	
	/**
	 * An "untyped" class to represent a veto delete behavior linking two objects
	 * together. 
	 */
	public static class VetoedDeletion implements Comparable<VetoedDeletion>{
		
		private Object mReferencingObject;
		
		private Object mReferencedObject;
		
		private RefDef mVetoRefDef;

		/**
		 * All three fields take part in equals and hashCode, so adding the same link twice to a
		 * set keeps only one entry.
		 */
		public VetoedDeletion(Object pReferecingObject, RefDef pVetoRefDef, Object pReferencedObject) {
			mReferencingObject = pReferecingObject;
			mVetoRefDef = pVetoRefDef;
			mReferencedObject = pReferencedObject;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((mReferencingObject == null) ? 0 : mReferencingObject.hashCode());
			result = prime * result + ((mReferencedObject == null) ? 0 : mReferencedObject.hashCode());
			result = prime * result + ((mVetoRefDef == null) ? 0 : mVetoRefDef.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			VetoedDeletion other = (VetoedDeletion) obj;
			if (mReferencingObject == null) {
				if (other.mReferencingObject != null) {
					return false;
				}
			} else if (!mReferencingObject.equals(other.mReferencingObject)) {
				return false;
			}
			if (mReferencedObject == null) {
				if (other.mReferencedObject != null) {
					return false;
				}
			} else if (!mReferencedObject.equals(other.mReferencedObject)) {
				return false;
			}
			if (mVetoRefDef == null) {
				if (other.mVetoRefDef != null) {
					return false;
				}
			} else if (!mVetoRefDef.equals(other.mVetoRefDef)) {
				return false;
			}
			return true;
		}

		/**
		 * The "from" side of the "link". It is the object that links the two objects
		 * with the vetoing RefDef.
		 */
		public Object getReferencingObject() {
			return mReferencingObject;
		}
		
		/**
		 * The "to" side of the "link". It is the object that is the real reason why this
		 * class exists ! We can not delete it because the "mReferencingObject" has a
		 * vetoing RefDef pointing to it.
		 */
		public Object getReferencedObject() {
			return mReferencedObject;
		}
		
		/**
		 * The RefDef that is configured to prevent the deletion of the {@link #getReferencedObject()}.
		 */
		public RefDef getVetoRefDef() {
			return mVetoRefDef;
		}
		
		@Override
		public int compareTo(VetoedDeletion pOther) {
			if (equals(pOther)) {
				return 0;
			}
			// Equal instances compare as 0. Other instances are ordered by their hash codes.
			return (hashCode() < pOther.hashCode() ? -1 : (hashCode() == pOther.hashCode() ? 0 : 1));
		}
	}
	
	/**
	 * This is the object set that the ObjMgr wants to delete.
	 */
	private Set<Object> mToBeDeletedSet = new HashSet<Object>();
	
	/**
	 * This is the references set that is preventing the delete
	 * of certain objects (see the VetoedDeletion class for details).
	 */
	private Map<Object, Set<VetoedDeletion>> mVetoedDeletionPerReferingObject = new HashMap<Object, Set<VetoedDeletion>>();

	/**
	 * Return a full list of any {@link VetoedDeletion} instances added.
	 */
	public Collection<VetoedDeletion> getVetoedReferences() {
		// Returns the shared immutable empty set when there are no vetoes. Otherwise it returns a
		// new set gathered from every referencing object.
		if (mVetoedDeletionPerReferingObject.isEmpty()) {
			return Collections.emptySet();
		} else {
			Set<VetoedDeletion> vetoed = new HashSet<>();
			for (Set<VetoedDeletion> vetoedSet : mVetoedDeletionPerReferingObject.values()) {
				vetoed.addAll(vetoedSet);
			}
			return vetoed;
		}
		
	}
	
	/**
	 * Add an object to delete.
	 * <br>If the object was referencing objects through vetoed references, those
	 * vetoed references are removed -- in other words, we changed the
	 * plan for that one.
	 * 
	 * @param pObject the object to delete. Never null.
	 * @return false if the object has already been added.
	 */
	public boolean addObjectToDelete(Object pObject) {
		// order is important here 
		if (mToBeDeletedSet.contains(pObject)) {
			// The object is already planned for deletion, so its veto entries and the deletion set
			// are left untouched.
			return false;
		} else {
			// An object that will be deleted can no longer veto anything, so its outgoing vetoes
			// are dropped before it joins the deletion set. Checking membership first means this
			// runs once per object.
			mVetoedDeletionPerReferingObject.remove(pObject);
			mToBeDeletedSet.add(pObject);
			return true;			
		}
	}
	
	/**
	 * Add an instance of {@link VetoedDeletion} to the current {@link DeletionPlan}.
	 * 
	 * @param pReferencingObject The "from" side of the link between a "FOO" and "BAR" object, as per {@link VetoedDeletion}. Never null.
	 * @param pVetoRefDef The RefDef that is configured to prevent the delete of the referenced object.
	 * @param pReferencedObject The "to" side of the link between a "FOO" and "BAR" object, as per {@link VetoedDeletion}. Never null.
	 * 
	 * @see VetoedDeletion#getReferencedObject()
	 * @see VetoedDeletion#getReferencingObject()
	 * @see VetoedDeletion#getVetoRefDef()
	 */
	public void addVetoedDeletion(Object pReferencingObject, RefDef pVetoRefDef, Object pReferencedObject) {
		// Replicate the logic in "addObjectToDelete()" so that we don't
		// create some garbage declaration "reference of object X to be deleted, but it needs to be veto-ed"
		// while X is in the set of object to delete...
		if (!mToBeDeletedSet.contains(pReferencingObject)) {
			// Vetoes are grouped by referencing object so that addObjectToDelete can drop them all
			// in one remove. A set is created only when a veto is actually added, so no group is
			// ever empty.
			Set<VetoedDeletion> vetoedSet = mVetoedDeletionPerReferingObject.get(pReferencingObject);
			if (vetoedSet == null) {
				vetoedSet = new HashSet<VetoedDeletion>();
				mVetoedDeletionPerReferingObject.put(pReferencingObject, vetoedSet);
			}
			vetoedSet.add(new VetoedDeletion(pReferencingObject, pVetoRefDef, pReferencedObject));
		}
	}
}
