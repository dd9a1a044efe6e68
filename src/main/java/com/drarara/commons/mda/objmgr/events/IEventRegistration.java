/*
 * Marker interface with no members, implemented by the package's registration classes.
 */
package com.drarara.commons.mda.objmgr.events;

interface IEventRegistration {
}
