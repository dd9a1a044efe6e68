/*
 * Runs each shipped validator through a ValidationCrawlerService on example objects that break its
 * rule and on objects that pass. The check helper builds a fresh registry per call, applies a
 * Consumer that registers only the validators under test, crawls one object with a monitor that
 * never cancels, and returns the sorted severity and text of each message. All tests share one
 * in-memory object manager, a folder, the person Ann and the document Spec. Several assertions
 * depend on changes made earlier in the same test.
 */
package com.drarara.commons.mda.validation.validators;

import com.drarara.commons.mda.core.RealmID;
import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.example.Document;
import com.drarara.commons.mda.example.ExampleModel;
import com.drarara.commons.mda.example.Folder;
import com.drarara.commons.mda.example.Person;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.objmgr.ObjMgr;
import com.drarara.commons.mda.objmgr.inmem.InMemoryDataProvider;
import com.drarara.commons.mda.validation.ValidationCrawlerService;
import com.drarara.commons.mda.validation.ValidationRegistry;
import com.drarara.commons.util.progress.ISemProgressMonitor;
import com.drarara.commons.validation.ValidationContext;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import static com.drarara.commons.mda.validation.MdaPropertyValidationTarget.mdaProperty;
import static com.drarara.commons.mda.validation.MdaReferenceValidationTarget.mdaReference;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules of the shipped validators, each on data that breaks it and on data that passes.
 */
class ValidatorsTest {

	private final MetaModel mMetaModel = ExampleModel.createMetaModel();

	private final ObjMgr mObjMgr = new ObjMgr(mMetaModel, new InMemoryDataProvider(mMetaModel), false,
			new RealmID("example", "test"));

	/**
	 * These fields are initialized in declaration order, and person and document read mObjMgr and
	 * mFolder, so the manager and the folder must be declared before Ann and Spec.
	 */
	private final Folder mFolder = new Folder(mObjMgr);

	private final Person mAnn = person("Ann");

	private final Document mSpec = document("Spec");

	@Test
	void mandatoryAndRecommendedProperties() {
		// A configured instance can be registered in place of a class. With setUseWarning(true),
		// the mandatory rule reports a WARNING instead of an ERROR.
		MandatoryPropValidator warning = new MandatoryPropValidator();
		warning.setUseWarning(true);
		Consumer<ValidationRegistry> rules = r -> {
			r.registerValidator(mdaProperty(Person.class, "Name"), MandatoryPropValidator.class);
			r.registerValidator(mdaProperty(Person.class, "Email"), warning);
			r.registerValidator(mdaProperty(Person.class, "Email"), RecommendedNotNullValidator.class);
		};
		// person("") has an empty name and no e-mail. The empty name is treated as unset, which
		// gives the ERROR. The e-mail gets one WARNING from the configured instance and an
		// identical one from RecommendedNotNullValidator. Messages use the metamodel's labels, so
		// Email appears as E-mail.
		assertEquals(List.of("ERROR Name is mandatory.", "WARNING E-mail should be set.",
				"WARNING E-mail should be set."), check(person(""), rules));
		// a blank string counts as set
		mAnn.setEmail(" ");
		assertEquals(List.of(), check(mAnn, rules));
	}

	@Test
	void mandatoryRecommendedAndUsedReferences() {
		Consumer<ValidationRegistry> docRules = r -> {
			r.registerValidator(mdaReference(Document.class, ExampleModel.DOCUMENT_AUTHOR), MandatoryRefValidator.class);
			r.registerValidator(mdaReference(Document.class, ExampleModel.DOCUMENT_REVIEWER),
					RecommendedRefValidator.class);
			r.registerValidator(mdaReference(Document.class, ExampleModel.DOCUMENT_REVIEWER),
					ValidateRefMatchesCandidatesValidator.class);
		};
		// Spec has no author and no reviewer. This gives the mandatory ERROR and the recommended
		// WARNING, while the candidates validator stays silent on an unset reviewer.
		assertEquals(List.of("ERROR Author is mandatory.", "WARNING Reviewer should be set."), check(mSpec, docRules));
		// the reviewer must be a member of the document's folder
		mSpec.setAuthor(mAnn);
		mSpec.setReviewer(mAnn);
		assertEquals(List.of("ERROR Person[Ann] is not one of the Persons allowed for Reviewer of Document[Spec]."),
				check(mSpec, docRules));
		// Moving Ann into the document's folder makes her a candidate reviewer. This also gives
		// mFolder a member, which the folder checks below rely on.
		mAnn.setHomeFolder(mFolder);
		assertEquals(List.of(), check(mSpec, docRules));

		Consumer<ValidationRegistry> folderRules = r -> {
			r.registerValidator(mdaReference(Folder.class, ExampleModel.FOLDER_DOCUMENTS),
					MandatoryChildrenRefValidator.class);
			r.registerValidator(mdaReference(Folder.class, ExampleModel.PERSON_FOLDER),
					RecommendedNotNullChildrenRefValidator.class);
			r.registerValidator(mdaReference(Person.class, ExampleModel.DOCUMENT_REVIEWER),
					ReferencedObjectUsedValidator.class);
		};
		Folder empty = new Folder(mObjMgr);
		empty.setName("Empty");
		// A new folder with no documents and no members breaks both child rules: the mandatory one
		// gives an ERROR, the recommended one a WARNING.
		assertEquals(List.of("ERROR Documents must contain at least one element.",
				"WARNING Members should contain at least one element."), check(empty, folderRules));
		assertEquals(List.of(), check(mFolder, folderRules));
		// Ann passes the usage rule because the reviewer reference of Spec points at her, while
		// Bob is referenced by nothing.
		assertEquals(List.of(), check(mAnn, folderRules));
		assertEquals(List.of("WARNING Bob is never used."), check(person("Bob"), folderRules));
	}

	@Test
	void stringLengthAndEmails() {
		Consumer<ValidationRegistry> rules = r -> {
			r.registerValidator(mdaProperty(Person.class, "Name"), StringPropLengthValidator.class);
			r.registerValidator(mdaProperty(Person.class, "Email"), EmailValidator.class);
		};
		// A 256-character name is one over the 255 limit. EmailValidator also rejects the unset
		// e-mail and shows it as 'null', together with the object's display name.
		assertEquals(List.of("ERROR E-mail of Person[" + "x".repeat(256) + "]: 'null' is not a valid email address.",
				"ERROR Name is longer than the maximum length of 255 characters."), check(person("x".repeat(256)), rules));
		mAnn.setEmail("ann@example.org");
		assertEquals(List.of(), check(mAnn, rules));
		mAnn.setEmail("ann@");
		assertEquals(List.of("ERROR E-mail of Person[Ann]: 'ann@' is not a valid email address."), check(mAnn, rules));

		Consumer<ValidationRegistry> listRules = r -> r.registerValidator(mdaProperty(Person.class, "Email"),
				EmailListValidator.class);
		// The list validator splits on commas and accepts a space after a comma. Each bad entry
		// gets its own message, and an unset value passes.
		mAnn.setEmail("ann@example.org, bob@example.org");
		assertEquals(List.of(), check(mAnn, listRules));
		mAnn.setEmail("ann@example.org,bob,carl@");
		assertEquals(List.of("ERROR E-mail of Person[Ann]: 'bob' is not a valid email address.",
				"ERROR E-mail of Person[Ann]: 'carl@' is not a valid email address."), check(mAnn, listRules));
		mAnn.setEmail(null);
		assertEquals(List.of(), check(mAnn, listRules));
	}

	@Test
	void logicalAndDatabaseNames() {
		Consumer<ValidationRegistry> mandatory = r -> {
			r.registerValidator(mdaProperty(Person.class, "Name"), LogicalObjectNameValidator.class);
			r.registerValidator(mdaProperty(Person.class, "Email"), DBObjectNameValidator.class);
		};
		Consumer<ValidationRegistry> optional = r -> {
			r.registerValidator(mdaProperty(Person.class, "Name"), OptionalLogicalObjectNameValidator.class);
			r.registerValidator(mdaProperty(Person.class, "Email"), OptionalDBObjectNameValidator.class);
		};
		Person p = person("");
		// The plain validators make an empty name or an unset e-mail mandatory, while the Optional
		// variants accept them.
		assertEquals(List.of("ERROR E-mail is mandatory.", "ERROR Name is mandatory."), check(p, mandatory));
		assertEquals(List.of(), check(p, optional));
		// A non-ASCII letter is accepted in a logical name, and an upper-case DB name with an
		// underscore passes.
		p.setName("Café_2");
		p.setEmail("CAFE_2");
		assertEquals(List.of(), check(p, mandatory));
		p.setName("2nd name");
		p.setEmail("Café_" + "x".repeat(26));
		// Café_ plus 26 x's is 31 characters, one over the DB-name limit of 30, and the same value
		// is also rejected as a DB object name. The name 2nd name is rejected as a logical name.
		assertEquals(List.of("ERROR E-mail is longer than the maximum length of 30 characters.",
				"ERROR E-mail: 'Café_xxxxxxxxxxxxxxxxxxxxxxxxxx' is not a valid database object name.",
				"ERROR Name: '2nd name' is not a valid name."), check(p, optional));
		// 129 characters is one over the logical-name limit of 128.
		p.setName("n".repeat(129));
		p.setEmail("CAFE_2");
		assertEquals(List.of("ERROR Name is longer than the maximum length of 128 characters."), check(p, mandatory));

		// the shipped word lists, compared without case
		assertTrue(ReservedNames.isReservedDBName("select"));
		assertTrue(ReservedNames.isReservedDBName("Table"));
		assertFalse(ReservedNames.isReservedDBName("DOCUMENT"));
		assertTrue(ReservedNames.isReservedSemQLName("where"));
		assertFalse(ReservedNames.isReservedSemQLName("Folder"));
	}

	@Test
	void unicityInTheOwner() {
		Document plan = document("Plan");
		Consumer<ValidationRegistry> rules = r -> {
			r.registerValidator(mdaProperty(Document.class, "Name"), NameUnicityInOwnerValidator.class);
			r.registerValidator(mdaProperty(Document.class, "Position"), PositionUnicityInOwnerValidator.class);
			r.registerValidator(mdaReference(Document.class, ExampleModel.DOCUMENT_AUTHOR),
					RefUnicityInOwnerValidator.class);
		};
		// Spec and plan first differ in name, position and author, so the check on plan passes.
		// Giving plan Spec's values then breaks all three unicity rules. The validators are
		// registered per call, so only plan is checked here.
		mSpec.setPosition(1);
		mSpec.setAuthor(mAnn);
		plan.setPosition(2);
		plan.setAuthor(person("Bob"));
		assertEquals(List.of(), check(plan, rules));
		plan.setName("Spec");
		plan.setPosition(1);
		plan.setAuthor(mAnn);
		assertEquals(List.of("ERROR Author: Person[Ann] is already referenced by another object.",
				"ERROR Name: the name 'Spec' is already used by another object.",
				"ERROR Position: the position 1 is already used by another object."), check(plan, rules));
		// the same name in another folder is no duplicate; an unset value is denied
		Folder other = new Folder(mObjMgr);
		Document elsewhere = new Document(mObjMgr, other);
		elsewhere.setName("Spec");
		// Elsewhere is alone in its folder, so its name passes. Position and author are unset, and
		// the unicity validators report them as mandatory.
		assertEquals(List.of("ERROR Author is mandatory.", "ERROR Position is mandatory."), check(elsewhere, rules));

		// without an owner, the value is unique among all objects of the class
		Consumer<ValidationRegistry> personRules = r -> r.registerValidator(mdaProperty(Person.class, "Email"),
				PropUnicityInOwnerValidator.class);
		mAnn.setEmail("ann@example.org");
		Person bob = person("Bob");
		bob.setEmail("bob@example.org");
		assertEquals(List.of(), check(bob, personRules));
		// Bob now has the e-mail Ann already holds, and Person has no owner, so the duplicate is
		// found among all persons.
		bob.setEmail("ann@example.org");
		assertEquals(List.of("ERROR E-mail: the value 'ann@example.org' is already used by another object."),
				check(bob, personRules));
	}

	/** Crawls the object with the validators that the registration adds; the report's texts, sorted. */
	private List<String> check(IDomainSubject pObject, Consumer<ValidationRegistry> pRegistration) {
		// A new registry on each call keeps the validators of one check out of the next.
		ValidationRegistry registry = new ValidationRegistry(mMetaModel);
		pRegistration.accept(registry);
		ValidationCrawlerService crawler = new ValidationCrawlerService(mMetaModel, registry, Locale.ENGLISH);
		// A plain ValidationContext is enough here, because every registered validator is checked
		// regardless of scope.
		crawler.validate(pObject, NO_MONITOR, new ValidationContext());
		return crawler.getValidationReport().getMessages().stream()
				.map(m -> m.getSeverity() + " " + m.getMessage(Locale.ENGLISH)).sorted().collect(Collectors.toList());
	}

	private Person person(String pName) {
		Person person = new Person(mObjMgr);
		person.setName(pName);
		return person;
	}

	private Document document(String pName) {
		// Every document is created in mFolder, so documents from this helper share one owner for
		// the unicity checks.
		Document document = new Document(mObjMgr, mFolder);
		document.setName(pName);
		return document;
	}

	/**
	 * Never cancels, so each crawl runs to the end.
	 */
	private static final ISemProgressMonitor NO_MONITOR = new ISemProgressMonitor() {
		public void beginJob(String pName, int pTotalWork) {
		}

		public void task(String pName) {
		}

		public void worked(int pWork) {
		}

		public void done() {
		}

		public boolean isCanceled() {
			return false;
		}
	};
}
