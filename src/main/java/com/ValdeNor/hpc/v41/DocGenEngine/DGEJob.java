/*
 * Holds one document job that reads input from a dat file or byte array and writes to an output
 * file or stream, and runs it on its own thread. start records the encryption keywords and
 * launches run. run takes a slot from the engine's gate, passes the job to the engine's
 * controller, and stores the returned code through setJobStatus. It then gives the slot back,
 * fires a DocGen event and deletes files as needed. jobStatus is shared under this object's lock
 * between the job thread and callers of waitForJobTermination: -1 pending, -2 once a wait timed
 * out and fixed from then on, 0 or above a final result that wakes waiters.
 */
package com.ValdeNor.hpc.v41.DocGenEngine;

import com.ValdeNor.hpc.v41.docgen.DocGen;
import com.ValdeNor.hpc.v41.docgen.EncryptionKeywords;
import com.ValdeNor.hpc.v41.docgen.EncryptionRSA;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class DGEJob implements Runnable
{
	private long					jobId;
	/**
	 * Fixed at construction, so setJobId does not change it; used as the app name in this job's
	 * log entries.
	 */
	private final String			jobIdString;
	private long					fpCtrlJobId;
	private long					jobStatus			= -1;		// -1
																	// waiting,
																	// -2
																	// wait timed out,
																	// 0 failed,
																	// 1
																	// completed.
	private long					majorJobStatus;
	/**
	 * Both this field and majorJobStatus start at -1 and change only through their setters.
	 */
	private long					minorJobStatus;
	private final DGEDocEngine		docEngine;
	private Thread					jobThread;
	private boolean					holdsGate;
	private String					qfsFile;
	private String					datFile;
	private String					metaDataCodePage;
	/**
	 * setData and getData copy the array, while the constructor stores the caller's array as
	 * given.
	 */
	private byte[]					data;
	private String					outFile;
	private OutputStream			outStream;
	private InputStreamReader		metaDataStreamReader;
	private String					jobCodepage;
	private boolean					xsltProcessing;
	private final String			name;
	private String					logFile;
	private String					dpDocProcParms;
	private boolean					deleteDatFile;
	private String					action;
	private int    					metaDataLength;
	private EncryptionKeywords 		encry;
	private EncryptionRSA			encryptionRSA;
	/**
	 * Created empty by both constructors and can be replaced through setTempStream.
	 */
	private ByteArrayOutputStream 	tempStream;
	// Below boolean attribute flags to the code base that cache is active.
	private boolean 				activeCache;
	private File                    jobTemporaryFile;
	
	/**
	 * Short form with no input, output or codepage; those fields stay null until their setters are
	 * called.
	 */
	public DGEJob(long jobId, DGEDocEngine docEngine, String jobName)
	{
		this.jobId = jobId;
		this.jobIdString = "JobId " + this.jobId;
		this.fpCtrlJobId = -1;
		this.majorJobStatus = this.minorJobStatus = -1;
		this.docEngine = docEngine;
		this.name = jobName;
		this.tempStream = new ByteArrayOutputStream ();
	}
	
	public void setJobTemporaryFile( File jobTemporaryFile )
	{
		this.jobTemporaryFile = jobTemporaryFile;
	}
	
	public File getJobTemporaryFile()
	{
		return this.jobTemporaryFile;
	}
	
	/**
	 * Both static codes come from DGECtrlSocket, whichever controller the engine uses.
	 */
	public static int getControllerCode() {
		return DGECtrlSocket.getControllerCode();
	}
	
	public static int getTaskCode() {
		return DGECtrlSocket.getTaskCode();
	}

	public void setMetaDataCodePage (String metaDataCodePage)
	{
		this.metaDataCodePage = metaDataCodePage;
	}
	
	public String getMetaDataCodePage ()
	{
		return this.metaDataCodePage;
	}
	
	public InputStreamReader getMetaDataStreamReader ()
	{
		return this.metaDataStreamReader;
	}
	
	public void setMetaDataStreamReader (InputStreamReader metaDataStreamReader)
	{
		this.metaDataStreamReader = metaDataStreamReader;
	}
	
	public void setAction (String action)
	{
		this.action = action;
	}
	
	public String getAction ()
	{
		return this.action;
	}

    public DGEJob (long jobId, DGEDocEngine docEngine,
            String datFile,
			String outFile,
			String jobName,
			boolean deleteDatFile,
			byte[] b,
			OutputStream outStream,
			String jobCodePage)
    {
		this.jobId = jobId;
		this.jobIdString = "JobId " + this.jobId;
		this.fpCtrlJobId = -1;
		this.majorJobStatus = this.minorJobStatus = -1;
		this.docEngine = docEngine;
    	this.datFile = datFile;
    	this.data = b;
    	this.outFile = outFile;
    	this.outStream = outStream;
    	this.name = jobName;
    	this.deleteDatFile = deleteDatFile;
    	this.jobCodepage = jobCodePage;
    	this.tempStream = new ByteArrayOutputStream ();
    }
	
    /**
     * A missing file is skipped without a log entry. A successful delete logs info, a failed
     * delete logs level 1 and a SecurityException logs level 0, so nothing propagates to run.
     */
    private void deleteFile (String s)
    {
    	File file;
		try {
	    	file = new File(s);
	    	if ( !file.exists()) {
	    		return;
	    	}
	        if (file.delete())
	        	docEngine.logInfo("File has been deleted '" + s + "'.",
					fpCtrlJobId, name, jobIdString);
	        else
	        	docEngine.logEvent(1, fpCtrlJobId, "Error deleting file '" + s + "'.",
					name, jobIdString);
		}
		catch ( SecurityException e ) {
	        docEngine.logEvent(0, fpCtrlJobId, "EXCEPTION deleting file '"
					+ s + "'. " + e.getMessage(), name, jobIdString);
		}
	}

    public String getDatFile () {
    	return datFile;
    }
    
    /**
     * Returns null when there is no data, otherwise a fresh copy, so each call allocates the full
     * array.
     */
    public byte [] getData () {
    	byte [] b = null;
    	if (data == null) {
            return b;
    	}
        b = new byte [data.length];
        System.arraycopy(data, 0, b, 0, data.length);
    	return b;
    }
    
    public void setData (byte [] b) {
        if (b == null)
        	data = null;
        else {
	        data = new byte [b.length];
	        System.arraycopy(b, 0, data, 0, b.length);
        }
    }
	
    public long getFPCtrlJobId ()
	{
		return fpCtrlJobId;
	}
    
	public long getJobId()
	{
		return jobId;
	}
	
	public void setJobId(long jobId)
	{
		this.jobId = jobId;
	}
	
	public void setActiveCache ( boolean activeCache ) {
		this.activeCache = activeCache;
	}
	
	public boolean isActiveCache () {
		return this.activeCache;
	} 
	
	public EncryptionKeywords getEncry () {
		return encry;
	}
	
	public String getJobIdString()
	{
		return jobIdString;
	}
	
	/**
	 * Synchronized so that the job thread and waiting callers see the same value.
	 */
	public synchronized long getJobStatus()
	{
		return jobStatus;
	}
	
	public ByteArrayOutputStream getTempStream () {
		return tempStream;
	}
	
	public void setTempStream (ByteArrayOutputStream tempStream) {
		this.tempStream= tempStream;
	}
	
	public String getLogFile()
	{
		return logFile;
	}
	
	public void setXSLTProcessing (boolean newXSLTProcessing) {
		this.xsltProcessing = newXSLTProcessing;
	}
	
	public boolean getXSLTProcessing () {
		return this.xsltProcessing;
	}
	
	public long getMajorJobStatus()
	{
		return majorJobStatus;
	}
	
	public long getMinorJobStatus()
	{
		return minorJobStatus;
	}
	
	public String getName()
	{
		return name;
	}
	
	final String getOutFile()
	{
		return outFile;
	}

    public OutputStream getOutStream () {
    	return outStream;
    }
    
    public void setOutStream (OutputStream outStream) {
		this.outStream = outStream;
	}
	
	final String getDPDocProcParms () {
		return dpDocProcParms;
	}

	final String getQFSFile () {
		return qfsFile;
	}
	
    final String getJobCodepage () {
		return this.jobCodepage;
    }
	
	/**
	 * holdsGate marks that this job owns a gate slot, so the slot is released at most once. The
	 * job's lock is not held while the gate blocks, so waiters and setJobStatus are not held up.
	 */
	private void acquireGate()
	{
		// Blocks until a slot is free; the flag is set only after acquire returns, so a throwing
		// acquire leaves nothing for releaseGate to give back.
		docEngine.jobGate.acquire();
		holdsGate = true;
	}

	private synchronized void notifyWaiters()
	{
		notifyAll();
	}

	private synchronized void releaseGate()
	{
		if (holdsGate)
		{
			docEngine.jobGate.release();
			holdsGate = false;
		}
	}

	/**
	 * A status of 2 at entry skips everything, including the event and file cleanup.
	 */
	public void run()
	{
		if (getJobStatus() == 2)
			return;

		try
		{
			// Inside the try so that the finally gives back the slot even if sendJobData throws.
			acquireGate();
			// A status of 1 or more set while this thread waited for the gate means the job is
			// logged as cancelled and never sent.
			if (getJobStatus() < 1)
			{
				docEngine.logInfo("Passing Job to FPDocEngine.", fpCtrlJobId, name,
							jobIdString);
				// Called without this job's lock, so setJobStatus and waiters are not blocked
				// while the controller works.
				int rc = docEngine.controller.sendJobData(this);
					// 1=Success
					// 2=no log entry
					// other=Error
				synchronized(this)
				{
					// Rechecked under the lock because another thread may have set a final status
					// during sendJobData; rc is then not stored.
					if (getJobStatus() < 1)
					{
						// An rc of 2 is stored as status 2 with no log entry; any rc other than 1
						// or 2 is logged as an error and stored as the status.
						if (rc == 1)
							docEngine.logEvent(10, fpCtrlJobId, "Job process completed Ok.",
								name, jobIdString);
						else if (rc != 2)
						{
							docEngine.logEvent(10, fpCtrlJobId,
								"Job process completed with Error.",	name, jobIdString);

							// Read log file (if running in DPDocProc mode)...
							if (docEngine.engineType == 1)
							{
								// Each line of the log file becomes a separate level 0 event
								// tagged with the local job id rather than the controller id.
								try (FileReader fileReader = new FileReader(
										getLogFile());
									BufferedReader in = new BufferedReader(
											fileReader))
								{
									String str;
									while ((str = in.readLine()) != null)
										docEngine.logEvent(0, getJobId(), str,
												getName(), "JobId " + getJobId());
								}
								catch (FileNotFoundException e)
								{
									docEngine.logEvent(0, getJobId(),
											"Error reading DocProc log file.",
											getName(), "JobId " + getJobId());
								}
								catch (IOException e)
								{
									docEngine.logEvent(0, getJobId(),
											"Error reading DocProc log file.",
											getName(), "JobId " + getJobId());
								}
							}
						}
						// If a timed-out wait already set -2, setJobStatus ignores this value.
						setJobStatus(rc);
					}
					else if (getJobStatus() != 2)
					{
						// Reached when another thread set a status of 1 or above 2 during
						// sendJobData; the completion-with-error message is logged all the same.
						docEngine.logEvent(10, fpCtrlJobId,
							"Job process completed with Error.", name, jobIdString);
					}
				}
			}
            else
            {
            	docEngine.logEvent(10, fpCtrlJobId,
					"Job process cancelled.", name, jobIdString);
            }
		}
		finally
		{
			releaseGate();
		}

		// Fire event
		DocGen.fireEvent(this);

		// The input file is deleted after the event only when the caller asked for it, whatever
		// the job's result.
		if (datFile != null && deleteDatFile == true)
			deleteFile(datFile);
		// Output is kept only when status is exactly 1, so an rc of 2, a failure or a timed-out
		// wait (-2) all delete it.
		if (getJobStatus() != 1 && outFile != null)
			deleteFile(outFile);

        return;
	}

	public void setDatFile(String datFile)
	{
		this.datFile = datFile;
	}

	/**
	 * Id used in this job's log entries; it stays -1 until set.
	 */
	public void setFPCtrlJobId(long fpCtrlJobId)
	{
		this.fpCtrlJobId = fpCtrlJobId;
	}

	/**
	 * -2 is final: once a wait has timed out, later results are ignored. A final status, 0 (failed)
	 * or above, wakes threads blocked in waitForJobTermination.
	 */
	public synchronized void setJobStatus(long jobStatus)
	{
		if (this.jobStatus == -2)
			return;

		this.jobStatus = jobStatus;
		if (this.jobStatus >= 0)
			notifyWaiters();
	}

	public void setQFSFile(String qfsFile)
	{
		this.qfsFile = qfsFile;
	}

	public void setDPDocProcParms(String configParms)
	{
		dpDocProcParms = configParms;
	}

	public void setLogFile(String logFile)
	{
		this.logFile = logFile;
	}

	public void setMajorJobStatus(long majorJobStatus)
	{
		this.majorJobStatus = majorJobStatus;
	}

	public void setMinorJobStatus(long minorJobStatus)
	{
		this.minorJobStatus = minorJobStatus;
	}

	public void setOutFile(String outFile)
	{
		this.outFile = outFile;
	}

	public void setJobCodepage(String jobCodePage)
	{
	    this.jobCodepage = jobCodePage;
	}
	
	public void setMetaDataLength(int _metaDataLength)
	{
	    this.metaDataLength = _metaDataLength;
	}
	
	public int getMetaDataLength()
	{
		return (this.metaDataLength);
	}

	/**
	 * Runs only from -1 or -2; any other status logs and returns without creating a thread. A job
	 * started at -2 keeps that status, because setJobStatus ignores later values. The thread is
	 * started before encry and encryptionRSA are assigned, so run may begin before they are set.
	 */
	final synchronized void start(EncryptionKeywords ek)
	{
		if (jobStatus != -1 && jobStatus != -2)
		{
			docEngine.logInfo("Job not started (Job process cancelled?).",
					fpCtrlJobId, name, jobIdString);
			return;
		}

		jobThread = new Thread(this);
		jobThread.start();
		encry = ek;
		// Built from the certificate, alias and type held by the keywords, so ek must be non-null
		// here.
		encryptionRSA = new EncryptionRSA (encry.getCert(), encry.getAlias(), encry.getType());
		docEngine.logEvent(10, fpCtrlJobId, "Job process started.", name, jobIdString);
	}
	
	public EncryptionRSA getencryptionRSA()
	{
		return encryptionRSA;
	}
		
	/**
	 * Returns the final status, 0 (failed) or above, or -2 once the wait has timed out. An
	 * interrupted wait gives up, keeps the interrupt and returns the status as it stands.
	 * @param timeout in msecs
	 */
	public synchronized long waitForJobTermination(int timeout)
	{
		if (jobStatus < 0)
		{
			// Example with timeout 5000: a wakeup after 2000 ms with status still -1 leaves about
			// 3000 in left and waits again; once left is 0 or below the loop ends and the status
			// becomes -2.
			try
			{
				// -1 and 0 both wait with no limit; any other negative value does not wait at all.
				// A wakeup before the job has ended waits again, for the time that is left.
				if (timeout == -1 || timeout == 0)
					while (jobStatus < 0)
						wait(0);
				else
					for (long left = timeout, end = System.currentTimeMillis() + timeout; jobStatus < 0 && left > 0; left = end - System.currentTimeMillis())
						wait(left);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return jobStatus;
			}
		}
		// Also reached when timeout is below -1, which skips waiting entirely and so marks a
		// still-running job -2 at once.
		if (jobStatus >= 0)
			return jobStatus;

		// Once -2 is set, later setJobStatus calls do nothing, so the job's own result is dropped
		// and run deletes the output file.
		jobStatus = -2;
		return jobStatus;
	}
}
