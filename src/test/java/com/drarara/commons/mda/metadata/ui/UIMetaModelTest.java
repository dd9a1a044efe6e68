/*
 * Builds a UI metamodel over a fresh example metamodel, with labels from a UI resource bundle
 * loaded through the test's class loader. It checks how components, sections, nav nodes, pages,
 * editors and actions are defined and queried. The main test also creates folders and documents in
 * an in-memory object manager, so a nav node's default sort comparator orders real children. Other
 * tests check that duplicate IDs and ill-fitting definitions throw and leave registries unchanged,
 * that forcing the enabled state keeps a component's concrete type, and that definitions sharing a
 * position are all kept.
 */
package com.drarara.commons.mda.metadata.ui;

import com.drarara.commons.mda.core.RealmID;
import com.drarara.commons.mda.example.DocStatus;
import com.drarara.commons.mda.example.Document;
import com.drarara.commons.mda.example.ExampleModel;
import com.drarara.commons.mda.example.Folder;
import com.drarara.commons.mda.example.Person;
import com.drarara.commons.mda.example.Report;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.exception.MDReferenceNotFoundException;
import com.drarara.commons.mda.metadata.exception.MDValidationException;
import com.drarara.commons.mda.metadata.ui.UINavNodeDef.Cardinality;
import com.drarara.commons.mda.objmgr.ObjMgr;
import com.drarara.commons.mda.objmgr.inmem.InMemoryDataProvider;
import com.drarara.commons.util.invocation.InvocationUtils;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A UI metamodel defined over the example metamodel and queried as a user's program does.
 */
class UIMetaModelTest {

	private static final String UI_BUNDLE = "com.drarara.commons.mda.metadata.ui.ExampleUIMessages";

	private final MetaModel mMetaModel = ExampleModel.createMetaModel();
	/**
	 * Field initializers run in order, so mMetaModel is already set when the UI metamodel is built
	 * on it.
	 */
	private final UIMetaModel mUIMetaModel = new UIMetaModel(mMetaModel, UI_BUNDLE, getClass().getClassLoader());

	/**
	 * Shortcut for addComponentDef with the fifth argument true and the last three null; tests
	 * needing an enabled expression and its dependencies call addComponentDef directly.
	 */
	private UIComponentDef component(String pID, String pType, String pClass, String pName) {
		return mUIMetaModel.addComponentDef(pID, pType, pClass, pName, true, null, null, null);
	}

	@Test
	void definesAndQueriesAUIMetaModel() {
		// components of several types: metamodel properties, a plain bean property, an enum, a reference
		UIComponentDef name = component("docName", "UITextBoxDef", "Document", "Name");
		// Its label and description are still resolved from a bundle, as the assertions on it
		// show.
		UIComponentDef displayName = component("docDisplayName", "UITextBoxDef", "Document", "displayName");
		UIComponentDef published = mUIMetaModel.addComponentDef("docPublished", "UICheckBoxDef", "Document",
				"Published", true, null, "status == 'DRAFT'", "status, name");
		UIEnumDef status = (UIEnumDef) component("docStatus", "UIEnumDef", "Document", "Status");
		UIRefPickerDef author = (UIRefPickerDef) component("docAuthor", "UIRefPickerDef", "Document",
				ExampleModel.DOCUMENT_AUTHOR);
		component("reportSummary", "UITextAreaDef", "Report", "Summary");
		// Bean names and types resolve against the class: the Name property becomes bean property
		// name of type String.
		assertEquals("name", name.getBeanPropName());
		assertEquals(String.class, name.getBeanPropType());
		assertEquals("Nom", name.getLabel(Locale.FRENCH));
		assertEquals("The name", name.getDescription(Locale.ENGLISH));
		assertEquals("Nom affich\u00e9", displayName.getLabel(Locale.FRENCH));
		assertEquals("The name shown in lists", displayName.getDescription(Locale.ENGLISH));
		assertEquals(Boolean.class, published.getBeanPropType());
		assertEquals("status == 'DRAFT'", published.getEnabledExpression());
		// The dependency string "status, name" is split at the comma and trimmed into two names.
		assertEquals(List.of("status", "name"), List.of(published.getEnabledDependencies()));
		assertEquals(DocStatus.class, status.getEnumClass());
		assertEquals("Brouillon", status.getEnumLabel(DocStatus.DRAFT, Locale.FRENCH));
		assertEquals(Document.class, author.getObjectClass());
		assertEquals("author", author.getBeanPropName());
		assertEquals(Person.class, author.getBeanPropType());
		// The candidates method name is built from the bean name author, giving
		// getAuthorCandidates.
		assertEquals("getAuthorCandidates", author.getCandidatesMethodName());
		assertEquals("Author", author.getLabel(Locale.ENGLISH));
		assertTrue(author.isNullable());
		// Lookup by ID returns the very instance that was added.
		assertSame(status, mUIMetaModel.getComponentDef("docStatus"));

		// a form and a table section; a superclass component fits a subclass section
		UISectionDef general = mUIMetaModel.addSectionDef("docGeneral", "UIFormSectionDef", "Report", true);
		UISectionDef table = mUIMetaModel.addSectionDef("folderDocs", "UITableSectionDef", "Document", false);
		mUIMetaModel.addSectionComponent("docGeneral", "docName");
		mUIMetaModel.addSectionComponent("docGeneral", "reportSummary");
		mUIMetaModel.addSectionComponent("folderDocs", "docName");
		mUIMetaModel.addSectionComponent("folderDocs", "docStatus");
		// A section's components come back in the order they were added.
		assertEquals(List.of("docName", "reportSummary"), ids(mUIMetaModel.getSectionComponents(general),
				UIComponentDef::getComponentID));
		assertTrue(general.isEditable());
		assertFalse(table.isEditable());
		assertEquals("G\u00e9n\u00e9ral", general.getLabel(Locale.FRENCH));
		assertEquals("Documents of the folder", table.getLabel(Locale.ENGLISH));

		// nav nodes: one along a reference, one through a children getter; per class they sort by position
		UINavNodeDef documents = mUIMetaModel.addNavNodeDef("folderDocuments", "Folder", ExampleModel.FOLDER_DOCUMENTS,
				1, false, true, "position, name desc", true);
		// This overload names the child class, getter and cardinality explicitly instead of
		// deriving them from a reference; position 0 puts it before the documents node at position
		// 1.
		UINavNodeDef members = mUIMetaModel.addNavNodeDef("folderMembers", "Folder", "Person", "getMembers",
				"ONE_TO_MANY", 0, true, false, null, false);
		assertEquals(Cardinality.ONE_TO_MANY, documents.getCardinality());
		assertEquals(Document.class, documents.getChildrenSuperClass());
		assertEquals("getDocuments", documents.getGetChildrenMethodName());
		assertEquals("documents", documents.getChildrenPropertyName());
		assertEquals("Documents", documents.getLabel(Locale.ENGLISH));
		assertEquals("members", members.getChildrenPropertyName());
		assertEquals("Membres", members.getLabel(Locale.FRENCH));
		assertTrue(documents.isSortedByDefault());
		assertFalse(members.isSortedByDefault());
		// Per-class nodes are ordered by position, so members (0) precede documents (1) even
		// though documents was added first.
		assertEquals(List.of(members, documents), List.copyOf(mUIMetaModel.getNavNodeDefs(Folder.class)));

		// the default sort orders a folder's real documents: position ascending, then name descending
		ObjMgr om = new ObjMgr(mMetaModel, new InMemoryDataProvider(mMetaModel), false, new RealmID("example", "test"));
		Folder folder = new Folder(om);
		// The documents are created out of name order, so the comparator, not creation order,
		// decides the result.
		document(om, folder, "b", 2);
		document(om, folder, "a", 1);
		document(om, folder, "c", 1);
		@SuppressWarnings("unchecked")
		List<Document> children = new ArrayList<Document>(
				InvocationUtils.getCollection(folder, documents.getGetChildrenMethodName()));
		// The comparator follows "position, name desc": a and c share position 1 and order by name
		// descending to c, a; b at position 2 comes last.
		children.sort(documents.getDefaultSortComparator());
		assertEquals(List.of("c", "a", "b"), ids(children, Document::getName));

		// form and table pages
		UIPageDef form = mUIMetaModel.addPageDef("folderForm", "UIFormPageDef", "Folder", null, null);
		// The nav node ID "ignored" does not appear on this form section, whose nav node is null
		// below, while folderDocs keeps the folderDocuments node.
		mUIMetaModel.addFormSection("folderForm", "docGeneral", "ignored", true);
		mUIMetaModel.addFormSection("folderForm", "folderDocs", "folderDocuments", false);
		UIPageDef tablePage = mUIMetaModel.addPageDef("docTable", "UITablePageDef", "Document", "folderDocs", null);
		// getFormPageDefs returns the class's single form page, the same object addPageDef
		// returned, and its sections keep insertion order.
		List<UIFormPageSection> formSections = mUIMetaModel.getFormPageSections(mUIMetaModel.getFormPageDefs(Folder.class));
		assertSame(form, mUIMetaModel.getFormPageDefs(Folder.class));
		assertEquals(List.of("docGeneral", "folderDocs"), ids(formSections, s -> s.getSectionDef().getSectionID()));
		assertNull(formSections.get(0).getNavNodeDef());
		assertSame(documents, formSections.get(1).getNavNodeDef());
		assertSame(table, mUIMetaModel.getTablePageDef(Document.class).getTableSectionDef());
		assertSame(tablePage, mUIMetaModel.getPageDef("docTable"));

		// an editor and actions, labels from the UI bundle
		mUIMetaModel.addEditorDef("Report", "reportEditor");
		assertEquals("reportEditor", mUIMetaModel.getEditorDef(Report.class).getEditorID());
		assertEquals("A document with a summary", mUIMetaModel.getEditorDef(Report.class).getDescription(Locale.ENGLISH));
		mUIMetaModel.addActionDef("publish", "example.PublishAction", "publish.png", 2, "docMenu", null, "docMenu");
		mUIMetaModel.addActionDef("archive", "example.ArchiveAction", null, 1);
		List<UIActionDef> actions = mUIMetaModel.getActionDefs();
		// Actions come back in the order they were added, not by position: publish (2) precedes
		// archive (1).
		assertEquals(List.of("publish", "archive"), ids(actions, UIActionDef::getActionID));
		assertEquals(Set.of("docMenu"), mUIMetaModel.getActionDef("publish").getDynamicMenuIDs());
		assertEquals("Publier", mUIMetaModel.getActionDef("publish").getLabel(Locale.FRENCH));
		assertEquals("Archive", mUIMetaModel.getActionDef("archive").getLabel(Locale.FRENCH));
		// getActionDefs hands out the model's own list, so sorting it in place changes what the
		// next getActionDefs call returns.
		Collections.sort(actions);
		assertEquals(List.of("archive", "publish"), ids(mUIMetaModel.getActionDefs(), UIActionDef::getActionID));
		assertEquals("example.ArchiveAction", mUIMetaModel.getActionDef("archive").getActionClassName());
	}

	@Test
	void duplicateIdsThrowAndRegisterNothing() {
		component("docName", "UITextBoxDef", "Document", "Name");
		mUIMetaModel.addSectionDef("docs", "UITableSectionDef", "Document", true);
		mUIMetaModel.addPageDef("docForm", "UIFormPageDef", "Document", null, null);
		mUIMetaModel.addPageDef("docTable", "UITablePageDef", "Document", "docs", null);
		// The nav node reuses the section ID docs without error, so nav node IDs are checked
		// separately from section IDs.
		UINavNodeDef node = mUIMetaModel.addNavNodeDef("docs", "Folder", ExampleModel.FOLDER_DOCUMENTS, 0, false,
				false, null, true);

		// Each duplicate throws a RuntimeException naming the kind and the ID; the counts at the
		// end show none of the rejected definitions was registered.
		assertEquals("Duplicate Component ID: docName", assertThrows(RuntimeException.class,
				() -> component("docName", "UITextAreaDef", "Report", "Summary")).getMessage());
		assertEquals("Duplicate Section ID: docs", assertThrows(RuntimeException.class,
				() -> mUIMetaModel.addSectionDef("docs", "UIFormSectionDef", "Person", true)).getMessage());
		assertEquals("Duplicate Page ID: docForm", assertThrows(RuntimeException.class,
				() -> mUIMetaModel.addPageDef("docForm", "UIFormPageDef", "Person", null, null)).getMessage());
		// Both nav node overloads reject the repeated ID docs, whatever class or reference is
		// given.
		assertThrows(RuntimeException.class,
				() -> mUIMetaModel.addNavNodeDef("docs", "Person", ExampleModel.DOCUMENT_AUTHOR, 1, false, false, null, true));
		assertThrows(RuntimeException.class,
				() -> mUIMetaModel.addNavNodeDef("docs", "Folder", "Person", "getMembers", "ONE_TO_MANY", 1, false, false, null, true));
		// one form page (form or custom) and one table page per class
		assertTrue(assertThrows(RuntimeException.class,
				() -> mUIMetaModel.addPageDef("docCustom", "UICustomPageDef", "Document", null, "example.Viewer"))
				.getMessage().startsWith("Duplicate form page definition for class Document"));
		assertTrue(assertThrows(RuntimeException.class,
				() -> mUIMetaModel.addPageDef("docTable2", "UITablePageDef", "Document", "docs", null))
				.getMessage().startsWith("Duplicate table page definition for class Document"));

		assertEquals(1, mUIMetaModel.getComponentDefs().size());
		assertEquals(1, mUIMetaModel.getSectionDefs().size());
		assertEquals(2, mUIMetaModel.getPageDefs().size());
		// Only the node from setup remains, and Person, which never got a node, yields null rather
		// than an empty collection.
		assertEquals(List.of(node), List.copyOf(mUIMetaModel.getNavNodeDefs()));
		assertNull(mUIMetaModel.getNavNodeDefs(Person.class));
	}

	@Test
	void definitionsThatDoNotFitTheMetaModelAreRefused() {
		// an enum component needs a managed enum property; a property ref picker a PROP reference
		assertThrows(RuntimeException.class, () -> component("docEnum", "UIEnumDef", "Document", "Name"));
		assertEquals("The reference DocumentAuthor is not a property reference.",
				assertThrows(MDValidationException.class,
						() -> component("docAuthorProp", "UIPropRefPickerDef", "Document", ExampleModel.DOCUMENT_AUTHOR))
						.getMessage());
		// An unknown component type name such as UISliderDef also throws.
		assertThrows(RuntimeException.class, () -> component("docX", "UISliderDef", "Document", "Size"));
		// The rejected enum component was never registered, so looking it up throws instead of
		// returning null.
		assertThrows(RuntimeException.class, () -> mUIMetaModel.getComponentDef("docEnum"));
		// a section takes only components of its class or a superclass
		component("reportSummary", "UITextAreaDef", "Report", "Summary");
		mUIMetaModel.addSectionDef("docGeneral", "UIFormSectionDef", "Document", true);
		// A Report component in a Document section is refused, and the failure carries a
		// ClassCastException as its cause.
		assertTrue(assertThrows(RuntimeException.class,
				() -> mUIMetaModel.addSectionComponent("docGeneral", "reportSummary")).getCause() instanceof ClassCastException);
		// a nav node needs a reference to its parent class
		assertThrows(MDReferenceNotFoundException.class, () -> mUIMetaModel.addNavNodeDef("folderAuthors", "Folder",
				ExampleModel.DOCUMENT_AUTHOR, 0, false, false, null, true));
		// a table page needs a table section; a table section on a form needs a nav node
		mUIMetaModel.addSectionDef("docs", "UITableSectionDef", "Document", true);
		// docGeneral is a form section, so a table page built on it is refused.
		assertThrows(RuntimeException.class,
				() -> mUIMetaModel.addPageDef("docTable", "UITablePageDef", "Document", "docGeneral", null));
		mUIMetaModel.addPageDef("folderForm", "UIFormPageDef", "Folder", null, null);
		// The unknown nav node ID makes the table section fail, which leaves the form page without
		// sections, so getFormPageSections returns null.
		assertThrows(RuntimeException.class, () -> mUIMetaModel.addFormSection("folderForm", "docs", "unknown", true));
		assertNull(mUIMetaModel.getFormPageSections(mUIMetaModel.getFormPageDefs(Folder.class)));
		// sections go on form pages only
		mUIMetaModel.addPageDef("docTable", "UITablePageDef", "Document", "docs", null);
		assertThrows(RuntimeException.class, () -> mUIMetaModel.addFormSection("docTable", "docGeneral", null, true));
	}

	@Test
	void forcingEnabledKeepsTheComponentType() {
		UIComponentDef name = component("docName", "UITextCapitalizerBoxDef", "Document", "Name");
		// forceEnabled returns a component of the same concrete class, here
		// UITextCapitalizerBoxDef, not a plain text box.
		assertEquals(UITextCapitalizerBoxDef.class, name.forceEnabled(false).getClass());
	}

	@Test
	void definitionsAtOnePositionAreAllKept() {
		UIActionDef save = mUIMetaModel.addActionDef("save", "example.SaveAction", null, 1);
		UIActionDef close = mUIMetaModel.addActionDef("close", "example.CloseAction", null, 1);
		UIActionDef print = mUIMetaModel.addActionDef("print", "example.PrintAction", null, 1);
		// A TreeSet keeps only one of any elements its ordering treats as equal, so holding all
		// three shows that actions at one position still compare as distinct.
		assertTrue(new TreeSet<UIActionDef>(mUIMetaModel.getActionDefs()).containsAll(List.of(save, close, print)));
		// two nav nodes of one class at one position
		mUIMetaModel.addNavNodeDef("folderDocuments", "Folder", ExampleModel.FOLDER_DOCUMENTS, 0, false, true, null, true);
		mUIMetaModel.addNavNodeDef("folderMembers", "Folder", "Person", "getMembers", "ONE_TO_MANY", 0, true, false,
				null, false);
		// Both Folder nodes share position 0 and both are kept, so position alone does not
		// identify a node.
		assertEquals(2, mUIMetaModel.getNavNodeDefs(Folder.class).size());
	}

	/**
	 * Maps each element to a string in list order, so assertions can compare plain lists of
	 * strings.
	 */
	private static <T> List<String> ids(List<T> pList, Function<T, String> pID) {
		return pList.stream().map(pID).collect(Collectors.toList());
	}

	/**
	 * Builds a document in the given folder and sets the name and position that the sort check
	 * relies on.
	 */
	private static Document document(ObjMgr pObjMgr, Folder pFolder, String pName, int pPosition) {
		Document document = new Document(pObjMgr, pFolder);
		document.setName(pName);
		document.setPosition(pPosition);
		return document;
	}
}
