/*
 * Immutable pair of a subject class and a from-role name that identifies a to-one reference,
 * created by MdaReferenceToOneProperty.create, with both values required to be non-null. equals
 * and hashCode cover both fields, so two instances naming the same class and role compare equal.
 */
package com.drarara.commons.mda.metadata;

final class AutoValue_MdaReferenceToOneProperty extends MdaReferenceToOneProperty {

  /**
   * Unlike MdaPropertyHandle, this field is not restricted to domain subject types.
   */
  private final Class<?> mdaSubjectClass;

  private final String mdaFromName;

  AutoValue_MdaReferenceToOneProperty(
      Class<?> mdaSubjectClass,
      String mdaFromName) {
    if (mdaSubjectClass == null) {
      throw new NullPointerException("Null mdaSubjectClass");
    }
    this.mdaSubjectClass = mdaSubjectClass;
    if (mdaFromName == null) {
      throw new NullPointerException("Null mdaFromName");
    }
    this.mdaFromName = mdaFromName;
  }

  @Override
  public Class<?> mdaSubjectClass() {
    return mdaSubjectClass;
  }

  @Override
  public String mdaFromName() {
    return mdaFromName;
  }

  @Override
  public String toString() {
    return "MdaReferenceToOneProperty{"
         + "mdaSubjectClass=" + mdaSubjectClass + ", "
         + "mdaFromName=" + mdaFromName
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof MdaReferenceToOneProperty) {
      MdaReferenceToOneProperty that = (MdaReferenceToOneProperty) o;
      // Class equality is by identity, so the exact same Class object is required.
      return (this.mdaSubjectClass.equals(that.mdaSubjectClass()))
           && (this.mdaFromName.equals(that.mdaFromName()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Same scheme as MdaPropertyHandle: seed 1, then multiply by 1000003 and XOR each field's hash
    // in turn.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= mdaSubjectClass.hashCode();
    h$ *= 1000003;
    h$ ^= mdaFromName.hashCode();
    return h$;
  }

}
