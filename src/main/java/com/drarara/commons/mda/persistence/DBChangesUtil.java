/*
 * Writes a log line for each pending insert, update and delete in a change listener, in the
 * listener's sorted order. Each line gives the object's ID and then its changed properties and
 * references with their values. Output happens only when the logger has trace enabled. The summary
 * line uses trace and the per-object lines use debug.
 */
package com.drarara.commons.mda.persistence;

import com.drarara.commons.mda.objmgr.IDValue;

import java.util.ArrayList;
import java.util.Collections;

import org.slf4j.Logger;

public class DBChangesUtil
{
	public static void logDBChanges(Logger pLogger, long pCurrentRevision, IDBChangeListener pListener)
	{
		if (pLogger.isTraceEnabled())
		{
			pLogger.trace("Changes for revision {}", pCurrentRevision);

			// Inserts, updates and deletes are logged in that order, each group in the iteration
			// order of the listener's sorted collections.
			for (IChangedInst insert : pListener.getSortedInserts())
			{
				StringBuilder bldr = new StringBuilder();
				
				bldr.append("insert ").append(insert.getObjInst().getIDValue()).append(": ");

				appendCIDetail(insert, bldr);

				pLogger.debug(bldr.toString());
			}

			for (IChangedInst update : pListener.getSortedUpdates())
			{
				StringBuilder bldr = new StringBuilder();
				
				bldr.append("update ").append(update.getObjInst().getIDValue());
				bldr.append(": ");

				appendCIDetail(update, bldr);
				
				pLogger.debug(bldr.toString());
			}

			for (IChangedInst delete : pListener.getSortedDeletes())
			{
				StringBuilder bldr = new StringBuilder();
				
				bldr.append("delete ").append(delete.getObjInst().getIDValue()).append(": ");

				appendCIDetail(delete, bldr);
				
				pLogger.debug(bldr.toString());
			}
		}
	}

	private static void appendCIDetail(IChangedInst changedInst, StringBuilder bldr)
	{
		// The name set is copied into a list so it can be sorted alphabetically, which keeps the
		// output stable from run to run.
		ArrayList<String>changedProps = new ArrayList<>(changedInst.getChangedPropNames());
		Collections.sort(changedProps);
		
		// A single flag covers both loops, so the first reference after any property also gets a
		// ", " separator.
		boolean first=true;
		for (String propName : changedProps)
		{
			if (first)
				first = false;
			else
				bldr.append(", ");
			
			// The value is read from the live object instance, so it is the current value, not the
			// one recorded at change time.
			Object propVal = changedInst.getObjInst().getPropVal(propName);
			
			bldr.append(propName).append("=\"").append(propVal).append("\"");
		}
		
		
		// For example, props b and a plus ref r give a="...", b="...", r="...".
		ArrayList<String> changedRefs = new ArrayList<>(changedInst.getChangedRefNames());
		Collections.sort(changedRefs);
		
		for (String refName : changedRefs)
		{
			if (first)
				first = false;
			else
				bldr.append(", ");

				
			IDValue refVal = changedInst.getObjInst().getReferencedID(refName);
			
			bldr.append(refName).append("=\"").append(refVal).append("\"");
		}
	}

}
