/*
 * Runs the example end to end against a real database. It re-creates the schema, registers the
 * example domain, then builds a folder with persons, documents and a report in one work unit and
 * persists them. A second work unit, for another user, loads the folder by its internal ID and
 * prints its members and documents. It then validates the folder and the persons it returns,
 * printing each report's messages. Each work unit is closed once its part is done.
 */
package com.drarara.commons.mda.example;

import com.drarara.commons.mda.MDAContext;
import com.drarara.commons.mda.core.IMDADomainMetadata;
import com.drarara.commons.mda.core.MDADomainManager;
import com.drarara.commons.mda.core.RealmID;
import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.objmgr.ObjMgr;
import com.drarara.commons.mda.validation.Scope;
import com.drarara.commons.mda.validation.ValidationCrawlerService;
import com.drarara.commons.mda.workunit.IWorkUnit;
import com.drarara.commons.mda.workunit.WorkUnitMgr;
import com.drarara.commons.mda.workunit.WorkUnitUtil;
import com.drarara.commons.util.progress.ISemProgressMonitor;
import com.drarara.commons.validation.ValidationMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.sql.DataSource;

/**
 * What a user's program does with the library: register the example domain, create objects in a
 * work unit and persist them, read them back in a second work unit and validate them.
 * <p>
 * It re-creates the example's tables first, in the database named by the settings
 * <code>MDA_JDBC_URL</code>, <code>MDA_JDBC_USER</code> and <code>MDA_JDBC_PASSWORD</code>.
 */
public final class ExampleProgram {

	private ExampleProgram() {
	}

	public static void main(String[] pArgs) {
		DataSource dataSource = ExampleDatabase.dataSource();
		// Runs example_schema.sql from the example package first, so each run starts from the
		// tables that script creates.
		ExampleDatabase.runScript(dataSource, "example_schema.sql");

		MDADomainManager domains = new MDAContext().getDomainManager();
		domains.registerDomain(new ExampleDomain(dataSource));
		WorkUnitMgr workUnits = domains.createWorkUnitMgr(new RealmID(ExampleDomain.DOMAIN_ID, "main"));

		// create and persist
		IWorkUnit writer = workUnits.createWorkUnit("alice");
		ObjMgr om = writer.getObjMgr();
		Folder specs = new Folder(om);
		specs.setName("Specs");
		Person ada = new Person(om);
		ada.setName("Ada");
		ada.setEmail("ada@example.org");
		ada.setHomeFolder(specs);
		Person nameless = new Person(om);
		// This person gets no name and the address "nobody@", the values that the
		// MandatoryPropValidator and EmailValidator registered on Person in ExampleDomainMetadata
		// check.
		nameless.setEmail("nobody@");
		Document intro = new Document(om, specs);
		intro.setName("Intro");
		intro.setAuthor(ada);
		intro.setStatus(DocStatus.PUBLISHED);
		// A second document named "Intro" in the same folder, for the NameUnicityInOwnerValidator
		// registered on Document's Name.
		Document copy = new Document(om, specs);
		copy.setName("Intro");
		Report review = new Report(om, specs);
		review.setName("Review");
		review.setSummary("Reviewed by Ada");
		// Ada's home folder is specs, the review's own folder, which the ReviewerInFolder
		// dependency in ExampleModel requires of a reviewer.
		review.setReviewer(ada);
		writer.persist();
		System.out.println("Persisted by alice, dirty afterwards: " + writer.isDirty());
		writer.close();

		// read back
		IWorkUnit reader = workUnits.createWorkUnit("bob");
		Folder folder = WorkUnitUtil.getObjectBySimpleID(reader, Folder.class, specs.getInternalID());
		// Folder has no getter for this audit property, so it is read through the manager; the
		// persistence layer writes the audit columns itself.
		System.out.println(folder + " created by " + reader.getObjMgr().getPropVal(folder, "InternalCreationUser")
				+ ", members " + folder.getMembers());
		for (Document document : folder.getDocuments()) {
			System.out.println("  " + document + " author " + document.getAuthor() + ", reviewer "
					+ document.getReviewer() + ", status " + document.getStatus());
		}

		// validate the folder's tree and the persons
		IMDADomainMetadata metadata = domains.getMetadata(Folder.class);
		ValidationCrawlerService crawler = new ValidationCrawlerService(metadata.getMetaModel(),
				metadata.getValidationRegistry(), Locale.ENGLISH);
		List<IDomainSubject> roots = new ArrayList<>();
		roots.add(folder);
		roots.addAll(reader.getObjects(Person.class, null));
		System.out.println("Validation report:");
		for (IDomainSubject root : roots) {
			crawler.validate(root, new PrintingMonitor(),
					domains.createValidationContext(reader.getObjMgr(), List.of(Scope.FULL)));
			// The crawler's report is read after each validate call; each message shows its
			// severity, the object it concerns and its English text.
			for (ValidationMessage<?> message : crawler.getValidationReport().getMessages()) {
				System.out.println("    " + message.getSeverity() + " " + message.getObject() + ": "
						+ message.getMessage(Locale.ENGLISH));
			}
		}
		reader.close();
	}

	/** Prints the objects the validation visits. */
	private static final class PrintingMonitor implements ISemProgressMonitor {

		@Override
		public void beginJob(String pName, int pTotalWork) {
			System.out.println("  " + pName);
		}

		@Override
		public void task(String pName) {
			System.out.println("   - " + pName);
		}

		@Override
		public void worked(int pWork) {
		}

		@Override
		public void done() {
		}

		@Override
		public boolean isCanceled() {
			// Validation is never cancelled; worked and done ignore progress, so only job and task
			// names are printed.
			return false;
		}
	}
}
