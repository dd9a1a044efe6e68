/*
 * Describes one property of a managed class: its name, its type, its owner class and the message
 * keys for its label and description. Labels and descriptions are looked up through the metamodel
 * with a handle built from the owner and the name. Identity rests on the name plus the owner's
 * class name, while ordering uses only the decapitalized bean name.
 */
package com.drarara.commons.mda.metadata;

import com.drarara.commons.mda.domainsubject.IDomainSubject;

import java.beans.Introspector;
import java.util.Locale;

public class PropDef implements Comparable<PropDef> {

    // ------------------- Members
    // ---------------------------------------------------------------------------------------------------------------
    private final MetaModel metaModel;

    private final String name;

    private final TypeDef propType;

    private final String labelMessageKey;

    private final String descriptionMessageKey;

    private final Class<?> ownerClass;

    // ------------------- Constructors
    // -------------------------------------------------------------------------------------------------------
    PropDef(MetaModel pMetaModel, Class<?> pOwnerClass, String pName, TypeDef pPropType, String labelMessageKey,
            String descriptionMessageKey) {
        this.metaModel = pMetaModel;
        this.ownerClass = pOwnerClass;
        this.name = pName;
        this.propType = pPropType;
        this.labelMessageKey = labelMessageKey;
        this.descriptionMessageKey = descriptionMessageKey;
    }

    // ------------------- Methods
    // ------------------------------------------------------------------------------------------------------------
    public String getLabel(Locale pLocale) {
        // The owner class is cast to a domain-subject type so that a property handle can be built;
        // the metamodel resolves the text for the locale from that handle, not from
        // labelMessageKey.
        return metaModel.getLabel(MdaPropertyHandle.create((Class<? extends IDomainSubject>) ownerClass, name), pLocale);
    }

    public String getLabelMessageKey() {
        return labelMessageKey;
    }

    public String getDescription(Locale pLocale) {
        return metaModel.getDescription(MdaPropertyHandle.create((Class<? extends IDomainSubject>) ownerClass, name), pLocale);
    }

    public String getDescriptionMessageKey() {
        return descriptionMessageKey;
    }

    @Deprecated
    public MetaModel getMetaModel() {
        return metaModel;
    }

    public Class<?> getOwnerClass() {
        return ownerClass;
    }

    public String getName() {
        return name;
    }

    public String getBeanPropName() {
        // Introspector.decapitalize lowers only the first letter, unless the first two letters are
        // both upper case, so "FirstName" becomes "firstName" while "URL" stays "URL".
        return Introspector.decapitalize(name);
    }

    public TypeDef getPropType() {
        return propType;
    }

    @Override
    public String toString() {
        return ownerClass.getSimpleName() + "." + name;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (name == null ? 0 : name.hashCode());
        // Hashes the owner's class name rather than the Class object, which matches equals: two
        // Class objects with the same name give equal PropDefs.
        result = prime * result + (ownerClass == null ? 0 : ownerClass.getName().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PropDef other = (PropDef) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (ownerClass == null) {
            if (other.ownerClass != null)
                return false;
        } else if (!ownerClass.getName().equals(other.ownerClass.getName()))
            return false;
        return true;
    }

    @Override
    public int compareTo(PropDef o) {
        // The owner class is ignored here, so same-named properties of different classes compare
        // as 0 even though equals tells them apart.
        return getBeanPropName().compareTo(o.getBeanPropName());
    }

}
