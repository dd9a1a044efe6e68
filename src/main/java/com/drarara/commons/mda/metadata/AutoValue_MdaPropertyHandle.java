/*
 * Immutable value holding a subject class and a property name, built through
 * MdaPropertyHandle.create, with both values rejected when null. Equality, hashing and the text
 * form use just these two fields, so handles naming the same class and property are
 * interchangeable, for example as map keys.
 */
package com.drarara.commons.mda.metadata;

import com.drarara.commons.mda.domainsubject.IDomainSubject;

final class AutoValue_MdaPropertyHandle extends MdaPropertyHandle {

  private final Class<? extends IDomainSubject> mdaSubjectClass;

  private final String mdaPropertyName;

  AutoValue_MdaPropertyHandle(
      Class<? extends IDomainSubject> mdaSubjectClass,
      String mdaPropertyName) {
    // Checks run in field order, so a null class is reported before the name is examined.
    if (mdaSubjectClass == null) {
      throw new NullPointerException("Null mdaSubjectClass");
    }
    this.mdaSubjectClass = mdaSubjectClass;
    if (mdaPropertyName == null) {
      throw new NullPointerException("Null mdaPropertyName");
    }
    this.mdaPropertyName = mdaPropertyName;
  }

  @Override
  public Class<? extends IDomainSubject> mdaSubjectClass() {
    return mdaSubjectClass;
  }

  @Override
  public String mdaPropertyName() {
    return mdaPropertyName;
  }

  @Override
  public String toString() {
    return "MdaPropertyHandle{"
         + "mdaSubjectClass=" + mdaSubjectClass + ", "
         + "mdaPropertyName=" + mdaPropertyName
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Comparing through the accessors lets any MdaPropertyHandle subtype be equal, not only this
    // class.
    if (o instanceof MdaPropertyHandle) {
      MdaPropertyHandle that = (MdaPropertyHandle) o;
      return (this.mdaSubjectClass.equals(that.mdaSubjectClass()))
           && (this.mdaPropertyName.equals(that.mdaPropertyName()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starting from 1, each field is folded in by multiplying by 1000003 then XORing its hash; int
    // overflow simply wraps.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= mdaSubjectClass.hashCode();
    h$ *= 1000003;
    h$ ^= mdaPropertyName.hashCode();
    return h$;
  }

}
