/*
 * Wraps one DGEJob so it can travel through the job queue as a single item.
 */
package com.ValdeNor.hpc.v41.DocGenEngine;

final class JobHolder
{
	private DGEJob job;

	JobHolder(DGEJob job)
	{
		this.job = job;
	}

	final DGEJob getJob()
	{
		return job;
	}
}
