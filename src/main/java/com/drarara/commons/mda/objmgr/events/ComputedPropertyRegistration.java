/*
 * Wraps one PropertyListeningInfo as an event registration for a computed property. Its equality,
 * hash and text all come from that info, so two registrations built on equal infos are
 * interchangeable as keys.
 */
package com.drarara.commons.mda.objmgr.events;

public class ComputedPropertyRegistration implements IEventRegistration {

    private PropertyListeningInfo mPropertyListeningInfo;

    ComputedPropertyRegistration(PropertyListeningInfo pPropertyListeningInfo) {
        super();
        mPropertyListeningInfo = pPropertyListeningInfo;
    }

    PropertyListeningInfo getPropertyListeningInfo() {
        return mPropertyListeningInfo;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null info adds 0, so the hash is then 31 * 1 + 0 = 31.
        result = prime * result + (mPropertyListeningInfo == null ? 0 : mPropertyListeningInfo.hashCode());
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
        ComputedPropertyRegistration other = (ComputedPropertyRegistration) obj;
        // A null info equals only another null info; otherwise equality is delegated to
        // PropertyListeningInfo.equals.
        if (mPropertyListeningInfo == null) {
            if (other.mPropertyListeningInfo != null)
                return false;
        } else if (!mPropertyListeningInfo.equals(other.mPropertyListeningInfo))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Reads the object through the info's ObjectListeningInfo, so this needs a non-null info.
        return "ComputedPropertyReg" + mPropertyListeningInfo.getObjectListeningInfo().getObject() + "." + mPropertyListeningInfo.getPropertyName();
    }
}
