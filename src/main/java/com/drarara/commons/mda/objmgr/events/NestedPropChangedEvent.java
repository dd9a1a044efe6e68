package com.drarara.commons.mda.objmgr.events;

import java.util.Set;

/**
 * Class that represents an occurrence, an event generated upon a property value change.
 */
public final class NestedPropChangedEvent {
    /**
     * The enumeration of possible nature of change in a pojo.
     */
    public enum ChangeType {
        /** the property value changed */
        PROP_VALUE,
        /** the content of the collection changed */
        COLLECTION_CONTENT
    }

    private Object mObservedObject;

    private String mObservedPropertyName;

    private ChangeType mChangeType;

    /**
     * Null here may mean a collection event rather than a null property value, so check
     * getChangeType first.
     */
    private Object mObservedPropertyOldValue;

    private Object mObservedPropertyNewValue;

    /**
     * Both sets are kept as passed, not copied, so later changes the caller makes to them show in
     * the event.
     */
    private Set<?> mRemovals;

    private Set<?> mAdditions;

    /**
     * Private so that only the two factories build events. A PROP_VALUE event has null additions
     * and removals, and a COLLECTION_CONTENT event has null old and new values.
     */
    private NestedPropChangedEvent(final Object pObservedObject, final String pObservedPropertyName, final ChangeType pChangeType, final Object pObservedPropertyOldValue,
            final Object pObservedPropertyNewValue, Set<?> pAdditions, Set<?> pRemovals) {
        super();
        mObservedObject = pObservedObject;
        mObservedPropertyName = pObservedPropertyName;
        mChangeType = pChangeType;
        mObservedPropertyOldValue = pObservedPropertyOldValue;
        mObservedPropertyNewValue = pObservedPropertyNewValue;
        mRemovals = pRemovals;
        mAdditions = pAdditions;
    }

    /**
     * Returns the type of change that occurred in the pojo.
     * 
     * @return the type of change
     */
    public ChangeType getChangeType() {
        return mChangeType;
    }

    /**
     * Returns the pojo that was modified.
     * 
     * @return the observed object
     */
    public Object getObservedObject() {
        return mObservedObject;
    }

    /**
     * Returns the name of the property which value has changed.
     * 
     * @return the property name
     */
    public String getObservedPropertyName() {
        return mObservedPropertyName;
    }

    /**
     * Returns the old value of the property which has changed.
     * 
     * @return the old value of the property
     */
    public Object getObservedPropertyOldValue() {
        return mObservedPropertyOldValue;
    }

    /**
     * Returns the new value of the property which has changed.
     * 
     * @return the new value of the property
     */
    public Object getObservedPropertyNewValue() {
        return mObservedPropertyNewValue;
    }

    /**
     * Returns the values added to the collection of the property which has changed, or {@code null} for a property value change.
     *
     * @return the Set of added values
     */
    public Set<?> getAdditions() {
        return mAdditions;
    }

    /**
     * Returns the values removed from the collection of the property which has changed, or {@code null} for a property value change.
     *
     * @return the Set of removed values
     */
    public Set<?> getRemovals() {
        return mRemovals;
    }

    @Override
    public String toString() {
        // Change type, additions and removals are left out, so a collection event prints
        // NewValue=null and OldValue=null.
        return "NestedPropChangedEvent [ObservedObject=" + mObservedObject + ", ObservedPropertyName=" + mObservedPropertyName + ", NewValue=" + mObservedPropertyNewValue
                + ", OldValue=" + mObservedPropertyOldValue + "]";
    }

    /**
     * Static factory method used to create a property change event.
     * 
     * @param pObservedObject the pojo which property changed
     * @param pObservedProperty the name of the property that changed
     * @param pOldPropertyValue the old value of the property
     * @param pNewPropertyValue the new value of the property
     * @return a property changed event instance
     */
    public static NestedPropChangedEvent createPropertyChangedEvent(final Object pObservedObject, final String pObservedProperty, final Object pOldPropertyValue,
            final Object pNewPropertyValue) {
        // Listeners get null, not empty sets, from getAdditions and getRemovals on this event.
        return new NestedPropChangedEvent(pObservedObject, pObservedProperty, ChangeType.PROP_VALUE, pOldPropertyValue, pNewPropertyValue, null, null);
    }

    /**
     * Static factory method used to create a collection content change event.
     * 
     * @param pObservedObject the pojo which property' collection changed
     * @param pObservedProperty the name of the property that changed
     * @param pAdditions the values of the collection which were added
     * @param pRemovals the values of the collection which were removed
     * @return a property changed event instance
     */
    public static NestedPropChangedEvent createCollectionContentChangedEvent(final Object pObservedObject, final String pObservedProperty, Set<?> pAdditions,
            Set<?> pRemovals) {
        // Arguments go additions then removals, in the constructor's order, and the old and new
        // values stay null.
        return new NestedPropChangedEvent(pObservedObject, pObservedProperty, ChangeType.COLLECTION_CONTENT, null, null, pAdditions, pRemovals);
    }
}
