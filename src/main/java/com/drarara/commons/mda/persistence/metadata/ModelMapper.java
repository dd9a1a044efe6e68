/*
 * Maps model classes to database tables, columns and type converters. Mappings are registered on
 * the class that declares them through the add methods. updatePostLoad must then run, so that
 * mAllPropDefMappings and mAllRefDefMappings hold, for each managed class, the mappings of its
 * ascendants. The getters for property and reference mappings read only those flattened maps.
 * Table names, ID definitions and type mappings are read straight from what was registered.
 * getAllPropDefMappings merges plain property columns with reference columns and can order
 * unlimited-string columns last.
 */
package com.drarara.commons.mda.persistence.metadata;

import com.google.common.collect.Lists;
import com.drarara.commons.mda.metadata.IDDef;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.metadata.TypeDef;
import com.drarara.commons.sql.conversion.IDBConverter;
import com.drarara.commons.util.lang.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModelMapper {

    /**
     * Table names and ID definitions are keyed by the exact class and are not inherited by
     * subclasses.
     */
    private Map<Class<?>, String> mClassTables = new HashMap<Class<?>, String>();
    private Map<Class<?>, IDDef> mClassID = new HashMap<Class<?>, IDDef>();
    // This stores just the properties directly mapped on the class
    private Map<Class<?>, Map<PropDef, PropDefMapping>> mPropDefMappings = new HashMap<Class<?>, Map<PropDef, PropDefMapping>>();
    // This stores just the RefDefs directly mapped on the class
    private Map<Class<?>, Map<RefDef, RefDefMapping>> mRefDefMappings = new HashMap<Class<?>, Map<RefDef, RefDefMapping>>();
    /**
     * Filled only by updatePostLoad. Until it runs, or for a class the meta model does not manage,
     * the outer lookup returns null.
     */
    private Map<Class<?>, Map<PropDef, PropDefMapping>> mAllPropDefMappings = new HashMap<Class<?>, Map<PropDef, PropDefMapping>>();
    private Map<Class<?>, Map<RefDef, RefDefMapping>> mAllRefDefMappings = new HashMap<Class<?>, Map<RefDef, RefDefMapping>>();
    private Map<TypeDef, TypeDefMapping> mTypeDefMappings = new HashMap<TypeDef, TypeDefMapping>();
    private MetaModel mMetaModel;
    
    /**
     * Starts from a system property and can be overridden by setClobLastInBindings, which
     * ModelMapperAdapter does for Oracle.
     */
    private boolean clobLastInBindings = SystemProperties.booleanProp("com.drarara.mda.clobLastInBindings", false);

    /** Creates a new <code>ModelMapper</code> instance.
     * 
     * @param pMetaModel the meta model
     */
    public ModelMapper(MetaModel pMetaModel)
    {
	super();
	mMetaModel = pMetaModel;
    }

    public void setClobLastInBindings(boolean clobLastInBindings)
    {
        this.clobLastInBindings = clobLastInBindings;
    }
    
    /**
     * @return the metaModel
     */
    public MetaModel getMetaModel()
    {
	return mMetaModel;
    }

    /**
     * Registering a TypeDef again replaces its earlier mapping. The one-argument overload stores a
     * null converter.
     */
    public void addTypeDefMapping(TypeDef pTypeDef, IDBConverter pConverter)
    {
	TypeDefMapping tmap = new TypeDefMapping(pTypeDef, pConverter);
	mTypeDefMappings.put(pTypeDef, tmap);
    }
    
    public void addTypeDefMapping(TypeDef pTypeDef)
    {
	addTypeDefMapping(pTypeDef, null);
    }
    
    public TypeDefMapping removeTypeDefMapping(TypeDef typeDef) {
        return mTypeDefMappings.remove(typeDef);
    }
    
    public void addTableMapping(Class<?> pClass, IDDef pIDDef, String pRepoTableName)
    {
	mClassTables.put(pClass, pRepoTableName);
	mClassID.put(pClass, pIDDef);
    }

    /**
     * Mapping the same PropDef on the same class again replaces the earlier column mapping.
     */
    public void addPropDefMapping(Class<?> pClass, PropDef pPropDef, String pRepoColumnName, boolean pSelectable, boolean pInsertable, boolean pUpdatable)
    {
	if (!mPropDefMappings.containsKey(pClass))
	    mPropDefMappings.put(pClass, new HashMap<PropDef, PropDefMapping>());
	PropDefMapping propMap = new PropDefMapping(this, pPropDef, pRepoColumnName, pSelectable, pInsertable, pUpdatable);
	mPropDefMappings.get(pClass).put(pPropDef, propMap);
    }
    
    // pFromColToPropMapping maps each column of the reference to its property
    public void addRefDefMapping(Class<?> pClass, RefDef pRefDef, Map<String, PropDef> pFromColToPropMapping)
    {
	if (!mRefDefMappings.containsKey(pClass))
	    mRefDefMappings.put(pClass, new HashMap<RefDef, RefDefMapping>());
	// Each column of the reference gets its own PropDefMapping, marked as selectable, insertable
	// and updatable.
	List<PropDefMapping> propDefMappings = new ArrayList<PropDefMapping>();
	for (Map.Entry<String, PropDef> entry : pFromColToPropMapping.entrySet())
	{
	    String repoColumn = entry.getKey();
	    PropDef propDef = entry.getValue();
	    PropDefMapping propDefMapping = new PropDefMapping(this, propDef, repoColumn, true, true, true);
	    propDefMappings.add(propDefMapping);
	}
	RefDefMapping refMap = new RefDefMapping(this, pRefDef, propDefMappings);
	mRefDefMappings.get(pClass).put(pRefDef, refMap);
    }
    
    public String getTableName(Class<?> pClass)
    {
	return mClassTables.get(pClass);
    }
    
    public IDDef getIDDef(Class<?> pClass)
    {
	return mClassID.get(pClass);
    }
    
    public PropDefMapping getPropDefMapping(Class<?> pClass, PropDef pDef)
    {
	// Requires updatePostLoad to have covered pClass. Otherwise get returns null and this call
	// throws NullPointerException, as do the other readers of the flattened maps.
	return mAllPropDefMappings.get(pClass).get(pDef);
    }
    
    public TypeDefMapping getTypeDefMapping(TypeDef pTypeDef)
    {
	return mTypeDefMappings.get(pTypeDef);
    }
    
    public RefDefMapping getRefDefMapping(Class<?> pClass, RefDef pDef)
    {
	return mAllRefDefMappings.get(pClass).get(pDef);
    }
    
    public Collection<PropDefMapping> getAllPropDefMappings(Class<?> pClass)
    {
    	// The mappings are copied into a new list, so the sort below never touches the stored
    	// maps.
    	List<PropDefMapping> l = Lists.newArrayList(getPropDefMappings(pClass));
    	getRefDefMappings(pClass).forEach(r -> l.addAll(r.getPropDefMappings()));
    	if (clobLastInBindings) {
    	    // Move unlimited string mappings to the end
    	    Collections.sort(l, (p1,p2) -> {
    		int w1 = 0, w2 = 0;
    		if ("UdtUnlimitedString".equals(p1.getPropDef().getPropType().getTypeName())) w1 = 1;
    		if ("UdtUnlimitedString".equals(p2.getPropDef().getPropType().getTypeName())) w2 = 1;
    		return w1-w2;
    	    });
    	}
    	return l;
    }
    
    public Collection<PropDefMapping> getPropDefMappings(Class<?> pClass)
    {
	return mAllPropDefMappings.get(pClass).values();
    }
    
    public Collection<RefDefMapping> getRefDefMappings(Class<?> pClass)
    {
	return mAllRefDefMappings.get(pClass).values();
    }
    
    public Set<TypeDef> getTypeDefs()
    {
	// This is the live key view of the map, so a caller must not add or remove type mappings while
	// iterating it.
	return mTypeDefMappings.keySet();
    }

    public void updatePostLoad()
    {
	// Property mappings and reference mappings are flattened separately. A mapping added later
	// only shows up in the getters after updatePostLoad runs again.
	updateAllPropDefMappings();
	updateAllRefDefMappings();
    }
    
    private void updateAllPropDefMappings()
    {
	// This just collects all the property mapping to include mappings on ascendants
	for (Class<?> currentClass : mMetaModel.getManagedClasses())
	{
	    // A fresh map on each run, so a rerun drops entries that were removed since the last run.
	    mAllPropDefMappings.put(currentClass, new HashMap<PropDef, PropDefMapping>());
	    for (Class<?> ascendant : mMetaModel.getClassAscendants(currentClass))
	    {
		Map<PropDef, PropDefMapping> propdefmapping = mPropDefMappings.get(ascendant);
		if (propdefmapping != null)
		{
		    for (PropDef propdef : propdefmapping.keySet())
			mAllPropDefMappings.get(currentClass).put(propdef, propdefmapping.get(propdef));
		}
	    }
	}
    }
    
    private void updateAllRefDefMappings()
    {
	// This just collects all the reference mapping to include mappings on ascendants
	for (Class<?> currentClass : mMetaModel.getManagedClasses())
	{
	    mAllRefDefMappings.put(currentClass, new HashMap<RefDef, RefDefMapping>());
	    for (Class<?> ascendant : mMetaModel.getClassAscendants(currentClass))
	    {
		Map<RefDef, RefDefMapping> refdefmapping = mRefDefMappings.get(ascendant);
		if (refdefmapping != null)
		{
		    for (RefDef refdef : refdefmapping.keySet())
			mAllRefDefMappings.get(currentClass).put(refdef, refdefmapping.get(refdef));
		}
	    }
	}
    }

}
