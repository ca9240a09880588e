/*
 * Constants shared by the engine and the log code: engine states, job status codes, one-byte
 * command codes, log levels, mail/fax job states, document types and action selectors. The class
 * holds only static final fields.
 */
package com.ValdeNor.hpc.v4.FPDocEngine;

/**
 * Class defining constants
 */
public final class FPConstants {


	/**
	 * Engine states. FPDocEngine keeps its status in these values and ends its worker loop with
	 * the FP_EXITING signal.
	 */
	public final static int	FP_ERROR = -1;
	public final static int	FP_OK = 0;
	public final static int	FP_INITIALIZING = 1;
	public final static int	FP_EXITING = 2;
	public final static int	FP_JOB_TIMEOUT = -2;

	// Job status
	public static final int FP_JOB_STARTING =	-1;
	/**
	 * Job status codes. FP_JOB_STARTING, just above, has the same value (-1) as FP_ERROR, so a
	 * bare -1 only has meaning once its group is known.
	 */
	public static final int FP_JOB_STARTED	=	0;
	public static final int FP_JOB_COMPLETED =	1;
	public static final int FP_JOB_CANCELLED =	2;
	public static final int FP_JOB_ERROR =	3;
	public static final int FP_JOB_EXCEPTION =	4;
	public static final int FP_JOB_NOT_OUTPUT =	10;
	public static final int FP_JOB_NOT_FOUND =	12;

	public final static byte FWS_DATAP_PAUSE		= (byte)0x01;
	public final static byte FWS_DATAP_RESUME		= (byte)0x02;
	public final static byte FWS_DATAP_RELOADINI	= (byte)0x03;
	public final static byte FWS_DATAP_SHUTDOWN 	= (byte)0x04;
	public final static byte FWS_DATAP_JOBINFO		= (byte)0x07;

	public final static byte FPC_QUERYJOBSTAT		= (byte)0x0A;
	public final static byte FPC_SENDJOBEX			= (byte)0x0D;
	public final static byte FPC_JOBEX_DATABLK		= (byte)0x0E;
	public final static byte FPC_JOBEX_DATABLKEND	= (byte)0x0F;
	public final static byte FPC_JOBEX_DATABLKCANCEL= (byte)0x13;
	public final static byte FPC_SENDFRM			= (byte)0x10;
	public final static byte FPC_GETJOBOUT			= (byte)0x11;
	public final static byte FPC_DELJOBOUT			= (byte)0x12;
	public final static byte FPC_GETJOBOUTCANCEL	= (byte)0x14;

	public final static byte FPC_ISALIVE			= (byte)0x15;

//Log Levels
	public final static int FP_LOG_LEVEL_MANDATORY	=	-10;
	/**
	 * Log levels act as thresholds. LogQueue keeps an item only when its level is at or below the
	 * queue's level, so at queue level 10 a trace item (100) is dropped and a warning (1) is kept.
	 * The mandatory level, -10, passes any queue level of -10 or more.
	 */
	public final static int FP_LOG_LEVEL_FATAL		=	-1;
	public final static int FP_LOG_LEVEL_ERROR		=	0;
	public final static int FP_LOG_LEVEL_WARNING	=	1;
	public final static int FP_LOG_LEVEL_INFO		=   10;
	public final static int FP_LOG_LEVEL_TRACE	=	   100;
	public final static int FP_LOG_LEVEL_ALL	=	  1000;

// MailFax Constants
	public final static byte MAILFAX_GETJOBSTATUS = (byte)0x01;

	public static final int MAILFAX_JOB_START	= 10;
	public static final int MAILFAX_JOB_CREATINGMIME = 20;
	public static final int MAILFAX_JOB_PENDING = 40;
	public static final int MAILFAX_JOB_SEND = 50;
	public static final int MAILFAX_JOB_RETRYING = 60;
	public static final int MAILFAX_JOB_OK = 80;
	public static final int MAILFAX_JOB_CANCEL = 90;
	public static final int MAILFAX_JOB_ERROR = 100;

	public final static int FP_DOCTYPE_UNKNOWN	= 0;
	public final static int FP_DOCTYPE_PRINT	= 1;
	public final static int FP_DOCTYPE_EMAIL	= 2;
	public final static int FP_DOCTYPE_FAX		= 3;

	public final static int ACTION_DOC_GENERATION = 0;
	public final static int ACTION_QUERY_MAILFAX_STATUS = 1;

}
