package com.drarara.commons.mda.metadata;

import com.google.auto.value.AutoValue;

/**
 * Identifies a to-one reference of a subject class by its from role name.
 */
@AutoValue
public abstract class MdaReferenceToOneProperty {
    
    public abstract Class<?> mdaSubjectClass();
    
    public abstract String mdaFromName();
    
    public static MdaReferenceToOneProperty create(Class<?> mdaSubjectClass, 
                                                   String mdaFromRoleName) {
        // The mdaFromRoleName argument becomes mdaFromName. A null argument throws
        // NullPointerException.
        return new AutoValue_MdaReferenceToOneProperty(mdaSubjectClass, mdaFromRoleName);
    }
}
