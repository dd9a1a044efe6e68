/*
 * Validates an in-memory tree of the example domain the way a user's program does. The program
 * registers validators per property, reference or class in a ValidationRegistry, gets a context
 * for the FULL scope from a domain manager, and hands both to a ValidationCrawlerService. The
 * crawler starts at a folder and walks its owned documents, and a recording progress monitor logs
 * each call it makes. The test checks the sorted report texts, the order of the monitor calls and
 * how a cancel cuts the walk short. A second test checks that a validator registered by class
 * receives the metamodel before it is initialized.
 */
package com.drarara.commons.mda.validation;

import com.drarara.commons.mda.core.AbstractMDADomain;
import com.drarara.commons.mda.core.EmptyValidationContextFactory;
import com.drarara.commons.mda.core.IMDADomainMetadata;
import com.drarara.commons.mda.core.MDADomainManager;
import com.drarara.commons.mda.core.RealmID;
import com.drarara.commons.mda.example.Document;
import com.drarara.commons.mda.example.ExampleModel;
import com.drarara.commons.mda.example.Folder;
import com.drarara.commons.mda.example.Person;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.persistence.metadata.ModelMapper;
import com.drarara.commons.mda.objmgr.ObjMgr;
import com.drarara.commons.mda.objmgr.inmem.InMemoryDataProvider;
import com.drarara.commons.mda.persistence.MDAConsistencyChecker;
import com.drarara.commons.mda.validation.validators.MandatoryChildrenRefValidator;
import com.drarara.commons.mda.validation.validators.MandatoryPropValidator;
import com.drarara.commons.mda.validation.validators.MandatoryRefValidator;
import com.drarara.commons.mda.validation.validators.NameUnicityInOwnerValidator;
import com.drarara.commons.mda.validation.validators.ValidateRefMatchesCandidatesValidator;
import com.drarara.commons.util.progress.ISemProgressMonitor;
import com.drarara.commons.validation.IValidationContext;
import com.drarara.commons.validation.IValidator;
import com.drarara.commons.validation.Severity;
import com.drarara.commons.validation.ValidationMessage;
import com.drarara.commons.validation.ValidationReport;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import static com.drarara.commons.mda.validation.MdaPropertyValidationTarget.mdaProperty;
import static com.drarara.commons.mda.validation.MdaReferenceValidationTarget.mdaReference;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * An object tree of the example domain validated into a report, as a user's program does.
 */
class ValidationCrawlerServiceTest {

	private final MetaModel mMetaModel = ExampleModel.createMetaModel();

	/**
	 * Objects live only in memory, so no database is needed; every test object is created through
	 * this manager.
	 */
	private final ObjMgr mObjMgr = new ObjMgr(mMetaModel, new InMemoryDataProvider(mMetaModel), false,
			new RealmID("example", "test"));

	@Test
	void validatesTheOwnedTreeIntoALocalizedReport() {
		Folder projects = new Folder(mObjMgr);
		projects.setName("Projects");
		Folder archive = new Folder(mObjMgr);
		archive.setName("Archive");
		Person ann = new Person(mObjMgr);
		ann.setName("Ann");
		ann.setHomeFolder(archive);
		Document spec = new Document(mObjMgr, projects);
		spec.setName("Spec");
		Document plan = new Document(mObjMgr, projects);
		plan.setName("Spec");
		plan.setAuthor(ann);
		plan.setReviewer(ann);

		ValidationRegistry registry = new ValidationRegistry(mMetaModel);
		registry.registerValidator(mdaProperty(Folder.class, "Name"), MandatoryPropValidator.class);
		registry.registerValidator(mdaReference(Folder.class, ExampleModel.FOLDER_DOCUMENTS),
				MandatoryChildrenRefValidator.class);
		registry.registerValidator(mdaProperty(Document.class, "Name"), NameUnicityInOwnerValidator.class);
		registry.registerValidator(mdaReference(Document.class, ExampleModel.DOCUMENT_AUTHOR),
				MandatoryRefValidator.class);
		registry.registerValidator(mdaReference(Document.class, ExampleModel.DOCUMENT_REVIEWER),
				ValidateRefMatchesCandidatesValidator.class);
		// The user's validator throws for every document; the crawler must turn each throw into an
		// ERROR message and carry on with the other validators.
		registry.registerValidator(new MdaObjectValidationTarget(Document.class), FailingValidator.class);
		// a UI-only validator is left out of the crawl, whose scope is FULL
		registry.registerValidator(mdaProperty(Document.class, "Position"), MandatoryPropValidator.class, Scope.UI);

		RecordingMonitor monitor = new RecordingMonitor();
		ValidationCrawlerService crawler = new ValidationCrawlerService(mMetaModel, registry, Locale.ENGLISH);
		// Six messages are expected. FailingValidator fails on both documents, giving 2. The
		// shared name Spec gives 2 unicity errors. Spec has no author, giving 1. Plan's reviewer
		// Ann lives outside Projects, giving 1. The folder has a name and two documents, so it
		// adds none, and the Position rule is UI-only.
		crawler.validate(projects, monitor, contextOf(registry));

		// the report's messages, sorted: the order of a folder's documents is not fixed
		assertEquals(List.of(
				"ERROR An unexpected error occurred while validating Document[Spec] with "
						+ FailingValidator.class.getName() + ": java.lang.IllegalStateException: broken",
				"ERROR An unexpected error occurred while validating Document[Spec] with "
						+ FailingValidator.class.getName() + ": java.lang.IllegalStateException: broken",
				"ERROR Author is mandatory.",
				"ERROR Name: the name 'Spec' is already used by another object.",
				"ERROR Name: the name 'Spec' is already used by another object.",
				"ERROR Person[Ann] is not one of the Persons allowed for Reviewer of Document[Spec]."),
				texts(crawler.getValidationReport(), Locale.ENGLISH));
		// The crawler passes -1 as the total work. Each visited object opens a task named after
		// its class and name and, once validated, reports 1 unit of work. done closes the job.
		assertEquals(List.of("begin Validating Projects -1", "task Validating Folder Projects", "worked 1",
				"task Validating Document Spec", "worked 1", "task Validating Document Spec", "worked 1", "done"),
				monitor.mCalls);
		// the arguments follow the locale the report is read in
		assertEquals("Nom: the name 'Spec' is already used by another object.",
				crawler.getValidationReport().getMessages().get(0).getMessage(Locale.FRENCH));

		// a second run starts from an empty report; a cancel stops before the owned documents
		monitor.mCalls.clear();
		// With the monitor canceled from the start, only the folder's task opens, and it reports
		// no work before done.
		monitor.mCancel = true;
		crawler.validate(projects, monitor, contextOf(registry));
		assertEquals(List.of(), crawler.getValidationReport().getMessages());
		assertEquals(List.of("begin Validating Projects -1", "task Validating Folder Projects", "done"), monitor.mCalls);

		// a cancel while the first document is validated leaves its sibling unvisited
		monitor.mCalls.clear();
		monitor.mCancel = false;
		monitor.mCancelAtTask = "Validating Document Spec";
		// The cancel raised when the first document's task opens ends the walk. Only that
		// document's name-unicity message is left, no work is reported, and the second document
		// never opens a task.
		crawler.validate(projects, monitor, contextOf(registry));
		assertEquals(List.of("ERROR Name: the name 'Spec' is already used by another object."),
				texts(crawler.getValidationReport(), Locale.ENGLISH));
		assertEquals(List.of("begin Validating Projects -1", "task Validating Folder Projects", "worked 1",
				"task Validating Document Spec", "done"), monitor.mCalls);
	}

	@Test
	void handsTheMetaModelToAParametrizedValidatorRegisteredByClass() {
		Folder projects = new Folder(mObjMgr);
		projects.setName("Projects");
		ValidationRegistry registry = new ValidationRegistry(mMetaModel);
		registry.registerValidator(new MdaObjectValidationTarget(Folder.class), LabelValidator.class);

		ValidationCrawlerService crawler = new ValidationCrawlerService(mMetaModel, registry, Locale.ENGLISH);
		crawler.validate(projects, new RecordingMonitor(), contextOf(registry));

		// The message holds Folder's class label in French, which initialize read from the
		// metamodel. Its severity comes from the validator itself.
		assertEquals(List.of("INFO Dossier is never used."), texts(crawler.getValidationReport(), Locale.ENGLISH));
	}

	/** The context, as a user's program gets it from the domain manager. */
	private IValidationContext contextOf(ValidationRegistry pRegistry) {
		IMDADomainMetadata metadata = new IMDADomainMetadata() {
			public MetaModel getMetaModel() {
				return mMetaModel;
			}

			public ModelMapper getModelMapper() {
				return null;
			}

			public ValidationRegistry getValidationRegistry() {
				return pRegistry;
			}
		};
		MDADomainManager manager = new MDADomainManager();
		manager.registerDomain(new AbstractMDADomain("example", metadata, null, new EmptyValidationContextFactory()) {
			public MDAConsistencyChecker getConsistencyChecker() {
				return null;
			}
		});
		// Asking for the FULL scope is what leaves out validators registered for Scope.UI.
		return manager.createValidationContext(mObjMgr, List.of(Scope.FULL));
	}

	/** The severities and texts of a report, sorted. */
	static List<String> texts(ValidationReport pReport, Locale pLocale) {
		// The severity is placed before the text and the list is sorted, so a comparison never
		// depends on the order of the crawl.
		return pReport.getMessages().stream().map(m -> m.getSeverity() + " " + m.getMessage(pLocale))
				.sorted().collect(Collectors.toList());
	}

	/** A user's object validator that fails. */
	public static class FailingValidator implements IValidator {
		public ValidationReport validate(Object pObject, IValidationContext pValidationContext) {
			throw new IllegalStateException("broken");
		}
	}

	/** A user's parametrized validator: its message holds the label it read from the metamodel in initialize. */
	public static class LabelValidator extends AbstractParametrizedValidator {
		/**
		 * Set in initialize, so it is null until the crawler has supplied the metamodel and called
		 * initialize.
		 */
		private String mLabel;

		/**
		 * The validator takes no parameters, so both arrays are empty.
		 */
		public String[] getParamNames() {
			return new String[0];
		}

		public Class<?>[] getParamClasses() {
			return new Class<?>[0];
		}

		@Override
		public void initialize() {
			mLabel = getMetaModel().getClassLabel(Folder.class, Locale.FRENCH);
		}

		public ValidationReport validate(Object pObject, IValidationContext pValidationContext) {
			return new ValidationReport(new ValidationMessage<>(
					"com.drarara.commons.mda.validation.messages.res.MDAValidationMessage", pObject, Severity.INFO,
					"Common_ReferecedObjectNeverUsed", mLabel));
		}
	}

	private static class RecordingMonitor implements ISemProgressMonitor {
		/**
		 * Each monitor call is logged as one string, "begin name total", "task name", "worked n"
		 * or "done", so a test can compare the whole sequence.
		 */
		final List<String> mCalls = new ArrayList<>();
		boolean mCancel;
		/** The task at whose start the user cancels. */
		String mCancelAtTask;

		public void beginJob(String pName, int pTotalWork) {
			mCalls.add("begin " + pName + " " + pTotalWork);
		}

		public void task(String pName) {
			mCalls.add("task " + pName);
			// The flag is OR-ed rather than assigned, so once a matching task has opened, the
			// monitor stays canceled, even though later tasks have other names.
			mCancel |= pName.equals(mCancelAtTask);
		}

		public void worked(int pWork) {
			mCalls.add("worked " + pWork);
		}

		public void done() {
			mCalls.add("done");
		}

		public boolean isCanceled() {
			return mCancel;
		}
	}
}
