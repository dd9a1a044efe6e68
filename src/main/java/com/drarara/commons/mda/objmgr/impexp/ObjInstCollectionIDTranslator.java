package com.drarara.commons.mda.objmgr.impexp;

import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.objmgr.ObjInst;
import com.drarara.commons.util.lang.Assert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ObjInstCollectionIDTranslator is an utility used to translate IDs in a collection of object instances.
 *
 */
public class ObjInstCollectionIDTranslator
{
     /**
     * Class representing a key in a <code>IDValue</code> map
     */
    public static class MapKey
    {
        /**
         * Keying on the root class lets subclasses share one ID space while equal IDs in unrelated
         * hierarchies are translated separately.
         */
        private Class<?> mRootClass;
        private IDValue  mIDValue;
        
        /**
         * @return the root class
         */
        protected Class<?> getRootClass()
        {
            return mRootClass;
        }
        /**
         * @return the IDValue;
         */
        protected IDValue getIDValue()
        {
            return mIDValue;
        }
        /**
         * Build a new key for <code>IDValue</code> map. 
         * @param rootClass the root class of all the classes having the same ID space.
         * @param pIDValue the IDValue
         */
        public MapKey(Class<?> rootClass, IDValue pIDValue)
        {
            mRootClass = rootClass;
            mIDValue = pIDValue;
        }
        
        
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mIDValue == null) ? 0 : mIDValue.hashCode());
            result = prime * result + ((mRootClass == null) ? 0 : mRootClass.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Exact class comparison means an instance of a MapKey subclass never equals a plain
            // MapKey.
            if (getClass() != obj.getClass())
                return false;
            MapKey other = (MapKey)obj;
            if (mIDValue == null)
            {
                if (other.mIDValue != null)
                    return false;
            }
            else if (!mIDValue.equals(other.mIDValue))
                return false;
            if (mRootClass == null)
            {
                if (other.mRootClass != null)
                    return false;
            }
            else if (!mRootClass.equals(other.mRootClass))
                return false;
            return true;
        }

        @Override
        public String toString()
        {
            return mIDValue.toString();
        }
        
    }
    
    public interface IDValueTranslator
    {
        /**
         * Translate the original <code>IDValue</code> passed
         * as a parameter by returning another <code>IDValue</code>.
         * If it is not necessary to translate one or more <code>IDValue</code> then the
         * translate can return the passed original IDValue (i.e. the two instances are the same)
         * @param pObjectClass class of the object having the passed IDValue
         * @param pOriginalIDValue <code>IDValue</code> to translate
         * @return the translated <code>IDValue</code>
         */
        public IDValue translateIDValue(Class<?> pObjectClass, IDValue pOriginalIDValue);
    }
    /**
     * Instantiate a translator on a given <code>MetaModel</code>
     * @param pMetaModel meta-model owning the objects whose IDs of which have to be translated
     */
    public ObjInstCollectionIDTranslator(MetaModel pMetaModel)
    {
        mMetaModel = pMetaModel;
    }
    /**
     * Translate the IDs of the original collection of <code>ObjInst</code> using the <code>IDTranslator</code>
     * passed as a parameter.<br>
     * An ID is only translated if it is not null.<br>
     * If an object has no ID value then its ID properties are kept as they are.<br>
     * If an object has an ID, the <code>IDTranslator</code> is used to translate the ID, this ID is then
     * used for this object and for each reference pointing to this object. If the same original
     * ID is used in several property values, then the translation will be performed only on the first time
     * the ID is encountered, on the second time the value returned by the first call will be used as new ID.
     * @param originalObjInsts original object instances to translate
     * @param idTranslator routine used to translate idValues used in the original object instances
     * @return a new collection of object instances with translated IDs.
     */
    public Collection<ObjInst> translateIDs(Collection<ObjInst> originalObjInsts, IDValueTranslator idTranslator)
    {
        Assert.assertArgumentNotNull(originalObjInsts, "originalObjInsts");
        Assert.assertArgumentNotNull(idTranslator, "idTranslator");
        
        List<ObjInst> translatedObjInsts = new ArrayList<ObjInst>();
        
        Map<MapKey, IDValue> translatedIDMap = new HashMap<MapKey, IDValue>();
        
        for (ObjInst origObjInst : originalObjInsts)
        {
            
            Class<?> rootClass = rootClass(origObjInst.getObjectClass());
            // Works on a copy so the original instance's property values are never modified.
            Map<PropDef, Object> propVals = new HashMap<PropDef, Object>(origObjInst.getPropVals());
            // translate the ID value
            MapKey idKey = new MapKey(rootClass, origObjInst.getIDValue());
            // Null when the object has no ID or a null ID; its ID properties are then copied
            // unchanged.
            IDValue newID = translateID(translatedIDMap, idKey, origObjInst.getObjectClass(), idTranslator);
            if (newID != null)
                propVals.putAll(newID.getIdPropValues());
            
            Map<RefDef, IDValue> referencedRefIDs = new HashMap<RefDef, IDValue>();
            
            Set<RefDef> refDefs = mMetaModel.getReferencedClasses(origObjInst.getObjectClass()); 
            
            for (RefDef refDef : refDefs)
            {
                // References are keyed by the target's root class, so a reference and the
                // referenced object's own ID hit the same map entry. Both get the same new ID
                // whichever is seen first.
                MapKey refedIDKey = new MapKey(rootClass(refDef.getToClass()), origObjInst.getReferencedID(refDef));
                // A missing or null referenced ID is stored as null, so the reference stays unset.
                referencedRefIDs.put(refDef, translateID(translatedIDMap, refedIDKey, refDef.getToClass(), idTranslator));
            }

            // The result keeps the iteration order of the input collection, with one new instance
            // per original.
            translatedObjInsts.add(new ObjInst(mMetaModel, origObjInst.getObjectClass(), propVals, referencedRefIDs));
        }

        return translatedObjInsts;
    }

    private Class<?> rootClass(Class<?> objectClass)
    {
        List<Class<?>> ascendants = mMetaModel.getClassAscendants(objectClass);
        // Takes the last ascendant as the root; an empty ascendants list would throw
        // IndexOutOfBoundsException.
        Class<?> rootClass = ascendants.get(ascendants.size() - 1);
        return rootClass;
    }
    
    private IDValue translateID(Map<MapKey, IDValue> pAlreadyTranslatedMap, MapKey pIdKey, Class<?> pObjectClass, IDValueTranslator pIdTranslator)
    {
        // Null IDs are neither translated nor cached, so the translator never sees them.
        if (pIdKey.getIDValue() == null || pIdKey.getIDValue().isNull())
            return null;
        IDValue newIDValue = pAlreadyTranslatedMap.get(pIdKey);
        // A null stored from an earlier translator call also counts as a miss, so that ID is sent
        // to the translator again.
        if (newIDValue == null)
        {
            newIDValue = pIdTranslator.translateIDValue(pObjectClass, pIdKey.getIDValue());
            // The first translation is reused for every later occurrence. For example, two objects
            // referencing the same ID in one root class cause a single translator call, and both
            // get its result.
            pAlreadyTranslatedMap.put(pIdKey, newIDValue);
        }
        return newIDValue;
    }
    
    private MetaModel mMetaModel;

}
