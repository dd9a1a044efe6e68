package com.drarara.commons.mda.objmgr.exception;

import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.objmgr.DeletionPlan;
import com.drarara.commons.util.i18n.ILocalizedArgument;
import com.drarara.commons.util.i18n.ILocalizedMessage;
import com.drarara.commons.validation.Severity;
import com.drarara.commons.validation.ValidationMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * ObjMgrValidationMessage provides object manager validation localized messages
 * 
 */
public class ObjMgrValidationMessage extends ValidationMessage<Object>
{
	/** Name of the resource bundle */
	private static final String RESOURCE_BUNDLE = "com.drarara.commons.mda.objmgr.res.ObjMgrMessage";

	/* Message ids in the resource bundle. */
	private static final String ObjMgrValidation_SetRefFromRequired           = "ObjMgrValidation_SetRefFromRequired";
	/**
	 * Each id must match a key in the shared object manager bundle.
	 */
	private static final String ObjMgrValidation_SetRefToOwnerRequired        = "ObjMgrValidation_SetRefToOwnerRequired";
	private static final String ObjMgrValidation_SetRefChangeOwnerDenied      = "ObjMgrValidation_SetRefChangeOwnerDenied";
	private static final String ObjMgrValidation_SetRefToMandatoryRequired    = "ObjMgrValidation_SetRefToMandatoryRequired";
	private static final String ObjMgrValidation_GetRefManyForOneDenied       = "ObjMgrValidation_GetRefManyForOneDenied";
	private static final String ObjMgrValidation_GetRefOneForManyDenied       = "ObjMgrValidation_GetRefOneForManyDenied";
	private static final String ObjMgrValidation_SetRefFuncDepViolated        = "ObjMgrValidation_SetRefFuncDepViolated";
	private static final String ObjMgrValidation_SetRefFuncDepRestrictedViolated = "ObjMgrValidation_SetRefFuncDepRestrictedViolated";
	private static final String ObjMgrValidation_DeleteVeto                   = "ObjMgrValidation_DeleteVeto";
	private static final String ObjMgrValidation_DeleteVetoDetailLine         = "ObjMgrValidation_DeleteVetoDetailLine";
	private static final String ObjMgrValidation_SetPropMaxLenExceeded        = "ObjMgrValidation_SetPropMaxLenExceeded";

	/**
	 * Construct a new validation message.
	 * @param pObject the object which generated the message.
	 * @param pMessageID Message id in the resource bundle.
	 * @param pMessageArgs message parameter if any.
	 */
	private ObjMgrValidationMessage(Object pObject, String pMessageID, Object... pMessageArgs)
	{
		// Every validation message from this class is an error, and every factory below passes a
		// null object.
		super(RESOURCE_BUNDLE, pObject, Severity.ERROR, pMessageID, pMessageArgs);
	}

	/**
	 * Message used to indicate that the reference setter must be given a valid reference origin
	 * object.
	 * @return the localized message requested
	 */
	public static ObjMgrValidationMessage setRefFromRequired()
	{
		return new ObjMgrValidationMessage(null, ObjMgrValidation_SetRefFromRequired);
	}

	/**
	 * Message used to indicate that the reference setter must be given a valid reference for reference
	 * direction 2 (From-->To) followed by the name of the reference.
	 * @return the localized message requested
	 */
	public static ObjMgrValidationMessage setRefToOwnerRequired(RefDef refDef)
	{
		return new ObjMgrValidationMessage(null, ObjMgrValidation_SetRefToOwnerRequired, refDef);
	}

	/**
	 * Message used to indicate that the reference setter failed because a change of the reference
	 * target is denied.
	 * @return the localized message requested
	 */
	public static ObjMgrValidationMessage setRefChangeOwnerDenied()
	{
		return new ObjMgrValidationMessage(null, ObjMgrValidation_SetRefChangeOwnerDenied);
	}

	/**
	 * Message used to indicate that the reference setter must be given a valid reference for
	 * back reference direction 2 (To-->From)
	 * @return the localized message requested
	 */
	public static ObjMgrValidationMessage setRefToMandatoryRequired()
	{
		return new ObjMgrValidationMessage(null, ObjMgrValidation_SetRefToMandatoryRequired);
	}

	/**
	 * Message used to indicate that the reference getter is not allowed to retrieve
	 * a list of referenced objects because the reference is 1-to-1
	 * @return the localized message requested
	 */
	public static ObjMgrValidationMessage getRefManyForOneDenied()
	{
		return new ObjMgrValidationMessage(null, ObjMgrValidation_GetRefManyForOneDenied);
	}

	/**
	 * Message used to indicate that the reference getter is not allowed to retrieve
	 * a referenced objects because the reference has 1-to-many cardinality
	 * @return the localized message requested
	 */
	public static ObjMgrValidationMessage getRefOneForManyDenied()
	{
		return new ObjMgrValidationMessage(null, ObjMgrValidation_GetRefOneForManyDenied);
	}

	/**
	 * Message used to indicate that the reference setter operation violates a functional dependency
	 * followed with the actual dependency constraint that might have been violated.
	 * @param pFuncDepDescription Functional dependency that might have been violated.
	 * @return the localized message requested
	 */
	public static ObjMgrValidationMessage setRefFuncDepViolated(ILocalizedArgument pFuncDepDescription)
	{
		return new ObjMgrValidationMessage(null, ObjMgrValidation_SetRefFuncDepViolated, pFuncDepDescription);
	}

	/**
	 * Message used to indicate that the reference setter operation violates a restricted functional dependency.
	 * @return the localized message requested
	 */
	public static ObjMgrValidationMessage setRefFuncDepRestrictedViolated()
	{
		return new ObjMgrValidationMessage(null, ObjMgrValidation_SetRefFuncDepRestrictedViolated);
	}

	/**
	 * Message used to indicate that the deletion operation triggered a veto. The deletion veto
	 * details are provided in the message, one line per vetoed deletion.
	 * @param pVetoedDeletions The deletion veto details.
	 * @return the localized message requested
	 */
	public static ObjMgrValidationMessage deleteVeto(Collection<DeletionPlan.VetoedDeletion> pVetoedDeletions)
	{
		// Detail lines are built eagerly, so later changes to the collection do not change this
		// message.
		final List<ILocalizedMessage> detailMessages = new ArrayList<ILocalizedMessage>();
		for (final DeletionPlan.VetoedDeletion vetoedDeletion : pVetoedDeletions)
		{
			final Object referenced = vetoedDeletion.getReferencedObject();
			final Object referencing = vetoedDeletion.getReferencingObject();
			// Both objects must be non-null, since getClass and toString are called on them. Each
			// line reads as the simple class name, a space, then toString.
			final String referencedStr = referenced.getClass().getSimpleName() + " " + referenced.toString();
			final String referencingStr = referencing.getClass().getSimpleName() + " " + referencing.toString();
			// Argument order matters: referenced object first, referencing object second, matching
			// the detail line entry.
			detailMessages.add(new ObjMgrValidationMessage(null, ObjMgrValidation_DeleteVetoDetailLine, referencedStr, referencingStr));
		}
     
		// Built lazily so the detail lines are rendered in whatever locale the outer message is
		// read in, not a fixed one.
		ILocalizedArgument localizedDetail = new ILocalizedArgument() {
			public String getArgument(Locale pLocale)
			{
				StringBuilder detail = new StringBuilder();
				// Joins lines with a newline between entries and none at the end. Two vetoes give
				// "line1\nline2"; an empty collection gives an empty string.
				boolean firstEntry = true;
				for (ILocalizedMessage detailLine : detailMessages)
				{
					if (firstEntry)
					{
						firstEntry = false;
					}
					else
					{
						detail.append("\n");
					}
					detail.append(detailLine.getMessage(pLocale));
				}
				return detail.toString();
			}
		};

		return new ObjMgrValidationMessage(null, ObjMgrValidation_DeleteVeto, localizedDetail);
	}

	public static ObjMgrValidationMessage setPropMaxLenExceeded(String pPropName, int pMaxLen, int pActualLen) 
	{
		// The ints are boxed and passed as name, maximum length, actual length, in that order. For
		// a limit of 10 and a 12-character value the arguments are the name, 10, 12.
		return  new ObjMgrValidationMessage(null, ObjMgrValidation_SetPropMaxLenExceeded, pPropName, pMaxLen, pActualLen);
	}
}
