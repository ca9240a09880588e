/*
 * Integration tests that run the DPDOCPROC engine through DocGen with settings from
 * StandIn.docProcSettings, which name a processor script. They check that file and memory data
 * reach the output with the QFS name and the combined parameters, that a noisy processor still
 * ends, and that failures show up as job status, log lines or engine status. Every DocGen made
 * through engine() is shut down after each test.
 */
package com.ValdeNor.hpc.v41.docgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ValdeNor.hpc.v4.docgen.IniNotFoundException;
import com.ValdeNor.hpc.v41.DocGenEngine.DGEDocEngine;
import com.ValdeNor.hpc.v41.DocGenEngine.DGEJob;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs through DocGen and the DPDOCPROC engine with the stand-in processor.
 */
public class DocProcJobsTest
{
	@Rule
	public TemporaryFolder		folder	= new TemporaryFolder();
	private final List<DocGen>	docGens	= new ArrayList<>();

	@After
	public void shutdown() throws Exception
	{
		for (DocGen docGen : docGens)
			docGen.shutdown();
	}

	private DGEDocEngine engine(Object... settings) throws Exception
	{
		DocGen docGen = new DocGen(StandIn.docProcSettings(folder.getRoot(), settings), "DocProcJobsTest", "4.1.0");
		docGens.add(docGen);
		return docGen.getEngine();
	}

	@Test
	public void dataFileGoesToOutputFileWithTheEngineAndJobParameters() throws Exception
	{
		File data = folder.newFile();
		Files.write(data.toPath(), "from a file".getBytes());
		File out = new File(folder.getRoot(), "out.txt");
		// Parameters are joined in order: -unc0 first, then the engine's DocProc_Params, then the
		// job's own "-c3".
		DGEJob job = engine("DocProc_Params", "-a1 -b2").startJob(data.getPath(), out.getPath(), "fileJob", "form.qfs", "-c3", false, null, null, "1252", -1, null);

		assertEquals(1, job.waitForJobTermination(20000));
		assertEquals("QFS: form.qfs; Parameters: -unc0 -a1 -b2 -c3\nfrom a file", StandIn.read(out));
	}

	@Test
	public void memoryDataGoesToOutputStream() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DGEJob job = engine().startJob(null, null, "memoryJob", "form.qfs", null, false, "in memory".getBytes(), out, "1252", -1, null);

		assertEquals(1, job.waitForJobTermination(20000));
		assertEquals("QFS: form.qfs; Parameters: -unc0\nin memory", out.toString());
	}

	@Test
	public void processorThatWritesMuchToItsOutputStillEnds() throws Exception
	{
		File chatty = folder.newFile("chatty.sh");
		// The script writes 200000 zero bytes before running the usual processor. The job must
		// still end with 1, and none of those bytes may appear in the job's output.
		Files.write(chatty.toPath(), ("#!/bin/sh\nhead -c 200000 /dev/zero\nexec " + new File("stubs/dpdocproc.sh").getAbsolutePath() + " \"$@\"\n").getBytes());
		chatty.setExecutable(true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DGEJob job = engine("DPDocProc_Exe", chatty.getPath()).startJob(null, null, "chattyJob", "form.qfs", null, false, "much".getBytes(), out, "1252", -1, null);

		assertEquals(1, job.waitForJobTermination(20000));
		assertEquals("QFS: form.qfs; Parameters: -unc0\nmuch", out.toString());
	}

	@Test
	public void missingDataFileEndsInErrorWithTheProcessorsReasonInTheEngineLog() throws Exception
	{
		File log = new File(folder.getRoot(), "engine.log");
		File missing = new File(folder.getRoot(), "missing.dat");
		// A file logger with max size 100. The processor's reason is awaited in the log because
		// LogThread writes queued lines on its own thread, after the job status is known.
		DGEDocEngine engine = engine("Log Type", "FILE", "Log File", log.getPath(), "Log File Max Size", 100);
		DGEJob job = engine.startJob(missing.getPath(), new File(folder.getRoot(), "out.txt").getPath(), "noData", "form.qfs", null, false, null, null, "1252", -1, null);

		// On this engine a missing data file ends the job with 3.
		assertEquals(3, job.waitForJobTermination(20000));
		StandIn.await("the processor's reason in the engine log", () -> {
			try
			{
				return StandIn.read(log).contains("dpdocproc: cannot read data file " + missing.getPath());
			}
			catch (Exception e)
			{
				return false;
			}
		});
	}

	@Test
	public void initializeFailsWithoutTheExeTheIniOrTheLogPath() throws Exception
	{
		String absent = new File(folder.getRoot(), "absent").getPath();
		// Pointing any one of the three paths at a missing file makes initialization fail with
		// status -1; the default settings give 0.
		for (String key : new String[] {"DPDocProc_Exe", "DPDocProc_Ini", "DPDocProc_LogPath"})
			assertEquals(key, -1, engine(key, absent).getStatus());
		assertEquals(0, engine().getStatus());

		// Initialized again with the exe found, the engine stays a DPDOCPROC engine and runs jobs.
		DGEDocEngine engine = engine("DPDocProc_Exe", absent);
		// Keys are upper-case because DocGen's readSettings upper-cases them and the engine looks
		// them up that way.
		Map<String, String> settings = new HashMap<>();
		settings.put("DOCENGINE", "DPDOCPROC");
		settings.put("CONTROLLER STATUS POLLING", "OFF");
		settings.put("CONTROLLER STATUS POLLING INTERVAL", "30");
		settings.put("MAX CONCURRENT JOBS", "10");
		settings.put("DPDOCPROC_EXE", new File("stubs/dpdocproc.sh").getAbsolutePath());
		settings.put("DPDOCPROC_INI", new File("stubs/dpdocproc.ini").getAbsolutePath());
		settings.put("DPDOCPROC_LOGPATH", folder.getRoot().getAbsolutePath());
		// Initializing the failed engine again with valid paths returns true, and the same
		// instance then runs jobs.
		assertTrue(engine.initialize(settings));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(1, engine.startJob(null, null, "again", "form.qfs", null, false, "x".getBytes(), out, "1252", -1, null).waitForJobTermination(20000));
		assertEquals("QFS: form.qfs; Parameters: -unc0\nx", out.toString());
	}

	@Test(expected = IniNotFoundException.class)
	public void missingSettingsFileThrows() throws Exception
	{
		// readSettings throws before any logger or engine starts, so this DocGen is not added to
		// docGens.
		new DocGen(new File(folder.getRoot(), "absent.ini").getPath(), "DocProcJobsTest", "4.1.0");
	}
}
