package com.ValdeNor.hpc.v4.docgen;

public interface FPLogMgrIntf {
	 /**
	  * Takes one log message as a string and reports the outcome as a boolean.
	  */
	 boolean sendLogMessage(String logMessage);

}
