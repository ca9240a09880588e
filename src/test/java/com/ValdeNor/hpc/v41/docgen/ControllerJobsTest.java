/*
 * Integration tests that start the controller program stubs/DPCtrl.java as a separate Java process
 * once per class and build DocGen instances whose settings point at its port. They check jobs from
 * start to end: output content, completion events, encryption types, metadata, status polling,
 * pool recovery, codepages, block sizes, timeouts and the concurrency gate. A shared listener is
 * registered before each test. After each test it is removed, and every DocGen made through
 * engine() is shut down, so no engine or log thread outlives its test.
 */
package com.ValdeNor.hpc.v41.docgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ValdeNor.hpc.v4.docgen.DocGenJobCompleted;
import com.ValdeNor.hpc.v4.docgen.DocGenListener;
import com.ValdeNor.hpc.v41.DocGenEngine.DGEDocEngine;
import com.ValdeNor.hpc.v41.DocGenEngine.DGEDocEngineNotAvailableException;
import com.ValdeNor.hpc.v41.DocGenEngine.DGEJob;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs through DocGen and the DPCTRL engine against the stand-in controller.
 */
public class ControllerJobsTest
{
	/**
	 * The line that comes before the data in every output of a job with codepage 1252 and no
	 * action or metadata; tests expect exactly HEADER followed by the data.
	 */
	private static final String				HEADER		= "Codepage: 1252; Action: ; Metadata: \n";
	/**
	 * Shared by all tests of the class and cleared only by the caller test, so a contains check
	 * can match lines left by earlier tests.
	 */
	private static final List<String>		controllerOutput	= Collections.synchronizedList(new ArrayList<String>());
	private static Process					controller;
	/**
	 * The port of the class-wide controller; tests that must stop a controller start their own on
	 * another free port so this one stays up.
	 */
	private static int						port;

	@Rule
	public TemporaryFolder					folder		= new TemporaryFolder();
	/**
	 * Filled by the listener, which may run outside the test thread; completedNamed locks it while
	 * iterating.
	 */
	private final List<DocGenJobCompleted>	completed	= Collections.synchronizedList(new ArrayList<DocGenJobCompleted>());
	private final DocGenListener			listener	= e -> completed.add(e.getJobCompleted());
	private final List<DocGen>				docGens		= new ArrayList<>();

	@BeforeClass
	public static void startController() throws Exception
	{
		port = StandIn.freePort();
		controller = startController(port);
	}

	private static Process startController(int port) throws Exception
	{
		// The arguments after the source file go to the controller program: the port, a PKCS12
		// file and an alias name.
		return StandIn.java(controllerOutput, "listening", "stubs/DPCtrl.java", String.valueOf(port), "stubs/dpctrl.p12", "dpctrl-stub");
	}

	@AfterClass
	public static void stopController()
	{
		controller.destroy();
	}

	@Before
	public void listen()
	{
		DocGen.addDocGenListener(listener);
	}

	@After
	public void shutdown() throws Exception
	{
		// Removed first because the listener list in DocGen is static; a leftover listener would
		// keep collecting events from later tests' DocGen instances.
		DocGen.removeDocGenListener(listener);
		for (DocGen docGen : docGens)
			docGen.shutdown();
	}

	/**
	 * Puts the controller port, Controller Init Timeout 5 and Log Level 0 in front of the caller's
	 * pairs. Tests that pass their own Controller Port rely on the later value taking effect. With
	 * level 0, LogQueue keeps only items at level 0 or below.
	 */
	private DGEDocEngine engine(Object... settings) throws Exception
	{
		List<Object> all = new ArrayList<>();
		Collections.addAll(all, "Controller Port", port, "Controller Init Timeout", 5, "Log Level", 0);
		Collections.addAll(all, settings);
		DocGen docGen = new DocGen(StandIn.settings(folder.getRoot(), "example/docgen.ini", all.toArray()), "ControllerJobsTest", "4.1.0");
		// Registered here so @After shuts it down even when an assertion fails midway.
		docGens.add(docGen);
		return docGen.getEngine();
	}

	private File dataFile(String text) throws Exception
	{
		File file = folder.newFile();
		// ISO-8859-1 writes each character as one byte, so the output comparison is byte for byte.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		return file;
	}

	private DGEJob memoryJob(DGEDocEngine engine, String name, byte[] data, ByteArrayOutputStream out) throws Exception
	{
		// Null data and output paths with a byte array and a stream make the job run wholly in
		// memory with codepage 1252.
		return engine.startJob(null, null, name, null, null, false, data, out, "1252", -1, null);
	}

	private DocGenJobCompleted completedJob(String name) throws Exception
	{
		// Polls until the listener has recorded an event with this name, since the event can be
		// recorded after waitForJobTermination has returned.
		StandIn.await("the completed event of " + name, () -> completedNamed(name) != null);
		return completedNamed(name);
	}

	private DocGenJobCompleted completedNamed(String name)
	{
		// Iterating a synchronizedList needs its own lock; the list's per-call locking does not
		// cover a for-each.
		synchronized (completed)
		{
			for (DocGenJobCompleted job : completed)
				if (job.getName().equals(name))
					return job;
		}
		return null;
	}

	@Test
	public void dataFileGoesToOutputFileAndListenersGetTheJob() throws Exception
	{
		File out = new File(folder.getRoot(), "out.txt");
		DGEJob job = engine().startJob(dataFile("Hello\n").getPath(), out.getPath(), "fileJob", null, null, false, null, null, "1252", -1, null);

		// 1 is the success value. The same job's event carries major status 0 and the same job and
		// controller ids.
		assertEquals(1, job.waitForJobTermination(20000));
		assertEquals(HEADER + "Hello\n", StandIn.read(out));
		DocGenJobCompleted event = completedJob("fileJob");
		assertEquals(job.getJobId(), event.getJobId());
		assertEquals(job.getFPCtrlJobId(), event.getCtrlJobId());
		assertEquals(0, event.getMajorJobStatus());
	}

	@Test
	public void memoryDataGoesToOutputStream() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// UTF-8 is given as a Java charset name but appears in the output header as codepage 1208.
		DGEJob job = engine().startJob(null, null, "memoryJob", null, null, false, "in memory".getBytes(), out, "UTF-8", -1, null);

		assertEquals(1, job.waitForJobTermination(20000));
		assertEquals("Codepage: 1208; Action: ; Metadata: \nin memory", out.toString("ISO-8859-1"));
		completedJob("memoryJob");
	}

	@Test
	public void eachEncryptionTypeCarriesTheJobBothWays() throws Exception
	{
		// Each type gets a fresh engine, so Encryption Type is read anew at initialization. The
		// output must still equal the plain text, and the controller must report the decrypted
		// length.
		for (int type = 1; type <= 4; type++)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DGEJob job = memoryJob(engine("Encryption Type", type), "encrypted" + type, "secret text".getBytes(), out);

			assertEquals("type " + type, 1, job.waitForJobTermination(20000));
			assertEquals(HEADER + "secret text", out.toString("ISO-8859-1"));
			// "secret text" is 11 bytes, so a length mismatch after decryption would not match
			// this line.
			String received = "job " + job.getFPCtrlJobId() + ": 11 bytes of data, encryption type " + type;
			StandIn.await(received, () -> controllerOutput.contains(received));
		}
	}

	@Test
	public void metadataAndActionReachTheController() throws Exception
	{
		DGEDocEngine engine = engine();
		// 13 bytes; the length is given apart from the reader, and the metadata codepage is set
		// separately from the job's.
		byte[] metadata = "<doc id=\"7\"/>".getBytes(StandardCharsets.ISO_8859_1);
		engine.setMetaData(new InputStreamReader(new ByteArrayInputStream(metadata), StandardCharsets.ISO_8859_1));
		engine.setMetaDataLength(metadata.length);
		engine.setMetaDataCodePage("ISO-8859-1");
		// Metadata, action and codepage are set on the engine before startJob, and the header
		// shows all three: Action PRINT and the metadata text.
		engine.setAction("PRINT");
		File out = new File(folder.getRoot(), "meta.txt");
		DGEJob job = engine.startJob(dataFile("body").getPath(), out.getPath(), "metaJob", null, null, false, null, null, "1252", -1, null);

		assertEquals(1, job.waitForJobTermination(20000));
		assertEquals("Codepage: 1252; Action: PRINT; Metadata: <doc id=\"7\"/>\nbody", StandIn.read(out));
	}

	@Test
	public void statusPollingFollowsTheControllerAndRefusesJobsWhileItIsStopped() throws Exception
	{
		// A controller of its own, so stopping it leaves the class-wide controller running for
		// other tests.
		int ownPort = StandIn.freePort();
		Process own = startController(ownPort);
		DGEDocEngine engine;
		try
		{
			// Polling every 2 lets getStatus move from 0 to nonzero when the process dies, and
			// back to 0 once a new one listens on the same port.
			engine = engine("Controller Port", ownPort, "Controller Status Polling Interval", 2);
			assertEquals(0, engine.getStatus());
		}
		finally
		{
			own.destroy();
		}
		StandIn.await("the engine to see the controller gone", () -> engine.getStatus() != 0);
		// While the controller is gone, startJob throws DGEDocEngineNotAvailableException instead
		// of taking the job.
		assertRefusesJobs(engine);

		own = startController(ownPort);
		try
		{
			StandIn.await("the engine to see the controller back", () -> engine.getStatus() == 0);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			assertEquals(1, memoryJob(engine, "afterRestart", "again".getBytes(), out).waitForJobTermination(20000));
			assertEquals(HEADER + "again", out.toString("ISO-8859-1"));
		}
		finally
		{
			own.destroy();
		}
	}

	@Test
	public void deadPooledConnectionsLeaveThePoolSoJobsGoOnAfterControllerRestarts() throws Exception
	{
		int ownPort = StandIn.freePort();
		Process own = startController(ownPort);
		try
		{
			// Polling is off, so only a job's use of the pool can find a dead connection. The pool
			// allows 1 initial connection plus at most one increment of 1, so a job after each of
			// the three restarts fails unless the dead connections are dropped.
			DGEDocEngine engine = engine("Controller Port", ownPort, "Controller Status Polling", "OFF", "Controller Initial Pool Connections", 1,
					"Controller Pool Connection Increment", 1, "Controller Pool Connection Max Increments", 1);
			for (int restarts = 0; restarts < 3; restarts++)
			{
				assertEquals("after " + restarts + " restarts", 1, memoryJob(engine, "restarts" + restarts, "x".getBytes(), new ByteArrayOutputStream()).waitForJobTermination(20000));
				own.destroy();
				// Waits for the process to end so the port is free before the next controller
				// binds it.
				own.waitFor();
				own = startController(ownPort);
			}
		}
		finally
		{
			own.destroy();
		}
	}

	@Test
	public void withNoControllerTheEngineReportsTheFailureAndRefusesJobs() throws Exception
	{
		// A free port with nothing listening makes initialization fail with status -1. A
		// non-numeric port "x" does the same instead of throwing.
		DGEDocEngine engine = engine("Controller Port", StandIn.freePort());

		assertEquals(-1, engine.getStatus());
		assertRefusesJobs(engine);
		assertEquals(-1, engine("Controller Port", "x").getStatus());
	}

	private void assertRefusesJobs(DGEDocEngine engine) throws Exception
	{
		try
		{
			memoryJob(engine, "refused", "x".getBytes(), new ByteArrayOutputStream());
			fail("a job was taken");
		}
		catch (DGEDocEngineNotAvailableException expected)
		{
		}
	}

	@Test
	public void callerIdAndVersionReachTheControllerInTheOpeningCommand() throws Exception
	{
		// Cleared so the contains checks below match only connections made in this test.
		controllerOutput.clear();
		engine();

		StandIn.await("the caller in the opening command", () -> controllerOutput.contains("connection from caller ControllerJobsTest version 4.1.0"));

		// A checksummed name: *, the XOR of the name's characters, *, the name.
		docGens.add(new DocGen(StandIn.settings(folder.getRoot(), "example/docgen.ini", "Controller Port", port, "Log Level", 0), "*71*Checked", "4.1.0"));
		StandIn.await("the checksummed caller", () -> controllerOutput.contains("connection from caller Checked version 4.1.0"));
	}

	@Test
	public void codepagesOutsideTheTableEndTheJobWith13() throws Exception
	{
		DGEDocEngine engine = engine();
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// IBM850 is in the table and appears as codepage 850. KOI8-R is outside it, and a null
		// codepage also ends the job with 13, with no output stream needed.
		assertEquals(1, engine.startJob(null, null, "ibm850", null, null, false, "x".getBytes(), out, "IBM850", -1, null).waitForJobTermination(20000));
		assertTrue(out.toString("ISO-8859-1").startsWith("Codepage: 850;"));
		assertEquals(13, engine.startJob(null, null, "unknown", null, null, false, "x".getBytes(), null, "KOI8-R", -1, null).waitForJobTermination(20000));
		assertEquals(13, engine.startJob(null, null, "missing", null, null, false, "x".getBytes(), null, null, -1, null).waitForJobTermination(20000));
	}

	@Test(timeout = 20000)
	public void jobWithNothingToSendEndsWith0AndWakesItsWaiter() throws Exception
	{
		// The job has neither data nor output. The test timeout fails the test instead of letting
		// it hang if the job never wakes its waiter.
		assertEquals(0, engine().startJob(null, null, "nothing", null, null, false, null, null, "1252", -1, null).waitForJobTermination(0));
	}

	@Test
	public void missingDataFileEndsTheJobWith6() throws Exception
	{
		File missing = new File(folder.getRoot(), "missing.dat");

		// A data path that does not exist ends the job with 6 on the controller engine.
		assertEquals(6, engine().startJob(missing.getPath(), null, "noData", null, null, false, null, null, "1252", -1, null).waitForJobTermination(20000));
	}

	@Test
	public void transferBlockSizesCarryLargeJobsBothWays() throws Exception
	{
		// 102400 bytes of a to z repeating. Each block size setting, including 0, gets its own
		// engine and must carry the whole data both ways unchanged.
		byte[] data = new byte[100 * 1024];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) ('a' + i % 26);
		for (String size : new String[] {"0", "64K", "2M"})
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DGEJob job = memoryJob(engine("Controller Transfer Block Size", size), "large" + size, data, out);

			assertEquals(size, 1, job.waitForJobTermination(20000));
			assertEquals(size, HEADER + new String(data, "ISO-8859-1"), out.toString("ISO-8859-1"));
		}
	}

	@Test
	public void timedOutWaitGivesMinus2AndRemovesTheOutputFile() throws Exception
	{
		File out = new File(folder.getRoot(), "late.txt");
		// A waiting interval of 1000 with a wait of 100 makes the wait return -2. The completed
		// event still arrives, the output file is removed, and getJobStatus stays -2.
		DGEJob job = engine("Controller Waiting Interval", 1000).startJob(dataFile("late").getPath(), out.getPath(), "lateJob", null, null, false, null, null, "1252", -1, null);

		assertEquals(-2, job.waitForJobTermination(100));
		completedJob("lateJob");
		StandIn.await("the output file to go", () -> !out.exists());
		assertEquals(-2, job.getJobStatus());
	}

	@Test
	public void maxConcurrentJobsGatesHowManyRunAtOnce() throws Exception
	{
		// 1 keeps the default.
		assertEquals(1, memoryJob(engine("Max Concurrent Jobs", 1), "single", "x".getBytes(), new ByteArrayOutputStream()).waitForJobTermination(20000));

		// With a limit of 2 and each job holding its slot for at least 1000, four jobs need at
		// least two rounds.
		DGEDocEngine engine = engine("Max Concurrent Jobs", 2, "Controller Waiting Interval", 1000);
		long start = System.currentTimeMillis();
		List<DGEJob> jobs = new ArrayList<>();
		for (int i = 0; i < 4; i++)
			jobs.add(memoryJob(engine, "gated" + i, "x".getBytes(), new ByteArrayOutputStream()));

		// A job waiting at the gate still lets its waiter time out on time.
		DGEJob waiting = memoryJob(engine, "atTheGate", "x".getBytes(), new ByteArrayOutputStream());
		// Gives the fifth job time to reach the gate before its wait is timed.
		Thread.sleep(200);
		long waitStart = System.currentTimeMillis();
		assertEquals(-2, waiting.waitForJobTermination(100));
		// Under 500 ms shows the 100 ms wait is not held up by the gate.
		assertTrue(System.currentTimeMillis() - waitStart < 500);

		for (DGEJob job : jobs)
			assertEquals(1, job.waitForJobTermination(20000));

		// Each job holds its slot for at least one waiting interval: two rounds of two.
		assertTrue(System.currentTimeMillis() - start >= 2000);
	}
}
