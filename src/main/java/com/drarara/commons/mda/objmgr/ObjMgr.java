package com.drarara.commons.mda.objmgr;

import com.drarara.commons.mda.core.RealmID;
import com.drarara.commons.mda.metadata.FuncDepDef;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.PathDef;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.metadata.exception.MDClassNotFoundException;
import com.drarara.commons.mda.metadata.exception.MDReferenceNotFoundException;
import com.drarara.commons.mda.objmgr.exception.ObjMgrDynamicInvocationException;
import com.drarara.commons.mda.objmgr.exception.ObjMgrObjectNotFoundException;
import com.drarara.commons.mda.objmgr.exception.ObjMgrReadOnlyException;
import com.drarara.commons.mda.objmgr.exception.ObjMgrValidationException;
import com.drarara.commons.mda.objmgr.exception.ObjMgrValidationMessage;
import com.drarara.commons.mda.objmgr.exception.ObjMgrVetoedException;
import com.drarara.commons.util.i18n.ILocalizedArgument;
import com.drarara.commons.util.lang.SystemProperties;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Object Manager. Manages CRUD access to objects, maintains references between objects,
 * performs validation etc.
 * Object reference are maintained at two levels:
 * <ul>
 * <li> by the {@link ObjInst ObjInst} class. This class keeps
 * the reference between this object and its parents based on Identifier constraints.
 * <li> by the {@link ObjRefInst ObjRefInst} class, internal to the Object Manager.
 * This class keeps references between this object and its chidren (referencing objects) for efficient child retrieval
 * </ul>
 */
public class ObjMgr {
    /**
     * Loaded objects by ID.
     * Includes loaded intermediary objects that are referenced by already loaded objects in memory.
     */
    private Map<IDValue, Object> mObjByIds  = new HashMap<>();
    /**
     * IID by loaded object.
     * Includes loaded intermediary objects that are referenced by already loaded objects in memory.
     */
    private Map<Object, IDValue> mIdByObjs  = new HashMap<>();
    /** Owned ObjInst by the object. */
    private Map<Object, ObjInst> mObjInsts  = new HashMap<>();
    /** Owned ObjRefInst by the object. */
    private Map<Object, ObjRefInst> mObjRefInsts  = new HashMap<>();

    /** The metamodel. */
    private MetaModel mMetaModel;

    /** ChangeListeners. */
    private Set<IChangeListener> mChangeListeners = new HashSet<>();
    private Set<IPojoListener> mPojoListeners = new HashSet<>();

    /** DataProvider. */
    private IDataProvider mDataProvider;

    /** Indicates if the Object Manager is in Read-Only mode (true) or Read-Write (false=default). */
    private boolean mReadOnly = false;

    /** disable validation flag. */
    private boolean mDisableValidation = true;

    /** Deletion policy. */
    private IDeletePolicy mDeletePolicy = new DefaultDeletePolicy();

    /** The current Realm ID. */
    private RealmID mRealmID;

    /**
     *
     * @param pMetaModel Metamodel.
     * @param pDataProvider Data provider.
     * @param pReadonly Read-only mode
     * @param pRealmID Realm ID.
     */
    public ObjMgr(MetaModel pMetaModel, IDataProvider pDataProvider,  boolean pReadonly, RealmID pRealmID) {
        super();
        mMetaModel = pMetaModel;
        mDataProvider = pDataProvider;
        mReadOnly = pReadonly;
        mRealmID = pRealmID;
    }


    /**
     * Returns the realm ID.
     */
    public RealmID getRealmID() {
        return mRealmID;
    }

    /**
     * Register a change listener with this object manager.
     * @param pChangeListener the change listener to register.
     */
    public void registerChangeListener(IChangeListener pChangeListener) {
        mChangeListeners.add(pChangeListener);
    }


    /**
     * Unregister a change listener with this object manager.
     * @param pChangeListener the change listener to unregister.
     */
    public void unregisterChangeListener(IChangeListener pChangeListener) {
        mChangeListeners.remove(pChangeListener);
    }


    /**
     * Register a pojo listener with this object manager.
     * @param pPojoListener the pojo listener to register.
     */
    public void registerPojoListener(IPojoListener pPojoListener) {
        mPojoListeners.add(pPojoListener);
    }

    public void firePojoPropChange(PojoPropChangedEvent pEvent) {
        for (IPojoListener listener:mPojoListeners) {
            if (listener.isListening()) {
                listener.propertyChanged(pEvent);
            }
        }
    }

    public void firePojoCollectionPropChange(PojoCollectionPropChangedEvent pEvent) {
        for (IPojoListener listener:mPojoListeners) {
            if (listener.isListening()) {
                listener.collectionPropertyChanged(pEvent);
            }
        }

    }


    /**
     * Notify the change listeners of a property change.
     * @param pObjInst The object instance.
     * @param pIDValue The object's identifier.
     * @param pPropName The property name.
     * @param pOldVal The old value.
     * @param pNewVal The new value.
     */
    private void fireChangeListenerPropertyChanged(
            ObjInst pObjInst, IDValue pIDValue, String pPropName, Object pOldVal, Object pNewVal) {

        for (IChangeListener cl : mChangeListeners) {
            if (cl.isListening()) {
                cl.propertyChanged(this, pObjInst, pIDValue, pPropName, pOldVal, pNewVal);
            }
        }
    }


    /**
     * Notify the change listeners of a reference change.
     * @param pFromInst The referencing object instance.
     * @param pFromIDValue The referencing object IDValue.
     * @param pRefName The reference name.
     * @param pOldToIDVAlue The old referenced IDValue.
     * @param pNewToIDValue The new referenced IDValue.
     */
    private void fireChangeListenerReferenceChanged(
            ObjInst pFromInst, IDValue pFromIDValue, String pRefName, IDValue pOldToIDVAlue, IDValue pNewToIDValue) {

        for (IChangeListener cl : mChangeListeners) {
            if (cl.isListening()) {
                cl.referenceChanged(this, pFromInst, pFromIDValue, pRefName, pOldToIDVAlue, pNewToIDValue);
            }
        }
    }


    /**
     * Notify the change listeners of an object removal.
     * @param pObjInst The objectt instance.
     * @param pIDValue The object's IDValue.
     */
    private void fireChangeListenerObjectRemoved(ObjInst pObjInst, IDValue pIDValue) {

        for (IChangeListener cl : mChangeListeners) {
            if (cl.isListening()) {
                cl.objectRemoved(this, pObjInst, pIDValue);
            }
        }
    }


    /**
     * Add an object to this Object Manager.
     * After this call, the object becomes managed: its state fetching and maintenance is delegated
     * to the Object Manager.
     * If this called twice passing the same argument, the second call has no effect.
     * @param pObject the object to register. Cannot be null.
     * @throws MDClassNotFoundException if this class is not managed by this Object Manager.
     */
    public void registerObject(Object pObject) {
        // Only the mutating entry points (registerObject, propagateRemove, setPropVal,
        // internalSetReference, removeObjects) check read-only mode; loading objects through
        // getObjectByID, getObjects or referencing lookups still registers them in read-only mode.
        if (mReadOnly) {
            throw new ObjMgrReadOnlyException(null);
        }
        // Membership is tested on the exact runtime class, so a subclass not itself listed in the
        // metamodel is rejected.
        if (!mMetaModel.getManagedClasses().contains(pObject.getClass())) {
            throw new MDClassNotFoundException(pObject.getClass().getName());
        }

        // Detect if the object is not registered already
        if (mObjInsts.containsKey(pObject) ) {
            return;
        }
        ObjInst newObjInst = new ObjInst(mMetaModel, pObject.getClass());
        ObjRefInst newObjRefInst = new ObjRefInst(mMetaModel, pObject.getClass());
        mObjInsts.put(pObject, newObjInst);
        mObjRefInsts.put(pObject, newObjRefInst);

        // request ID
        IDValue newID = mDataProvider.getNewIDValue(pObject.getClass());
        // Listeners get objectCreated first, then one propertyChanged per ID property with a null
        // old value. During these callbacks the object is not yet in mObjByIds or mIdByObjs, so
        // getIDValue and getObjectByID from a listener will not find it by ID.
        fireChangeListenerObjectCreated(newObjInst, newID);
        // set IDProps values to the ID value, and notify listeners
        for (Map.Entry<PropDef,Object> entry : newID.getIdPropValues().entrySet()) {
            newObjInst.setPropVal(entry.getKey(), entry.getValue());
            fireChangeListenerPropertyChanged(newObjInst, newID, entry.getKey().getName(), null, entry.getValue());
        }
        // Both maps are updated together; mObjByIds and mIdByObjs must stay inverse of each other
        // for every managed object.
        mObjByIds.put(newID, pObject);
        mIdByObjs.put(pObject, newID);
    }

    /**
     * Removes a single object without consulting the delete policy or checking vetoes. Only its
     * links to loaded parents are dropped; objects referencing it keep their references.
     */
    public void propagateRemove(Object pObject) {
        if (mReadOnly) {
            throw new ObjMgrReadOnlyException(null);
        }

        // Effectivly remove the object
        doCleanupReferencedLinks(pObject);

        // Remove maintained informations for this object.
        ObjInst objInst = internalGetObjInst(pObject);
        IDValue idvalue = mIdByObjs.get(pObject);
        mObjByIds.remove(idvalue);
        mIdByObjs.remove(pObject);
        mObjInsts.remove(pObject);
        mObjRefInsts.remove(pObject);
        fireChangeListenerObjectRemoved(objInst, idvalue);

    }

    /**
     * Notify the change listeners of an object creation.
     * @param newObjInst the objectInstance
     * @param newID the objectIDvalue
     */
    private void fireChangeListenerObjectCreated(ObjInst newObjInst, IDValue newID) {
        // Listeners whose isListening is false are skipped. Iteration is over a HashSet, so call
        // order across listeners is unspecified, and registering or unregistering a listener from
        // inside a callback would break the iteration.
        for (IChangeListener cl:mChangeListeners) {
            if (cl.isListening()) {
                cl.objectCreated(this, newObjInst, newID);
            }
        }
    }


    /**
     * Return the ObjInst associated with the object passed in argument.
     * @param pObject the object to fetch the object insance from.
     * @return the objects instance.
     * @throws MDClassNotFoundException if this class is not managed by this Object Manager.
     */
    public ObjInst internalGetObjInst(Object pObject) {
        // Unmanaged class and unregistered instance are reported with different exceptions.
        if (!mMetaModel.getManagedClasses().contains(pObject.getClass())) {
            throw new MDClassNotFoundException(pObject.getClass().getName());
        }
        ObjInst objInst = mObjInsts.get(pObject);
        if (objInst == null) {
            // Always throws; the return below is never reached with a null value.
            throwObjectNotFound(pObject);
        }
        return objInst;
    }

    /**
     * Return the ObjRefInst associated with the object passed in argument.
     * @param pObject the object to fetch the object instance from.
     * @return the object's ref inst instance.
     * @throws MDClassNotFoundException if this class is not managed by this Object Manager.
     */
    private ObjRefInst getObjRefInst(Object pObject) {
        if (!mMetaModel.getManagedClasses().contains(pObject.getClass())) {
            throw new MDClassNotFoundException(pObject.getClass().getName());
        }
        ObjRefInst objRefInst = mObjRefInsts.get(pObject);
        if (objRefInst == null) {
            throwObjectNotFound(pObject);
        }
        return objRefInst;
    }


    /**
     * Throws an exception.
     * @param pObject the object.
     */
    private void throwObjectNotFound(Object pObject) {
        // The identity hash tells apart instances of the same class in the message, whatever their
        // equals and hashCode do.
        throw ObjMgrObjectNotFoundException.objectNotFound(null,
                pObject.getClass().getName() + " "+ System.identityHashCode(pObject));
    }


    /**
     * Returns the IDValue of the specified object.
     * @param pObject The object to get the ID for.
     * @return the object's ID.
     */
    public IDValue getIDValue(Object pObject) {
        ObjInst objInst = internalGetObjInst(pObject);
        // The ID is read from the ObjInst rather than from mIdByObjs.
        IDValue idvalue = objInst.getIDValue();
        return idvalue;
    }


    /**
     * Sets the value of an object's property.
     * Notifies any ChangeListener of the change.
     * @param pObject the object.
     * @param pPropName the property name
     * @param pPropVal the property value
     */
    public void setPropVal(Object pObject, String pPropName, Object pPropVal) {
        if (mReadOnly) {
            throw new ObjMgrReadOnlyException(null);
        }
        ObjInst objInst = internalGetObjInst(pObject);
        PropDef propDef = mMetaModel.getPropDef(objInst.getObjectClass(), pPropName);
        Object oldVal = objInst.getPropVal(propDef);
        // Setting an equal value is a no-op and fires no events. Change listeners receive the
        // metamodel property name, POJO listeners the bean property name.
        if (!objectEquals(oldVal, pPropVal)) {
            objInst.setPropVal(propDef, pPropVal);
            fireChangeListenerPropertyChanged(objInst, mIdByObjs.get(pObject), pPropName, oldVal, pPropVal);
            firePojoPropChange(new PojoPropChangedEvent(pObject, propDef.getBeanPropName(), oldVal, pPropVal));
        }
   }

    /**
     * Utility method to compare two objects, avoiding NullPointerExceptions.
     * @param pObject1 an object.
     * @param pObject2 an object.
     * @return true of both objects are equals
     */
    private boolean objectEquals(Object pObject1, Object pObject2) {
        // Same result as Objects.equals: two nulls are equal, null never equals a non-null value.
        if (pObject1 == null) {
            if (pObject2 == null) {
                return true;
            } else {
                return false;
            }
        } else {
            return pObject1.equals(pObject2);
        }
    }

    /**
     * Returns the value of an object's property. Returns null if the property is undefined.
     * @param pObject the object.
     * @param pPropName the property name.
     * @return the property value.
     */
    public Object getPropVal(Object pObject, String pPropName) {
        ObjInst objInst = internalGetObjInst(pObject);
        return objInst.getPropVal(pPropName);
    }


    /**
     * Sets the reference to the parent object.
     * Notifies any ChangeListener of the change.
     * @param pFromObject the referencing object.
     * @param pRefName the reference name.
     * @param pToObject the referenced object.
     */
    public void setReference(Object pFromObject,  String pRefName, Object pToObject) {
        internalSetReference(pFromObject, pRefName, pToObject, false);
    }

    /**
     * Implementation of setReference suppporting cascade setNull.
     * @param pFromObject The referencing object.
     * @param pRefName The reference name.
     * @param pToObject The referenced object.
     * @param pCascadeSetNull indicate if this call is a cascade set Null
     */
    private void internalSetReference(Object pFromObject,  String pRefName, Object pToObject, boolean pCascadeSetNull) {
        if (mReadOnly) {
            throw new ObjMgrReadOnlyException(null);
        }
        // An unknown reference name fails before any other argument is checked.
        RefDef refDef = getRefDef(pRefName);
        if (pFromObject == null) {
            throw new ObjMgrValidationException(null, ObjMgrValidationMessage.setRefFromRequired());
        }

        // Functional dependencies are checked only when validation is enabled, which is off by
        // default, and never when clearing a reference.
        if ((pToObject != null) && !mDisableValidation ) {
            validateFuncDeps(refDef, pFromObject, pToObject);
        }
        ObjInst fromInst = internalGetObjInst(pFromObject);

        // Check if the reference is nullable/mandatory
        RefDef.RefType refType =  refDef.getType();

        // Ownership references are set once: null is always refused, whether or not validation is
        // enabled. Setting the same owner again is a silent no-op, and any other owner is refused.
        if ( (refType == RefDef.RefType.OWNERSHIP_PROP) || (refType == RefDef.RefType.OWNERSHIP_REF) ) {
            // setting reference to null is forbidden for owner references
            // check if the reference to set to null
            if (pToObject == null) {
                throw new ObjMgrValidationException(null, ObjMgrValidationMessage.setRefToOwnerRequired(refDef));
            }
            // It must be called only once
            Object oldToObject = getReferencedObject(pRefName, pFromObject);
            if (oldToObject != null) {
                if (oldToObject != pToObject) {
                    throw new ObjMgrValidationException(null, ObjMgrValidationMessage.setRefChangeOwnerDenied());
                }
            } else {
                fromInst.setReferencedID(refDef, mIdByObjs.get(pToObject));
                addReferencingVal(pToObject, refDef, pFromObject);
                fireChangeListenerReferenceChanged(fromInst, mIdByObjs.get(pFromObject), pRefName, null, mIdByObjs.get(pToObject));
                firePojoPropChange(new PojoPropChangedEvent(pFromObject, refDef.getBeanToRefName(), null, pToObject));
            }
        } else if (pToObject == null) {
            // check if null is allowed
            if (!mDisableValidation && (   (refType == RefDef.RefType.MANDATORY_REF) || (refType == RefDef.RefType.MANDATORY_PROP)) ) {
                throw new ObjMgrValidationException(null, ObjMgrValidationMessage.setRefToMandatoryRequired());
            }
            Object oldToObject = getReferencedObject(pRefName, pFromObject);
            // The old parent's referencing list is updated before the ID is cleared, since
            // getReferencedObject reads that ID.
            if (oldToObject != null) {
                removeReferencingVal(oldToObject, refDef, pFromObject);
            }
            fromInst.setReferencedID(refDef, null);
            // Also fires when the reference was already null, with both old and new IDs null.
            fireChangeListenerReferenceChanged(fromInst, mIdByObjs.get(pFromObject), pRefName, mIdByObjs.get(oldToObject), mIdByObjs.get(pToObject));
            firePojoPropChange(new PojoPropChangedEvent(pFromObject, refDef.getBeanToRefName(), oldToObject, pToObject));
        } else {
            // checks the previous value. It if is set, modify it
            // otherwise, create new link
            Object oldToObject = getReferencedObject(pRefName, pFromObject);
            if (oldToObject != null) {
                // Reassignment order is detach from the old parent, store the new ID, then attach
                // to the new parent, so that no parent lists this object under a reference that no
                // longer points to it.
                if (!objectEquals(oldToObject, pToObject)) {
                    removeReferencingVal(oldToObject, refDef, pFromObject);
                    fromInst.setReferencedID(refDef, mIdByObjs.get(pToObject));
                    addReferencingVal(pToObject, refDef, pFromObject);
                    fireChangeListenerReferenceChanged(fromInst, mIdByObjs.get(pFromObject), pRefName, mIdByObjs.get(oldToObject), mIdByObjs.get(pToObject));
                    firePojoPropChange(new PojoPropChangedEvent(pFromObject, refDef.getBeanToRefName(), oldToObject, pToObject));
                }
                // do nothing if reference doesn't change
            } else {
                // creates the link
                fromInst.setReferencedID(refDef, mIdByObjs.get(pToObject));
                addReferencingVal(pToObject, refDef, pFromObject);
                fireChangeListenerReferenceChanged(fromInst, mIdByObjs.get(pFromObject), pRefName, mIdByObjs.get(oldToObject), mIdByObjs.get(pToObject));
                firePojoPropChange(new PojoPropChangedEvent(pFromObject, refDef.getBeanToRefName(), oldToObject, pToObject));
            }
        }

    }

    /**
     * Returns the reference Definition for the specified reference name.
     * @param pRefName the reference name
     * @return the reference definition
     * @throws MDReferenceNotFoundException if the reference is not part of the MetaModel.
     */
    private RefDef getRefDef(String pRefName) {
        RefDef refDef = mMetaModel.getRefDefs().get(pRefName);
        if (refDef == null) {
            throw new MDReferenceNotFoundException(pRefName);
        }
        return refDef;
    }

    /**
     * Deliver the object referenced by the pFrom object, using the pRefName reference.
     * @param pRefName the reference name.
     * @param pFromObject the referencing object.
     * @return the Referenced Object.
     */
    public Object getReferencedObject(String pRefName, Object pFromObject) {
        Object referencedObject = null;
        ObjInst referencingInst = internalGetObjInst(pFromObject);
        // A null or null-valued ID makes getObjectByID return null, so "no reference" is reported
        // as null.
        IDValue refencedIDValue  = referencingInst.getReferencedID(pRefName);

        // Resolving the parent loads it from the data provider when it is not yet in memory.
        Class<?> referencedClass = mMetaModel.getRefDefs().get(pRefName).getToClass();
        referencedObject = getObjectByID(referencedClass,  refencedIDValue);
        return referencedObject;
    }

    /**
     * retrieves (fetches if necessary) the object from the data provider with the specified ID.
     * Throws an exception if the object is not found by the data provider.
     * @param pClass metaclass.
     * @param pIDValue object's identifier.
     * @param <T> metaclass.
     * @return the object
     */
    public  <T> T getObjectByID(Class<T> pClass, IDValue pIDValue)
        throws ObjMgrObjectNotFoundException {
        T currentObject = null;
        // A null or null-valued ID yields null rather than an exception.
        if (pIDValue != null && !pIDValue.isNull()) {


            // Try in memory cache first, then fetch from provider.
            if (!mObjByIds.containsKey(pIDValue)) {
                // The loaded object is registered as part of construction, so later calls with the
                // same ID hit the cache.
                ObjInst objInst =  mDataProvider.loadObjectByID(pClass, pIDValue);
                if (objInst == null) {
                    throw ObjMgrObjectNotFoundException.dataProviderObjectNotFound(null, pIDValue.toString());
                }
                currentObject = (T) createObjectFromObjInst(pIDValue, objInst);
            } else {
                currentObject = (T) mObjByIds.get(pIDValue);
            }
        }
        return currentObject;
    }



    /**
     * Creates a persistent object from its instance, using the metamodel object class.
     * Returns the new instance.
     * @param pObjInst Object Instance.
     * @return the loaded instance of object of the class.
     */
    public Object internalCreateObjectFromObjInst(ObjInst pObjInst) {
        // Unlike the internal path, this variant announces the object to change listeners,
        // replaying every property and reference as a change from null.
        Object obj = createObjectFromObjInst(pObjInst.getIDValue(), pObjInst);
        // Notify change listeners of the object creation.
        fireChangeListenerObjectCreated(pObjInst, pObjInst.getIDValue());
        for (PropDef pdef:mMetaModel.getPropDefs(pObjInst.getObjectClass())) {
            fireChangeListenerPropertyChanged(pObjInst, pObjInst.getIDValue(), pdef.getName(), null, pObjInst.getPropVal(pdef) );
        }
        for (RefDef refdef:mMetaModel.getReferencedClasses(pObjInst.getObjectClass())) {
            fireChangeListenerReferenceChanged(pObjInst, pObjInst.getIDValue(), refdef.getRefName(), null, pObjInst.getReferencedID(refdef));
        }

        return obj;
    }


    /**
     * Constructs the object for the specified object instance, registers it
     * and updates its references, then returns the corresponding object.
     * @param pIDValue Object ID.
     * @param pObjInst Object Instance.
     * @return the loaded instance of object of the class.
     */
    private Object createObjectFromObjInst(IDValue pIDValue, ObjInst pObjInst) {
        // Registration must come before updateReferences, so that the new object has an ObjRefInst
        // and ID before it is added to its parents' referencing lists.
        Object newObj = constructObject(pObjInst.getObjectClass());
        registerPostLoad(pIDValue, newObj, pObjInst);
        updateReferences(newObj, pObjInst);
        return newObj;
    }


    /**
     * Constructs an object from its class, using the (boolean, ObjMgr) declared constructor.
     * @param pClass the class of the object we want to instantiate
     * @return the newly instantiated object
     */
     private Object  constructObject(Class<?> pClass)  {
         Object newObject;
         try {
            Constructor<?> constructor;
            // Managed classes must declare a (boolean, ObjMgr) constructor; it may be non-public
            // because access is forced. The flag passed here is always true.
            constructor = pClass.getDeclaredConstructor(boolean.class, ObjMgr.class);
            constructor.setAccessible(true);
            newObject = constructor.newInstance(true, this);
        } catch (InvocationTargetException e) {
            throw new ObjMgrDynamicInvocationException(e, pClass);
        } catch (IllegalArgumentException e) {
            throw new ObjMgrDynamicInvocationException(e, pClass);
        } catch (InstantiationException e) {
            throw new ObjMgrDynamicInvocationException(e, pClass);
        } catch (IllegalAccessException e) {
            throw new ObjMgrDynamicInvocationException(e, pClass);
        } catch (SecurityException e) {
            throw new ObjMgrDynamicInvocationException(e, pClass);
        } catch (NoSuchMethodException e) {
            throw new ObjMgrDynamicInvocationException(e, pClass);
        }

         return newObject;
    }

    /**
     * All the steps for registering a freshly loaded object are done via this method.
     * @param pIDValue Object's ID.
     * @param pObject The object
     * @param pObjInst The object Instance
     */
    private void registerPostLoad(IDValue pIDValue, Object pObject, ObjInst pObjInst) {
        mObjByIds.put(pIDValue, pObject);
        mIdByObjs.put(pObject, pIDValue);
        mObjInsts.put(pObject, pObjInst);
        // A fresh, empty ObjRefInst: referencing lists of a loaded object are filled lazily on
        // first request.
        ObjRefInst objRefInst = new ObjRefInst(mMetaModel, pObject.getClass());
        mObjRefInsts.put(pObject, objRefInst);
    }

    /**
     * Updates the references to/from the object, according to the objectInstance.
     * @param pObject the object
     * @param pObjInst the object instance.
     */
    private void updateReferences(Object pObject, ObjInst pObjInst) {
        // update links for the current object
        // Need to update referenced objects
        for (RefDef refdef : mMetaModel.getReferencedClasses(pObject.getClass())) {
            IDValue referencedIDValue = pObjInst.getReferencedID(refdef);
            // Only parents already in memory are linked. A parent loaded later gets this child
            // when its referencing list is loaded, so no parent is fetched just to record the
            // link.
            if (referencedIDValue != null && !referencedIDValue.isNull() && mObjByIds.containsKey(referencedIDValue)) {
                Object referencedObject = mObjByIds.get(referencedIDValue);
                addReferencingVal(referencedObject, refdef, pObject);
            }
        }
    }



    /**
     * Adds the pReferencingObject to the list of referencing objects for the object pReferencedObject linked
     * via the pRefDef reference.
     * @param pReferencedObject the referenced object.
     * @param pRefDef the reference linking both.
     * @param pReferencingObject the referencing object.
     */
    private void addReferencingVal(Object pReferencedObject, RefDef pRefDef, Object pReferencingObject) {
        ObjRefInst referencedInst = getObjRefInst(pReferencedObject);
        // Duplicates are ignored, so repeated calls from updateReferences or loadReferencing fire
        // no extra events.
        if (!referencedInst.getReferencingVals(pRefDef.getRefName()).contains(pReferencingObject)) {
            referencedInst.addReferencingVal(pRefDef.getRefName(), pReferencingObject);
            if (pRefDef.getBeanFromRefName() != null) {
                firePojoCollectionPropChange(new PojoCollectionPropChangedEvent(pReferencedObject, pRefDef.getBeanFromRefName(), pReferencingObject, true));
                // For the _PROP reference types the inverse side is single-valued, so a scalar
                // property change (null to child) is fired in addition to the collection event.
                if (pRefDef.getType() ==  RefDef.RefType.MANDATORY_PROP || pRefDef.getType() ==  RefDef.RefType.NULLABLE_PROP || pRefDef.getType() ==  RefDef.RefType.OWNERSHIP_PROP) {
                    firePojoPropChange(new PojoPropChangedEvent(pReferencedObject, pRefDef.getBeanFromRefName(), null, pReferencingObject));
                }
            }


        }
    }

    /**
     * Returns the single object referencing the specified object from the specified reference.
     * Denied for references that allow many referencing objects.
     * @param pRefName the reference name
     * @param pToObject the object to get the referencing object from.
     * @return the referencing object, or null if none.
     */
    public Object getReferencingObject( String pRefName, Object pToObject) {
        RefDef refDef = getRefDef(pRefName);
        // The _REF types allow many referencing objects, so asking for a single one is refused.
        // getReferencingObjects refuses the opposite case.
        if ( (refDef.getType() == RefDef.RefType.MANDATORY_REF)
           ||(refDef.getType() == RefDef.RefType.NULLABLE_REF)
           ||(refDef.getType() == RefDef.RefType.OWNERSHIP_REF) ){
            throw new ObjMgrValidationException(null, ObjMgrValidationMessage.getRefOneForManyDenied());
        } else {
            Collection<?> referencingList = doGetReferencingObjects(pRefName, pToObject);
            Object retObj = null;
            // Returns null when no object references this one.
            if (referencingList.size() > 0) {
                retObj=referencingList.iterator().next();
            }
            return retObj;
        }
    }

    /**
     * Returns the objects referencing the specified object from the specified reference.
     * @param pRefName the reference name
     * @param pToObject the object to get the referencing object(s) from.
     * @return the collection of objects.
     */
     public  Collection<?> getReferencingObjects(String pRefName, Object pToObject)  {

         RefDef refDef = getRefDef(pRefName);
         if ((refDef.getType() == RefDef.RefType.MANDATORY_PROP) || (refDef.getType() == RefDef.RefType.NULLABLE_PROP) || (refDef.getType() == RefDef.RefType.OWNERSHIP_PROP)) {
             throw new ObjMgrValidationException(null, ObjMgrValidationMessage.getRefManyForOneDenied());
         }
         return doGetReferencingObjects(pRefName, pToObject);

     }


    /**
     * Returns the objects referencing the specified object from the specified reference.
     * (internal version, no validation checks).
     * @param pRefName the reference name
     * @param pToObject the object to get the referencing object(s) from.
     * @return the collection of objects.
     */
    private Collection<?> doGetReferencingObjects(String pRefName, Object pToObject) {
        ObjRefInst toRefInst = getObjRefInst(pToObject);
        // Referencing objects for a given reference are fetched from the data provider at most
        // once per object. The flag is set even when nothing was loaded.
        if (!toRefInst.isReferencingLoaded(pRefName)) {
            loadReferencing(pRefName, pToObject);
            toRefInst.setReferencingLoaded(pRefName, true);
        }
        // The returned collection is the one held by the ObjRefInst; callers that change
        // references while iterating must copy it first, as doCascadeRemove does.
        return toRefInst.getReferencingVals(pRefName);
    }

    /**
     * Load from the DataProviderlist  all referencing objects of this object for the specified reference.
     * @param pRefName The reference name
     * @param pToObject the object to load referencing object from.
     */
    private void loadReferencing(String pRefName, Object pToObject) {
        // A null list from the data provider is treated as no referencing objects.
        List<ObjInst> fromInsts =  mDataProvider.loadReferencingObjectsByParentID(pRefName, mIdByObjs.get(pToObject));
        if (fromInsts != null) {
            for (ObjInst fromInst : fromInsts) {
                IDValue fromIDValue = fromInst.getIDValue();
                // Rows with a null ID are skipped and never become managed objects.
                if (!fromIDValue.isNull()) {
                    if (!mObjByIds.containsKey(fromIDValue)) {
                        createObjectFromObjInst(fromIDValue, fromInst);
                    } else {
                        // if the referencing object has been updated  by another instance
                        // force the update of the potentially changed link
                        Object fromObj = mObjByIds.get(fromIDValue);
                        // Already managed children are not rebuilt; only their link to loaded
                        // parents is refreshed, which adds this parent's entry if it was missing.
                        updateReferences(fromObj, fromInst);
                    }

                }
            }
        }
    }

    /**
     * Return the collection of objects of the given meta class matching the criteria AbstractFilter.
     * The fetch always filters for non-null IDValues.
     * If the object is already loaded by the Object Manager, it doesn't fetches it again from the data store,
     * and return the already loaded instance instead.
     * @param <T> metaclass.
     * @param pObjectClass Metaclass.
     * @param pFilter filter (basically, a filter on property values). {@code null} means no filter
     * @return the list of objects matching the Filters.
     */
    public   <T> Collection<T> getObjects(Class<T> pObjectClass, AbstractFilter pFilter) {

        // The requested class must be listed itself; a managed subclass does not make its
        // superclass queryable.
        if (!mMetaModel.getManagedClasses().contains(pObjectClass)) {
            throw new MDClassNotFoundException(pObjectClass.getName());
        }
        List<ObjInst> dataProviderObjInsts = mDataProvider.loadObjects(pObjectClass,  pFilter);

        dataProviderObjInsts = dataProviderObjInsts !=null ? dataProviderObjInsts : Collections.emptyList();
        List<T> ret = new ArrayList<>();

        // Convert the ObjInst into a POJO.
        // Avoid to process duplicate POJO (by checking if they have been already processed by the ObjMgr).
        for (ObjInst objInst : dataProviderObjInsts) {
            IDValue objIDValue = objInst.getIDValue();
            // Null IDs are dropped, and an already managed instance is returned in place of a new
            // one, so identity is kept per ID.
            if(!objIDValue.isNull()) {
                T object;
                if (!mObjByIds.containsKey(objIDValue)) {
                    object = (T) createObjectFromObjInst(objIDValue, objInst);
                } else {
                    object = (T) mObjByIds.get(objIDValue);
                }
                ret.add(object);
            }
        }

        // Add new POJO, created in this OM, that weren't be fetched by the DataProvider.
        if (SystemProperties.booleanProp("mdm.mda.objmgr.getObjectsIncludeNotPersisted", true)) {
            // Built from all provider rows, including null-ID ones, so objects in this result are
            // not added twice.
            final Set<IDValue> dataProviderIdValues = dataProviderObjInsts.stream().map(ObjInst::getIDValue).collect(Collectors.toSet());

            final List<T> objMgrNewObjects = mObjInsts.values().stream()
                    .filter(objInst -> pObjectClass.isAssignableFrom(objInst.getObjectClass()))
                    .filter(objInst -> pFilter == null || pFilter.accepts(objInst))
                    .filter(objInst -> ! dataProviderIdValues.contains(objInst.getIDValue())) // Only returns not persisted objects.
                    .map(objInst -> (T)mObjByIds.get(objInst.getIDValue())) // Convert the objInst into a POJO.
                    .collect(Collectors.toList());

            ret.addAll(objMgrNewObjects);
        }

        return ret;

    }


    /**
     * Remove the object from the object manager, by removing all links to other objects.
     * @param pObject the object to remove.
     */
    public void removeObject(Object pObject) {
        removeObjects(Collections.singleton(pObject));
    }

    /**
     * Remove the objects from the object manager, by removing all links to other objects.
     * @param pObjects the objectes to remove.
     */
    public void removeObjects(Collection<Object> pObjects) {
        if (mReadOnly) {
            throw new ObjMgrReadOnlyException(null);
        }

        // Two phases: the whole plan is built and checked for vetoes before anything is changed,
        // so a vetoed call leaves every object untouched.
        DeletionPlan deletionPlan = new DeletionPlan();

        for (Object object : pObjects) {
            prepareDeletion(deletionPlan, object) ;
        }

        Collection<DeletionPlan.VetoedDeletion> vetoedDeletions = deletionPlan.getVetoedReferences();
        if (!vetoedDeletions.isEmpty()) {
            // All vetoes found across every requested object are reported together.
            throw new ObjMgrVetoedException(null, vetoedDeletions);
        }

        // Shared across all requested objects so that an object reached by several cascades is
        // removed only once.
        Set<Object> deletedSoFar = new HashSet<>();
        for (Object object : pObjects) {
            doCascadeRemove(object, deletedSoFar);
        }
    }


    /**
     * Prepare the deletion of the object.
     * @param pDeletionPlan Deletion plan
     * @param pObject object to remove
     */
    private void prepareDeletion(DeletionPlan pDeletionPlan, Object pObject) {
        // addObjectToDelete returns false for an object already in the plan; this stops cycles and
        // repeated cascades.
        boolean objectAlreadyProcessed = !pDeletionPlan.addObjectToDelete(pObject);
        if (objectAlreadyProcessed){
            return ;
        }

        Set<RefDef> referencingRefDefs = mMetaModel.getReferencingClasses(pObject.getClass());
        if (referencingRefDefs != null) {
            for (RefDef refDef:referencingRefDefs){

                // Loads referencing objects from the data provider if not yet loaded, so planning
                // can trigger fetches.
                Collection<?> referencingObjs  = doGetReferencingObjects(refDef.getRefName(), pObject);
                // TODO: Possible optimization here: For cascade ref, Cascade remove too
                if (referencingObjs.size() > 0) {

                    // Objects under other behaviours, such as SET_NULL, add nothing to the plan;
                    // they are handled during removal.
                    if (mDeletePolicy.getDeleteBehavior(refDef) == RefDef.RefDelBehavior.VETO) {
                        for (Object referencingObj : referencingObjs){
                            pDeletionPlan.addVetoedDeletion(referencingObj,refDef, pObject);
                        }
                    } else if (mDeletePolicy.getDeleteBehavior(refDef) == RefDef.RefDelBehavior.CASCADE) {
                        for (Object referencingObj:referencingObjs) {
                            prepareDeletion(pDeletionPlan, referencingObj);
                        }
                    }
                }
            }
        }
    }

    /**
     * Recursively remove the object and it's dependent objects from the object manager, by removing
     * all links to other objects.
     * @param pObject the object to remove.
     * @param pDeletedSoFar The collection of objects in cascade deletion.
     */
    private void doCascadeRemove(Object pObject, Set<Object> pDeletedSoFar) {
        // Objects already removed by an earlier cascade are skipped.
        if (pDeletedSoFar.contains(pObject)) {
            return ;
        }
        // Links to parents are dropped first, before any child is processed.
        doCleanupReferencedLinks(pObject);
        // Cleanup Referencing objects
        ObjInst objInst = internalGetObjInst(pObject);
        Set<RefDef> referencingRefDefs = mMetaModel.getReferencingClasses(pObject.getClass());
        if (referencingRefDefs != null) {
            for (RefDef refDef : referencingRefDefs) {
                // Reading referencing objects list is done in an intermediary list, since it may change during cascade delete
                // and cause thusly ConcurrentModificationExceptions
                List<Object> referencingObjs = new ArrayList<>();
                referencingObjs.addAll(doGetReferencingObjects(refDef.getRefName(), pObject));
                for (Object referencingObj :referencingObjs) {
                    // SET_NULL children stay managed and only lose their reference; CASCADE
                    // children are removed recursively before this object.
                    if (mDeletePolicy.getDeleteBehavior(refDef) == RefDef.RefDelBehavior.SET_NULL) {
                        // TODO consider bypassing validation to avoid extra checks.
                        internalSetReference(referencingObj, refDef.getRefName(), null, true);
                    } else if (mDeletePolicy.getDeleteBehavior(refDef) == RefDef.RefDelBehavior.CASCADE) {
                        doCascadeRemove(referencingObj, pDeletedSoFar);
                    }
                }
            }
        }
        // Effectivly remove the object
        IDValue idvalue = mIdByObjs.get(pObject);
        mObjByIds.remove(idvalue);
        mIdByObjs.remove(pObject);
        mObjInsts.remove(pObject);
        mObjRefInsts.remove(pObject);

        fireChangeListenerObjectRemoved(objInst, idvalue);
        // Marked only after full removal.
        pDeletedSoFar.add(pObject);
    }


    /**
     * Maintain references described in the object links between referencing and referenced
     * objects.
     * @param pObject the object for which we need to maintain links to the loaded objects.
     */
    private void doCleanupReferencedLinks(Object pObject) {

        Set<RefDef> referencedRefDefs = mMetaModel.getReferencedClasses(pObject.getClass());
        ObjInst objInst = internalGetObjInst(pObject);
        if (referencedRefDefs != null) {
            for (RefDef refDef:referencedRefDefs) {
                IDValue referencedID = objInst.getReferencedID(refDef);
                // Only loaded parents are unlinked. Checking isObjectLoaded first keeps
                // getReferencedObject from fetching a parent just to remove a link it does not
                // hold.
                if ((referencedID != null) && !referencedID.isNull() && isObjectLoaded(referencedID))  {
                    Object referenced =  getReferencedObject(refDef.getRefName(), pObject);
                    if (referenced != null) {
                        removeReferencingVal(referenced, refDef, pObject);
                    }
                }
            }
        }
    }

    /**
     * Remove the pReferencingObject from the list of referencing objects for the object pReferencedObject linked
     * via the pRefDef reference.
     * @param pReferencedObject the referenced object.
     * @param pRefDef the reference linking both.
     * @param pReferencingObject the referencing object.
     */
    private void removeReferencingVal(Object pReferencedObject, RefDef pRefDef, Object pReferencingObject) {
        ObjRefInst referencedInst = getObjRefInst(pReferencedObject);
        referencedInst.removeReferencingVal(pRefDef.getRefName(), pReferencingObject);

        if (pRefDef.getBeanFromRefName() != null) {
            firePojoCollectionPropChange(new PojoCollectionPropChangedEvent(pReferencedObject, pRefDef.getBeanFromRefName(), pReferencingObject, false));
            // For the _PROP types the scalar inverse property goes from the child back to null,
            // mirroring addReferencingVal.
            if (pRefDef.getType() ==  RefDef.RefType.MANDATORY_PROP || pRefDef.getType() ==  RefDef.RefType.NULLABLE_PROP || pRefDef.getType() ==  RefDef.RefType.OWNERSHIP_PROP ) {
                firePojoPropChange(new PojoPropChangedEvent(pReferencedObject, pRefDef.getBeanFromRefName(), pReferencingObject, null));
            }
        }

    }

    /**
     * Computes the list of the candidate objects for the creation of a reference with the specified fromObject
     * object. The list is computed from the list of present objects, using the functional depedencies specified in
     * the reference.
     * @param pRefName The reference to consider.
     * @param pFromObject the referencing object.
     * @return the collections of the candidate objects.
     */
    public Collection<?> getCandidateObjects(String pRefName, Object pFromObject) {
        // Maps each candidate class to whether its objects were already produced by a functional
        // dependency; entries left false are loaded in full at the end.
        Map<Class<?>, Boolean> candidateClasses = new HashMap<Class<?>, Boolean>();
        ArrayList<?> retCollection = new ArrayList<Object>();

        Class<?> objectFromClass = pFromObject.getClass();

        RefDef refdef = mMetaModel.getReferencedRefDef(objectFromClass, pRefName);
        Class<?> toClass = refdef.getToClass();

        // Open domain: every concrete descendant of the target class is first marked for a full
        // load.
        if (!refdef.isRestrictedToFDsDomains()) {
            // It's open domain: all objects can be candidates, and will have to be loaded by the DataProvider.
            // Create the list of all possible descendants for the toClass of that reference
            List<Class<?>> classDescendants = mMetaModel.getClassDescendants(toClass);
            for (Class<?> candidateToClass:classDescendants) {
                // add only non-abstract classes. Abstract classed cannot be instantiated, so they cannot be candidates
                // during the object creation.
                if ((candidateToClass.getModifiers() & Modifier.ABSTRACT) == 0) {
                    candidateClasses.put(candidateToClass, false);
                }
            }
        }
        List<FuncDepDef> funcdeps = refdef.getFuncDepDefs();

        // Run through each functional dependencies for the current reference
        for (FuncDepDef funcdep:funcdeps) {
            // check first if the from Path applies to the current object
            // otherwise forget this FD
            Boolean pathApplies = isPathApplicableForObject(funcdep.getFromPath(), pFromObject);

            // A dependency whose from path does not apply to this object contributes nothing.
            if (pathApplies) {
                // From the current object, get the top most object of the fromPath
                // to determine the top-most object
                Object top = getTopMostObject(funcdep.getFromPath(), pFromObject);
                // Top most object was found, continue
                if (top != null) {
                    // Get the inverse path to compute candidates
                    List<RefDef> toPathRefDefs = funcdep.getToPath().getRefPath();
                    // Initialize the set
                    Set currentSet = new HashSet<Object>();
                    Set nextSet = new HashSet<Object>();
                    currentSet.add(top);

                    // Run through the path backwards
                    for (int i = toPathRefDefs.size()-1; i>=0; i--) {
                        RefDef currentRef = toPathRefDefs.get(i);
                        for (Object obj:currentSet) {
                            if ((currentRef.getType() == RefDef.RefType.MANDATORY_REF) || (currentRef.getType() == RefDef.RefType.NULLABLE_REF) || (currentRef.getType() == RefDef.RefType.OWNERSHIP_REF)) {
                                nextSet.addAll(getReferencingObjects(currentRef.getRefName(), obj));
                            } else {
                                Object referencingObject = getReferencingObject(currentRef.getRefName(), obj);
                                // A _PROP reference may have no referencing object: that branch of the path ends here
                                if (referencingObject != null) {
                                    nextSet.add(referencingObject);
                                }
                            }
                        }
                        currentSet.clear();
                        currentSet.addAll(nextSet);
                        nextSet.clear();
                    }

                    // Marks the starting class of the to path as covered, so open-domain handling
                    // does not load it again.
                    candidateClasses.put(funcdep.getToPath().getStartingClass(), true);
                    retCollection.addAll(currentSet);

                }
            }
        }
        if (!refdef.isRestrictedToFDsDomains()) {
            // It's open-domain: we must also return all objects but those that can be computed
            for (Map.Entry<Class<?>, Boolean> entry:candidateClasses.entrySet()) {
                Class<?> currentClass = entry.getKey();
                Boolean loaded = entry.getValue();
                // Classes not covered by any dependency are loaded in full through getObjects,
                // which may fetch from the data provider.
                if (!loaded)
                {
                    Collection newCollection = getObjects(currentClass, null);
                    retCollection.addAll(newCollection);
                }
            }
        }

        // Only instances of the target class are kept.
        return retCollection.stream().filter(o -> toClass.isInstance(o)).collect(Collectors.toList());
    }

    /**
     * Returns the topmost object for the specified PathDef starting from the pStartFromObject.
     * The topmost object is reached by traversing the reference path starting from the
     * object passed in argument.
     * Returns null if the pStartFromObject object doesn't matches the path.
     * @param pPathDef the path to traverse.
     * @param pStartFromObject the referencing object.
     * @return the topmost object for the functional dependency.
     */
    private Object getTopMostObject(PathDef pPathDef, Object pStartFromObject) {
        // Callers run isPathApplicableForObject on the same path first, which ensures every hop
        // below resolves to a non-null object.
        Object nextObject = pStartFromObject;
        Class<?> nextClass = nextObject.getClass();
        // start from the bottom object
        for (RefDef refdef:pPathDef.getRefPath()) {
            // Applicable: another object in the path

            Class<?> fromClass = refdef.getFromClass();

            List<Class<?>> classDescendants = mMetaModel.getClassDescendants(fromClass);
            // Returns null as soon as an object's class is not among the descendants of the
            // reference's from class.
            if (!classDescendants.contains(nextClass)) {
                return null;
            } else {
                nextObject = getReferencedObject(refdef.getRefName(), nextObject);
                nextClass = nextObject.getClass();
            }
    }

    return nextObject;
    }

    /**
     * Checks if the pPathDef specified is applicable to the specified object: each reference of the path
     * must be compatible with the current object, and each referenced object must exist.
     * @param pPathDef the path to check.
     * @param pStartFromObject the referencing object.
     * @return true if the path applies to the object.
     */
    private boolean isPathApplicableForObject(PathDef pPathDef, Object pStartFromObject) {
        // Follows the path forward from the object; each hop may load the parent from the data
        // provider.
        Object currentObject = pStartFromObject;
        Class<?> currentClass = currentObject.getClass();
        // start from the bottom object
        for (RefDef refdef:pPathDef.getRefPath()) {
            // Applicable: another object in the path

            Class<?> fromClass = refdef.getFromClass();

            List<Class<?>> classDescendants = mMetaModel.getClassDescendants(fromClass);
            if (!classDescendants.contains(currentClass)) {
                return false;
            } else {
                currentObject = getReferencedObject(refdef.getRefName(), currentObject);
                // A missing parent anywhere on the path means the path does not apply.
                if (currentObject == null) {
                    return false;
                }
                currentClass = currentObject.getClass();
            }
        }

        return true;
    }

    /**
     * Validates attempts to set the reference with the pFromObject to the object passed in pToObject.
     * Throws a validation exception if the functional dependencies constraints are not matched.
     * @param pRefDef The reference to validate.
     * @param pFromObject The referencing object.
     * @param pToObject the new referenced object.
     */
    private  void validateFuncDeps(RefDef pRefDef, Object pFromObject, Object pToObject) {
        List<FuncDepDef> funcdeps = pRefDef.getFuncDepDefs();
        boolean validForRestrictedFD = false;
        // Run through each functional dependencies for the current reference
        for (FuncDepDef funcdep:funcdeps) {
            // check first if the from Path applies to the two cases
            // otherwise forget this FD
            Boolean pathFromApplies = isPathApplicableForObject(funcdep.getFromPath(), pFromObject);
            // Dependencies whose from path or to path does not apply are ignored, neither passing
            // nor failing the check.
            if (pathFromApplies) {

                // Get the To path to check if it applies to the toObject
                // First Check the from object, and then the To path.
                // From the fromObject, get the top most object of the fromPath to determine a check against
                // the end top of the PathDef
                Object topFrom = getTopMostObject(funcdep.getFromPath(), pFromObject);
                if (topFrom != null) {
                    Boolean pathToApplies = isPathApplicableForObject(funcdep.getToPath(), pToObject);
                    if (pathToApplies) {
                        Object topTo = getTopMostObject(funcdep.getToPath(), pToObject);
                        // check if the top objects are identical
                        if (topFrom.equals(topTo)) {
                            // Valid
                            validForRestrictedFD = true;
                        } else {
                            // both top object are different --> invalid change
                            throw new ObjMgrValidationException(null, ObjMgrValidationMessage.setRefFuncDepViolated(
                                    new ILocalizedArgument() {
                                @Override
                                public String getArgument(Locale pLocale) {
                                    return funcdep.getDescription(pLocale);
                                }
                            }));
                        }

                    }
                }

            }
        }

        // For restricted references at least one applicable dependency must match; when none
        // applies, the change is refused.
        if (pRefDef.isRestrictedToFDsDomains() && !validForRestrictedFD) {
            throw new ObjMgrValidationException(null, ObjMgrValidationMessage.setRefFuncDepRestrictedViolated());
        }

    }

    /**
     * indicates if the object is loaded in memory.
     * @param pIDValue the object's IDValue
     * @return true if the object is loaded.
     */
    public boolean isObjectLoaded(IDValue pIDValue) {
        return mObjByIds.containsKey(pIDValue);
    }

    /**
     * indicates if object persistence validation is disabled.
     * @return the validation mode: true: disabled, false: enabled.
     */
    public boolean isDisableValidation() {
        // Validation is disabled by default; callers must pass false to setDisableValidation to
        // enable mandatory and functional-dependency checks.
        return mDisableValidation;
    }

    /**
     * Sets the validation mode. Use this method to disable persistence validation.
     * @param pDisableValidation true: disabled, false: enabled.
     */
    public void setDisableValidation(boolean pDisableValidation) {
        this.mDisableValidation = pDisableValidation;
    }

    /**
     * Returns the delete policy to use.
     * @return the delete policy.
     */
    public IDeletePolicy getDeletePolicy() {
        return mDeletePolicy;
    }

    /**
     * Sets delete policy to use.
     * @param pDeletePolicy the delete policy to set.
     */
    public void setDeletePolicy(IDeletePolicy pDeletePolicy) {
        this.mDeletePolicy = pDeletePolicy;
    }


    /**
     * indicates if the object manager is in read-only mode.
     * @return the read-only mode.
     */
    public boolean isReadOnly() {
        return mReadOnly;
    }


    public Date getCurrentTime() {
        // Time comes from the data provider, not from the local clock.
        return  mDataProvider.getCurrentTime();
    }
}
