/*
 * Runs the ident class in a child JVM. The class path is the jar named by the docgen.jar property
 * plus the lib folder beside it. The test merges stdout and stderr and expects exit code 0 and
 * exactly one line naming company, product and version.
 */
package com.ValdeNor.hpc.v41.docgen;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Runs ident from the built jar, as the README does.
 */
public class IdentIT
{
	@Test
	public void identPrintsTheProductFromTheJarManifest() throws Exception
	{
		String jar = System.getProperty("docgen.jar");
		String classPath = jar + File.pathSeparator + new File(jar).getParent() + File.separator + "lib" + File.separator + "*";
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath, "ident")
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		List lines = new ArrayList();
		String line;
		// All output is read before waitFor, so the child cannot block on a full pipe.
		while ((line = out.readLine()) != null)
			lines.add(line);
		assertEquals(0, p.waitFor());
		assertEquals("[Company: ValdeNor, Product: HPC DocGen, Version: 4.1]", lines.toString());
	}
}
