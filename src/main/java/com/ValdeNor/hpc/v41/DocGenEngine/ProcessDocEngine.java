/*
 * Runs each job through an external document processor program. initialize reads the program, ini
 * and log paths from a settings map and checks that they exist. sendJobData writes the job data to
 * a temp file, builds the command line, runs the program and waits for it. It then copies the
 * program's output file to the job's stream and deletes both temp files. Messages go to the shared
 * LogQueue.
 */
package com.ValdeNor.hpc.v41.DocGenEngine;

import com.ValdeNor.hpc.v41.docgen.LogItem;
import com.ValdeNor.hpc.v41.docgen.LogQueue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;

final class ProcessDocEngine implements DocEngine
{
	private LogQueue logQueue;
	private String docExePath;
	private String iniPath;
	private String logPath;
	private String docProcParams;
	private String tempDir;
	private String logSource = "FPCtrlExec";

	public int setAppNameAndVersion(int nAppId, String pcAppVersion)
	{
		return 0;
	}

	public int setAppInstName(String pcAppInstName)
	{
		return 1;
	}

	public ProcessDocEngine(LogQueue logQueue)
	{
		this.logQueue = logQueue;
		log("Initializing", -1, logSource, "constructor()");
	}

	/**
	 * Always throws, so callers that poll status see this engine as not available.
	 */
	public final synchronized int getDocEngineStatus() throws DGEDocEngineNotAvailableException
	{
		throw new DGEDocEngineNotAvailableException();
	}
	
	/**
	 * Returns true only when DPDOCPROC_EXE, DPDOCPROC_INI and DPDOCPROC_LOGPATH are all set and
	 * name existing paths; DOCPROC_PARAMS and TEMPDIR may be absent. Each value is logged before
	 * it is stored.
	 */
	public final boolean initialize(Map initParams)
	{
		boolean initialized = false;

		log("Ini file keyword (DPDOCPROC_EXE): " + initParams.get("DPDOCPROC_EXE"), -1, logSource, "initialize()");
		docExePath  = (String)initParams.get("DPDOCPROC_EXE");
		log("Ini file keyword (DPDOCPROC_INI): " + initParams.get("DPDOCPROC_INI"), -1, logSource, "initialize()");
		iniPath  = (String)initParams.get("DPDOCPROC_INI");
		log("Ini file keyword (DPDOCPROC_LOGPATH): " + initParams.get("DPDOCPROC_LOGPATH"), -1, logSource, "initialize()");
		logPath  = (String)initParams.get("DPDOCPROC_LOGPATH");
		// buildCmdLine appends the log file name straight onto logPath, so a trailing separator
		// is added here, e.g. "/logs" becomes "/logs/".
		if ( logPath != null && logPath.length() > 0 && logPath.charAt(logPath.length() - 1) != File.separatorChar ) logPath += File.separatorChar;
		log("Ini file keyword (DOCPROC_PARAMS): "   + initParams.get("DOCPROC_PARAMS"), -1, logSource, "initialize()");
		docProcParams = (String)initParams.get("DOCPROC_PARAMS");
		log("Ini file keyword (TEMP DIR): "   + initParams.get("TEMPDIR"), -1, logSource, "initialize()");
		tempDir = (String)initParams.get("TEMPDIR");
		// Gets a trailing separator in the same way as logPath, e.g. "/tmp" becomes "/tmp/".
		if (tempDir != null && tempDir.length() > 0 && tempDir.charAt(tempDir.length() - 1) != File.separatorChar)
		{
			tempDir += File.separatorChar;
		}

		if (docExePath != null &&
			iniPath != null &&
			logPath != null &&
			( new File(docExePath)).exists() &&
			( new File(iniPath)).exists() &&
			( new File(logPath)).exists())
		{
			initialized = true;
		}

		if (!initialized)
		{
			log( -1, -1, "Error initializing (DocEngine).", logSource, "DocEngine");
		}
		else
		{
			log("Initialized", -1, logSource, "initialize()");
		}

		return initialized;
	}
	
	/**
	 * Returns the program path followed by its arguments: the QFS file, the data file, then the
	 * -uz, -uip, -ulf and -unc options, then the configured extra options and then the job's own.
	 * It also stores the job's log file path on the job.
	 */
	private String[] buildCmdLine(DGEJob job)
	{
		ArrayList cmdLine = new ArrayList();
		StringBuffer logFile = new StringBuffer();
				
		//Build the command line
		logFile.append(logPath); logFile.append("JobId"); logFile.append("_");
		// With logPath "/logs/" and job name "inv", the log file is "/logs/JobId_inv.log".
		logFile.append(job.getName()); logFile.append(".log");
		job.setLogFile(logFile.toString());

		cmdLine.add(docExePath);
		cmdLine.add(job.getQFSFile());
		cmdLine.add(job.getDatFile());
		cmdLine.add("-uz" + job.getOutFile());
		cmdLine.add("-uip" + iniPath);
		cmdLine.add("-ulf" + logFile);
		// The number is appended to the flag, giving "-unc0".
		cmdLine.add("-unc" + 0);

		if (docProcParams != null && docProcParams.length() > 0)
		{
			// Splits on every hyphen, so "-a1 -b2" yields the tokens "a1 " and "b2", which are
			// added back as "-a1" and "-b2". A hyphen inside a value also starts a new option.
			StringTokenizer cmdTokens = new StringTokenizer(docProcParams, "-");
			while ( cmdTokens.hasMoreElements() )
			{
				cmdLine.add("-" + cmdTokens.nextToken().trim());
			}
		}

		if (job.getDPDocProcParms() != null && job.getDPDocProcParms().length() > 0)
		{
			StringTokenizer cmdTokens = new StringTokenizer(job.getDPDocProcParms(), "-");
			while ( cmdTokens.hasMoreElements() )
			{
				cmdLine.add("-" + cmdTokens.nextToken().trim());
			}
		}
		
		String cmd[] = (String [])cmdLine.toArray( new String[cmdLine.size()] );
		
		//Does logging
		String tempLog = "";

		// Joined only for the log line. ProcessBuilder receives the array as separate arguments,
		// so no quoting is applied.
		for (int i = 0; i < cmd.length; i++)
		{
			tempLog += cmd[i] + " ";
		}
		log("Command line: " + tempLog, job.getJobId(), job.getName(), "buildCmdLine()");
		
		return cmd;
	}

	/**
	 * Returns 1 when the program ran and exited with 0. Returns 3 when it did not run, exited
	 * non-zero, was interrupted or the job status rose. Returns 4 when copying its output failed.
	 * Work starts and continues only while getJobStatus() is below 1, and this is checked again at
	 * each stage.
	 */
	public final int sendJobData(DGEJob job)
	{
		// Set to -1 when the data file cannot be written, which skips starting the program.
		int state = 1;
		File dataTempFile = null, outTempFile = null;
		// Starts at 3, so any path that does not reach a clean exit reports failure.
		int exitVal = 3;

		try
		{
			if ( job.getJobStatus() < 1)
			{
				log("Starting job process (DocEngine)." , job.getJobId(), job.getName(),"JobId " + job.getJobId());

				//Creates a tmp file for data.
				if (job.getData()!=null)
				{
					BufferedOutputStream bosDatFile = null;
					if (tempDir!=null)
					{
						dataTempFile = File.createTempFile("dp_",".tmp",new File(tempDir));
					}
					else
					{
						dataTempFile = File.createTempFile("dp_",".tmp");
					}
					try
					{
						bosDatFile = new BufferedOutputStream(new FileOutputStream(dataTempFile));
						bosDatFile.write(job.getData(),0,job.getData().length);

						// The path is stored on the job only after the whole array is written;
						// buildCmdLine passes it to the program.
						job.setDatFile(dataTempFile.toString());
					}
					catch(IOException ioe)
					{
						state = -1;
						if ( job.getJobStatus() < 1)
						{
							log(0, job.getJobId(),
								"Error creating data temp file (DocEngine).", job.getName(), "JobId " + job.getJobId());
						}
					}
					// Closed outside the try, so the stream is also closed after a write failure;
					// a close that fails goes to the outer IOException handler.
					if (bosDatFile != null)
					{
						bosDatFile.close();
					}
				}
				if ( job.getJobStatus() < 1 && state >= 0)
				{
					//Creates a tmp file for Output if required.
					if (job.getOutStream()!=null)
					{
						if (tempDir!=null)
						{
							outTempFile = File.createTempFile("dp_",".tmp",new File(tempDir));
						}
						else
						{
							outTempFile = File.createTempFile("dp_",".tmp");
						}

						// The program is given this path through -uz, and the file is read back
						// after the program exits.
						job.setOutFile(outTempFile.toString());
					}
					//run system command in NEW PROCESS
					File exe = new File(docExePath);
					// The program runs with its own folder as the working directory.
					File exeDir = exe.getParentFile();
					Process p = null;
					try
					{
						// Its standard error joins its standard output.
						p = new ProcessBuilder( buildCmdLine(job)).directory(exeDir).redirectErrorStream(true).start();
						if (p != null)
						{
							log("Job process started (DocEngine)." , job.getJobId(), job.getName(), "JobId " + job.getJobId());
							if ( job.getJobStatus() < 1)
							{
								//wait for it to finish, reading what it writes so that it never
								//blocks on a full pipe. The output itself is not used.
								InputStream processOut = p.getInputStream();
								byte[] discard = new byte[4096];
								while (processOut.read(discard) != -1);
								// The exit code becomes the minor job status, with major status 0.
								int rc = p.waitFor();
								processOut.close();
								p.getOutputStream().close();
								if ( job.getJobStatus() < 1)
								{
									log("Job process completed (DocEngine: rc = " + rc + ")." , job.getJobId(), job.getName(), "JobId " + job.getJobId());
									job.setMinorJobStatus(rc);
									job.setMajorJobStatus(0L);
									exitVal = 1;
								}
								// A non-zero exit code overrides the 1 set above, e.g. rc 2 gives
								// 3.
								if (rc != 0)
								{
									exitVal = 3;
								}
							}
						}
						else
						{
							if ( job.getJobStatus() < 1)
							{
								log(0, job.getJobId(), 
									"Error processing job. (INTERNAL) Error creating Process." , job.getName(), "JobId " + job.getJobId());
							}
						}
					}
					catch (IOException ioe2)
					{
						log(0, job.getJobId(), 
							"Error processing job. Exception executing DocProcessor: " + ioe2.getMessage(), job.getName(), "JobId " + job.getJobId());
					}
					catch (InterruptedException ie2)
					{
						// The process is not left running once its job stops waiting for it.
						p.destroy();
						// Rethrown to the outer handler, which logs it and sets both statuses to
						// 2.
						throw ie2;
					}
				}
			}
		}
		catch(InterruptedException ie)
		{
			log(1, job.getJobId(), "Error processing job. Process INTERRUPTED." , job.getName(), "JobId " + job.getJobId());
			if ( job.getJobStatus() < 1)
			{
				job.setMinorJobStatus(2L);
				job.setMajorJobStatus(2L);
			}
		}
		catch(IOException ioe)
		{
			// Reached from temp file creation or from closing the data stream; sets all three
			// statuses to 4.
			log(-1, job.getJobId(),  "Error processing job. EXCEPTION: " + ioe.getMessage() , job.getName(), "JobId " + job.getJobId());
			if ( job.getJobStatus() < 1)
			{
				job.setMinorJobStatus(4L);
				job.setMajorJobStatus(4L);
				job.setJobStatus(4L);
			}
		}

		//Release the data->this is here because a file is created.
		if (job.getData() != null && dataTempFile!=null)
		{
			// Runs after the exception handlers too, so the data temp file is removed on failures
			// as well.
			job.setDatFile(null);
			if (dataTempFile.exists())
			{
				dataTempFile.delete();
			}
		}

		// Output is copied only when exitVal is 1 and the minor status, which holds the exit code,
		// is 0.
		OutputStream outStream = job.getOutStream();

		//Writes the document only if successfully completed.
		if (exitVal == 1 && job.getMinorJobStatus() == 0 && outStream != null && outTempFile != null)
		{
			//writes the output to the OutputStream.
			try
			{
				//transfers the output file data to the output stream.
				BufferedInputStream bisDatFile = new BufferedInputStream(new FileInputStream(outTempFile));

				int bytesRead=0;
				byte[] buffer = new byte[4096];
				try
				{
					// Copying stops early once the job status reaches 1 or more, leaving a partial
					// document in the stream.
					while ( job.getJobStatus() < 1 && (bytesRead = bisDatFile.read(buffer)) != -1 )
					{
						outStream.write(buffer,0,bytesRead);
					}
				}
				finally
				{
					bisDatFile.close();
				}
			}
			catch(IOException ioe)
			{
				log(-1, job.getJobId(),
					"Error writing document to output stream. EXCEPTION: " + ioe.getMessage(), job.getName(), "JobId " + job.getJobId());
				// The temp output file is still deleted below.
				exitVal = 4;
			}
		}
		if (outStream != null && outTempFile != null)
		{
			job.setOutFile(null);
			if (outTempFile.exists())
			{
				outTempFile.delete();
			}
		}

		return exitVal;
	}


	public final void shutdown()
	{
		log("Shutdown", -1, logSource, "shutdown()");
	}

	/**
	 * The level is passed both into the item and as its queue priority.
	 */
	private synchronized void log(int level, long jobId, String text, String source, String target)
	{
		logQueue.addQueueItem(
			new LogItem(level,jobId,text,source,target,logQueue.GetHostname()),
			level);
	}

	/**
	 * Informational form: level and priority are both 100.
	 */
	private synchronized void log(String text, long jobId, String source, String target )
	{
		logQueue.addQueueItem(
			new LogItem(100,jobId,text,source,target,logQueue.GetHostname() ),
			100);
	}

}
