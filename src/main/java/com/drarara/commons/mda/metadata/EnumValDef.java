package com.drarara.commons.mda.metadata;

/**
 * Classe représentant une définition de valeur énumérée domaine, c'est-à-dire libellé de la valeur et éventuelle
 * description.
  * <ul>
  * <li>le libellé
  * <li>la description
  * </ul>
 */
public class EnumValDef
{
  /** Valeur enumérée. */
  private Enum<?> mValue;
  /** Libellé de la valeur */
  private String mLabel;
  /** Description associée. */
  private String mDescription;

  /** Constructeur. */
  EnumValDef(Enum<?> pValue, String pLabel, String pDescription)
  {
    // No argument is checked. A null value makes toString throw NullPointerException, while a null
    // label or description is simply returned.
    this.mValue = pValue;
    this.mLabel = pLabel;
    this.mDescription = pDescription;
  }
  
  /**
   * Retourne le libellé de la valeur.
   * 
   * @return libellé de la valeur
   */
  public String getLabel()
  {
    return this.mLabel;
  }

  /**
   * Retourne la description associée à cette valeur.
   *
   * @return description de la valeur.
   */
  public String getDescription()
  {
    return this.mDescription;
  }
  
  public Enum<?> getValue() {
    return this.mValue;
  }
  
  /** {@inheritDoc} */
  @Override
  public String toString()
  {
    // Shows only the enum constant, not its label or description.
    return "EnumValDef: " + this.mValue.toString();
  }
}
