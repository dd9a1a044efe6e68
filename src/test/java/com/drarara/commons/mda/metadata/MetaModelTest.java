/*
 * Exercises the example metamodel from ExampleModel.createMetaModel through its public queries:
 * class hierarchy, owner and children references, inherited properties, ID values, functional
 * dependencies, and labels and descriptions in English and French. Other tests check which types
 * are length-validatable and the exception type and exact message for unknown classes, properties,
 * references and types. They also check that malformed paths and functional dependencies are
 * refused and nothing is added. JUnit creates a new test instance per method, so each test gets
 * its own metamodel from the field initializer.
 */
package com.drarara.commons.mda.metadata;

import com.drarara.commons.mda.example.DocStatus;
import com.drarara.commons.mda.example.Document;
import com.drarara.commons.mda.example.ExampleModel;
import com.drarara.commons.mda.example.Folder;
import com.drarara.commons.mda.example.Person;
import com.drarara.commons.mda.example.Report;
import com.drarara.commons.mda.metadata.exception.MDClassNotFoundException;
import com.drarara.commons.mda.metadata.exception.MDPropertyNotFoundException;
import com.drarara.commons.mda.metadata.exception.MDReferenceNotFoundException;
import com.drarara.commons.mda.metadata.exception.MDTypeNotFoundException;
import com.drarara.commons.mda.metadata.exception.MDValidationException;
import com.drarara.commons.mda.objmgr.IDValue;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A metamodel defined and queried as a user's program does.
 */
class MetaModelTest {

	private final MetaModel mMetaModel = ExampleModel.createMetaModel();

	@Test
	void definesAndQueriesTheExampleDomain() {
		// hierarchy
		assertEquals(List.of(Report.class, Document.class), mMetaModel.getClassAscendants(Report.class));
		// Descendants start from the class itself, so Document precedes its subclass Report, the
		// reverse of the ascendant list above.
		assertEquals(List.of(Document.class, Report.class), mMetaModel.getClassDescendants(Document.class));
		// The managed root of Report is Document, the top of its hierarchy, not Report itself.
		assertEquals(Document.class, mMetaModel.getManagedRootClass(Report.class));
		// owner and children references, inherited by the subclass
		assertEquals(ExampleModel.FOLDER_DOCUMENTS, mMetaModel.getToParentRefDef(Report.class).getRefName());
		// Folder is a root class, so it has no reference to a parent and the lookup returns null.
		assertNull(mMetaModel.getToParentRefDef(Folder.class));
		assertEquals(List.of(mMetaModel.getRefDef(ExampleModel.FOLDER_DOCUMENTS)),
				mMetaModel.getToChildrenRefDefs(Folder.class));
		// The bean name on the "from" side is "documents", matching Folder.getDocuments.
		assertEquals("documents", mMetaModel.getRefDef(ExampleModel.FOLDER_DOCUMENTS).getBeanFromRefName());
		// properties, inherited ones included, and IDs
		assertEquals(mMetaModel.getPropDef(Document.class, "Name"), mMetaModel.getPropDef(Report.class, "Name"));
		assertEquals("Summary", mMetaModel.getPropDef(Report.class, "Summary").getName());
		UUID uuid = UUID.randomUUID();
		// The ID value built for Report is keyed by the INTERNAL_ID definition looked up on
		// Document, which Report inherits, and holds the given UUID.
		IDValue id = mMetaModel.buildSimpleIDValue(Report.class, uuid);
		assertEquals(uuid, id.getIdPropValues().get(mMetaModel.getPropDef(Document.class, ExampleModel.INTERNAL_ID)));
		// a path and the functional dependency on the reviewer
		FuncDepDef funcDep = mMetaModel.getRefDef(ExampleModel.DOCUMENT_REVIEWER).getFuncDepDefs().get(0);
		// The dependency runs from a path ending at Folder to a path starting at Person; its
		// French description below states the rule it encodes.
		assertEquals(Folder.class, funcDep.getFromPath().getEndingClass());
		assertEquals(Person.class, funcDep.getToPath().getStartingClass());

		// labels and descriptions from the caller's bundle, in two locales
		assertEquals("Folder", mMetaModel.getClassLabel(Folder.class, Locale.ENGLISH));
		assertEquals("Dossier", mMetaModel.getClassLabel(Folder.class, Locale.FRENCH));
		assertEquals("Dossiers", mMetaModel.getClassPluralLabel(Folder.class, Locale.FRENCH));
		assertEquals("A document with a summary", mMetaModel.getClassDescription(Report.class, Locale.ENGLISH));
		assertEquals("Nom", mMetaModel.getPropDef(Document.class, "Name").getLabel(Locale.FRENCH));
		assertEquals("The size in bytes", mMetaModel.getPropDef(Document.class, "Size").getDescription(Locale.ENGLISH));
		assertEquals("Publication date",
				mMetaModel.getLabel(MdaPropertyHandle.create(Report.class, "PublishedOn"), Locale.ENGLISH));
		// For FOLDER_DOCUMENTS the "from" label names the documents side and the "to" label names
		// the folder side.
		assertEquals("Documents", mMetaModel.getLabelFrom(MdaReferenceHandle.create(ExampleModel.FOLDER_DOCUMENTS), Locale.FRENCH));
		assertEquals("Dossier", mMetaModel.getLabelTo(MdaReferenceHandle.create(ExampleModel.FOLDER_DOCUMENTS), Locale.FRENCH));
		assertEquals("Reviewer", mMetaModel.getRefDef(ExampleModel.DOCUMENT_REVIEWER).getLabelTo(Locale.ENGLISH));
		assertEquals("Brouillon", mMetaModel.getEnumValues(DocStatus.class, Locale.FRENCH).get(DocStatus.DRAFT).getLabel());
		assertEquals("Open to readers",
				mMetaModel.getEnumValues(DocStatus.class, Locale.ENGLISH).get(DocStatus.PUBLISHED).getDescription());
		assertEquals("Le relecteur est membre du dossier du document", funcDep.getDescription(Locale.FRENCH));
	}

	@Test
	void onlyATypeWithALengthLimitIsLengthValidatable() {
		assertTrue(mMetaModel.getTypeDef("String").isLengthValidatable());
		assertFalse(mMetaModel.getTypeDef("Integer").isLengthValidatable());
	}

	@Test
	void unknownElementsThrowWithTheirMessage() {
		MDClassNotFoundException unknownClass = assertThrows(MDClassNotFoundException.class,
				() -> mMetaModel.getClassLabel(String.class, Locale.ENGLISH));
		// Messages are compared exactly, so rewording any not-found message breaks this test.
		assertEquals("The class java.lang.String is not defined in the metamodel.", unknownClass.getMessage());
		MDPropertyNotFoundException unknownProp = assertThrows(MDPropertyNotFoundException.class,
				() -> mMetaModel.getPropDef(MdaPropertyHandle.create(Folder.class, "Size")));
		assertEquals("The property Size is not defined for the class " + Folder.class.getName() + ".",
				unknownProp.getMessage());
		MDReferenceNotFoundException unknownRef = assertThrows(MDReferenceNotFoundException.class,
				() -> mMetaModel.getReferencedRefDef(Folder.class, ExampleModel.DOCUMENT_AUTHOR));
		assertEquals("The reference DocumentAuthor is not defined in the metamodel.", unknownRef.getMessage());
		MDTypeNotFoundException unknownType = assertThrows(MDTypeNotFoundException.class,
				() -> mMetaModel.addPropDef(Folder.class, "Colour", "Colour", null, null));
		assertEquals("The type Colour is not defined in the metamodel.", unknownType.getMessage());
		assertTrue(assertThrows(MDClassNotFoundException.class, () -> mMetaModel.createIDDef(String.class))
				.getMessage().contains("java.lang.String"));
	}

	@Test
	void invalidPathsAndFunctionalDependenciesAreRefused() {
		// The same RefDef is used for every attempt, so the final check can confirm that no
		// refused dependency was added to it.
		RefDef author = mMetaModel.getRefDef(ExampleModel.DOCUMENT_AUTHOR);
		// the "to" path must start in the hierarchy of the referenced class (Person)
		MDValidationException badStart = assertThrows(MDValidationException.class,
				() -> author.addFuncDepDef(new PathDef(mMetaModel, ExampleModel.FOLDER_DOCUMENTS),
						new PathDef(mMetaModel, ExampleModel.FOLDER_DOCUMENTS), null));
		// Only the message prefix is checked; the second argument is the text shown if the
		// assertion fails.
		assertTrue(badStart.getMessage().startsWith("Invalid functional dependency on the reference DocumentAuthor"),
				badStart.getMessage());
		// both paths must end in one hierarchy: Document -> Folder against Person (no reference)
		assertThrows(MDValidationException.class,
				() -> author.addFuncDepDef(new PathDef(mMetaModel, ExampleModel.FOLDER_DOCUMENTS),
						new PathDef(mMetaModel, Person.class), null));
		// a path whose second reference does not start where the first ends
		MDValidationException badPath = assertThrows(MDValidationException.class,
				() -> new PathDef(mMetaModel, ExampleModel.FOLDER_DOCUMENTS, ExampleModel.DOCUMENT_AUTHOR));
		// The PathDef constructor validates immediately, so a bad path throws before it can be
		// used in a dependency.
		assertTrue(badPath.getMessage().startsWith("Invalid path"), badPath.getMessage());
		// nothing refused was added
		assertTrue(author.getFuncDepDefs().isEmpty());
	}
}
