package com.drarara.commons.mda.metadata;

import com.drarara.commons.mda.metadata.exception.MDClassNotFoundException;
import com.drarara.commons.mda.metadata.exception.MDPropertyNotFoundException;
import com.drarara.commons.mda.metadata.exception.MDReferenceNotFoundException;
import com.drarara.commons.mda.metadata.exception.MDTypeNotFoundException;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.objmgr.xml.MetaModelHelper;
import com.drarara.commons.util.i18n.LocalizationSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Registry of managed classes with their properties, IDs, references and types. It is filled
 * through the add and create methods; updatePostLoad then derives the hierarchy-based maps that
 * most lookups depend on.
 */
public class MetaModel
{
  private Map<String, Class<?>>                        mClassByName                            = new HashMap<String, Class<?>>();
  private Map<Class<?>, ClassDef>                      mClassDefs                              = new HashMap<Class<?>, ClassDef>();
  private Map<Class<?>, List<Class<?>>>                mClassAscendants                        = new HashMap<Class<?>, List<Class<?>>>();
  private Map<Class<?>, List<Class<?>>>                mClassDescendants                       = new HashMap<Class<?>, List<Class<?>>>();
  private Map<Class<?>, List<Class<?>>>                mClassDirectDescendants                 = new HashMap<Class<?>, List<Class<?>>>();
  private Map<Class<?>, Map<String, PropDef>>          mPropDefs                               = new HashMap<Class<?>, Map<String, PropDef>>();
  private Map<Class<?>, Map<String, PropDef>>          mAllPropDefs                            = new HashMap<Class<?>, Map<String, PropDef>>();
  private Map<Class<?>, IDDef>                         mIDDefs                                 = new HashMap<Class<?>, IDDef>();
  private Map<Class<?>, Map<String, RefDef>>           mReferencedRefDefs                      = new HashMap<Class<?>, Map<String, RefDef>>();
  private Map<Class<?>, Map<String, RefDef>>           mReferencingRefDefs                     = new HashMap<Class<?>, Map<String, RefDef>>();
  private Map<String, RefDef>                          mRefDefs                                = new HashMap<String, RefDef>();
  private Map<Class<?>, Set<RefDef>>                   mReferencingClasses                     = new HashMap<Class<?>, Set<RefDef>>();
  private Map<Class<?>, Set<RefDef>>                   mReferencedClasses                      = new HashMap<Class<?>, Set<RefDef>>();
  private Map<String, TypeDef>                         mTypes                                  = new HashMap<String, TypeDef>();

  private LocalizationSupport                          mLocalizationSupport                    = null;

  public MetaModel(String pResourceBundleName, ClassLoader pBundleClassLoader)
  {
    mLocalizationSupport = new LocalizationSupport(pResourceBundleName,
        pBundleClassLoader);
  }

  /**
   * @param pMsgKey the message key to retrieve the localized message.
   * @param pLocale the locale to use to retrieve the message.
   */
  String getMsgString(String pMsgKey, Locale pLocale)
  {
    // Messages are looked up with an empty argument array.
    return mLocalizationSupport.getMessage(pMsgKey, new Object[] {}, pLocale);
  }

  /**
   * Return the internal metadata resource bundle providing access to localized
   * metadata.
   */
  public LocalizationSupport getLocalizationSupport()
  {
    return mLocalizationSupport;
  }

  /**
   * Add a RefDef to the metamodel.
   * 
   * @param pName name of the reference definition
   * @param pType type of the reference definition
   * @param pFromClass the class declaring the reference definition
   * @param pToClass the referenced class of the reference definition
   * @param pFromRoleName the role name of the Reference seen from the declaring
   *        class
   * @param pToRoleName the role name of the Reference seen from the referenced
   *        class
   * @param pDelBehavior the deletion behavior of the reference definition
   * @param pMsgKeyForLabelFrom key to the message property of the localized
   *        label from the 'from' reference definition's perspective.
   * @param pMsgKeyForLabelTo key to the message property of the localized label
   *        from the 'to' reference definition's perspective.
   * 
   * @return the created RefDef
   */
  public RefDef addRefDef(String pName, RefDef.RefType pType, Class<?> pFromClass,
      Class<?> pToClass, String pFromRoleName, String pToRoleName,
      RefDef.RefDelBehavior pDelBehavior, String pMsgKeyForLabelFrom,
      String pMsgKeyForLabelTo)
  {
    // Check 2 classes exist in metamodel
    RefDef refDef = null;
    // Both classes must have been added with addClass first, since the per-class maps written
    // below are created there.
    if (!getManagedClasses().contains(pFromClass))
    {
      throw new MDClassNotFoundException(pFromClass.getName());
    }
    if (!getManagedClasses().contains(pToClass))
    {
      throw new MDClassNotFoundException(pToClass.getName());
    }

    // Register the reference on both the declaring and the referenced class
    refDef = new RefDef(this, pName, pType, pFromClass, pToClass, pFromRoleName,
        pToRoleName, pDelBehavior, pMsgKeyForLabelFrom, pMsgKeyForLabelTo);

    // Names form one global namespace: a second RefDef with the same name replaces the first in
    // this map, while the per-class maps of other classes keep the old one. mReferencedRefDefs is
    // keyed by the declaring class and mReferencingRefDefs by the target.
    mRefDefs.put(pName, refDef);
    mReferencedRefDefs.get(pFromClass).put(pName, refDef);
    mReferencingRefDefs.get(pToClass).put(pName, refDef);
    return refDef;
  }

  /**
   * Create a PropDef.
   * 
   * @param pOwnerClass the owner class of the property definition
   * @param pPropName name of the property
   * @param pLogicalTypeName name of the type of the property
   * @param pMsgKeyForLabel key to the message property of the localized
   *        property label
   * @param pMsgKeyForDescription key to the message property of the localized
   *        property description
   */
  public PropDef addPropDef(Class<?> pOwnerClass, String pPropName,
      String pLogicalTypeName, String pMsgKeyForLabel,
      String pMsgKeyForDescription)
  {
    PropDef propDef = null;
    if (!getManagedClasses().contains(pOwnerClass))
    {
      throw new MDClassNotFoundException(pOwnerClass.getName());
    }

    // The type must already be registered with addTypeDef; otherwise MDTypeNotFoundException is
    // thrown before anything is stored.
    TypeDef typedef = getTypeDef(pLogicalTypeName);
    propDef = new PropDef(this, pOwnerClass, pPropName, typedef,
        pMsgKeyForLabel, pMsgKeyForDescription);
    // A property with the same name on this class replaces the earlier one. The per-class map
    // exists because addClass created it.
    mPropDefs.get(pOwnerClass).put(pPropName, propDef);
    return propDef;
  }

  public TypeDef addTypeDef(String pTypeName, Class<?> pJavaType,
      Integer pToStrMaxLen)
  {
    TypeDef tdef = new TypeDef(pTypeName, pJavaType, pToStrMaxLen);
    mTypes.put(pTypeName, tdef);
    return tdef;
  }

  public TypeDef getTypeDef(String pTypeName)
  {
    TypeDef typeDef = mTypes.get(pTypeName);
    if (typeDef == null)
    {
      throw new MDTypeNotFoundException(pTypeName);
    }
    return typeDef;
  }

  public Collection<TypeDef> getTypeDefs()
  {
    // Live values view of the type map; later addTypeDef calls show up in it.
    return mTypes.values();
  }

  public IDDef createIDDef(Class<?> pOwnerClass)
  {
    IDDef idDef = null;
    if (!getManagedClasses().contains(pOwnerClass))
    {
      throw new MDClassNotFoundException(pOwnerClass.getName());
    }
    idDef = new IDDef(this, pOwnerClass);
    // A second call for the same class replaces the earlier IDDef.
    mIDDefs.put(pOwnerClass, idDef);
    return idDef;
  }

  /**
   * Add pClass an MetaModel class that will be managed by the ObjectManager.
   * 
   * @param pClass
   * @param pIsClassEditioned
   * @param pMsgKeyForLabel resource key for the class label
   * @param pMsgKeyForPluralLabel resource key for the class plural label
   * @param pMsgKeyForDescription resource key for the class description
   */
  public Class<?> addClass(Class<?> pClass, boolean pIsClassEditioned,
      String pMsgKeyForLabel, String pMsgKeyForPluralLabel, String pMsgKeyForDescription)
  {
    ClassDef classDef = new ClassDef(this, pClass, pIsClassEditioned,
        pMsgKeyForLabel, pMsgKeyForPluralLabel, pMsgKeyForDescription);
    mClassDefs.put(pClass, classDef);
    // Lookup is by simple name, so of two managed classes sharing one only the last added is
    // reachable through getManagedClassBySimpleName and getClassDef.
    mClassByName.put(pClass.getSimpleName(), pClass);
    // Re-adding a class replaces its ClassDef but keeps properties and references already
    // registered for it.
    if (!mPropDefs.containsKey(pClass))
    {
      mPropDefs.put(pClass, new HashMap<String, PropDef>());
    }
    if (!mReferencedRefDefs.containsKey(pClass))
    {
      mReferencedRefDefs.put(pClass, new HashMap<String, RefDef>());
    }
    if (!mReferencingRefDefs.containsKey(pClass))
    {
      mReferencingRefDefs.put(pClass, new HashMap<String, RefDef>());
    }
    return pClass;
  }

  /**
   * @return the Class managed by this MetaModel
   */
  public Set<Class<?>> getManagedClasses()
  {
    // This is a live key-set view of the class map: it reflects later addClass calls, and removing
    // from it removes the ClassDef too.
    return mClassDefs.keySet();
  }

  /**
   * @param pClass
   * @return true if the given class is edtioned in this metamodel.
   */
  public boolean isClassEditioned(Class<?> pClass)
  {
    ClassDef cd = mClassDefs.get(pClass);
    if (cd == null)
    {
      // Unmanaged classes throw MDClassNotFoundException rather than returning false.
      throw new MDClassNotFoundException(pClass.getName());
    }
    return cd.isEditioned();
  }

  /**
   * Return the resource bundle key for this class label.
   * 
   * @param pClass
   * @return the key of the message for the given class.
   */
  private String getClassMsgKeyForLabel(Class<?> pClass)
  {
    ClassDef cd = mClassDefs.get(pClass);
    if (cd == null)
    {
      throw new MDClassNotFoundException(pClass.getName());
    }
    return cd.getMsgKeyForLabel();
  }

  /**
   * @param pClass
   * @param pLocale
   * @return Return the string used to label this class in the given Locale.
   */
  public String getClassLabel(Class<?> pClass, Locale pLocale)
  {
    return getMsgString(getClassMsgKeyForLabel(pClass), pLocale);
  }

  /**
   * Return the resource bundle key for this class plural label.
   * 
   * @param pClass
   * @return the key of the message for the given class.
   */
  private String getClassMsgKeyForPluralLabel(Class<?> pClass)
  {
    ClassDef cd = mClassDefs.get(pClass);
    if (cd == null)
    {
      throw new MDClassNotFoundException(pClass.getName());
    }
    return cd.getMsgKeyForPluralLabel();
  }

  /**
   * @param pClass
   * @param pLocale
   * @return Return the string used to plural label this class in the given Locale.
   */
  public String getClassPluralLabel(Class<?> pClass, Locale pLocale)
  {
    return getMsgString(getClassMsgKeyForPluralLabel(pClass), pLocale);
  }

  /**
   * Return the resource bundle key for this class description.
   * 
   * @param pClass - the class 
   * @return the key of the message for the given class.
   */
  private String getClassMsgKeyForDescription(Class<?> pClass)
  {
    ClassDef cd = mClassDefs.get(pClass);
    if (cd == null)
    {
      throw new MDClassNotFoundException(pClass.getName());
    }
    return cd.getMsgKeyForDescription();
  }

  /**
   * @param pClass the class for which you want get the 
   * description
   * @param pLocale the localization of the returned description.
   * @return Return the description of this class in the given Locale.
   */
  public String getClassDescription(Class<?> pClass, Locale pLocale)
  {
    return getMsgString(getClassMsgKeyForDescription(pClass), pLocale);
  }

  /**
   * @param pClassSimpleName
   * @return ClassDef for the class with the given simple name.
   */
  public ClassDef getClassDef(String pClassSimpleName)
  {
    Class<?> clazz = getManagedClassBySimpleName(pClassSimpleName);
    if (clazz == null)
    {
      // Unknown simple names throw MDClassNotFoundException instead of returning null.
      throw new MDClassNotFoundException(pClassSimpleName);
    }
    return mClassDefs.get(clazz);
  }

  /**
   * @param pClass - the class for which you need the properties
   * @return PropDefs of the given class, including inherited ones.
   */
  public Collection<PropDef> getPropDefs(Class<?> pClass)
  {
    // The map is filled only by updatePostLoad; before that, or for an unmanaged class, this
    // throws NullPointerException.
    return mAllPropDefs.get(pClass).values();
  }

  /**
   * @return IDDef of the given class if defined, null otherwise, or if pClass is
   * not managed by this model.
   */
  public IDDef getIDDef(Class<?> pClass)
  {
    // No exception here: an unmanaged class or one without createIDDef yields null.
    return mIDDefs.get(pClass);
  }

  /**
   * @param pClass - the class for which you want the  references toward 
   * other classes
   * @return the RefDefs of the given class that have a reference toward
   * another class
   */
  public Set<RefDef> getReferencedClasses(Class<?> pClass)
  {
    return mReferencedClasses.get(pClass);
  }

  /**
   * @param pClass - the class for which you need the other 
   * classes referencing it.
   * @return the RefDefs that define a reference from another class
   * to the given class.
   */
  public Set<RefDef> getReferencingClasses(Class<?> pClass)
  {
    return mReferencingClasses.get(pClass);
  }

  /**
   * @return the mRefDefs
   */
  public Map<String, RefDef> getRefDefs()
  {
    // This is the internal map itself, so changes made through it alter the model.
    return mRefDefs;
  }

  /**
   * @param pRefName
   * @return the reference definition of the given name, or null if none.
   */
  public RefDef getRefDef(String pRefName)
  {
    return mRefDefs.get(pRefName);
  }

  /**
   * @param pOwnerClass
   * @param pPropertyName
   * @return the property definition of the given name in the given class.
   */
  public PropDef getPropDef(Class<?> pOwnerClass, String pPropertyName)
      throws MDPropertyNotFoundException
  {
    // Before updatePostLoad no class has an entry, so every lookup throws here.
    Map<String, PropDef> propDefForClass = mAllPropDefs.get(pOwnerClass);
    if (propDefForClass == null)
    {
      throw new MDPropertyNotFoundException(pPropertyName, pOwnerClass.getName());
    }
    PropDef propdef = propDefForClass.get(pPropertyName);
    if (propdef == null)
    {
      throw new MDPropertyNotFoundException(pPropertyName, pOwnerClass.getName());
    }
    return propdef;
  }

  /**
   * @param pEnumClass 
   * @param pLocale
   * @return the labels and descriptions of the values of the given enumeration.
   */
  public Map<Enum<?>, EnumValDef> getEnumValues(Class<? extends Enum<?>> pEnumClass,
      Locale pLocale)
  {
    if (!getManagedClasses().contains(pEnumClass))
    {
      throw new MDClassNotFoundException(pEnumClass.getName());
    }
    // A new map is built on each call. HashMap iteration does not follow declaration order.
    Map<Enum<?>, EnumValDef> ret = new HashMap<Enum<?>, EnumValDef>();
    for (Enum<?> enumConstant : pEnumClass.getEnumConstants())
    {
      // Keys combine the enum's simple name and constant name. Example: constant RED of enum Color
      // reads "Color_RED_EnumValLabel" and "Color_RED_EnumValDescription".
      String labelKey = pEnumClass.getSimpleName() + "_" + enumConstant.name()
          + "_EnumValLabel";
      String descKey = pEnumClass.getSimpleName() + "_" + enumConstant.name()
          + "_EnumValDescription";
      EnumValDef valDef = new EnumValDef(enumConstant, getMsgString(labelKey, pLocale),
          getMsgString(descKey, pLocale));
      ret.put(enumConstant, valDef);
    }
    return ret;
  }

  /**
   * @param pClass
   * @return true if the given class is managed as an enumeration.
   */
  public boolean isManagedEnum(Class<?> pClass)
  {
    // Both conditions are needed: the class must be managed and must be an enum.
    if (getManagedClasses().contains(pClass) && pClass.isEnum())
    {
      return true;
    }
    return false;
  }

  /**
   * Check that a given property is declared in is matching class or in one of the
   * inherited classes.
   * 
   * @param pOwnerClass the class in which the PropDef is accepted
   * @param pPropDef PropDef you currently check
   * @return true if the given pPropDef is properly defined in the owner class, or
   * one of its inherited classes
   */
  public boolean acceptsPropDef(Class<?> pOwnerClass, PropDef pPropDef)
  {
    // Throws MDPropertyNotFoundException when the name is unknown in the class rather than
    // returning false. Both owner classes must be managed and have ascendants computed for the
    // check below.
    PropDef actualPropDef = getPropDef(pOwnerClass, pPropDef.getName());

    // true if same names is owner class of actualPropDef or propDef is in one of
    // the ancestors of actualPropDef
    if (pPropDef.getName().equals(actualPropDef.getName())
        && (mClassAscendants.get(pPropDef.getOwnerClass()).contains(
            actualPropDef.getOwnerClass()) || mClassAscendants.get(
            actualPropDef.getOwnerClass()).contains(pPropDef.getOwnerClass())))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * @param pFromClass the class from which is defined the referenced RefDef 
   * @param pRefName the name of the refDef.
   * @return the Referenced Reference definition of the given name accepted in the 
   * given class (search only in the class and its ascendants).
   */
  public RefDef getReferencedRefDef(Class<?> pFromClass, String pRefName)
  {
    RefDef refDef = null;
    // The search goes from the class itself upward and stops at the first hit, so the nearest
    // declaring class wins, unlike property resolution. It needs updatePostLoad and a managed
    // class; otherwise the ascendant list is null.
    for (Class<?> ascendant : mClassAscendants.get(pFromClass))
    {
      if (mReferencedRefDefs.get(ascendant).containsKey(pRefName))
      {
        refDef = mReferencedRefDefs.get(ascendant).get(pRefName);
        break;
      }
    }
    if (refDef == null)
    {
      throw new MDReferenceNotFoundException(pRefName);
    }

    return refDef;
  }

  /**
   * @param pToClass
   * @param pRefName
   * @return the Referencing Reference definition of the given name accepted in the 
   * given class, or null if none.
   */
  public RefDef getReferencingRefDef(Class<?> pToClass, String pRefName)
  {
    RefDef refDef = null;
    // Same nearest-first search as getReferencedRefDef, but an unknown name yields null instead of
    // an exception.
    for (Class<?> ascendant : mClassAscendants.get(pToClass))
    {
      if (mReferencingRefDefs.get(ascendant).containsKey(pRefName))
      {
        refDef = mReferencingRefDefs.get(ascendant).get(pRefName);
        break;
      }
    }
    return refDef;
  }

  /**
   * Check that a given Reference is declared in is matching class or in one of
   * the inheritated classes.
   * 
   * @param pFromClass the class in which the RefDef is accepted
   * @param pRefDef RefDef to be checked
   * @return true if the given pRef is properly defined in the owner class, or one
   * of its inherited classes
   */
  public boolean acceptsReferencedRefDef(Class<?> pFromClass, RefDef pRefDef)
  {
    // An unknown name throws MDReferenceNotFoundException rather than returning false.
    RefDef actualRefDef = getReferencedRefDef(pFromClass, pRefDef.getRefName());

    if (pRefDef.equals(actualRefDef))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Check that a given Reference is declared in is matching class or in one of
   * the inheritated classes.
   * 
   * @param pToClass the class in which the RefDef is accepted
   * @param pRefDef RefDef to be checked
   * @return true if the given pRef is properly defined in the owner class, or one
   * of its inherited classes
   */
  public boolean acceptsReferencingRefDef(Class<?> pToClass, RefDef pRefDef)
  {
    RefDef actualRefDef = getReferencingRefDef(pToClass, pRefDef.getRefName());
    if (pRefDef.equals(actualRefDef))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Update metamodel informations including calculating data derived from initial
   * metadata.
   */
  public void updatePostLoad()
  {
    // Order matters: the reference and property steps read mClassAscendants, so ascendants must be
    // computed first. The derived maps are snapshots, so classes, properties or references added
    // afterwards are not reflected until this runs again.
    updateClassesAscendants();
    updateClassesDescendants();
    updateReferencingAndReferencedClasses();
    updateAllPropDefs();
  }

  /**
   * Update internal informations about classes ascendant classes ( and those
   * inherited from)
   */
  private void updateClassesAscendants()
  {
    for (Class<?> managedClass : getManagedClasses())
    {
      List<Class<?>> superClasses = new ArrayList<Class<?>>();
      // The list starts with the class itself, then its managed superclasses, nearest first;
      // unmanaged ones in between are skipped. Example: C extends B extends A with B unmanaged
      // gives [C, A].
      for (Class<?> currentClass = managedClass; currentClass != null; currentClass =
          currentClass.getSuperclass())
      {
        if (getManagedClasses().contains(currentClass))
        {
          superClasses.add(currentClass);
        }
      }
      mClassAscendants.put(managedClass, superClasses);
    }
  }

  /**
   * Update internal information about classes descendant classes ( and those
   * inherited by)
   */
  private void updateClassesDescendants()
  {
    for (Class<?> parentClass : getManagedClasses())
    {
      List<Class<?>> directDescendants = new ArrayList<Class<?>>();
      for (Class<?> childClass : getManagedClasses())
      {
        // The nearest managed superclass counts: the second entry of the ascendants. A managed
        // class whose direct superclass is unmanaged is therefore listed under its managed
        // grandparent.
        List<Class<?>> ascendants = mClassAscendants.get(childClass);
        if (ascendants.size() > 1 && ascendants.get(1) == parentClass)
        {
          directDescendants.add(childClass);
        }
      }
      mClassDirectDescendants.put(parentClass, directDescendants);

      List<Class<?>> allDescendants = new ArrayList<Class<?>>();
      allDescendants.add(parentClass);
      mClassDescendants.put(parentClass, allDescendants);
    }

    for (Class<?> ancestorClass : getManagedClasses())
    {
      updateAllDescendants(ancestorClass, null);
    }
  }

  /**
   * Update all descendants of a given class using the given descendant class
   * 
   * @param pAncestor the ancestor for which we want to find all descendants
   * @param pNextClass the class for which we want to check all direct descendants
   * or null to use the pAncestor
   */
  private void updateAllDescendants(Class<?> pAncestor, Class<?> pNextClass)
  {
    if (pNextClass == null)
    {
      for (Class<?> c : mClassDirectDescendants.get(pAncestor))
      {
        // Recursion runs before the add, so deeper classes land before their parent. Example: for
        // A with child B and grandchild C the list becomes [A, C, B]. Single inheritance keeps
        // each class from being added twice.
        updateAllDescendants(pAncestor, c);
        mClassDescendants.get(pAncestor).add(c);
      }
    }
    else
    {
      for (Class<?> c : mClassDirectDescendants.get(pNextClass))
      {
        updateAllDescendants(pAncestor, c);
        mClassDescendants.get(pAncestor).add(c);
      }
    }
  }

  /**
   * Update internal informations about which Classes have a reference toward a
   * class and whihc classes are referenced by a class.
   */
  private void updateReferencingAndReferencedClasses()
  {
    for (Class<?> currentClass : getManagedClasses())
    {
      mReferencingClasses.put(currentClass, new HashSet<RefDef>());
      for (Class<?> superClass : mClassAscendants.get(currentClass))
      {
        // References are inherited from every managed ascendant; the set keeps a RefDef reached
        // twice only once.
        Map<String, RefDef> referencingRefDefs = mReferencingRefDefs.get(superClass);
        if (referencingRefDefs != null)
        {
          for (RefDef referencingRefDef : referencingRefDefs.values())
          {
            mReferencingClasses.get(currentClass).add(referencingRefDef);
          }
        }
      }
      mReferencedClasses.put(currentClass, new HashSet<RefDef>());
      for (Class<?> superClass : mClassAscendants.get(currentClass))
      {
        Map<String, RefDef> referencedRefDefs = mReferencedRefDefs.get(superClass);
        if (referencedRefDefs != null)
        {
          for (RefDef referencedRefDef : referencedRefDefs.values())
          {
            mReferencedClasses.get(currentClass).add(referencedRefDef);
          }
        }
      }
    }
  }

  /**
   * Update internal informations about all properties of a class (including those
   * coming from inherirted/extended classes.
   */
  private void updateAllPropDefs()
  {
    for (Class<?> currentClass : getManagedClasses())
    {
      mAllPropDefs.put(currentClass, new HashMap<String, PropDef>());
      // from the child to the ascendants, record the resolved definition of each
      // declared property
      for (Class<?> ascendant : mClassAscendants.get(currentClass))
      {
        for (PropDef propdef : mPropDefs.get(ascendant).values())
        {
          // Resolving through getActualPropDef means an ancestor's declaration replaces a
          // same-named one on a subclass. Example: A declares "name" as pA and C extends A
          // declares "name" as pC; C's entry for "name" is pA.
          PropDef actualPropDef = getActualPropDef(ascendant, propdef.getName());
          mAllPropDefs.get(currentClass).put(propdef.getName(), actualPropDef);
        }
      }
    }
  }

  /**
   * Return the PropDef having this name, looking up the managed classes from
   * pClass to its root; the definition of the topmost class declaring it wins.
   * 
   * @param pClass the class for which we want the properties.
   * @param pPropName the name of the property
   * @return the PropDef with the given name, or null if none.
   */
  private PropDef getActualPropDef(Class<?> pClass, String pPropName)
  {
    PropDef propdef = null;
    // The walk covers every Java superclass and skips unmanaged ones. It does not stop at the
    // first match, so the topmost declaring class wins.
    for (Class<?> currentClass = pClass; currentClass != null; currentClass =
        currentClass.getSuperclass())
    {
      if (getManagedClasses().contains(currentClass)
          && mPropDefs.get(currentClass).containsKey(pPropName))
      {
        propdef = mPropDefs.get(currentClass).get(pPropName);
      }
    }
    return propdef;
  }

  /**
   * Return the list of recorded ascendant classes of the given class sorted in
   * order in the hierarchy (ascending inheritage).
   */
  public List<Class<?>> getClassAscendants(Class<?> pClass)
  {
    return mClassAscendants.get(pClass);
  }

  /**
   * @return the root class of a Managed class
   */
  public Class<?> getManagedRootClass(Class<?> pClass)
  {
    List<Class<?>> superClasses = getClassAscendants(pClass);
    // The ascendant list ends with the topmost managed class and always starts with pClass itself,
    // so it is never empty for a managed class after updatePostLoad.
    return superClasses.get(superClasses.size() - 1);
  }

  /**
   * Return the list of recorded descendant classes of the given class, including
   * the class itself.
   */
  public List<Class<?>> getClassDescendants(Class<?> pClass)
  {
    return mClassDescendants.get(pClass);
  }

  /**
   * @return the Class having at simple name the name given as argument, or null
   * if there is no such class in the metamodel.
   */
  public Class<?> getManagedClassBySimpleName(String pClassSimpleName)
  {
    return mClassByName.get(pClassSimpleName);
  }

  //
  // DUMP
  //
  public void dump()
  {
    for (Class<?> clazz : getManagedClasses())
    {
      System.out.println("----------------------------------------------");

      System.out.println("Class: " + clazz.getSimpleName());

      // Every managed class must have an IDDef and updatePostLoad must have run, or this throws
      // NullPointerException.
      System.out.println("ID: " + getIDDef(clazz).getPropDefs());

      System.out.println("Class Descendants: ");
      for (Class<?> descendant : getClassDescendants(clazz))
      {
        System.out.println("\t(" + descendant.getSuperclass().getSimpleName() + ") - "
            + descendant.getSimpleName());
      }

      System.out.println("----------------------------------------------");
      for (PropDef pdef : getPropDefs(clazz))
      {
        System.out.println("\t" + pdef);
      }

      // References toward other classes
      for (RefDef refdef : getReferencedClasses(clazz))
      {
        System.out.println("\t-> [" + refdef.getToClass().getSimpleName() + "]: ("
            + refdef.getFromClass().getSimpleName() + ") " + "<" + refdef + "> - "
            + refdef.getType());
      }

      // References from other classes
      for (RefDef refdef : getReferencingClasses(clazz))
      {
        System.out.println("\t<- [" + refdef.getFromClass().getSimpleName() + "]: ("
            + refdef.getToClass().getSimpleName() + ") " + "<" + refdef + "> - "
            + refdef.getType());
      }
    }
  }

  public IDValue buildSimpleIDValue(Class<?> pCurrentObjClass, Object pID)
  {
    IDDef idDef = getIDDef(pCurrentObjClass);
    Map<PropDef, Object> idValueProps = new HashMap<PropDef, Object>();
    // Exactly one ID property is expected. More throws here, and none makes iterator().next()
    // throw NoSuchElementException. The class must have an IDDef, since getIDDef returns null
    // otherwise.
    if (idDef.getPropDefs().size() > 1)
    {
      throw new RuntimeException("Composite id value not supported");
    }
    idValueProps.put(idDef.getPropDefs().iterator().next(), pID);
    return new IDValue(idValueProps);
  }

  public IDValue buildIDValueFromPropNameMap(Class<?> pCurrentObjClass,
      Map<String, Object> pPropVals)
  {
    IDDef idDef = getIDDef(pCurrentObjClass);
    Map<PropDef, Object> idValueProps = new HashMap<PropDef, Object>();
    for (PropDef def : idDef.getPropDefs())
    {
      // This uses containsKey, not a null check, so a key mapped to null counts as present and
      // null is stored. Entries that are not ID properties are ignored.
      if (!pPropVals.containsKey(def.getName()))
      {
        throw new RuntimeException("Missing value in propvals");
      }
      else
      {
        idValueProps.put(def, pPropVals.get(def.getName()));
      }
    }
    return new IDValue(idValueProps);
  }

  /**
   * Return an owner or ownership reference definition (pointing toward parent by
   * structure)
   */
  public RefDef getToParentRefDef(Class<? extends Object> pChildClazz)
  {
    RefDef refDef = null;
    Set<RefDef> refs = getReferencedClasses(pChildClazz);
    if (refs != null)
    {
      // Check for Owner reference
      for (RefDef ref : refs)
      {
        // The set is a HashSet, so with several ownership references the one returned is not
        // predictable. Returns null when there is none, or when the class has no entry because it
        // is unmanaged or updatePostLoad has not run.
        if (ref.getType() == RefDef.RefType.OWNERSHIP_PROP
            || ref.getType() == RefDef.RefType.OWNERSHIP_REF)
        {
          refDef = ref;
          break;
        }
      }
    }
    return refDef;
  }

  /**
   * Return the child collection ownership refdefs linked to this parent, sorted.
   */
  public List<RefDef> getToChildrenRefDefs(Class<? extends Object> pParentClazz)
  {
    List<RefDef> refDefs = new ArrayList<RefDef>();
    Set<RefDef> refs = getReferencingClasses(pParentClazz);
    if (refs != null)
    {
      for (RefDef refDef : refs)
      {
        if (refDef.getType() == RefDef.RefType.OWNERSHIP_PROP
            || refDef.getType() == RefDef.RefType.OWNERSHIP_REF)
        {
          refDefs.add(refDef);
        }
      }
      // Sorting gives a fixed order regardless of HashSet iteration. An empty list, never null, is
      // returned when nothing matches.
      Collections.sort(refDefs, new MetaModelHelper.OwnedRefDefComp());
    }
    return refDefs;
  }

  // //////////////////////////////////
  // Handle Accessors Helper methods
  // /////////////////////////////////

  /**
   * @return the PropDef handled by the given accessor or throw an
   *         MDPropertyNotFoundException if it doesn't exists.
   */
  public PropDef getPropDef(MdaPropertyHandle property)
  {
    return getPropDef(property.mdaSubjectClass(), property.mdaPropertyName());
  }

  /**
   * 
   * @param property
   * @param locale
   * @return the label of the given accessor in the given locale.
   */
  public String getLabel(MdaPropertyHandle property, Locale locale)
  {
    // getPropDef throws MDPropertyNotFoundException for an unknown property, so no null reaches
    // the key lookup.
    return getMsgString(getPropDef(property).getLabelMessageKey(), locale);
  }

  /**
   * 
   * @param property
   * @param locale
   * @return the description of the given accessor in the given locale.
   */
  public String getDescription(MdaPropertyHandle property, Locale locale)
  {
    return getMsgString(getPropDef(property).getDescriptionMessageKey(), locale);
  }

  /**
   * @return the RefDef handled by the given accessor or null if it doesn't
   *         exists.
   */
  public RefDef getRefDef(MdaReferenceHandle reference)
  {
    return getRefDef(reference.mdaReferenceName());  }

  /**
   * 
   * @param reference
   * @param locale
   * @return the labelTo of the given accessor in the given locale.
   */
  public String getLabelTo(MdaReferenceHandle reference, Locale locale)
  {
    // A reference name that was never registered makes getRefDef return null, and this then throws
    // NullPointerException.
    return getMsgString(getRefDef(reference).getLabelToMessageKey(), locale);
  }
  
  /**
   * 
   * @param reference
   * @param locale
   * @return the labelFrom of the given accessor in the given locale.
   */
  public String getLabelFrom(MdaReferenceHandle reference, Locale locale)
  {
    // Same precondition as getLabelTo: the reference name must be registered.
    return getMsgString(getRefDef(reference).getLabelFromMessageKey(), locale);  }
}
