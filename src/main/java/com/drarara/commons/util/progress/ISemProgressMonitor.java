package com.drarara.commons.util.progress;

/**
 * Receives the progress of a long job and tells whether it should stop.
 */
public interface ISemProgressMonitor {

	/**
	 * Starts the job.
	 *
	 * @param pName the name of the job
	 * @param pTotalWork the number of work units, or a negative number when it is unknown
	 */
	void beginJob(String pName, int pTotalWork);

	/**
	 * Tells which task of the job runs now.
	 */
	void task(String pName);

	/**
	 * Tells that some more work units are done.
	 */
	void worked(int pWork);

	/**
	 * Ends the job.
	 */
	void done();

	/**
	 * @return true when the job was asked to stop
	 */
	boolean isCanceled();
}
