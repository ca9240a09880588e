package com.ValdeNor.hpc.v4.FPDocEngine;

import com.ValdeNor.hpc.v4.docgen.FPLogItem;
import com.ValdeNor.hpc.v4.docgen.FPLogQueue;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.OutputStream;
import java.util.StringTokenizer;

/**
 * Owns the connector, the processing queue and the helper threads. Jobs are accepted only while
 * status is FP_OK.
 */
public class FPDocEngine implements Runnable {

// class variables
	public static final boolean bTrace = false;

// member variables
	int connectorMode;
	private transient int    signal;
	private FPLogQueue 		logQueue;
	Connector 				connector;
	private boolean   		running;
	private String			sourceName;
	private String			threadName;
	private ProcessQueue	processQueue;

	private long			jobCounter;
	private int				status;
	private int				pendingState;
	private InspectorThread inspector;
	private int   			inspectorCount;
	private StatusThread	statusThread;
	private Thread          thread;
	JobLimiter				jobLimiter;
	private int				maxConcurrentJobs;

	public FPDocEngine() {
		running          = false;
		thread           = null;
		signal           = 0;
		logQueue 		 = null;
		connectorMode    = 0;
		sourceName 		 = "DPCtrl";
		status			 = FPConstants.FP_INITIALIZING;
		pendingState 	 = FPConstants.FP_INITIALIZING;
		statusThread 	 = null;
		jobCounter 		 = 0;
		inspectorCount 	 = 0;
		maxConcurrentJobs = 10;
		threadName = Thread.currentThread().toString();
	}

	public FPDocEngine(FPLogQueue logQueue) {
		running          = false;
		thread           = null;
		signal           = 0;
		this.logQueue    = null;
		connectorMode    = 0;
		sourceName 		 = "DPCtrl";
		status			 = FPConstants.FP_INITIALIZING;
		pendingState 	 = FPConstants.FP_INITIALIZING;
		statusThread 	 = null;
		jobCounter 		 = 0;
		inspectorCount 	 = 0;
		maxConcurrentJobs = 10;
		threadName = Thread.currentThread().toString();
		this.logQueue = logQueue;
	}

	/**
	 * Clears the signal before waiting so an earlier signal is not returned again. The loop
	 * absorbs spurious wakeups, and interruptions are ignored. It does not wait once shutdown has
	 * cleared running, so an exit signalled just before it is not lost.
	 */
	private synchronized  int awaitSignal() {
	// Wait for a signal from another thread.
	// Return the signal type.

		signal = 0;
		while (signal == 0 && running) {
			try { wait(); } catch (Exception e) { }
		}
		return signal;
	}

	/**
	 * Synchronized so concurrent startJob calls never get the same id. After initialize resets the
	 * counter to 0, the first id handed out is 1.
	 */
	private synchronized long nextJobId() {
		jobCounter++;
		return jobCounter;
	}

	public int getStatus(){
		return this.status;
	}

	/**
	 * Initialization routine. Inspects the initialization string to select the DocEngine connector
	 * to use (DPCtrl or DPDocProc).
	 * Instantiates the correct connector.
	 * Creates an instance of the Worker Thread.
	 * @param initString properties forwarded to the instantiated connector interface and used to initialize
	 * it.
	 * @return true if the engine is ready to accept jobs
	 */
	public boolean initialize(String initString) {
		String key, value;
		int idx;
		int statusPollingPeriod = 30;
		boolean pollStatus=true;
		 if (connector == null)
			 connectorMode = 0;  // 0-ctrl 1-docproc; a connector already made keeps its mode
		 jobCounter 	   = 0;
		 setStatus(FPConstants.FP_INITIALIZING);
			logTrace("Initializing",-1,threadName,
					sourceName);

		if (initString != null) {
			// Entries are key=value pairs separated by ';' or newline. Keys are matched without
			// regard to case.
			StringTokenizer strTokens = new StringTokenizer( initString, ";\n");
			while (strTokens.hasMoreElements()) {
				String token = strTokens.nextToken().trim();
				idx = token.indexOf('=');
				// An entry without '=', such as a blank line, is skipped like an empty one.
				if (idx < 0)
					continue;
				key = token.substring(0, idx).trim();
				value = token.substring(idx+1).trim();
				// DOCENGINE is honoured only while no connector exists. DPDOCPROC also turns
				// status polling off.
				if ((connector == null) &&
					(key.equalsIgnoreCase("DOCENGINE"))) {
						if (value.equalsIgnoreCase("DPDOCPROC")) {
							connectorMode = 1;
							pollStatus = false;
						} else
						if (value.equalsIgnoreCase("DPCTRL")) {
							connectorMode = 0;
						}
				} else
				if (key.equalsIgnoreCase("Controller Status Polling")) {
					if (value.equalsIgnoreCase("OFF"))
						pollStatus = false;
				} else
				if (key.equalsIgnoreCase("Controller Status Polling Interval")) {
					int a = Integer.parseInt(value);
					// Values outside 1..500 are ignored, and the default of 30 stays.
					if ((a > 0) && (a <= 500))
						statusPollingPeriod = a;
				} else
				if (key.equalsIgnoreCase("Max Concurrent Jobs")) {
					int a = Integer.parseInt(value);
					// Only values above 1 replace the default of 10. Values of 0, 1 and negatives
					// are ignored.
					if ((a > 1))
						maxConcurrentJobs = a;
				} else
				if (key.equalsIgnoreCase("Controller Init Timeout")) {
					// The value is parsed but the timeout is not applied.
					Integer.parseInt(value);
				}
			} // while
		} // if
		// A connector from an earlier initialize is shut down before it is replaced.
		if (connector != null)
			connector.shutdown();
		if (connectorMode == 1) {
			// DPDocProc interface
			 connector = new DocProcConnector(logQueue);
		} else {
			// DPCtrl interface
			 connector = new CtrlConnector(logQueue);
		} // else
		// The connector receives the whole init string, including the keys parsed above.
		if (!connector.initialize(initString)) {
			setStatus(FPConstants.FP_ERROR);
			return false;
		} // if

		// Created before connecting so that shutdown can signal it. It is started only at the end,
		// after the queue and inspector exist.
		thread = new Thread(this);

			// Only the socket connector connects here. A non-OK return leaves status at
			// FP_INITIALIZING, and an exception sets FP_ERROR.
			if (connectorMode == 0) {	// Socket Connector
				// Try to connect to the DPCtrl
					try {
						int initStatus = connector.connect();
						if (initStatus == FPConstants.FP_OK)
							setStatus(FPConstants.FP_OK);
					} catch (Exception e) {
						 setStatus(FPConstants.FP_ERROR);
					}
			} else
				setStatus(FPConstants.FP_OK);
			// Start the status Check thread
			if (pollStatus) {
				// The polling thread starts only once connected. A status still at FP_INITIALIZING
				// means connect did not return FP_OK, and it is reported as a timeout.
				if (this.getStatus() == FPConstants.FP_OK) {
					log(FPConstants.FP_LOG_LEVEL_INFO,-1,
							"Connected to DPCtrl.",
							threadName,
								sourceName);
					statusThread = new StatusThread("FPStatusThread", this, statusPollingPeriod);
					statusThread.start();
				}
				else
					if (this.getStatus() == FPConstants.FP_INITIALIZING) {
						setStatus(FPConstants.FP_ERROR);
						log(FPConstants.FP_LOG_LEVEL_FATAL,-1,
								"Error connecting to DPCtrl (Timeout).",
								threadName, sourceName );
					} // if
					else
						if (this.getStatus() == FPConstants.FP_ERROR) {
						// Can't connect to the DPCtrl
						log(FPConstants.FP_LOG_LEVEL_FATAL,-1,
								"Error connecting to DPCtrl.",
								threadName, sourceName);
						} // if
			} // if

			// Any state other than FP_OK tears down what was started, including the connector.
			if (getStatus()!= FPConstants.FP_OK){
				shutdown();

				return false;
			}
		// Create the processing queue
		this.processQueue = new ProcessQueue("FPProcQueue");
		this.jobLimiter   = new JobLimiter(maxConcurrentJobs);
		// inspectorCount grows on every initialize and numbers the inspector threads.
		inspector = new InspectorThread("FPInspector",++inspectorCount,this,processQueue, jobLimiter);
		inspector.start();
		// Set here, not in run, so a shutdown before the worker runs is not undone.
		running = true;
		thread.start();
			log(FPConstants.FP_LOG_LEVEL_INFO,-1,"Initialized",
					threadName,
						sourceName);
		return true;
	} // init

	  /**
	   * Keeps the worker thread alive until shutdown clears running and signalExit wakes it.
	   */
	  public void run() {
	 while (running) {
		awaitSignal();
		} // while
		log(FPConstants.FP_LOG_LEVEL_INFO, -1,
				"Shutdown",
				threadName, sourceName);

	} // run

	private synchronized void signalExit(int state) {
	// Signal exit to the waiting worker thread.
		signal = FPConstants.FP_EXITING;
		notify();
	} // signal

	final synchronized long swapPendingState(int state) {
	// Returns the previous pending state.

		long oldState = pendingState;
		pendingState = state;
		return oldState;
	} // swap

	/**
	 * Reaching FP_OK also resets the pending state to FP_OK. Returns the previous status.
	 */
	final synchronized long setStatus(int newStatus) {
	// Returns the previous status.

		long oldStatus = getStatus();
		status = newStatus;
		if (status == FPConstants.FP_OK) {
			swapPendingState(FPConstants.FP_OK);
		}
		return oldStatus;
	} // setstatus

	/**
	 * running is cleared before signalExit so the woken worker leaves its loop instead of waiting
	 * again.
	 */
	public void shutdown(){
		running = false;
		if (statusThread != null) {
			statusThread.shutdown();
		}

		connector.shutdown();
		if (inspector != null)
			inspector.shutdown();
		if (thread != null) {
			signalExit(FPConstants.FP_EXITING);
		} // if
		logTrace("Exiting", -1,threadName,
				sourceName);
	}

	/**
	 * Creates a FPJob object using the passed parametrs. Adds the resulting object in the processing queue. Returns the FPJob object.
	 * Throws an exception if the docengine status is not FPConstants.FP_OK (This can occur if the initialization phase failed
	 * or if the ctrl disconnects at a later time.
	 */
	public FPJob startJob(long ctrlJobId, String readString, long jobId) throws FPDocEngineNotAvailableException {
		// A jobId of -1 requests a generated id from nextJobId. Any other value is used as given.
		if (getStatus() == FPConstants.FP_OK) {
			FPJob j = new FPJob(jobId == -1 ? nextJobId() : jobId,this,
					readString);
			//get the ctrljobid, and set it in the fpjob
			j.setFPCtrlJobId(ctrlJobId);
			// Add the job to the Queue for processing
			processQueue.add(new JobTask(j));
			logTrace("JobId "+j.getJobId()+
					" added to processing queue.",j.getFPCtrlJobId(),
					j.getName(),
					sourceName+".startJob()");
			return j;
		} else
			throw new FPDocEngineNotAvailableException();
	}

	/**
	 * Creates a FPJob object using the passed parametrs. Adds the resulting object in the processing queue. Returns the FPJob object.
	 * Throws an exception if the docengine status is not FPConstants.FP_OK (This can occur if the initialization phase failed
	 * or if the ctrl disconnects at a later time. You use this method to send the container file handler in the streamIn parameter.
	 */
	public FPJob startJob(String readString, String inputType, String inputName, String optString, String docMode,
			 boolean asTransactionGroup, BufferedInputStream streamIn, OutputStream streamOut, int nRequestedOutputTypes,
							BufferedReader socketIn, String FCReference, long jobId) throws FPDocEngineNotAvailableException {

		if (getStatus() == FPConstants.FP_OK) {
			FPJob j = new FPJob(jobId == -1 ? nextJobId() : jobId,this,
					readString, inputType,
							inputName,asTransactionGroup,
							streamIn, streamOut, nRequestedOutputTypes, socketIn, FCReference);
			j.setOptString(optString);
			j.setDocMode(docMode);
			// Add the job to the Queue for processing
			processQueue.add(new JobTask(j));
			logTrace("JobId "+j.getJobId()+
					" added to processing queue.",j.getFPCtrlJobId(),
					j.getName(),
					sourceName+".startJob()");
			return j;
		} else
			throw new FPDocEngineNotAvailableException();

	}

	final void logTrace(String logString,long jobId, String cmdName, String processName) {
		// An engine made without a queue logs nothing.
		if (logQueue == null)
			return;
		// The queue drops trace entries unless its level is at least FP_LOG_LEVEL_TRACE (100).
		FPLogItem li = new FPLogItem(FPConstants.FP_LOG_LEVEL_TRACE,jobId,logString,cmdName,processName,logQueue.GetHostname());
		logQueue.addQueueItem(li,FPConstants.FP_LOG_LEVEL_TRACE);
	}

	final void log(int level, long jobId, String logString, String cmdName, String processName) {
			if (logQueue == null)
				return;
			FPLogItem li = new FPLogItem(level,jobId,logString,cmdName,
					processName,
					logQueue.GetHostname());
			logQueue.addQueueItem(li,level);
	}

}
