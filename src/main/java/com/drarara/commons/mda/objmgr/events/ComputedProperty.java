package com.drarara.commons.mda.objmgr.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation can be used to indicate which are the dependencies of a computed property for an event.
 */
@Retention (RetentionPolicy.RUNTIME)
@Target ( {ElementType.METHOD})
public @interface ComputedProperty {
	// Read through reflection at runtime; an empty array makes the property count as not computed.
	String[] dependencies ();
}
