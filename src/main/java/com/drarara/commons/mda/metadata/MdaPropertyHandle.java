package com.drarara.commons.mda.metadata;

import com.google.auto.value.AutoValue;
import com.drarara.commons.mda.domainsubject.IDomainSubject;

/**
 * Used as a handle referencing a property in a MDA Subject.
 */
@AutoValue
public abstract class MdaPropertyHandle {
    public abstract Class<? extends IDomainSubject> mdaSubjectClass();

    public abstract String mdaPropertyName();

    /**
     * Both arguments must be non-null. A handle with an equal class and name is equal, so handles
     * work as map keys.
     */
    public static MdaPropertyHandle create(Class<? extends IDomainSubject> mdaSubjectClass, String mdaPropertyName) {
        return new AutoValue_MdaPropertyHandle(mdaSubjectClass, mdaPropertyName);
    }
}
