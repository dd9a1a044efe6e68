/*
 * Holds a named type, its Java class and an optional maximum string length, which decides whether
 * length checks apply.
 */
package com.drarara.commons.mda.metadata;

public class TypeDef {

    private String mTypeName;

    private Class<?> mJavaType;

    private Integer mToStrMaxLen;

    TypeDef(String pTypeName, Class<?> pJavaType, Integer pToStrMaxLen) {
        mTypeName = pTypeName;
        mJavaType = pJavaType;
        mToStrMaxLen = pToStrMaxLen;
    }

    public String getTypeName() {
        return mTypeName;
    }

    public Class<?> getJavaType() {
        return mJavaType;
    }

    public Integer getToStrMaxLen() {
        return mToStrMaxLen;
    }

    /**
     * Only a positive limit counts as validatable; a null limit does not.
     */
    public boolean isLengthValidatable() {
        // A limit of 0 or -1 also yields false.
        if (mToStrMaxLen != null && mToStrMaxLen > 0) {
            return true;
        }
        return false;
    }
}
