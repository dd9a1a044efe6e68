package com.drarara.commons.mda.validation;

import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.validation.messages.MDAValidationMessage;
import com.drarara.commons.util.invocation.InvocationUtils;
import com.drarara.commons.util.progress.ISemProgressMonitor;
import com.drarara.commons.validation.IValidationContext;
import com.drarara.commons.validation.IValidator;
import com.drarara.commons.validation.ValidationReport;
import com.drarara.commons.validation.messages.CommonValidationMessage;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This service crawl an object and validate all owned sub-object. Depending on the scope, different validation are
 * launch. Only object that are composition of the primary object are validated.
 *
 */
public class ValidationCrawlerService
{
	private static Logger sLogger = LoggerFactory.getLogger(ValidationCrawlerService.class);
	
	private ValidationRegistry mRegistry;

	private MetaModel mMetaModel;

	private ISemProgressMonitor mMonitor;

	private ValidationReport mReport;

	private Scope mScope = Scope.FULL;
	
	private Locale mLocale;

	public ValidationCrawlerService(MetaModel pMetaModel, ValidationRegistry pRegistry, Locale pLocale)
	{
		mMetaModel = pMetaModel;
		mRegistry = pRegistry;
		mReport = new ValidationReport();
		mLocale = pLocale;
	}

	public void validate(IDomainSubject pObject, ISemProgressMonitor pMonitor,
			IValidationContext pValidationContext)
	{
		mMonitor = pMonitor;
		// The report is shared across calls and purged first, so getValidationReport only holds
		// the results of the latest validate call.
		mReport.purge();
		// The crawl size is not counted beforehand; each fully validated object adds one unit
		// through worked(1).
		mMonitor.beginJob(MDAValidationMessage.validateJobName(pObject, pObject.getDisplayName()).getMessage(mLocale), -1);
		doValidate(pObject, pValidationContext);
		mMonitor.done();
	}

	/**
	 * Depth-first walk: all validators of an object run before its owned children, and each child
	 * subtree is finished before the next sibling starts.
	 */
	private void doValidate(IDomainSubject pObject, IValidationContext pValidationContext)
	{
		mMonitor.task(MDAValidationMessage.validatingObjectMessage(pObject,
				mMetaModel.getClassLabel(pObject.getClass(), mLocale), pObject.getDisplayName())
				.getMessage(mLocale));

		// Validators come in registration order, filtered by mScope, which stays FULL as no code
		// here changes it.
		Iterator<IValidator> iterator = mRegistry.getValidators(pObject.getClass(), mScope).iterator();

		while (iterator.hasNext())
		{
			IValidator validator = iterator.next();
			if (shouldUseValidator(pObject, validator))
			{
				try
				{
					// A runtime failure in one validator becomes an error message in the report,
					// and the remaining validators for the object still run.
					appendReport(validator.validate(pObject, pValidationContext));
				} catch (RuntimeException e)
				{
					ValidationReport unexpectedReport = new ValidationReport();
					unexpectedReport
							.addMessage(CommonValidationMessage.unexpectedValidationError(pObject, validator, e));
					appendReport(unexpectedReport);
					sLogger.error(MessageFormat.format("An error occured while validating {0} with {1}:", pObject, validator.getClass()), e);
				}
			}
			// On cancellation, stop without validating the owned children
			if (mMonitor.isCanceled())
			{
				// This returns from the current object's call; the parent's loop sees the cancel
				// too and visits no further sibling.
				return;
			}
		}
		// Reached only when no cancellation was seen, so an interrupted object reports no work.
		mMonitor.worked(1);

		List<IDomainSubject> ownedChildren = getAllOwnedChildren(pObject);
		for (IDomainSubject child : ownedChildren)
		{
			if (mMonitor.isCanceled())
			{
				return;
			}
			doValidate(child, pValidationContext);
		}

	}

	/**
	 * 
	 * Override this method to decide whether a validator must be used.
	 * 
	 * @param pObject
	 *            The object to be validated.
	 * @param pValidator
	 *            The validator that is on the list of validator for this object.
	 * @return true if the validator must be used for this object.
	 */
	protected boolean shouldUseValidator(IDomainSubject pObject, IValidator pValidator)
	{
		// Default keeps every validator registered for the object's class and the current scope.
		return true;
	}

	/**
	 * Collects the objects owned by the given object, through ownership references and ownership properties.
	 * 
	 * @param pObject
	 *            The owner object.
	 * @return the owned children.
	 */
	private List<IDomainSubject> getAllOwnedChildren(IDomainSubject pObject)
	{
		List<IDomainSubject> allChildren = new ArrayList<IDomainSubject>();
		Class<?> objectClass = pObject.getClass();

		// Only OWNERSHIP_REF (a collection getter) and OWNERSHIP_PROP (a single bean property)
		// references are followed; other reference types are never crawled.
		for (RefDef refdef : mMetaModel.getReferencingClasses(objectClass))
		{
			if (refdef.getType().equals(RefDef.RefType.OWNERSHIP_REF))
			{
				@SuppressWarnings("unchecked")
				Collection<IDomainSubject> children = InvocationUtils.getCollection(pObject,
						refdef.getToGetFromMethodName());
				allChildren.addAll(children);
			}
			else if (refdef.getType().equals(RefDef.RefType.OWNERSHIP_PROP))
			{
				IDomainSubject child = (IDomainSubject) InvocationUtils.getSimpleProperty(pObject,
						refdef.getBeanFromRefName());
				// An unset owned property is skipped rather than validated.
				if (child != null)
				{
					allChildren.add(child);
				}
			}
		}
		return allChildren;
	}

	private void appendReport(ValidationReport pReport)
	{
		mReport.appendReport(pReport);
	}

	public ValidationReport getValidationReport()
	{
		return mReport;
	}

	public Scope getScope()
	{
		return mScope;
	}

}
