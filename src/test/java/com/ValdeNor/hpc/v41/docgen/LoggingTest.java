/*
 * Checks where the engine's log lines go for each "Log Type" a DocGen is built with. Each test
 * writes a settings file through StandIn.docProcSettings, builds a DocGen and shuts it down, then
 * reads the lines back from one of four places: System.err captured by swapping the stream, a log
 * file, UDP datagrams on a loopback socket, or a thread that plays the TCP log service. runJob
 * drives one job through the engine so that job lines are logged as well. In the TCP tests, the
 * service thread is started before the DocGen, because the logger connects while the DocGen is
 * being built.
 */
package com.ValdeNor.hpc.v41.docgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The engine's log lines through each "Log Type" that DocGen starts.
 */
public class LoggingTest
{
	/**
	 * Logged at Log Level 10; every log type's test waits for or looks for a line with this
	 * ending.
	 */
	private static final String	INITIALIZED	= " >> Initialized <<";
	/**
	 * Absent at Log Level 10 but present at 100, as the FILE test asserts, so it marks the more
	 * detailed levels.
	 */
	private static final String	TRACE		= " >> Ini file keyword (DPDOCPROC_EXE): ";

	@Rule
	public TemporaryFolder		folder		= new TemporaryFolder();

	/**
	 * The caller's pairs are applied after the base pairs, so a "Log Level" given here replaces
	 * the base 0: the line becomes "Log Level = 0" and is then overwritten as "Log Level = 10".
	 */
	private DocGen docGen(Object... settings) throws Exception
	{
		return new DocGen(StandIn.docProcSettings(folder.getRoot(), settings), "LoggingTest", "4.1.0");
	}

	/** Runs one job from a data file to an output file, so that its lines are logged. */
	private void runJob(DocGen docGen, String name) throws Exception
	{
		File data = folder.newFile();
		// The data file must not be empty.
		Files.write(data.toPath(), "data".getBytes());
		String out = new File(folder.getRoot(), data.getName() + ".out").getPath();
		// The job must end with the result 1.
		assertEquals(1, docGen.getEngine().startJob(data.getPath(), out, name, "form.qfs", null, false, null, null, "1252", -1, null).waitForJobTermination(20000));
	}

	private interface Action
	{
		void run() throws Exception;
	}

	/**
	 * Runs the action with System.err redirected to an autoflushing buffer. The finally block puts
	 * the real stream back even if the action throws, so that output from later tests is not lost.
	 */
	private static String standardErrorOf(Action action) throws Exception
	{
		PrintStream saved = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setErr(new PrintStream(err, true));
		try
		{
			action.run();
		}
		finally
		{
			System.setErr(saved);
		}
		return err.toString();
	}

	@Test
	public void consoleWritesEachLineToStandardError() throws Exception
	{
		// shutdown runs inside the action so that every line written up to shutdown is captured.
		String err = standardErrorOf(() -> docGen("Log Type", "CONSOLE", "Log Level", 10).shutdown());

		assertTrue(err, err.contains(INITIALIZED));
	}

	@Test
	public void fileGetsTheLinesAppendedAndLogLevelFiltersThem() throws Exception
	{
		File log = new File(folder.getRoot(), "engine.log");
		docGen("Log Type", "FILE", "Log File", log.getPath(), "Log File Max Size", 100, "Log Level", 10).shutdown();
		String atLevel10 = StandIn.read(log);

		assertTrue(atLevel10.contains(INITIALIZED));
		assertFalse(atLevel10.contains(TRACE));

		// The second DocGen uses the same file, so the startsWith check proves that lines are
		// appended, not truncated.
		docGen("Log Type", "FILE", "Log File", log.getPath(), "Log File Max Size", 100, "Log Level", 100).shutdown();
		String both = StandIn.read(log);

		assertTrue(both.startsWith(atLevel10));
		assertTrue(both.substring(atLevel10.length()).contains(TRACE));
	}

	@Test
	public void fileMovesToHstOnceItReachesTheMaxSize() throws Exception
	{
		File log = new File(folder.getRoot(), "engine.log");
		// Max size 1 with level 100, plus one job, produces enough lines to pass the limit, so
		// engine.hst is expected beside engine.log.
		DocGen docGen = docGen("Log Type", "FILE", "Log File", log.getPath(), "Log File Max Size", 1, "Log Level", 100);
		runJob(docGen, "logJob");
		docGen.shutdown();
		File history = new File(folder.getRoot(), "engine.hst");

		assertTrue(history.length() >= 1024);
		assertTrue(log.length() > 0);
	}

	@Test
	public void udpSendsEachLineAsOneDatagram() throws Exception
	{
		try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			// Without a timeout, receive would block forever if no line ever came; with one, it
			// throws and the test fails.
			receiver.setSoTimeout(20000);
			DocGen docGen = docGen("Log Type", "UDP", "Log Server", "localhost", "Log Port", receiver.getLocalPort(), "Log Level", 10);
			List<String> lines = new ArrayList<>();
			// Keeps every datagram up to and including the one that ends with INITIALIZED. Any
			// datagram longer than 2048 bytes would be cut.
			while (lines.stream().noneMatch(line -> line.endsWith(INITIALIZED)))
			{
				DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
				receiver.receive(packet);
				lines.add(new String(packet.getData(), 0, packet.getLength()));
			}
			docGen.shutdown();
			assertTrue(lines.get(0).startsWith("<14>"));
		}
	}

	/** Accepts one logger: the opening byte, the 4-byte answer, then lines until the closing 0 byte. */
	private static Thread logService(ServerSocket server, List<String> lines, boolean goneAfterOpening)
	{
		Thread service = new Thread(() -> {
			try (Socket socket = server.accept())
			{
				DataInputStream in = new DataInputStream(socket.getInputStream());
				// A single 0 closing byte can't fill readInt's 4 bytes, so it ends the loop as an
				// EOFException.
				assertEquals(0x14, in.read());
				socket.getOutputStream().write(new byte[] {0, 0, 0, 1});
				while (!goneAfterOpening)
				{
					byte[] line = new byte[in.readInt()];
					in.readFully(line);
					lines.add(new String(line));
				}
			}
			catch (EOFException closingByte)
			{
			}
			catch (IOException e)
			{
				// Other I/O errors are stored as lines, so they show up in the assertion message.
				lines.add(e.toString());
			}
		});
		service.start();
		return service;
	}

	@Test
	public void tcpSendsEachLineWithItsLengthToTheLogService() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// Synchronized because the service thread adds lines while the test thread reads them.
			List<String> lines = Collections.synchronizedList(new ArrayList<String>());
			Thread service = logService(server, lines, false);
			DocGen docGen = docGen("Log Type", "TCP", "Log Server", "localhost", "Log Port", server.getLocalPort(), "Log Level", 10);
			runJob(docGen, "a\u00f1o");
			docGen.shutdown();
			// Waits for the service to read up to the logger's closing byte before the lines are
			// checked.
			service.join(20000);

			assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.endsWith(INITIALIZED)));
			// The length counts the bytes of a name beyond ASCII.
			assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.contains("a\u00f1o JobId") && line.endsWith(" >> Job process started. <<")));
		}
	}

	@Test
	public void logThreadFallsBackToTheConsoleWhenTheLogServiceIsGone() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			String err = standardErrorOf(() -> {
				Thread service = logService(server, new ArrayList<String>(), true);
				DocGen docGen = docGen("Log Type", "TCP", "Log Server", "localhost", "Log Port", server.getLocalPort(), "Log Level", 10);
				// Waits until the service has closed its connection, so the job's lines meet a
				// gone service and must fall back to standard error.
				service.join(20000);
				runJob(docGen, "logJob");
				try
				{
					docGen.shutdown();
				}
				catch (IOException closingTheGoneService)
				{
				}
			});

			assertTrue(err, err.contains("Error writing to Log service"));
			assertTrue(err, err.contains(" >> Job process completed Ok. <<"));
		}
	}
}
