package com.drarara.commons.mda.metadata;

import com.drarara.commons.mda.metadata.exception.MDPropertyNotFoundException;

import java.util.HashSet;
import java.util.Set;

/** Propriété identifiante d'une classe. */
public class IDDef
{
  private MetaModel mMetaModel;
  private Class<?> mOwnerClass;
  /**
   * A set, so adding an equal PropDef twice keeps a single entry. The field is package-visible,
   * and code in this package can change it without the check in addPropDef.
   */
  Set<PropDef> mPropDefs = new HashSet<PropDef>();

  /**
   * Construit une instance de {@link IDDef}.
   *
   * @param pMetaModel
   *          Métamodèle de rattachement
   * @param pOwnerClass
   *          Classe propriétaire
   */
  public IDDef(MetaModel pMetaModel, Class<?> pOwnerClass)
  {
    this.mMetaModel = pMetaModel;
    this.mOwnerClass = pOwnerClass;
  }

  /**
   * Ajoute une propriété à la définition de cette identification.
   *
   * @param pPropDef
   *          Définition de propriété.
   */
  public void addPropDef(PropDef pPropDef)
  {
    // A property the metamodel does not accept for the owner class throws
    // MDPropertyNotFoundException, and nothing is added.
    if (!this.mMetaModel.acceptsPropDef(this.mOwnerClass, pPropDef))
    {
      throw new MDPropertyNotFoundException(pPropDef.getName(), this.mOwnerClass.getName());
    }

    this.mPropDefs.add(pPropDef);
  }

  /**
   * Retourne les définitions des propriétés composant cette identification.
   *
   * @return Ensemble des définions de propriétés composant cette identification.
   */
  public Set<PropDef> getPropDefs()
  {
    // Returns the live set, not a copy: a caller's changes alter this identification.
    return this.mPropDefs;
  }

  /**
   * @return Retourne Métamodèle de rattachement
   */
  public MetaModel getMetaModel()
  {
    return this.mMetaModel;
  }

  /**
   * @return Retourne Classe propriétaire
   */
  public Class<?> getOwnerClass()
  {
    return this.mOwnerClass;
  }
}
