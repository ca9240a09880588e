/*
 * Logging destination contract: DocGen picks file, UDP, TCP or console loggers by LOG TYPE, and
 * closes the chosen one last in shutdown.
 */
package com.ValdeNor.hpc.v41.docgen;

import java.io.IOException;

public interface LogMgrIntf {
	 boolean sendLogMessage(String logMessage) throws IOException;

	 /**
	  * DocGen calls this only after waiting up to two seconds for the log thread.
	  */
	 void shutdown() throws IOException;

}
