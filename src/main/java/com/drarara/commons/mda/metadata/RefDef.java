/*
 * Describes a named reference between two managed classes: its kind, its from and to classes, the
 * role name at each end, its delete behaviour and the message keys for the label of each end. The
 * role names feed the accessor names it builds, namely the candidates getter and the getter back
 * to the from end, and also their bean forms. Functional dependencies are attached through
 * addFuncDepDef and kept in a list the ref owns. Equality and the hash use only the ref name.
 */
package com.drarara.commons.mda.metadata;

import java.beans.Introspector;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RefDef {

    // ----------------------- Members
    // ------------------------------------------------------------------------------------------------------------
    private MetaModel mMetaModel;

    private String mRefName;

    private RefType mType;

    private Class<?> mFromClass;

    private Class<?> mToClass;

    private String mFromRoleName;

    private String mToRoleName;

    private RefDelBehavior mDelBehavior;

    private String labelFromMessageKey;

    private String labelToMessageKey;

    /**
     * Three kinds of link, ownership, mandatory and nullable, each come in a REF form and a PROP
     * form; the accessor-name methods branch on these.
     */
    public enum RefType {
        OWNERSHIP_REF, MANDATORY_REF, NULLABLE_REF, OWNERSHIP_PROP, MANDATORY_PROP, NULLABLE_PROP
    }

    public enum RefDelBehavior {
        VETO, CASCADE, SET_NULL
    }

    /**
     * Only addFuncDepDef adds to this list; getFuncDepDefs returns this same list, so changes made
     * by callers show here.
     */
    private List<FuncDepDef> mFuncDepDefs = new ArrayList<FuncDepDef>();

    /**
     * Starts false and changes only through its setter.
     */
    private boolean mRestrictedToFDsDomains = false;

    // ----------------------- Constructors
    // ----------------------------------------------------------------------------------------------------------
    RefDef(MetaModel pMetaModel, String pRefName, RefType pType, Class<?> pFromClass, Class<?> pToClass,
            String pFromRoleName, String pToRoleName, RefDelBehavior pDelBehavior, String pMsgKeyForLabelFrom,
            String pMsgKeyForLabelTo) {
        mMetaModel = pMetaModel;
        mRefName = pRefName;
        mType = pType;
        mFromClass = pFromClass;
        mToClass = pToClass;
        mFromRoleName = pFromRoleName;
        mToRoleName = pToRoleName;
        mDelBehavior = pDelBehavior;
        this.labelFromMessageKey = pMsgKeyForLabelFrom;
        this.labelToMessageKey = pMsgKeyForLabelTo;
    }

    // ----------------------- Getters & Setters
    // -------------------------------------------------------------------------------------------------
    public String getLabelFromMessageKey() {
        return labelFromMessageKey;
    }

    public String getLabelToMessageKey() {
        return labelToMessageKey;
    }

    public String getFromGetCandidatesMethodName() {
        // Only the mandatory and nullable kinds, in REF or PROP form, get a candidates getter; a
        // to-role of "Customer" gives "getCustomerCandidates", and both ownership kinds give null.
        if (mType.equals(RefType.MANDATORY_REF) || mType.equals(RefType.NULLABLE_REF)
                || mType.equals(RefType.MANDATORY_PROP) || mType.equals(RefType.NULLABLE_PROP)) {
            return "get" + mToRoleName + "Candidates";
        }

        return null;
    }

    public String getToGetFromMethodName() {
        // Both branches build the same name, so every RefType yields "get" plus the from-role, for
        // example "getOrder" for a from-role of "Order".
        if (mType.equals(RefType.OWNERSHIP_REF) || mType.equals(RefType.MANDATORY_REF)
                || mType.equals(RefType.NULLABLE_REF) || mType.equals(RefType.NULLABLE_REF)) {
            return "get" + mFromRoleName;
        }
        if (mType.equals(RefType.OWNERSHIP_PROP) || mType.equals(RefType.MANDATORY_PROP)
                || mType.equals(RefType.NULLABLE_PROP)) {
            return "get" + mFromRoleName;

        }
        return null;
    }

    public boolean isRestrictedToFDsDomains() {
        return mRestrictedToFDsDomains;
    }

    public void setRestrictedToFDsDomains(boolean pRestrictedToFDsDomains) {
        mRestrictedToFDsDomains = pRestrictedToFDsDomains;
    }

    public String getFromRoleName() {
        return mFromRoleName;
    }

    public String getToRoleName() {
        return mToRoleName;
    }

    public String getMsgKeyForLabelFrom() {
        return this.labelFromMessageKey;
    }

    public String getLabelFrom(Locale pLocale) {
        // The label comes from the metamodel's message lookup for the stored key and the locale.
        return mMetaModel.getMsgString(this.labelFromMessageKey, pLocale);
    }

    public String getMsgKeyForLabelTo() {
        return this.labelToMessageKey;
    }

    public String getLabelTo(Locale pLocale) {
        return mMetaModel.getMsgString(this.labelToMessageKey, pLocale);
    }

    public String getRefName() {
        return mRefName;
    }

    public RefType getType() {
        return mType;
    }

    public Class<?> getFromClass() {
        return mFromClass;
    }

    public Class<?> getToClass() {
        return mToClass;
    }

    public RefDelBehavior getDelBehavior() {
        return mDelBehavior;
    }

    @Deprecated
    public MetaModel getMetaModel() {
        return mMetaModel;
    }

    @Override
    public String toString() {
        return mRefName;
    }

    // ----------------------- Methods
    // -------------------------------------------------------------------------------------------------------------
    public FuncDepDef addFuncDepDef(PathDef pFromPath, PathDef pToPath, String pMsgKeyForDescription) {
        // The new dependency takes this ref as its owner and is appended in call order, with no
        // check for duplicates.
        FuncDepDef funcdep = new FuncDepDef(this, pFromPath, pToPath, pMsgKeyForDescription);
        mFuncDepDefs.add(funcdep);
        return funcdep;
    }

    public List<FuncDepDef> getFuncDepDefs() {
        return mFuncDepDefs;
    }

    public String getBeanToRefName() {
        // "Customer" becomes "customer"; a role that starts with two capitals is returned
        // unchanged.
        return Introspector.decapitalize(mToRoleName);
    }

    public String getBeanFromRefName() {
        return Introspector.decapitalize(mFromRoleName);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the ref name counts, so two refs with the same name are equal even if their classes
        // or kinds differ.
        result = prime * result + ((mRefName == null) ? 0 : mRefName.hashCode());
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
        RefDef other = (RefDef) obj;
        if (mRefName == null) {
            if (other.mRefName != null)
                return false;
        } else if (!mRefName.equals(other.mRefName))
            return false;
        return true;
    }

}
