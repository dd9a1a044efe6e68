package com.drarara.commons.mda.objmgr.events;

/**
 * This interface defines the method to be implemented to provide dependency information on any property.
 * <p/>
 * A computed (a.k.a. derived in UML) property is a property built upon other properties.<br/>
 * For instance if an object has 2 persisted properties "firstname" and "lastname" it may have a property "fullname" that does not appear as a persisted property.<br/>
 * The fullname can be computed using getFullname() return firstname + " " + lastname;<br/>
 * <br/>
 * When a user observes the fullname property, the observer should be notified when first name or last name is changed.<br/>
 * Inserting into the getFullname() a listener registration on the firstname and lastname properties of the pojo would be anti-pattern, as pojos should not be listeners.<br/>
 * <br/>
 * That's where this interface comes in: The dependency provider allows the pojo to indicate there is a computed property, without programmatic listener registration.
 */
public interface IComputedPropertyDependencyProvider {

    /**
     * Zero-length, so callers cannot alter this one shared instance. Return it rather than null,
     * since AnnotationDependencyProvider reads the result's length without a null check. Test for
     * no dependencies by length, not identity, because an annotation's own empty array means the
     * same.
     */
    static final String[] NO_DEPENDENCIES = new String[] {};

    /**
     * Indicates whether a property is a computed/derived property or not.
     *
     * @param pClass an object class
     * @param pPropertyName the name of the property
     * @return true if the property is a computed property
     */
    boolean isComputedProperty(final Class<?> pClass, final String pPropertyName);

    /**
     * Returns the property dependencies for a given property.
     *
     * @param pClass an object class
     * @param pPropertyName the name of the property
     * @return the list of property names as an array of string, or {@link IComputedPropertyDependencyProvider#NO_DEPENDENCIES} when there is no dependency
     */
    String[] getDependencies(final Class<?> pClass, final String pPropertyName);
}
