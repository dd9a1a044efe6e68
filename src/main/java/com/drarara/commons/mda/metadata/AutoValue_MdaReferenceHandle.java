/*
 * Immutable value holding one non-null reference name; equals accepts any MdaReferenceHandle whose
 * name matches, and hashCode derives from that name alone.
 */
package com.drarara.commons.mda.metadata;

final class AutoValue_MdaReferenceHandle extends MdaReferenceHandle {

  private final String mdaReferenceName;

  AutoValue_MdaReferenceHandle(
      String mdaReferenceName) {
    // Rejecting null here lets equals and hashCode dereference the field unchecked.
    if (mdaReferenceName == null) {
      throw new NullPointerException("Null mdaReferenceName");
    }
    this.mdaReferenceName = mdaReferenceName;
  }

  @Override
  public String mdaReferenceName() {
    return mdaReferenceName;
  }

  @Override
  public String toString() {
    return "MdaReferenceHandle{"
         + "mdaReferenceName=" + mdaReferenceName
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof MdaReferenceHandle) {
      MdaReferenceHandle that = (MdaReferenceHandle) o;
      return this.mdaReferenceName.equals(that.mdaReferenceName());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    // 1 times 1000003, then XOR with the name's hash; a name hashing to 0 gives 1000003.
    h$ *= 1000003;
    h$ ^= mdaReferenceName.hashCode();
    return h$;
  }

}
