/*
 * Builds one syslog-style text line when constructed. The line holds a priority tag mapped from
 * the FP level, the current time, the host, a fixed tag, an optional job id, the command and
 * process names and the message. The line never changes after that: getLine returns it, and
 * getLevel returns the original FP level.
 */
package com.ValdeNor.hpc.v41.docgen;

import com.ValdeNor.hpc.v4.FPDocEngine.FPConstants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogItem {
	private int level;
	private StringBuffer buffer;
	private static final String SEPARATOR = " ";
	public LogItem( int level, long jobId, String logString,
		String cmdName,String processId, String hostString) {
		String timeString;
		int levelId;
		
		 // Each FP level maps to a priority number, so an info item's line starts with <14>.
		 // Levels with no case of their own, such as FP_LOG_LEVEL_ALL (1000), fall to 15, the same
		 // as trace.
		 switch(level) {
			case FPConstants.FP_LOG_LEVEL_FATAL:
				levelId = 10;
				break;
			case FPConstants.FP_LOG_LEVEL_ERROR:
				levelId = 11;
				break;
			case FPConstants.FP_LOG_LEVEL_WARNING:
				levelId = 12;
				break;
			case FPConstants.FP_LOG_LEVEL_INFO:
				levelId = 14;
				break;
			case FPConstants.FP_LOG_LEVEL_MANDATORY:
				levelId = 134;
				break;
			case FPConstants.FP_LOG_LEVEL_TRACE:
				levelId = 15;
				break;
			default:
				levelId = 15;
				break;	
		}
		this.level = level;
		 buffer = new StringBuffer(200);
			buffer.append("<"+levelId+">");
		
		DateFormat df = new SimpleDateFormat("MMM dd HH:mm:ss");
		Date	currentDate = new Date();				
		timeString = df.format(currentDate);	
		buffer.append(timeString);							
		buffer.append(SEPARATOR);
		buffer.append(hostString);
		buffer.append(SEPARATOR);
		buffer.append("HPC[0]:");
		// A job id of -1 means none and is replaced by eight spaces; job 42 gives "{42} ".
		if (jobId != -1) {
			buffer.append("{");
			buffer.append(String.valueOf(jobId));
			buffer.append("} ");
		}
		else
			buffer.append("        ");

		if (cmdName != null)
			buffer.append(cmdName);
		buffer.append(SEPARATOR);
		buffer.append(processId);
		buffer.append(SEPARATOR);
		buffer.append(" >> ");
		buffer.append(logString);
		buffer.append(" <<");
		
	}
	
	public int getLevel() {
		return level;
	}
	
	final String getLine() {
		return buffer.toString();
	}

	

}
