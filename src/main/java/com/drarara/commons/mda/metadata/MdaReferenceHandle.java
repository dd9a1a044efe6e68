package com.drarara.commons.mda.metadata;

import com.google.auto.value.AutoValue;

/**
 * Used as a handle to reference a reference role (as defined in Hub MDA metamodel).<br/>
 *  
 * A reference handle must always be used along a Subject class when referencing a 
 * reference in a MDA Subject.
 */
@AutoValue
public abstract class MdaReferenceHandle {
    
    /** 
     * @return name of the MDA role.
     */
    public abstract String mdaReferenceName();

    /** 
     * Creates a reference handle.
     * @param mdaReferenceName name of the referenced role 
     */
    public static MdaReferenceHandle create(String mdaReferenceName) {
        // The handle holds only the role name, so roles with the same name on different subjects
        // give indistinguishable handles.
        return new AutoValue_MdaReferenceHandle(mdaReferenceName);
    }
}
