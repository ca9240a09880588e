/*
 * Worker thread that takes JobHolders from a shared JobQueue and starts each job with the
 * encryption keywords it was given, until halt is called. halt clears running and wakes the queue,
 * so a dequeue that is blocked returns and the loop can see the flag and exit.
 */
package com.ValdeNor.hpc.v41.DocGenEngine;

import com.ValdeNor.hpc.v41.docgen.EncryptionKeywords;

import java.util.NoSuchElementException;

final class QueueWorker extends Thread
{
	private JobQueue jobQueue;
	private boolean running;
	private String threadName;
	private DGEDocEngine engine;

	private final EncryptionKeywords encryptionKeywords;

	public QueueWorker(
		String threadName,
		int priority,
		DGEDocEngine engine,
		JobQueue jobQueue,
		EncryptionKeywords encryptionKeywords)
	{
		super(threadName);
		this.threadName = threadName;
		this.engine = engine;
		this.jobQueue = jobQueue;
		this.running = false;
		this.encryptionKeywords = encryptionKeywords;
	}

	private synchronized void processItem(JobHolder job)
	{
		if (job != null)
		{
			job.getJob().start(encryptionKeywords);
		}
	}


	public final void run()
	{
		engine.logInfo("Initializing", -1, Thread.currentThread().toString(), threadName);
		running = true;

		while (running)
		{
			try
			{
				// dequeue returns null when it is woken without work; processItem skips null.
				processItem( (JobHolder)jobQueue.dequeue());
			}
			catch ( NoSuchElementException nseEx ) {}
		}

		engine.logInfo("Exiting", -1, Thread.currentThread().toString(), threadName);
	}

	final synchronized void halt()
	{
		running = false;
		jobQueue.wakeup();
	}
}
