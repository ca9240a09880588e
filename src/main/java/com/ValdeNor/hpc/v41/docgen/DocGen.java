package com.ValdeNor.hpc.v41.docgen;

import com.ValdeNor.hpc.v4.docgen.DocGenJobCompleted;
import com.ValdeNor.hpc.v4.docgen.DocGenJobCompletedEvent;
import com.ValdeNor.hpc.v4.docgen.DocGenListener;
import com.ValdeNor.hpc.v4.docgen.IniNotFoundException;
import com.ValdeNor.hpc.v41.DocGenEngine.DGEDocEngine;
import com.ValdeNor.hpc.v41.DocGenEngine.DGEJob;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * The library's entry class: reads the settings file, starts the engine's logging and the
 * DGEDocEngine, and hands completed jobs to the registered listeners.
 */
public class DocGen
{
	private static final Vector	listeners	= new Vector();
	private final LogMgrIntf	logger;
	private final LogThread		logThread;
	private final DGEDocEngine	engine;

	/**
	 * Settings are "Key = value" lines; keys are upper-cased as the engine looks them up. A
	 * missing settings file throws IniNotFoundException.
	 */
	public DocGen(String settingsFile, String callerId, String callerVersion) throws IOException
	{
		Map settings = readSettings(settingsFile);
		String logLevel = (String) settings.get("LOG LEVEL");
		LogQueue logQueue = new LogQueue("DocGen", (logLevel == null) ? 10 : Integer.parseInt(logLevel));

		String logType = (String) settings.get("LOG TYPE");
		if ("FILE".equalsIgnoreCase(logType))
			logger = new FileLogger((String) settings.get("LOG FILE"), Long.parseLong((String) settings.get("LOG FILE MAX SIZE")));
		else if ("UDP".equalsIgnoreCase(logType))
			logger = new DatagramLogger((String) settings.get("LOG SERVER"), Integer.parseInt((String) settings.get("LOG PORT")));
		else if ("TCP".equalsIgnoreCase(logType))
			logger = new SocketLogger((String) settings.get("LOG SERVER"), Integer.parseInt((String) settings.get("LOG PORT")));
		else
			logger = new ConsoleLogger();
		logThread = new LogThread("LogThread", logQueue, logger);
		logThread.start();

		engine = new DGEDocEngine(logQueue);
		engine.SetCallerId(callerId, callerVersion);
		engine.initialize(settings);
	}

	private static Map readSettings(String settingsFile) throws IOException
	{
		if (!new File(settingsFile).isFile())
			throw new IniNotFoundException("Settings file not found: " + settingsFile);

		Map settings = new HashMap();
		BufferedReader in = new BufferedReader(new FileReader(settingsFile));
		try
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				line = line.trim();
				int equals = line.indexOf('=');
				// Blank lines, comments and [section] lines are skipped.
				if (equals <= 0 || line.startsWith(";") || line.startsWith("#") || line.startsWith("["))
					continue;
				settings.put(line.substring(0, equals).trim().toUpperCase(Locale.ENGLISH), line.substring(equals + 1).trim());
			}
		}
		finally
		{
			in.close();
		}
		return settings;
	}

	public DGEDocEngine getEngine()
	{
		return engine;
	}

	public static void addDocGenListener(DocGenListener listener)
	{
		listeners.addElement(listener);
	}

	public static void removeDocGenListener(DocGenListener listener)
	{
		listeners.removeElement(listener);
	}

	public static void fireEvent(DGEJob job)
	{
		DocGenJobCompletedEvent event = new DocGenJobCompletedEvent(new DocGenJobCompleted(job));
		Object[] current = listeners.toArray();
		for (int i = 0; i < current.length; i++)
			((DocGenListener) current[i]).JobCompleted(event);
	}

	/**
	 * Stops the engine, lets the log thread write what is queued, then closes the logger.
	 */
	public void shutdown() throws IOException
	{
		engine.shutdown();
		logThread.flush();
		try
		{
			// flush returns once the queue is empty; the line the thread took last is written
			// before the logger closes.
			logThread.join(2000);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		logger.shutdown();
	}
}
