/*
 * Snapshot of a DGEJob's two ids, major and minor status and name, copied into primitives and a
 * String once in the constructor so later changes to the job do not show here.
 * DocGenJobCompletedEvent carries it as its source.
 */
package com.ValdeNor.hpc.v4.docgen;

import com.ValdeNor.hpc.v41.DocGenEngine.DGEJob;

public class DocGenJobCompleted {
	
	private long jobId;
	private long ctrlJobId;
	private long majorJobStatus;
	private long minorJobStatus;
	private String name;
	
	public DocGenJobCompleted(DGEJob job){
		this.jobId = job.getJobId();
		this.ctrlJobId = job.getFPCtrlJobId();		
		this.majorJobStatus = job.getMajorJobStatus();
		this.minorJobStatus = job.getMinorJobStatus();
		this.name = job.getName();
	}

	/**
	 * @return jobId
	 */
	public long getJobId() {
		return jobId;
	}

	/**
	 * @return ctrlJobId
	 */
	public long getCtrlJobId() {
		return ctrlJobId;
	}

	/**
	 * @return majorJobStatus
	 */
	public long getMayorJobStatus() {
		return majorJobStatus;
	}
	/**
	 * Returns the same field as getMayorJobStatus, so either name gives the same value.
	 */
	public long getMajorJobStatus() {
		return majorJobStatus;
	}

	/**
	 * @return minorJobStatus
	 */
	public long getMinorJobStatus() {
		return minorJobStatus;
	}

	/**
	 * @return name
	 */
	public String getName() {
		return name;
	}

	
}
