/*
 * Models a navigation path through the metamodel: a starting class followed by an ordered chain of
 * references, each hop going from its from-class to its to-class. Every constructor that receives
 * data fills the three fields and then calls validate, which walks the chain in order and rejects
 * a hop that does not connect to the class reached so far. getEndingClass and toString read the
 * same chain and fall back to the starting class when it holds no hops.
 */
package com.drarara.commons.mda.metadata;

import com.drarara.commons.mda.metadata.exception.MDValidationException;
import com.drarara.commons.mda.metadata.exception.MDValidationMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PathDef {

    // ---------------------- Members
    // -----------------------------------------------------------------------------------------------------------------------
    private Class<?> mStartingClass;

    /**
     * Ordered hops; it is empty for a single-class path, so that path starts and ends on the same
     * class.
     */
    private List<RefDef> mRefPath;

    private MetaModel mMetaModel;

    // ---------------------- Constructors
    // -----------------------------------------------------------------------------------------------------------------
    public PathDef(ClassDef pSingleClassPath) {
        mMetaModel = pSingleClassPath.getMetaModel();
        mStartingClass = pSingleClassPath.getManagedClass();
        mRefPath = new ArrayList<RefDef>();
        validate();
    }

    public PathDef(MetaModel pMetaModel, Class<?> pStartingClass) {
        mMetaModel = pMetaModel;
        mStartingClass = pStartingClass;
        mRefPath = new ArrayList<RefDef>();
        validate();
    }

    /**
     * The starting class and the metamodel come from the first reference; with no references, no
     * field is assigned and validate is not called.
     */
    public PathDef(RefDef... pOrderedRefPath) {
        RefDef first = null;
        if (pOrderedRefPath.length > 0) {
            first = pOrderedRefPath[0];
            mMetaModel = first.getMetaModel();
            mStartingClass = first.getFromClass();
            // Arrays.asList wraps the caller's array in a fixed-size list, so adding through
            // getRefPath throws UnsupportedOperationException and later writes to the array show
            // through.
            mRefPath = Arrays.asList(pOrderedRefPath);
            validate();
        }
    }

    public PathDef(MetaModel pMetaModel, String... pOrderedRefPath) {
        RefDef first = null;
        if (pOrderedRefPath.length > 0) {
            mRefPath = new ArrayList<RefDef>(pOrderedRefPath.length);
            for (String refName : pOrderedRefPath) {
                // Each name is resolved through the given metamodel, and an unknown name ends
                // construction with a RuntimeException before the starting class is set.
                RefDef refDef = pMetaModel.getRefDef(refName);
                if (refDef == null) {
                    throw new RuntimeException("Invalid refdef " + refName);
                }
                mRefPath.add(refDef);
            }
            first = mRefPath.get(0);
            // The metamodel kept is the one the first resolved reference reports, not the
            // parameter.
            mMetaModel = first.getMetaModel();
            mStartingClass = first.getFromClass();
            validate();
        }
    }

    // ---------------------- Getters & Setters
    // --------------------------------------------------------------------------------------------------------
    public Class<?> getStartingClass() {
        return mStartingClass;
    }

    public Class<?> getEndingClass() {

        if (mRefPath.size() > 0) {
            // The last hop's to-class is where the path ends, so Order -> lines -> Line ends on
            // Line.
            return mRefPath.get(mRefPath.size() - 1).getToClass();
        }
        return mStartingClass;
    }

    public List<RefDef> getRefPath() {
        return mRefPath;
    }

    // ---------------------- Methods
    // ---------------------------------------------------------------------------------------------------------------------
    private void validate() {

        // Tracks the class the path has reached so far, moving on to each hop's to-class once that
        // hop passes.
        Class<?> currentClass = mStartingClass;
        for (RefDef currentRefDef : mRefPath) {

            Class<?> fromClass = currentRefDef.getFromClass();
            Class<?> toClass = currentRefDef.getToClass();
            // We must check that either :
            // - the current starting point is a descendant of the FROM class,
            // - or the FROM class is a descendant of the starting point (could be because of ownership hierarchy)
            if (!mMetaModel.getClassDescendants(fromClass).contains(currentClass)
                    && !mMetaModel.getClassDescendants(currentClass).contains(fromClass)) {
                throw new MDValidationException(MDValidationMessage.invalidPath(currentClass.getName(),
                        currentRefDef.getRefName(), fromClass.getName()));
            }
            currentClass = toClass;
        }
    }

    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer();
        // One hop gives "[Start: Order]/[Order]/<lines>/[Line]/[End: Line]"; no hops give "[Start:
        // Order]/[End: Order]".
        buff.append("[Start: ").append(this.getStartingClass().getSimpleName()).append("]/");
        for (RefDef rd : this.getRefPath()) {
            buff.append("[").append(rd.getFromClass().getSimpleName()).append("]/<").append(rd.getRefName())
                    .append(">/[").append(rd.getToClass().getSimpleName()).append("]/");
        }
        buff.append("[End: ").append(this.getEndingClass().getSimpleName()).append("]");
        return buff.toString();
    }

}
