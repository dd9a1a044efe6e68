/*
 * Exercises the domain manager of a fresh MDAContext with the example domain. The first test
 * registers the domain and follows a program's lookups: from a domain ID or class to metadata,
 * from a RealmID to a realm, and on to a work-unit manager, a work unit and a validation context.
 * The second covers unknown domain IDs, a second registration of the same classes, and
 * unregistering.
 */
package com.drarara.commons.mda.core;

import com.drarara.commons.mda.MDAContext;
import com.drarara.commons.mda.example.ExampleDatabase;
import com.drarara.commons.mda.example.ExampleDomain;
import com.drarara.commons.mda.example.ExampleDomainMetadata;
import com.drarara.commons.mda.example.Folder;
import com.drarara.commons.mda.example.Report;
import com.drarara.commons.mda.validation.Scope;
import com.drarara.commons.mda.workunit.IWorkUnit;
import com.drarara.commons.mda.workunit.WorkUnitMgr;
import com.drarara.commons.validation.ValidationContext;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The example domain registered in a context, its metadata, realms, work-unit managers and
 * validation contexts looked up as a user's program does.
 */
class MDADomainManagerTest {

	/**
	 * A new domain for each test, since JUnit makes a new test instance per test method; this
	 * constructor registers under the ID "example".
	 */
	private final ExampleDomain mDomain = new ExampleDomain(ExampleDatabase.dataSource());

	@Test
	void registersTheDomainAndHandsOutRealmsAndWorkUnits() {
		MDAContext context = new MDAContext();
		// A newly constructed context is the one instance() returns, so this test works with that
		// context's manager.
		assertSame(context, MDAContext.instance());
		MDADomainManager manager = context.getDomainManager();
		manager.registerDomain(mDomain);

		assertSame(mDomain.getDomainMetaData(), manager.getMetadata("example"));
		// a subclass is managed too
		assertSame(mDomain.getDomainMetaData(), manager.getMetadata(Report.class));
		assertEquals("example", manager.getDomainID(Folder.class));
		// A class that no registered domain manages yields null, not an exception.
		assertNull(manager.getMetadata(String.class));

		RealmID realmID = new RealmID("example", "main");
		IMDARealm realm = manager.getRealm(realmID);
		// Realms are cached per RealmID: an equal but distinct ID returns the same realm, while
		// another realm name in the same domain gets a different one.
		assertSame(realm, manager.getRealm(new RealmID("example", "main")));
		assertEquals(realmID, realm.getRealmID());
		assertNotSame(realm, manager.getRealm(new RealmID("example", "other")));

		WorkUnitMgr wum = manager.createWorkUnitMgr(realmID);
		assertSame(mDomain.getDomainMetaData(), wum.getDomainMetaData());
		// The work unit belongs to the realm its manager was created for; the user name plays no
		// part in the assertions.
		IWorkUnit wu = wum.createWorkUnit("alice");
		assertEquals(realmID, wu.getRealmID());
		assertInstanceOf(ValidationContext.class, manager.createValidationContext(wu.getObjMgr(), List.of(Scope.FULL)));
	}

	@Test
	void unknownDomainsAndClassesOfAnotherDomain() {
		MDADomainManager manager = new MDAContext().getDomainManager();
		manager.registerDomain(mDomain);
		assertThrows(NoSuchDomainException.class, () -> manager.getRealm(new RealmID("nope", "main")));
		assertThrows(NoSuchDomainException.class, () -> manager.createWorkUnitMgr(new RealmID("nope", "main")));
		// Realm, work-unit manager and realm factory lookups by an unregistered domain ID all
		// throw NoSuchDomainException.
		assertThrows(NoSuchDomainException.class, () -> manager.getRealmFactory("nope"));

		// the same classes under another ID are refused, and the first domain keeps them
		ExampleDomain other = new ExampleDomain("other", new ExampleDomainMetadata(false), ExampleDatabase.dataSource());
		RuntimeException e = assertThrows(RuntimeException.class, () -> manager.registerDomain(other));
		// The message is "Duplicate Class " followed by Class.toString(), which itself begins with
		// "class ", hence the doubled word.
		assertTrue(e.getMessage().startsWith("Duplicate Class class com.drarara.commons.mda.example."), e.getMessage());
		assertNull(manager.getMetadata("other"));
		assertEquals("example", manager.getDomainID(Folder.class));

		manager.unregisterDomain("example");
		// Unregistering releases the domain's classes, which is why the other domain can then be
		// registered with them.
		assertNull(manager.getDomainID(Folder.class));
		assertThrows(NoSuchDomainException.class, () -> manager.getDomain("example"));
		manager.registerDomain(other);
		assertEquals("other", manager.getDomainID(Report.class));
	}
}
