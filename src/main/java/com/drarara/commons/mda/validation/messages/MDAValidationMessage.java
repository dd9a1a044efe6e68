/*
 * Builds localized validation messages for model objects and runs a few common property checks
 * that add them to a ValidationReport. Each static factory pairs a subject, a severity and a
 * message key from one resource bundle with its arguments. Property and reference definitions are
 * wrapped as localized arguments so their labels resolve in the locale the message is shown in.
 * The check methods read or receive a value, decide whether it breaks a rule, and pass the
 * matching factory's message to the report. When the value passes, they add nothing.
 */
package com.drarara.commons.mda.validation.messages;

import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.util.invocation.InvocationUtils;
import com.drarara.commons.validation.Severity;
import com.drarara.commons.validation.ValidationMessage;
import com.drarara.commons.validation.ValidationReport;

import java.util.Locale;
import java.util.Objects;

import org.eclipse.swt.graphics.Rectangle;

public class MDAValidationMessage extends ValidationMessage<Object> {

	// -- localization ----------------------------------------------------

	private static final String RESOURCE_BUNDLE = "com.drarara.commons.mda.validation.messages.res.MDAValidationMessage";
	/**
	 * Each key constant holds its own name as its value, and that string must exist as a key in
	 * the bundle. Public keys can also be used outside this class, while private ones are reached
	 * only through the factories below.
	 */
	public static final String Common_NullDenied = "Common_NullDenied";
	private static final String Common_EmptyCollectionDenied = "Common_EmptyCollectionDenied";
	private static final String Common_RecommendedNotNull = "Common_RecommendedNotNull";
	private static final String Common_RecommendedNotEmptyCollection = "Common_RecommendedNotEmptyCollection";
	private static final String Common_ModificationDenied = "Common_ModificationDenied";
	private static final String Common_MaxValExceeded = "Common_MaxValExceeded";
	private static final String Common_MaxLengthExceeded = "Common_MaxLengthExceeded";
	private static final String Common_DuplicateName = "Common_DuplicateName";
	private static final String Common_DuplicatePosition = "Common_DuplicatePosition";
	private static final String Common_DuplicateLocale = "Common_DuplicateLocale";
	/**
	 * The key keeps this spelling, so the bundle entry must match it exactly.
	 */
	private static final String Common_ReferecedObjectNeverUsed = "Common_ReferecedObjectNeverUsed";
	private static final String Common_ValuePositive = "Common_ValuePositive";
	private static final String Common_ValueGTOne = "Common_ValueGTOne";
	private static final String Common_ValueStrictlyGTOne = "Common_ValueStrictlyGTOne";
	private static final String Common_AreaCantOverlap = "Common_AreaCantOverlap";
	private static final String Common_InvalidLogicalName = "Common_InvalidLogicalName";
	private static final String Common_ReservedLogicalName = "Common_ReservedLogicalName";
	private static final String Common_InvalidPhysicalName = "Common_InvalidPhysicalName";
	private static final String Common_ReservedPhysicalName = "Common_ReservedPhysicalName";
	public static final String Common_NotInCandidates = "Common_NotInCandidates";
	public static final String Common_DuplicatePropValue = "Common_DuplicatePropValue";
	private static final String Common_InvalidEmail = "Common_InvalidEmail";
	private static final String Common_DuplicateReferencedValue = "Common_DuplicateReferencedValue";
	private static final String Common_ValidateJobName = "Common_ValidateJobName";
	private static final String Common_ValidatingObjectMessage = "Common_ValidatingObjectMessage";
	public static final String Common_ValueOutOfRange = "Common_ValueOutOfRange";
	public static final String Common_ValueNotEquals = "Common_ValueNotEquals";
	public static final String Common_MinHigherThanMax = "Common_MinHigherThanMax";
	public static final String Common_MaxLowerThanMin = "Common_MaxLowerThanMin";
	public static final String FormAttribute_TypeNotInSync = "FormAttribute_TypeNotInSync";
	public static final String FormAttribute_RefEntityNotInSync = "FormAttribute_RefEntityNotInSync";
	public static final String FormAttribute_TargetViewNotInSync = "FormAttribute_TargetViewNotInSync";
	public static final String FormAttribute_FieldDisplayTypeNotCompatible = "FormAttribute_FieldDisplayTypeNotCompatible";

	/**
	 * Keys prefixed with a model area rather than Common belong to the area-specific factories
	 * further down.
	 */
	public static final String ThreadPoolSize_RecommendedThreadSafePlugin = "ThreadPoolSize_RecommendedThreadSafePlugin";
	public static final String TableAttribute_TypeNotInSync = "TableAttribute_TypeNotInSync";

	public static final String TableAttribute_RefEntityNotInSync = "TableAttribute_RefEntityNotInSync";
	public static final String FormView_EmptyGridLayoutDenied = "FormView_EmptyGridLayoutDenied";
	public static final String DisplayProperties_InvalidNumberFormatPattern = "DisplayProperties_InvalidNumberFormatPattern";
	public static final String SearchParam_BoundSelectExpression_TypeNotCompatible = "SearchParam_BoundSelectExpression_TypeNotCompatible";
	public static final String ImageRepository_DoesNotContainsImage = "ImageRepository_DoesNotContainsImage";

	// --------------------------------------------------------------------

	private MDAValidationMessage(Object pObject, Severity pSeverity,
			String pMessageID, Object... pMessageArgs) {
		// Every message shares the same bundle. Arguments are handed on in the given order, so
		// each factory's argument order is what the bundle entry receives.
		super(RESOURCE_BUNDLE, pObject, pSeverity, pMessageID,
				pMessageArgs);
	}

	/**
	 * Overload for messages without arguments. A call with only an IDomainSubject, a severity and
	 * an ID resolves here rather than to the varargs constructor, and the superclass gets an empty
	 * argument array.
	 */
	private MDAValidationMessage(IDomainSubject pObject, Severity pSeverity,
			String pMessageID) {
		super(RESOURCE_BUNDLE, pObject, pSeverity, pMessageID, new Object[0]);
	}

	// --------------------------------------------------------------------

	public static MDAValidationMessage nullPropValDenied(
			IDomainSubject pObject, PropDef pPropDef) {
		// Error for a required property that is null. The label is not read here; PropDefArgument
		// reads it later in whatever locale the message is rendered.
		return new MDAValidationMessage(pObject, Severity.ERROR,
				Common_NullDenied, new PropDefArgument(pPropDef));
	}

	/**
	 * Error raised when the value must be positive. The check that decides this is left to the
	 * caller.
	 */
	public static MDAValidationMessage valueMustBePostive(
			IDomainSubject pObject, PropDef pPropDef) {
		return new MDAValidationMessage(pObject, Severity.ERROR,
				Common_ValuePositive, new PropDefArgument(pPropDef));
	}

	/**
	 * Key for "at least one". It is used by checkPropGreaterEqualsOne and
	 * checkPropNullOrGreaterEqualsOne below, which fire on values of zero or less.
	 */
	public static MDAValidationMessage valueMustBeGreaterEqualsOne(
			IDomainSubject pObject, PropDef pPropDef) {
		return new MDAValidationMessage(pObject, Severity.ERROR,
				Common_ValueGTOne, new PropDefArgument(pPropDef));
	}

	/**
	 * Key for strictly greater than one. It is used by checkPropGreaterThanOne, which fires on
	 * values of one or less.
	 */
	public static MDAValidationMessage valueMustBeGreaterThanOne(
			IDomainSubject pObject, PropDef pPropDef) {
		return new MDAValidationMessage(pObject, Severity.ERROR,
				Common_ValueStrictlyGTOne, new PropDefArgument(pPropDef));
	}

	/**
	 * pPropDef does not appear in the message. The arguments are the two overlapping subjects, the
	 * owner first and the other one second.
	 */
	public static MDAValidationMessage areaCantOverlap(IDomainSubject pObject,
			PropDef pPropDef, IDomainSubject sObject) {
		return new MDAValidationMessage(pObject, Severity.ERROR,
				Common_AreaCantOverlap, pObject, sObject);
	}

	/**
	 * Reuses the property null key, but the argument shows the to-side of the reference instead of
	 * a property label.
	 */
	public static MDAValidationMessage nullRefToDenied(IDomainSubject pObject,
			RefDef pRefDefTo) {
		return new MDAValidationMessage(pObject, Severity.ERROR,
				Common_NullDenied, new RefDefToArgument(pRefDefTo));
	}

	/**
	 * Same key again, with the from-side label of the reference produced by RefDefFromArgument.
	 */
	public static MDAValidationMessage nullRefFromDenied(
			IDomainSubject pObject, RefDef pRefDefFrom) {
		return new MDAValidationMessage(pObject, Severity.ERROR,
				Common_NullDenied, new RefDefFromArgument(pRefDefFrom));
	}

	/**
	 * Error for a collection reference that must not be empty, labelled by its from-side.
	 */
	public static MDAValidationMessage emptyCollectionDenied(
			IDomainSubject pObject, RefDef pRefDefFrom) {
		return new MDAValidationMessage(pObject, Severity.ERROR,
				Common_EmptyCollectionDenied, new RefDefFromArgument(
						pRefDefFrom));
	}

	/**
	 * The caller picks the severity here. The subject is both the owner of the message and its
	 * only argument.
	 */
	public static MDAValidationMessage emptyGridLayoutDenied(Severity sev,
			IDomainSubject pObject) {
		return new MDAValidationMessage(pObject, sev,
				FormView_EmptyGridLayoutDenied, pObject);
	}

	/**
	 * Warning counterparts of the null errors above. They share one key and differ only in which
	 * label the argument yields.
	 */
	public static MDAValidationMessage recommendedNotNullProp(
			IDomainSubject pObject, PropDef pPropDef) {
		return new MDAValidationMessage(pObject, Severity.WARNING,
				Common_RecommendedNotNull, new PropDefArgument(pPropDef));
	}

	public static MDAValidationMessage recommendedNotNullRefTo(
			IDomainSubject pObject, RefDef pRefDefTo) {
		return new MDAValidationMessage(pObject, Severity.WARNING,
				Common_RecommendedNotNull, new RefDefToArgument(pRefDefTo));
	}

	public static MDAValidationMessage recommendedNotNullRefFrom(
			IDomainSubject pObject, RefDef pRefDefFrom) {
		return new MDAValidationMessage(pObject, Severity.WARNING,
				Common_RecommendedNotNull, new RefDefFromArgument(pRefDefFrom));
	}

	/**
	 * Warning for an empty collection where a non-empty one is recommended, labelled by the
	 * from-side of the reference.
	 */
	public static MDAValidationMessage recommendedNonEmptyCollection(
			IDomainSubject pObject, RefDef pRefDefFrom) {
		return new MDAValidationMessage(pObject, Severity.WARNING,
				Common_RecommendedNotEmptyCollection, new RefDefFromArgument(
						pRefDefFrom));
	}

	public static MDAValidationMessage referencedObjectNeverUsed(
			IDomainSubject pObject) {
		// Unlike the label wrappers, the display name is read when the message is created. A null
		// pObject therefore fails here with a NullPointerException.
		return new MDAValidationMessage(pObject, Severity.WARNING,
				Common_ReferecedObjectNeverUsed, pObject.getDisplayName());
	}

	/**
	 * Overloads with one key: the property version shows the property label, and the reference
	 * version shows the to-side label.
	 */
	public static MDAValidationMessage modificationDenied(
			IDomainSubject pObject, PropDef pPropDef) {
		return new MDAValidationMessage(pObject, Severity.ERROR,
				Common_ModificationDenied, new PropDefArgument(pPropDef));
	}

	public static MDAValidationMessage modificationDenied(
			IDomainSubject pObject, RefDef pRefDefTo) {
		return new MDAValidationMessage(pObject, Severity.ERROR,
				Common_ModificationDenied, new RefDefToArgument(pRefDefTo));
	}

	public static MDAValidationMessage maxValueExceeded(IDomainSubject pObject,
			PropDef pPropDef, Object pMaxPropValue) {
		// Arguments are the property label followed by the limit that was exceeded, passed as any
		// object.
		return new MDAValidationMessage(pObject, Severity.ERROR,
				Common_MaxValExceeded, new PropDefArgument(pPropDef),
				pMaxPropValue);
	}

	public static ValidationMessage<?> valueOutOfRange(IDomainSubject pObject,
			PropDef pPropDef, int pValue, int pMinValue, int pMaxValue) {
		// The three ints are boxed as Integer arguments in the order value, minimum, maximum,
		// matching the inclusive check in checkPropRange.
		return new MDAValidationMessage(pObject, Severity.ERROR,
				Common_ValueOutOfRange, new PropDefArgument(pPropDef),
				pValue, pMinValue, pMaxValue);
	}

	public static MDAValidationMessage maxLengthExceeded(
			IDomainSubject pObject, PropDef pPropDef, int pMaxLength) {
		// The maximum length follows the property label as a boxed Integer.
		return new MDAValidationMessage(pObject, Severity.ERROR,
				Common_MaxLengthExceeded, new PropDefArgument(pPropDef),
				pMaxLength);
	}

	/**
	 * Name-format errors pass the rejected value after the property label so the message can quote
	 * it.
	 */
	public static MDAValidationMessage invalidLogicalName(
			IDomainSubject pObject, PropDef pPropDef, String pPropValue) {
		return new MDAValidationMessage(pObject, Severity.ERROR,
				Common_InvalidLogicalName, new PropDefArgument(pPropDef),
				pPropValue);
	}

	public static MDAValidationMessage invalidPhysicalName(
			IDomainSubject pObject, PropDef pPropDef, String pPropValue) {
		return new MDAValidationMessage(pObject, Severity.ERROR,
				Common_InvalidPhysicalName, new PropDefArgument(pPropDef),
				pPropValue);
	}

	public static MDAValidationMessage duplicateName(IDomainSubject pObject,
			PropDef pPropDef, String pPropValue) {
		// Duplicate name error, with the repeated value after the property label.
		return new MDAValidationMessage(pObject, Severity.ERROR,
				Common_DuplicateName, new PropDefArgument(pPropDef), pPropValue);
	}

	public static MDAValidationMessage duplicatePosition(
			IDomainSubject pObject, PropDef pPropDef, Integer pPropValue) {
		// Convenience overload that fixes the severity at ERROR.
		return duplicatePosition(pObject, Severity.ERROR, pPropDef, pPropValue);
	}

	public static MDAValidationMessage duplicatePosition(
			IDomainSubject pObject, Severity s, PropDef pPropDef,
			Integer pPropValue) {
		// Lets the caller choose the severity, for example a warning instead of an error, for the
		// same duplicate-position text.
		return new MDAValidationMessage(pObject, s,
				Common_DuplicatePosition, new PropDefArgument(pPropDef),
				pPropValue);
	}

	public static MDAValidationMessage duplicateLocale(IDomainSubject pObject,
			PropDef pPropDef, Locale pPropValue) {
		// The duplicated Locale is passed as a plain object argument.
		return new MDAValidationMessage(pObject, Severity.ERROR,
				Common_DuplicateLocale, new PropDefArgument(pPropDef),
				pPropValue);
	}

	public static MDAValidationMessage notInCandidates(IDomainSubject pObject,
			RefDef pRefDef, IDomainSubject pReferenced) {
		// The meta model comes from the reference itself, so the plural label is taken for the
		// reference's target class.
		MetaModel meta = pRefDef.getMetaModel();
		ClassArgument referencedClassArg = ClassArgument.pluralClassLabel(meta,
				pRefDef.getToClass());
		// Arguments in order: the rejected referenced object, the plural label of the target
		// class, the to-side label of the reference, and the owner.
		return new MDAValidationMessage(pObject, Severity.ERROR,
				Common_NotInCandidates, pReferenced, referencedClassArg,
				new RefDefToArgument(pRefDef), pObject);
	}

	public static ValidationMessage<?> duplicateValue(IDomainSubject pSubject,
			PropDef pPropDef, Object pPropValue) {
		// The duplicated value can be any object and follows the property label.
		return new MDAValidationMessage(pSubject, Severity.ERROR,
				Common_DuplicatePropValue, new PropDefArgument(pPropDef),
				pPropValue);
	}

	public static ValidationMessage<?> invalidEmailAddress(
			IDomainSubject pSubject, PropDef pPropDef, String pEmailAddress) {
		// The subject is also the first argument here, placed before the property label and the
		// rejected address.
		return new MDAValidationMessage(pSubject, Severity.ERROR,
				Common_InvalidEmail, pSubject, new PropDefArgument(pPropDef),
				pEmailAddress);
	}

	public static MDAValidationMessage invalidIpAddress(IDomainSubject pObject,
			PropDef pPropDef, String pPropValue, String error) {
		// The key is written inline rather than as a constant. The extra error text from the
		// caller comes last, after the owner, the property label and the rejected value.
		return new MDAValidationMessage(pObject, Severity.ERROR, "Common_InvalidIp", pObject, new PropDefArgument(pPropDef), pPropValue, error);
	}

	public static ValidationMessage<?> duplicateReferencedValue(
			IDomainSubject pSubject, RefDef pRefDef,
			IDomainSubject pReferencedValue) {
		// The duplicated target object follows the to-side label of the reference.
		return new MDAValidationMessage(pSubject, Severity.ERROR,
				Common_DuplicateReferencedValue,
				new RefDefToArgument(pRefDef), pReferencedValue);
	}

	public static ValidationMessage<?> validateJobName(IDomainSubject pSubject,
			String pJobName) {
		// INFO-level messages that carry progress text, such as a job name or the class and
		// display name of the object being checked, rather than a rule violation.
		return new MDAValidationMessage(pSubject, Severity.INFO,
				Common_ValidateJobName, pJobName);
	}

	public static ValidationMessage<?> validatingObjectMessage(
			IDomainSubject pSubject, String pClassName, String pObjectDisplayName) {
		return new MDAValidationMessage(pSubject, Severity.INFO,
				Common_ValidatingObjectMessage, pClassName, pObjectDisplayName);
	}

	public static MDAValidationMessage reservedPhysicalName(
			IDomainSubject pObject, PropDef pPropDef, String pPropValue) {
		// Error for a physical name that is a reserved word, with the rejected value after the
		// property label.
		return new MDAValidationMessage(pObject, Severity.ERROR,
				Common_ReservedPhysicalName, new PropDefArgument(pPropDef),
				pPropValue);
	}

	public static ValidationMessage<?> reservedSemQLName(IDomainSubject pObj,
			PropDef pPropDef, String pPropValue) {
		// Uses the reserved logical name key.
		return new MDAValidationMessage(pObj, Severity.ERROR,
				Common_ReservedLogicalName, new PropDefArgument(pPropDef),
				pPropValue);
	}

	public static MDAValidationMessage minHigherThanMax(IDomainSubject pObject,
			PropDef pPropDef, int maxValue) {
		// The argument is the opposite bound. Here the minimum is reported together with the
		// maximum it exceeds, and maxLowerThanMin does the reverse.
		return new MDAValidationMessage(pObject, Severity.ERROR,
				Common_MinHigherThanMax, new PropDefArgument(pPropDef),
				maxValue);
	}

	public static MDAValidationMessage maxLowerThanMin(IDomainSubject pObject,
			PropDef pPropDef, int minValue) {
		return new MDAValidationMessage(pObject, Severity.ERROR,
				Common_MaxLowerThanMin, new PropDefArgument(pPropDef),
				minValue);
	}

	public static MDAValidationMessage formAttributeTypeNotInSync(
			IDomainSubject subject, String current, String expected) {
		// Warnings that show the current type text next to the expected one, in that order.
		return new MDAValidationMessage(subject, Severity.WARNING,
				FormAttribute_TypeNotInSync, current, expected);
	}

	public static MDAValidationMessage tableAttributeTypeNotInSync(
			IDomainSubject subject, String current, String expected) {
		return new MDAValidationMessage(subject, Severity.WARNING,
				TableAttribute_TypeNotInSync, current, expected);
	}

	public static MDAValidationMessage formAttributeRefEntityNotInSync(
			IDomainSubject subject, String current) {
		// Errors for attributes whose referenced entity or target view no longer matches. The
		// attribute's display name is read now and comes before the current value.
		return new MDAValidationMessage(subject, Severity.ERROR,
				FormAttribute_RefEntityNotInSync, subject.getDisplayName(),
				current);
	}

	public static MDAValidationMessage tableAttributeRefEntityNotInSync(
			IDomainSubject subject, String current) {
		return new MDAValidationMessage(subject, Severity.ERROR,
				TableAttribute_RefEntityNotInSync, subject.getDisplayName(),
				current);
	}

	public static MDAValidationMessage formAttributeTargetViewNotInSync(
			IDomainSubject subject, String current) {
		return new MDAValidationMessage(subject, Severity.ERROR,
				FormAttribute_TargetViewNotInSync, subject.getDisplayName(),
				current);
	}

	public static MDAValidationMessage formAttributeTargetFormNotInSync(
			IDomainSubject subject, String current) {
		// The same pattern at warning level, with inline keys for the target-form mismatch.
		return new MDAValidationMessage(subject, Severity.WARNING,
				"FormAttribute_TargetFormNotInSync", subject.getDisplayName(), current);
	}

	public static MDAValidationMessage tableAttributeTargetFormNotInSync(
			IDomainSubject subject, String current) {
		return new MDAValidationMessage(subject, Severity.WARNING,
				"TableAttribute_TargetFormNotInSync", subject.getDisplayName(), current);
	}

	public static MDAValidationMessage formAttributeFieldDisplayTypeNotCompatible(
			IDomainSubject subject) {
		// The only argument is the subject's display name, read when the message is created.
		return new MDAValidationMessage(subject, Severity.WARNING,
				FormAttribute_FieldDisplayTypeNotCompatible, subject
						.getDisplayName());
	}

	public static MDAValidationMessage recommendedThreadSafePlugin(
			IDomainSubject subject, String current) {
		// The display name and the current value are both passed to the thread-safety warning.
		return new MDAValidationMessage(subject, Severity.WARNING,
				ThreadPoolSize_RecommendedThreadSafePlugin, subject
						.getDisplayName(), current);
	}

	public static MDAValidationMessage numberFormatPatternInvalid(
			IDomainSubject subject, String acceptedChars) {
		// The argument is the set of accepted characters, not the rejected pattern.
		return new MDAValidationMessage(subject, Severity.ERROR,
				DisplayProperties_InvalidNumberFormatPattern, acceptedChars);
	}

	public static MDAValidationMessage urlNotInImageRepository(IDomainSubject subject, String url) {
		// Warning whose only argument is the URL that the image repository does not contain.
		return new MDAValidationMessage(subject, Severity.WARNING, ImageRepository_DoesNotContainsImage, url);
	}

	public static MDAValidationMessage useCustomLabelNeedsDefinedLabel(Object pObject, String name) {
		// These two factories take any Object as the subject, so they also serve objects that are
		// not IDomainSubjects. Their keys are inline literals.
		return new MDAValidationMessage(pObject, Severity.WARNING,
				"UseCustomLabel_NeedsDefinedLabel", name);
	}

	public static MDAValidationMessage useCustomLabelNeedsDefinedPluralLabel(Object pObject, String name) {
		return new MDAValidationMessage(pObject, Severity.WARNING,
				"UseCustomLabel_NeedsDefinedPluralLabel", name);
	}

	public static MDAValidationMessage imageDeprecatedInImageRepository(IDomainSubject subject, String url) {
		// Deprecation warning for an image, with the URL as its argument.
		return new MDAValidationMessage(subject, Severity.WARNING,
				"ImageRepository_Deprecated", url);
	}

	public static void checkPropValue(IDomainSubject object, PropDef propDef,
			ValidationReport rep, Object expectedValue) {
		// Reads the property by its bean name. How a missing property or a failing getter is
		// handled depends on InvocationUtils.
		Object propValue = InvocationUtils.getSimpleProperty(object,
				propDef.getBeanPropName());
		// Objects.equals makes two nulls equal and a null against a value unequal, and it compares
		// wrapper types exactly. For example, a Long property holding 5 does not equal an Integer
		// 5, so passing 5 to the int overload would report a mismatch.
		if (!Objects.equals(propValue, expectedValue)) {
			rep.addMessage(valueNotEquals(object, propDef, propValue, expectedValue));
		}
	}

	public static ValidationMessage<?> valueNotEquals(IDomainSubject object,
			PropDef propDef, Object propValue, Object expectedValue) {
		// The argument is the bean property name, not its localized label, followed by the actual
		// value and the expected value.
		return new MDAValidationMessage(object, Severity.ERROR,
				Common_ValueNotEquals , propDef.getBeanPropName(), propValue, expectedValue);
	}

	public static void checkPropValue(IDomainSubject object, PropDef propDef,
			ValidationReport rep, int expectedValue) {
		// The primitive overloads box the expected value so that it can be compared with the read
		// property through Objects.equals. The chosen overload decides the wrapper type, so it
		// must match the property's type.
		checkPropValue(object, propDef, rep, Integer.valueOf(expectedValue));
	}

	public static void checkPropValue(IDomainSubject object, PropDef propDef,
			ValidationReport rep, long expectedValue) {
		checkPropValue(object, propDef, rep, Long.valueOf(expectedValue));
	}

	public static MDAValidationMessage searchParamBoundSelectExpressionTypeNotCompatible(IDomainSubject subject, String pickerType) {
		// The subject's display name is passed together with the incompatible picker type.
		return new MDAValidationMessage(subject, Severity.ERROR, SearchParam_BoundSelectExpression_TypeNotCompatible, subject.getDisplayName(), pickerType);
	}

	public static void checkPropValue(IDomainSubject object, PropDef propDef,
			ValidationReport rep, boolean expectedValue) {
		checkPropValue(object, propDef, rep, Boolean.valueOf(expectedValue));
	}

	public static void checkPropRange(IDomainSubject object, PropDef pPropDef,
			ValidationReport rep, int minValue, int maxValue) {
		// The cast requires the property to hold an Integer or null. Any other type throws a
		// ClassCastException before any check runs.
		final Integer propValue = (Integer) InvocationUtils.getSimpleProperty(
				object, pPropDef.getBeanPropName());
		MDAValidationMessage.checkPropRange(object, pPropDef, propValue, rep,
				minValue, maxValue);
	}

	public static void checkPropRange(IDomainSubject object, PropDef propDef,
			Integer propValue, ValidationReport report, int minValue,
			int maxValue) {
		// A null value is reported as a missing required property, and no range message follows.
		if (propValue == null) {
			report.addMessage(nullPropValDenied(object, propDef));
		} else if (propValue.intValue() < minValue
				|| propValue.intValue() > maxValue) {
			report.addMessage(valueOutOfRange(object, propDef, propValue,
					minValue, maxValue));
		}
	}

	public static void checkPropNullOrGreaterEqualsOne(IDomainSubject object,
			PropDef pPropDef, Integer propValue, ValidationReport report) {
		// Null is accepted here. Only a present value of 0 or less is reported, so 1 passes and 0
		// fails.
		if (propValue != null && propValue.intValue() <= 0) {
			report.addMessage(valueMustBeGreaterEqualsOne(object, pPropDef));
		}
	}

	public static void checkPropGreaterEqualsOne(IDomainSubject object,
			PropDef pPropDef, Integer propValue, ValidationReport report) {
		// Same threshold as above, except that null is also an error and is reported as a missing
		// value.
		if (propValue == null) {
			report.addMessage(nullPropValDenied(object, pPropDef));
		} else if (propValue.intValue() <= 0) {
			report.addMessage(valueMustBeGreaterEqualsOne(object, pPropDef));
		}
	}

	public static void checkPropGreaterThanOne(IDomainSubject object,
			PropDef pPropDef, Integer propValue, ValidationReport report) {
		if (propValue == null) {
			report.addMessage(nullPropValDenied(object, pPropDef));
		} else if (propValue.intValue() <= 1) {
			report.addMessage(valueMustBeGreaterThanOne(object, pPropDef));
		}
	}

	public static void checkAreaDontOverlap(IDomainSubject object,
			PropDef pPropDef, IDomainSubject testObject, Rectangle refRect,
			Rectangle tstRect, ValidationReport report) {
		// Both rectangles must be present. If either one is null, a single null error is added and
		// no overlap test runs.
		if (refRect != null && tstRect != null) {
			int tx = tstRect.x;
			int ty = tstRect.y;
			// Despite their names, tw and th hold the right and bottom edges of the tested
			// rectangle, as rw and rh do for the reference rectangle.
			int tw = tx + tstRect.width;
			int th = ty + tstRect.height;
			int rx = refRect.x;
			int ry = refRect.y;
			int rw = rx + refRect.width;
			int rh = ry + refRect.height;
			// Each pair asks whether one rectangle's far edge lies strictly beyond the other's
			// near edge, which is true for every pair when the interiors intersect. For example,
			// reference (0,0,10,10) and test (5,5,10,10) give 10>5, 10>5, 15>0 and 15>0, so a
			// message is added. A test rectangle at (10,0,10,10) only touches and fails on 10>10.
			// A negative width or height makes the first clause of its pair true regardless of
			// position.
			if ((rw < rx || rw > tx) && (rh < ry || rh > ty)
					&& (tw < tx || tw > rx) && (th < ty || th > ry)) {
				report.addMessage(areaCantOverlap(object, pPropDef, testObject));
			}
		} else { // both rectangles are required
			report.addMessage(nullPropValDenied(object, pPropDef));
		}
	}

}
