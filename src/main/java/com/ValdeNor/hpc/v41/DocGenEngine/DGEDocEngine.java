/*
 * Starts a document engine from a parameter map and queues document jobs for it. initialize reads
 * the engine kind, polling and concurrency settings, then builds either a ProcessDocEngine or a
 * DGECtrlSocket controller. Only when the resulting status is 0 does it create the job queue, the
 * ConnectionLimiter gate and a QueueWorker thread. startJob is allowed only at status 0; it builds
 * a DGEJob from its arguments plus the metadata and action held here, then enqueues it. Each
 * DGEJob later uses this engine's controller, gate, engineType and log methods, and shutdown stops
 * whatever parts were created.
 */
package com.ValdeNor.hpc.v41.DocGenEngine;

import com.ValdeNor.hpc.v41.docgen.EncryptionKeywords;
import com.ValdeNor.hpc.v41.docgen.LogItem;
import com.ValdeNor.hpc.v41.docgen.LogQueue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.Map;

public class DGEDocEngine implements Runnable
{
	public static final boolean		TRACE	= false;

	int								engineType;					// 0 =
																	// FPCtrl
																	// 1 =
																	// DPDocProc

	private LogQueue				logQueue;
	/**
	 * Set by initialize; DGEJob.run sends each job's data through it, and a later initialize shuts
	 * down the old one and replaces it.
	 */
	DocEngine						controller;
	private final String			threadName;
	private JobQueue				jobQueue;
	/**
	 * 1 while initializing, 0 when ready for jobs, -1 after a failure; startJob accepts jobs only
	 * at 0.
	 */
	private int						status;
	/**
	 * Starts at 1 and is cleared to 0 by setStatus whenever status becomes 0.
	 */
	private int						pollStatus;
	private QueueWorker				inspector;
	private int						inspectorCount	= 0;
	private StatusMonitor			statusThread;
	private Thread					engineThread;
	/**
	 * Caps how many jobs hold a slot at once; DGEJob.run acquires it before sending job data and
	 * releases it afterwards.
	 */
	ConnectionLimiter				jobGate;
	/**
	 * Replaced by MAX CONCURRENT JOBS in initialize only when that value is greater than 1.
	 */
	private int						maxConcurrentJobs = 10;
	private String					callerId;
	private String					callerVersion;
	/**
	 * Source of ids for jobs started with jobID -1; initialize resets it to 0, so ids repeat after
	 * reinitializing.
	 */
	private long					jobCounter;
	/**
	 * This field and the three metadata fields below are copied into each job by startJob, so they
	 * must be set before the job is started; later changes do not reach jobs already created.
	 */
	private String					action;
	private String					metaDataCodePage;
	private int						metaDataLength;
	private InputStreamReader		metaDataStreamReader;

	/**
	 * Pre-increment, so the first id after initialize is 1.
	 */
	private synchronized long nextJobId()
	{
		return ++jobCounter;
	}

	public int getStatus()
	{
		return status;
	}

	/**
	 * Status starts at 1, and the constructing thread's name becomes the user field of every log
	 * entry.
	 */
	public DGEDocEngine()
	{
		this.status = 1;
		this.pollStatus = 1;
		threadName = Thread.currentThread().toString();
	}

	public DGEDocEngine(LogQueue lq)
	{
		this.status = 1;
		this.pollStatus = 1;
		threadName = Thread.currentThread().toString();
		logQueue = lq;
	}

	/**
	 * Reads DOCENGINE (first call only), CONTROLLER STATUS POLLING, CONTROLLER STATUS POLLING
	 * INTERVAL and MAX CONCURRENT JOBS from params; a missing key or a non-numeric value throws,
	 * is caught below, and leaves status at -1. Returns true only when status reached 0 and the
	 * worker threads were started.
	 */
	public boolean initialize(Map params) throws UnknownHostException
	{
		// A controller from an earlier initialize keeps its engine type.
		if (controller == null)
			engineType = 0;

		jobCounter = 0;
		setStatus(1);
		logInfo("Initializing", -1, threadName, "DPCtrl");
		try
		{
			// engineType = 1 - DPDocProc
			if (controller == null)
			{
				String docEngine = (String) params.get("DOCENGINE");
				// Case-insensitive match; any other value selects the socket controller.
				if (docEngine.equalsIgnoreCase("DPDOCPROC"))
					engineType = 1;
				else
					engineType = 0;
			}

			String statusPollingStr = (String) params.get("CONTROLLER STATUS POLLING");
			boolean statusPolling = statusPollingStr.equalsIgnoreCase("ON");

			int statusPollingInterval;
			String statusPollingIntervalStr = (String) params
					.get("CONTROLLER STATUS POLLING INTERVAL");
			statusPollingInterval = Integer
					.parseInt(statusPollingIntervalStr);
			// Out-of-range values fall back to 30: 1 or 600 become 30, while 2 and 500 are kept.
			if (statusPollingInterval <= 1 || statusPollingInterval > 500)
				statusPollingInterval = 30;

			String maxConcurrentJobsStr = (String) params
					.get("MAX CONCURRENT JOBS");
			int mcj = Integer.parseInt(maxConcurrentJobsStr);
			// Values of 1 or less keep the default of 10.
			if (mcj >1 )
				maxConcurrentJobs = mcj;

			// Built from the same params and handed to the QueueWorker created below.
			EncryptionKeywords ek = new EncryptionKeywords(params);

			// A controller from an earlier initialize is shut down before it is replaced.
			if (controller != null)
				controller.shutdown();
			if (engineType == 1)
			{
			    controller = new ProcessDocEngine (logQueue);
			}
			else
			{
				controller = new DGECtrlSocket (logQueue);
			}
            // Caller id and version reach the controller only if SetCallerId was called before
            // initialize.
            controller.setAppInstName(callerId);
			controller.setAppNameAndVersion(0, callerVersion);
			
			// On controller failure, shutdown runs before returning so that any parts already
			// created are stopped.
			if (!controller.initialize(params))
			{
				setStatus(-1);
				shutdown();
				return false;
			}

			// Created before the status is known, but started only once the status is 0.
			engineThread = new Thread(this);
			if (engineType == 0)
			{
				// The socket controller counts as ready only when it reports 0; otherwise the
				// status stays 1.
				int docEngineStatus = controller.getDocEngineStatus();
								
				if(docEngineStatus==0){
					setStatus(0);
				}
			}
			else
			{
                setStatus(0);
			}
			// With polling on, a status still at 1 is treated as a timeout and turned into -1;
			// with polling off it stays 1, so initialize fails below.
			if (statusPolling)
			{
				switch (getStatus())
				{
					case -1:
						logEvent(-1, -1, "Error connecting to DPCtrl.",
								threadName, "DPCtrl");
						break;
					case 0:
						logEvent(10, -1, "Connected to DPCtrl.", threadName,
								"DPCtrl");
						statusThread = new StatusMonitor("FPStatusThread",
							this, statusPollingInterval);
						statusThread.start();
						break;
					case 1:
						setStatus(-1);
						logEvent(-1, -1,
								"Error connecting to DPCtrl (Timeout).",
								threadName, "DPCtrl");
						break;
				}
			}

			// Queue, gate and worker exist only after this point, so a failed engine never reaches
			// enqueue because startJob first checks the status.
			if (getStatus() == 0)
			{

				// Create the Job Queue
				jobQueue = new JobQueue ();

				// create the job control gate
				jobGate = new ConnectionLimiter (maxConcurrentJobs);

				// start the inspector threads
      			inspector = new QueueWorker (
					"DGEInspector", ++inspectorCount, this, jobQueue, ek);
				inspector.start();
				//start the engine thread
				engineThread.start();

				logEvent(10, -1, "Initialized", threadName, "DPCtrl");
				return true;
			}
		}
		catch (ExceptionInInitializerError eiie)
		{
			// Caught separately because this is an Error, not an Exception, and would otherwise
			// escape the catch below.
			logEvent(0, -1, "Invalid US_export_policy.jar or local_policy.jar in JVM", threadName, "DPCtrl");
			setStatus(-1);
		}

		catch (FileNotFoundException e)
		{
			logEvent(0, -1, "Error initializing HPC . Can not find the certificate file", threadName, "DPCtrl");
			setStatus(-1);
		}
		catch (StringIndexOutOfBoundsException e)
		{
			logEvent(0, -1, "Error initializing HPC . There is no password defined to open the certificate file", threadName, "DPCtrl");
			setStatus(-1);
		}
		catch (Exception ex)
		{
			logEvent(0, -1, "Error initializing HPC . "+ ex.getMessage(), threadName, "DPCtrl");
			setStatus(-1);
		}
		// Every other failure path reaches this, so a partial startup is torn down.
		shutdown();
		return false;
	}

	/**
	 * The engine thread only logs a Shutdown event and ends soon after initialize starts it.
	 */
	public void run()
	{
		logEvent(10, -1, "Shutdown", threadName, "DPCtrl");
	}

	/**
	 * Wakes one thread waiting on this engine's monitor; shutdown calls it once the engine thread
	 * has been created.
	 */
	private synchronized void wakeEngine()
	{
		notify();
	}

	final synchronized long swapPollStatus(int newPollStatus)
	{
		int previous = pollStatus;
		pollStatus = newPollStatus;
		return previous;
	}

	/**
	 * Returns the previous status; reaching 0 also clears pollStatus.
	 */
	final synchronized long setStatus(int newStatus)
	{
		int previous = getStatus();
		status = newStatus;
		if (status == 0)
			swapPollStatus(0);
		return previous;
	}

	/**
	 * Stops the status monitor, the controller and the inspector, then wakes the engine, skipping
	 * each one still null, so it also runs after a partial initialize.
	 */
	public void shutdown()
	{
		if (statusThread != null)
			statusThread.halt();
		if (controller != null)
			controller.shutdown();
		if (inspector != null)
			inspector.halt();
		if (engineThread != null)
			wakeEngine();
		logInfo("Exiting", -1, threadName, "DPCtrl");
	}

	/**
	 * Synchronized so that id allocation and enqueueing happen as one step per call. A jobID of -1
	 * takes the next counter value; any other value is used unchanged, with no check against ids
	 * already handed out.
	 */
	public synchronized DGEJob startJob (
    String datFile,
	String outFile,
	String jobName,
	String jqfFile,
	String configParams,
    boolean deleteDatFile,
    byte [] b,
	OutputStream os,
	String jobCodePage,
	long jobID, File tempFile)
	throws DGEDocEngineNotAvailableException {

		if (getStatus() != 0)
		{
			throw new DGEDocEngineNotAvailableException();
		}
		
		DGEJob job = new DGEJob (jobID==-1?nextJobId():jobID,
				this,
				datFile,
				outFile,
				jobName,
				deleteDatFile,
				b,
				os,
				jobCodePage);

		job.setQFSFile(jqfFile);
		job.setDPDocProcParms(configParams);
		job.setMetaDataLength(metaDataLength);
		job.setMetaDataStreamReader(metaDataStreamReader);
		job.setMetaDataCodePage(metaDataCodePage);
		job.setAction(action);
		job.setJobTemporaryFile( tempFile  );
		
		JobHolder jh = new JobHolder(job);
		jobQueue.enqueue(jh);
		// The job's controller id is still -1 here, as set by its constructor.
		logInfo("JobId " + job.getJobId() + " added to processing queue.",
				job.getFPCtrlJobId(), job.getName(), "DPCtrl.startJob()");
		return job;
	}

	/**
	 * Info entries pass 100 both as the item level and as the second addQueueItem argument.
	 */
	final synchronized void logInfo(
			String msg,
			long jobId,
			String user,
			String appName)
	{
		logQueue.addQueueItem (
				new LogItem (100, jobId, msg, user, appName, logQueue.GetHostname()), 100);
	}

	/**
	 * The level is used both in the LogItem and as the second addQueueItem argument.
	 */
	final synchronized void logEvent(
			int level,
			long jobId,
			String msg,
			String user,
			String appName)
	{
		logQueue.addQueueItem (
				new LogItem(level, jobId, msg, user, appName, logQueue.GetHostname()), level);
	}

	/**
	 * Always returns true.
	 */
	public boolean SetCallerId(String id, String version)
	{
		callerId = id;
		callerVersion = version;
		return true;
	}

	public void setMetaDataCodePage(String _metaDataCodePage)
	{
		metaDataCodePage = _metaDataCodePage;
	}

	public void setMetaData(InputStreamReader _metaDataStreamReader)
	{
		metaDataStreamReader = _metaDataStreamReader;
	}

	public void setMetaDataLength(int _metaDataLength)
	{
		metaDataLength = _metaDataLength;
	}

	public void setAction (String action)
	{
		this.action = action;
	}

	public String getAction ()
	{
		return this.action;
	}

}
