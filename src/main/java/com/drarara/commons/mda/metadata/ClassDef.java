package com.drarara.commons.mda.metadata;

/**
 * Classe représentant une définition de classe dans un modèle.
 */
public class ClassDef
{
  private MetaModel mMetaModel;
  private Class<?> mClass;
  /** Indique si la classe est sous contrôle d'édition. */
  private boolean mEditioned = false;

  /**
   * These fields hold message keys, not the displayed text.
   */
  private String mMsgKeyForLabel;
  private String mMsgKeyForPluralLabel;
  private String mMsgKeyForDescription;

  /**
   * Construit une instance de {@link ClassDef}.
   *
   * @param pMetaModel
   *          metamodèle de rattachement
   * @param pClass
   *          classe référencée
   * @param pEditioned
   *          indique si la classe est sous contrôle d'édition
   * @param pMsgKeyForLabel
   *          cle de message du libellé de la classe
   * @param pMsgKeyForPluralLabel
   *          cle de message du pluriel de la classe
   * @param pMsgKeyForDescription
   *          cle de message de la description de la classe
   */
  ClassDef(MetaModel pMetaModel, Class<?> pClass, boolean pEditioned,
    String pMsgKeyForLabel, String pMsgKeyForPluralLabel, String pMsgKeyForDescription)
  {
    // No argument is checked: a null metamodel, class or key is stored as given. No setter exists,
    // so these values stay fixed for the object's life.
    this.mMetaModel = pMetaModel;
    this.mClass = pClass;
    this.mEditioned = pEditioned;
    this.mMsgKeyForLabel = pMsgKeyForLabel;
    this.mMsgKeyForPluralLabel = pMsgKeyForPluralLabel;
    this.mMsgKeyForDescription = pMsgKeyForDescription;
  }

  /**
   * Retourne le metamodèle de rattachement.
   *
   * @return metamodèle
   */
  public MetaModel getMetaModel()
  {
    return this.mMetaModel;
  }

  /**
   * Retourne la classe référencée.
   * 
   * @return classe référencée.
   */
  public Class<?> getManagedClass()
  {
    return this.mClass;
  }

  /**
   * Indique si la classe est sous contrôle d'édition.
   */
  public boolean isEditioned()
  {
    return this.mEditioned;
  }
  
  /**
   * Retourne la clef du libellé associé à la classe.
   *
   * @return la clef du libellé associé à la classe
   */
  String getMsgKeyForLabel()
  {
    // Package-private, so only classes of this package read the raw key.
    return this.mMsgKeyForLabel;
  }

  /**
   * Retourne la clef du pluriel associé à la classe.
   *
   * @return la clef du pluriel associé à la classe
   */
  String getMsgKeyForPluralLabel()
  {
    return this.mMsgKeyForPluralLabel;
  }

  /**
   * Retourne la clef de la description associée à la classe.
   *
   * @return la clef de la description associée à la classe
   */
  String getMsgKeyForDescription()
  {
    return this.mMsgKeyForDescription;
  }

}
