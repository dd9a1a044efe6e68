package com.drarara.commons.mda.metadata;

import com.drarara.commons.mda.metadata.exception.MDValidationException;
import com.drarara.commons.mda.metadata.exception.MDValidationMessage;

import java.util.Locale;

/**
 * Définition d'une dépendance fonctionnelle entre deux attributs.
 */
public class FuncDepDef
{
  /** Metamodèle de rattachement. */
  private MetaModel mMetaModel;
  /** Définition de la référence d'origine. */
  private RefDef mRefDef;
  /** Constructeur de chemin depuis la classe 'toClass' de la reference. */
  private PathDef mToPath;
  /** Constructeur de chemin depuis la classe 'fromClass' de la reference. */
  private PathDef mFromPath;
  /** la clef de la description associée à la dépendance fonctionnelle. */
  private String mMsgKeyForDescription;

  /**
   * Construit une instance de {@link FuncDepDef}.
   *
   * @param pRefDef
   *          Définition de la référence d'origine.
   * @param pFromPath
   *          Constructeur de chemin depuis la classe 'fromClass' de la reference.
   * @param pToPath
   *          Constructeur de chemin depuis la classe 'toClass' de la reference.
   * @param pMsgKeyForDescription
   *          clef de message de la description de la dépendance fonctionnelle
   */
  FuncDepDef(RefDef pRefDef, PathDef pFromPath, PathDef pToPath, String pMsgKeyForDescription)
  {
    // pRefDef must be non-null. The metamodel comes from the reference, so the dependency always
    // shares the reference's metamodel.
    this.mMetaModel = pRefDef.getMetaModel();
    this.mRefDef = pRefDef;
    this.mMsgKeyForDescription = pMsgKeyForDescription;

    // Vérification de la validité du chemin depuis 'toClass'
    this.mToPath = pToPath;
    // The fields are assigned before each check, but a failed check throws out of the constructor,
    // so no instance with an invalid path is ever returned. The 'to' path must start in a class
    // related to the reference's target class in either direction of descent.
    if (!isInSameClassHierachy(this.mMetaModel, this.mRefDef.getToClass(), this.mToPath.getStartingClass()))
    {
      throw new MDValidationException(MDValidationMessage.funcDepInvalidPathStart(this.mRefDef.getRefName(),
        this.mToPath.getStartingClass().getName(), this.mRefDef.getToClass().getName()));
    }

    // Vérification de la validité du chemin depuis 'fromClass'
    this.mFromPath = pFromPath;
    // Same rule for the 'from' path, checked against the reference's source class; the 'to' path
    // has already passed by this point.
    if (!isInSameClassHierachy(this.mMetaModel, this.mRefDef.getFromClass(), this.mFromPath.getStartingClass()))
    {
      throw new MDValidationException(MDValidationMessage.funcDepInvalidPathStart(this.mRefDef.getRefName(),
        this.mFromPath.getStartingClass().getName(), this.mRefDef.getFromClass().getName()));
    }

    // Vérification que les chemins se terminent dans la même hiérarchie de classe
    if (!isInSameClassHierachy(this.mMetaModel, this.mToPath.getEndingClass(), this.mFromPath.getEndingClass()))
    {
      // Reached when the two paths end in unrelated classes; both paths appear in the message
      // through their toString.
      throw new MDValidationException(MDValidationMessage.funcDepInvalidPathEnds(this.mRefDef.getRefName(),
        this.mFromPath.toString(), this.mToPath.toString()));
    }

  }

  /**
   * Vérifie si deux classes sont dans une même hiérarchie (l'une est descendante de l'autre).
   *
   * @param pMetaModel
   *          Metamodèle
   * @param pClass1
   *          première classe
   * @param pClass2
   *          seconde classe
   * @return booléen indiquant si les deux classes sont dans une même hiérarchie.
   */
  static boolean isInSameClassHierachy(MetaModel pMetaModel, Class<?> pClass1, Class<?> pClass2)
  {
    // True when either class is among the other's descendants, so argument order does not matter.
    // Two identical classes pass only if getClassDescendants includes the class itself.
    if (!pMetaModel.getClassDescendants(pClass1).contains(pClass2)
      && !pMetaModel.getClassDescendants(pClass2).contains(pClass1))
    {
      return false;
    }
    return true;
  }

  /**
   * @return metamodèle de rattachement
   */
  public MetaModel getMetaModel()
  {
    return this.mMetaModel;
  }

  /**
   * @return Definition de la référence d'origine.
   */
  public RefDef getRefDef()
  {
    return this.mRefDef;
  }

  /**
   * @return Constructeur de chemin depuis la classe 'toClass' de la reference.
   */
  public PathDef getToPath()
  {
    return this.mToPath;
  }

  /**
   * @return Constructeur de chemin depuis la classe 'fromClass' de la reference.
   */
  public PathDef getFromPath()
  {
    return this.mFromPath;
  }

  /**
   * Retourne la description associée à cette dépendance fonctionnelle.
   * @param pLocale locale de la description
   *
   * @return description de la dépendance fonctionnelle.
   */
  public String getDescription(Locale pLocale)
  {
    // The text is looked up on every call from the stored key, so it follows the locale passed in.
    return this.mMetaModel.getMsgString(this.mMsgKeyForDescription, pLocale);
  }
}
