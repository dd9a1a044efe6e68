package com.drarara.commons.mda.example;

import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.PathDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.metadata.RefDef.RefDelBehavior;
import com.drarara.commons.mda.metadata.RefDef.RefType;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Builds the metamodel of the example domain, as a program that uses the library does:
 * <ul>
 * <li>{@link Folder} owns {@link Document}s (OWNERSHIP_REF "FolderDocuments", CASCADE);</li>
 * <li>{@link Report} is a subclass of {@link Document};</li>
 * <li>a document names a {@link Person} as author (NULLABLE_REF "DocumentAuthor", VETO) and as
 * reviewer (NULLABLE_REF "DocumentReviewer", SET_NULL); the reviewer must be a member of the
 * document's folder (a functional dependency);</li>
 * <li>a person may have a home folder (NULLABLE_REF "PersonFolder", SET_NULL).</li>
 * </ul>
 * Every class has a UUID ID property <code>InternalID</code>; the root classes carry the audit
 * properties that the persistence layer sets, and with editions the branch and edition.
 */
public final class ExampleModel {

	public static final String BUNDLE = "com.drarara.commons.mda.example.ExampleMessages";

	public static final String INTERNAL_ID = "InternalID";
	public static final String FOLDER_DOCUMENTS = "FolderDocuments";
	public static final String DOCUMENT_AUTHOR = "DocumentAuthor";
	public static final String DOCUMENT_REVIEWER = "DocumentReviewer";
	public static final String PERSON_FOLDER = "PersonFolder";

	private ExampleModel() {
	}

	/** The metamodel without editions. */
	public static MetaModel createMetaModel() {
		return createMetaModel(false);
	}

	/**
	 * @param pEditioned true to mark the classes editioned and give the root classes the
	 *        <code>InternalBranchID</code> and <code>InternalEditionID</code> properties.
	 */
	public static MetaModel createMetaModel(boolean pEditioned) {
		MetaModel mm = new MetaModel(BUNDLE, ExampleModel.class.getClassLoader());

		mm.addTypeDef("UUID", UUID.class, null);
		mm.addTypeDef("String", String.class, 255);
		mm.addTypeDef("Integer", Integer.class, null);
		mm.addTypeDef("Long", Long.class, null);
		mm.addTypeDef("Boolean", Boolean.class, null);
		mm.addTypeDef("Date", Date.class, null);
		mm.addTypeDef("Locale", Locale.class, null);
		mm.addTypeDef("DocStatus", DocStatus.class, null);

		addClass(mm, Folder.class, pEditioned);
		addClass(mm, Person.class, pEditioned);
		addClass(mm, Document.class, pEditioned);
		addClass(mm, Report.class, pEditioned);
		addClass(mm, DocStatus.class, false);

		for (Class<?> root : new Class<?>[] {Folder.class, Person.class, Document.class}) {
			addProp(mm, root, INTERNAL_ID, "UUID");
			addProp(mm, root, "InternalRevisionID", "Long");
			addProp(mm, root, "InternalCreationDate", "Date");
			addProp(mm, root, "InternalCreationUser", "String");
			addProp(mm, root, "InternalUpdateDate", "Date");
			addProp(mm, root, "InternalUpdateUser", "String");
			if (pEditioned) {
				addProp(mm, root, "InternalBranchID", "Long");
				addProp(mm, root, "InternalEditionID", "Long");
			}
			addProp(mm, root, "Name", "String");
		}
		addProp(mm, Person.class, "Email", "String");
		addProp(mm, Document.class, "Position", "Integer");
		addProp(mm, Document.class, "Size", "Long");
		addProp(mm, Document.class, "Published", "Boolean");
		addProp(mm, Document.class, "PublishedOn", "Date");
		addProp(mm, Document.class, "Language", "Locale");
		addProp(mm, Document.class, "Status", "DocStatus");
		addProp(mm, Report.class, "Summary", "String");

		addRef(mm, FOLDER_DOCUMENTS, RefType.OWNERSHIP_REF, Document.class, Folder.class, "Documents", "Folder",
				RefDelBehavior.CASCADE);
		addRef(mm, DOCUMENT_AUTHOR, RefType.NULLABLE_REF, Document.class, Person.class, "AuthoredDocuments",
				"Author", RefDelBehavior.VETO);
		RefDef reviewer = addRef(mm, DOCUMENT_REVIEWER, RefType.NULLABLE_REF, Document.class, Person.class,
				"ReviewedDocuments", "Reviewer", RefDelBehavior.SET_NULL);
		addRef(mm, PERSON_FOLDER, RefType.NULLABLE_REF, Person.class, Folder.class, "Members", "HomeFolder",
				RefDelBehavior.SET_NULL);

		mm.updatePostLoad();

		// The reviewer of a document is a member of the document's folder
		reviewer.addFuncDepDef(new PathDef(mm, FOLDER_DOCUMENTS), new PathDef(mm, PERSON_FOLDER),
				"ReviewerInFolder_FuncDepDescription");

		for (Class<?> c : new Class<?>[] {Folder.class, Person.class, Document.class, Report.class}) {
			mm.createIDDef(c).addPropDef(mm.getPropDef(c, INTERNAL_ID));
		}
		return mm;
	}

	private static void addClass(MetaModel pMetaModel, Class<?> pClass, boolean pEditioned) {
		String name = pClass.getSimpleName();
		pMetaModel.addClass(pClass, pEditioned, name + "_Label", name + "_PluralLabel", name + "_Description");
	}

	private static void addProp(MetaModel pMetaModel, Class<?> pClass, String pName, String pType) {
		String key = pClass.getSimpleName() + "_" + pName;
		pMetaModel.addPropDef(pClass, pName, pType, key + "_Label", key + "_Description");
	}

	private static RefDef addRef(MetaModel pMetaModel, String pName, RefType pType, Class<?> pFrom, Class<?> pTo,
			String pFromRole, String pToRole, RefDelBehavior pDelBehavior) {
		return pMetaModel.addRefDef(pName, pType, pFrom, pTo, pFromRole, pToRole, pDelBehavior,
				pName + "_LabelFrom", pName + "_LabelTo");
	}
}
