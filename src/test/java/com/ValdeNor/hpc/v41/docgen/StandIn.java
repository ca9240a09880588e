/*
 * Helpers shared by the DocGen tests: a free loopback port, a java child process started on a
 * source file and awaited until it prints a ready line, settings files made by overriding keys in
 * a base ini, file reading and polling. docProcSettings builds on settings by adding the
 * processor's absolute paths ahead of the caller's keys. Files are read and written as ISO-8859-1,
 * so each byte is one char.
 */
package com.ValdeNor.hpc.v41.docgen;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Starts the stand-ins in stubs/ as the README does, and writes settings files for DocGen.
 */
final class StandIn
{
	/**
	 * Binds port 0, then closes the socket and returns the port number, so that a child process
	 * can bind it.
	 */
	static int freePort() throws IOException
	{
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			return socket.getLocalPort();
		}
	}

	/**
	 * Runs "java stubs/<source> args..." and collects its output lines in output; returns once a
	 * line of its own holds ready.
	 */
	static Process java(List<String> output, String ready, String... sourceAndArgs) throws Exception
	{
		List<String> command = new ArrayList<>();
		// Uses the java binary of the running JVM; a .java source argument is run in source-file
		// mode.
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.addAll(Arrays.asList(sourceAndArgs));
		// Merged standard error means error output also reaches output and the ready check.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The ready line is matched only in this process's own lines, because output may be shared
		// with other processes.
		List<String> own = Collections.synchronizedList(new ArrayList<String>());
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream())))
			{
				String line;
				while ((line = in.readLine()) != null)
				{
					own.add(line);
					output.add(line);
				}
			}
			catch (IOException e)
			{
			}
		});
		// A daemon thread, so the reader never keeps the JVM alive after the tests.
		reader.setDaemon(true);
		reader.start();
		long end = System.currentTimeMillis() + 60000;
		while (own.stream().noneMatch(line -> line.contains(ready)))
		{
			// Fails fast if the process dies before it is ready; otherwise it polls every 50 ms
			// for up to 60 seconds.
			if (System.currentTimeMillis() > end || !process.isAlive())
				throw new IllegalStateException("stand-in did not start: " + output);
			Thread.sleep(50);
		}
		return process;
	}

	/**
	 * The base settings file with the given keys set to new values (added where absent), written
	 * to a file in folder.
	 */
	static String settings(File folder, String base, Object... keysAndValues) throws IOException
	{
		List<String> lines = new ArrayList<>(Files.readAllLines(new File(base).toPath(), StandardCharsets.ISO_8859_1));
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			String key = keysAndValues[i].toString(), line = key + " = " + keysAndValues[i + 1];
			boolean found = false;
			for (int j = 0; j < lines.size(); j++)
			{
				// Matching ignores case but needs " =" after the key, so "LOG LEVEL = 3" is
				// replaced and "Log Level=3" is not. Every matching line is replaced, and an odd
				// number of keysAndValues throws on i + 1.
				if (lines.get(j).toUpperCase(Locale.ENGLISH).startsWith(key.toUpperCase(Locale.ENGLISH) + " ="))
				{
					lines.set(j, line);
					found = true;
				}
			}
			if (!found)
				lines.add(line);
		}
		// Each call gets a unique file, so several DocGens in one folder never share settings.
		File file = File.createTempFile("docgen", ".ini", folder);
		Files.write(file.toPath(), lines, StandardCharsets.ISO_8859_1);
		return file.getPath();
	}

	/**
	 * example/docproc.ini with the stand-in processor's absolute paths and the given keys.
	 */
	static String docProcSettings(File folder, Object... keysAndValues) throws IOException
	{
		// These pairs come first so that the caller's pairs, applied later, override them; the
		// base Log Level is 0.
		List<Object> all = new ArrayList<>(Arrays.asList("DPDocProc_Exe", new File("stubs/dpdocproc.sh").getAbsolutePath(),
				"DPDocProc_Ini", new File("stubs/dpdocproc.ini").getAbsolutePath(),
				"DPDocProc_LogPath", folder.getAbsolutePath(), "TempDir", folder.getAbsolutePath(), "Log Level", 0));
		all.addAll(Arrays.asList(keysAndValues));
		return settings(folder, "example/docproc.ini", all.toArray());
	}

	static String read(File file) throws IOException
	{
		// One char per byte, so a string's length equals the file's byte count.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
	}

	static void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 50 ms and throws AssertionError naming what after 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}
}
