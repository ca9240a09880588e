/*
 * Drives document jobs on a remote controller over pooled TCP sockets using a byte-command
 * protocol, once initialize has read the settings and built the SocketPool that the socket methods
 * rely on. sendJobData borrows a socket and sends the codepage command and optional action
 * metadata. sendJobBytes then sends an optional key header, the job command and the data in
 * blocks, encrypted with AES or DESede in CBC mode when the job's encryption type is nonzero.
 * After the end marker, waitJobCompletion polls with checkJobStatus, or with getJobOutput when the
 * job has an output target, and getJobOutput streams and decrypts the result blocks. Progress and
 * errors travel through the job's major and minor status, and a job status of 1 or more counts as
 * the job having ended, so many steps then skip their work or their logging.
 */
package com.ValdeNor.hpc.v41.DocGenEngine;

import com.ValdeNor.hpc.v4.FPDocEngine.FPConstants;
import com.ValdeNor.hpc.v41.docgen.EncryptionRSA;
import com.ValdeNor.hpc.v41.docgen.LogItem;
import com.ValdeNor.hpc.v41.docgen.LogQueue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One instance holds the connection settings, the socket pool and the application header across
 * calls. The socket methods need connectionPool, which exists only after initialize has run.
 */
public class DGECtrlSocket implements DocEngine {
    /**
     * Milliseconds, handed to the pool. initialize reads the setting in seconds and multiplies by
     * 1000, so 30 becomes 30000, the constructor default.
     */
    private int initTimeout;
    /**
     * Callers pass one more than this value as the attempt count to SocketPool.getSocket, so the
     * default of 5 gives 6.
     */
    private int maxPoolRetries = 5; //Number of pool retries if there are no sockets available when getting it.
    private long waitingInterval = 500; //Waitingtime if there are no sockets available when getting it.
	/**
	 * Static, so every instance shares it. getJobOutput overwrites it on each reply, and
	 * getControllerCode returns whatever the last reply held.
	 */
	private static int controllerCode = 0;
	private static int taskCode = 0;
	/**
	 * Passed to the pool unchanged. The constructor default is 20, and initialize replaces it with
	 * the low 8 bits of the decoded setting.
	 */
	private byte shiftCommandChar;
	private String serverHost;
	private int serverPort; 
	private final LogQueue logQueue;
	private SocketPool connectionPool;
	/**
	 * Milliseconds that waitJobCompletion sleeps before each poll; 0 or less skips the sleep.
	 * initialize sets it equal to waitingInterval.
	 */
	private long pollInterval = 500;
	/**
	 * Largest chunk for socket reads and for the slices of outgoing job data. Above 32768 the
	 * 4-byte-length block command 32 is used instead of the 2-byte one, on both send and receive
	 * paths.
	 */
	private int transferBlockSize = 4096;
	/**
	 * Filled by setAppInstName and setAppNameAndVersion, and handed to the SocketPool when
	 * initialize builds it.
	 */
	private EngineSettings appHeader = null;
	/**
	 * Holds the metadata reader of the last job that had one. It is an instance field, so
	 * concurrent sendJobData calls on one instance write to the same field.
	 */
	private InputStreamReader metaDataReader ;
	
	/**
	 * Only sets defaults (local host, port 1730, 30 s timeout, empty header). No pool exists until
	 * initialize succeeds, so the socket methods need initialize first.
	 */
	public DGECtrlSocket(LogQueue logQueue) {
		this.logQueue =  logQueue;
		logDebug ("Initializing", -1, "FPCtrlSocket", "FPCtrlSocket()");
		shiftCommandChar=(byte) 20;
		serverHost = "127.0.0.1"; 
		serverPort = 1730; 
		initTimeout = 30000;
		appHeader = new EngineSettings();
	}
	
	/**
	 * Returns 0 when the pool hands out a socket, returns -1 and closes the pool when it gives
	 * null, and throws when the pool throws. The socket goes straight back, and a failure there
	 * is only logged.
	 */
	public int getDocEngineStatus() throws DGEDocEngineNotAvailableException {
		int rc = 0;
		int status=-1;
		Socket socket=null;
		try {
			// The pool gets the same attempt count and wait interval as sendJobData uses, so a
			// status check waits about as long as a job would for a free socket.
			if ((socket = connectionPool.getSocket(maxPoolRetries+1, waitingInterval, "CtrlStatus","")) != null)
				status=0;
			else
				// No socket means the pool is used up; it is closed, as the job path does, so
				// the next poll opens fresh connections.
				connectionPool.closeAll("CtrlStatus","");
		} catch (Exception e) {
			// The exception is not rethrown here, so the socket can still be handed back below.
			// rc=1 carries the failure to the throw at the end.
			logWithLevel(-1, -1, new StringBuffer("Error getting DPCtrl status. EXCEPTION: ").append(e.getMessage()).toString(), "FPCtrlSocket", new StringBuffer("getCtrlStatus (").append(serverHost).append(")").toString()); 
			rc=1;
		}
		try {
			if(socket!=null) connectionPool.returnSocket(socket,"CtrlStatus","");
		} catch (Exception e) {
			logWithLevel(-1, -1, new StringBuffer("Error, (EXCEPTION closing socket): ").append(e.getMessage()).toString(), "FPCtrlSocket", new StringBuffer("getCtrlStatus (").append(serverHost).append(")").toString());
		}
		// A pool exception becomes DGEDocEngineNotAvailableException. A null socket is not an
		// exception and returns -1.
		if (rc!=0)
			throw new  DGEDocEngineNotAvailableException();
		else
			return status;
	}

	/**
	 * Sends FPC_GETJOBOUT and the job id as a short, then reads a 5-byte reply: bytes 0-1
	 * controller code, bytes 2-3 task code, byte 4 job state. State 0 means output follows, and
	 * the loop reads blocks until the end or cancel command. Returns -1 when the job has already
	 * ended or the state is 2, 0 for running, cancelled or finished, 10 for no output, 3 for a
	 * controller error, 14 for a failed command or reply, 9 for stream errors and 15 for cipher
	 * errors.
	 */
	private int getJobOutput(DGEJob job, Socket socket) {
		int rc=-1;
		byte[] message=null;
		FileOutputStream fileOut=null;
		FileOutputStream tempFileOut=null;
		DataOutputStream dataOut=null;
		DataBuffer response;
	    long fpCtrlJobId = job.getFPCtrlJobId();
		try {
			// An ended job is not queried at all. The -1 result lets waitJobCompletion decide from
			// the job status whether to stop.
			if (job.getJobStatus() >= 1) return rc; 
			// Only byte 0 is written; the other nine bytes stay unused.
			message = new byte[10]; 
			message[0]=FPConstants.FPC_GETJOBOUT;
			logDebug("Before GetJobOutput.", fpCtrlJobId, job.getName(), job.getJobIdString());
			if (writeBytes(socket, message, 1, job.getName(), job.getJobIdString()) != 0) {
				if (job.getJobStatus() < 1) {
					logWithLevel(0, fpCtrlJobId, "Error getting job status. Error writing command FPC_GETJOBOUT to socket.", job.getName(), job.getJobIdString());
					job.setMajorJobStatus(3);
					job.setMinorJobStatus(3);
				}
				return 14;
			}
			// The id is cut to 16 bits, so an id of 70000 goes out as 4464.
			if (writeShort(socket, (short) fpCtrlJobId, job.getName(), job.getJobIdString()) != 0) {
				if (job.getJobStatus() < 1) {
					logWithLevel(0, fpCtrlJobId, "Error getting job status. Error writing to socket.", job.getName(), job.getJobIdString());
					job.setMajorJobStatus(3);
					job.setMinorJobStatus(3);
				}
				return 14;
			}
			//Se leen 5 bytes del socket: los cuatro primeros son los rc de aplicación y el último es el resultado.
			logDebug("Wait GetJobOutput response.", fpCtrlJobId, job.getName(), job.getJobIdString());
			response = readResponse(socket, 5, job.getName(), job.getJobIdString());
			logDebug("GetJobOutput responded.", fpCtrlJobId, job.getName(), job.getJobIdString());
			if (response == null) {
				if (job.getJobStatus() < 1) {
					logWithLevel(0, fpCtrlJobId, "Error getting job status. Error retrieving DPCtrl response.", job.getName(), job.getJobIdString());
					job.setMajorJobStatus(3);
					job.setMinorJobStatus(3);
				}
				return 14;
			}
			else {
				message=response.getData(); 
				byte jobState=message[4];
				byte[] rcBytes1=new byte[2];
				byte[] rcBytes2=new byte[2];
				System.arraycopy(message, 0, rcBytes1, 0, rcBytes1.length);
				System.arraycopy(message, 2, rcBytes2, 0, rcBytes2.length);
				// readShort reads the first two bytes big-endian and unsigned, so {0x01, 0x02}
				// gives 258.
				controllerCode=readShort(rcBytes1,0);
				taskCode=readShort(rcBytes2,0); 


				switch (jobState) {
				// State 2 means the controller does not know the id. rc stays -1, so the caller
				// keeps polling until the job status ends the loop.
				case 2:
					job.setMajorJobStatus(jobState);
					if (job.getJobStatus() < 1) {
						logWithLevel(0, fpCtrlJobId, "Error getting job status (FPDocEngine). FPCtrlJobId not found.", job.getName(), job.getJobIdString());
					}
					break;
				// rc 0 with major 7 is what waitJobCompletion treats as still running, and it
				// polls again.
				case 7:
					//Ok, running or waiting
					job.setMajorJobStatus(jobState);
					rc=0;
					break;
				case 10:
					// The high byte is signed before the shift, so {0x01, 0xFF} gives 511, but
					// {0xFF, 0x00} gives -256.
					job.setMinorJobStatus(message[2]<<8 | 0x00FF & message[3]);
					job.setMajorJobStatus(jobState);
					if (job.getJobStatus() < 1) {
						logWithLevel(0, fpCtrlJobId, "There is no output file.", job.getName(), job.getJobIdString());
					}
					rc=10;
					break;
				// A cancelled job still returns 0, and the cancellation is logged only if the job
				// has not already ended on this side.
				case 12:
					job.setMajorJobStatus(jobState);
					rc=0;
					if (job.getJobStatus() < 1) {
						logWithLevel(1, fpCtrlJobId, "Job has been cancelled.", job.getName(), job.getJobIdString());
					}
					break;
				default:
					// Any nonzero state other than 2, 7, 10 and 12 is stored as the major status.
					// If the job is still open it is then forced to 3 and the method returns 3.
					if(jobState != 0) {			
						job.setMajorJobStatus(jobState);
						if (job.getJobStatus() < 1) {
							logWithLevel(0, fpCtrlJobId, "Error processing job. DPCtrl returned error processing job.", job.getName(), job.getJobIdString());
							job.setMajorJobStatus(3);
							rc = 3;
						}
						break;
					}
					//El valor de rcController es un ControllerCode.
					int rcController=message[0]<<8 | (0x00FF & message[1]);
					//El valor de rcTask es un TaskCode.
					int rcTask=message[2]<<8 | (0x00FF & message[3]);
					boolean fin=false;
					boolean error=false;
					boolean canceled=false;
					SecretKeySpec keySpec=null;
					Cipher cipher=null; 
					//Se crean y se hace la inicialización de los objetos necesarios para descifrar
					if(job.getencryptionRSA().getTipo()==3 || job.getencryptionRSA().getTipo()==4){
						keySpec= new SecretKeySpec(job.getencryptionRSA().getsimetricKey(), "DESede");
						cipher = Cipher.getInstance("DESede/CBC/PKCS7Padding" , "BC");
					}
					if(job.getencryptionRSA().getTipo()==1 || job.getencryptionRSA().getTipo()==2){
						keySpec= new SecretKeySpec(job.getencryptionRSA().getsimetricKey(), "AES");
						cipher = Cipher.getInstance("AES/CBC/PKCS7Padding" , "BC");
					}
					// Type 0 leaves cipher null, and readJobData then returns the bytes as read.
					if(job.getencryptionRSA().getTipo()!=0){
						cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(job.getencryptionRSA().getsimetricIV()));
					}

					//Inicio del intercambio de información con DPCtrl
					long timeIni=System.currentTimeMillis();
					// Each pass reads one command byte. Data blocks keep the loop going; the end
					// command or the cancel command sets fin, and any read or command error sets
					// error.
					while ((error==false)&&(fin==false)) {

						// If the job ends during the transfer, FPC_GETJOBOUTCANCEL goes out once
						// and both output streams are closed. The canceled flag keeps the cancel
						// from being sent twice and stops further reads.
						if(!canceled && job.getJobStatus() >= 1) {
							message[0] = FPConstants.FPC_GETJOBOUTCANCEL;
							writeBytes(socket, message, 1, job.getName(), job.getJobIdString());
							canceled=true;
							if(dataOut != null) {
								dataOut.close();
							}
							if (job.getTempStream() != null) {
								job.getTempStream().close();
							}
						}
						if (!canceled) {
							logDebug("Waiting for file...", fpCtrlJobId, job.getName(), job.getJobIdString());

							response=readResponse(socket, 1, job.getName(), job.getJobIdString());
							logDebug("Controller began to send file", fpCtrlJobId, job.getName(), job.getJobIdString());
							if (response == null) {
								error=true;
								rc=9;
								logDebug("Error reading job data (command).", fpCtrlJobId, job.getName(), job.getJobIdString());
								//El data viene con un "Objeto" dentro por eso lo tratamos como un byte [].
								//Por eso en la respuesta cogemos el data, y lo convertimos en bytes[] para cogerle el byte de la posición 0.
							} else {
								message=response.getData();
								logDebug("Data cmd read: " + message[0], fpCtrlJobId, job.getName(), job.getJobIdString());
								byte command=message[0];
								// FPC_JOBEX_DATABLK (14) or its 4-byte length variant (32)
								if ((command==FPConstants.FPC_JOBEX_DATABLK) || (command==32)) {
									byte[] bytes;
									// Command 32 is followed by a 4-byte length and command 14 by
									// a 2-byte length, matching the widths sendJobBytes writes.
									if (command==32) {
										response = readResponse(socket, 4, job.getName(), job.getJobIdString());
									} else {
										response = readResponse(socket, 2, job.getName(), job.getJobIdString());
									}
									if (response == null) {
										rc=9;
										error=true;
										logDebug("Error reading job data (lenData).", fpCtrlJobId, job.getName(), job.getJobIdString());
									} else {
										message=response.getData();
										// ByteBuffer reads big-endian, so {0x10, 0x00} gives 4096.
										// getShort is signed, so a 2-byte length of 0x8000 or more
										// becomes negative and takes the lenData <= 0 error
										// branch.
										ByteBuffer buffer = ByteBuffer.wrap(message);
										int lenData;
										if (command==32) {
											lenData=buffer.getInt();
										} else {
											lenData=buffer.getShort();
										}

										if (lenData > 0) {
											if (canceled == false) {
												// The output is opened on the first block, so an
												// empty transfer creates no file. The job's stream
												// wins over its file name.
												if (dataOut == null) {
													if (job.getOutStream() == null) {
														fileOut = new FileOutputStream(job.getOutFile());
														dataOut = new DataOutputStream(fileOut);
													} else {
														dataOut = new DataOutputStream(job.getOutStream());
													}
												}
											}
											logDebug("Data len read: "+lenData, fpCtrlJobId, job.getName(), job.getJobIdString());
											// Reads exactly lenData bytes and, for encrypted jobs,
											// passes them through the running cipher, so a block's
											// plain size can differ from lenData.
											response = readJobData(socket, lenData, job, cipher);
											if (response == null) {
												rc=9;
												error=true;
												logDebug("Error reading job data (Data).", fpCtrlJobId, job.getName(), job.getJobIdString());
											} else {
												logDebug("Data successfully read.", fpCtrlJobId, job.getName(), job.getJobIdString());

												if (canceled == false) {
													bytes=response.getData();
													// At job status -2 the block still goes to the
													// temporary stream for the cache but not to the
													// output.
													if (job.getJobStatus() != -2) {
														dataOut.write(bytes,0,bytes.length);
														dataOut.flush();
													}
													job.getTempStream().write(bytes,0,bytes.length);
												} else {
													if(dataOut != null)
														dataOut.close();
													if (job.getTempStream() != null)
														job.getTempStream().close();
												}
											}
										} else {
											rc=9;
											error=true;
											logDebug("Error reading job data (lenData <= 0).".concat(String.valueOf(lenData)), fpCtrlJobId, job.getName(), job.getJobIdString());
										}
									}
								} else if (message[0]==FPConstants.FPC_JOBEX_DATABLKEND) {
									fin=true;
									rc=0;
									//If the output is ciphered, the Cipher has to end the work.
									if (job.getencryptionRSA().getTipo()!=0){
										// doFinal releases the bytes the cipher still buffers and
										// removes the padding, so the last plain bytes are only
										// written here.
										byte[] decipheredText=cipher.doFinal();
										if (job.getJobStatus() != -2) {
											dataOut.write(decipheredText, 0, decipheredText.length);
										}
										job.getTempStream().write(decipheredText, 0, decipheredText.length);
									}
									// These codes were read from the reply before the transfer,
									// not from the end marker.
									job.setMinorJobStatus(rcTask);
									job.setMajorJobStatus(rcController);
									logDebug("Reading job data (FPC_JOBEX_DATABLKEND command), rcTask: " + rcTask + " rcController: "+ rcController, fpCtrlJobId, job.getName(), job.getJobIdString());

									message = new byte[1];
									message[0]=FPConstants.FPC_DELJOBOUT;
									// FPC_DELJOBOUT is followed by the job id as a short and a
									// 1-byte reply. Replies 0 and 10 count as deleted; any other
									// value turns the result into 9 even though the output is
									// complete.
									if (writeBytes(socket, message, 1, job.getName(), job.getJobIdString()) == 0) {
										// Agregar el FPCtrlJobId en el socket de tipo short
										writeShort(socket, (short) fpCtrlJobId, job.getName(), job.getJobIdString());
										response=readResponse(socket, 1, job.getName(), job.getJobIdString());
										if (response != null) {
											byte[] rc1=response.getData();
											if (rc1[0] != 0 && rc1[0] != 10) {
												rc=9;
												logDebug("Error deleting Job temporary output (FPCtrlJobId = "+job.getFPCtrlJobId()+").", job.getFPCtrlJobId(), job.getName(), job.getJobIdString());
											} else {
												logDebug("Job temporary output deleted OK (FPCtrlJobId = "+job.getFPCtrlJobId()+").", job.getFPCtrlJobId(), job.getName(), job.getJobIdString());
											}
										}
									}
								} else if (message[0]==FPConstants.FPC_JOBEX_DATABLKCANCEL) {
									// A controller-side cancel ends the loop with 0 and leaves the
									// job status as it was.
									fin=true;
									rc=0;
									logDebug("Reading job data (FPC_JOBEX_DATABLKCANCEL command)", fpCtrlJobId, job.getName(), job.getJobIdString());
								} else {
									rc=9;
									error=true;
									logDebug("Error reading job data (unknown command): "+ message[0], fpCtrlJobId, job.getName(), job.getJobIdString());
								}
							}
						}
					}
					// The error is logged once after the loop; rc was set to 9 where the error
					// happened.
					if (error==true) {
						if (job.getJobStatus() < 1) {
							logWithLevel(0, fpCtrlJobId, "Error reading job data.", job.getName(), job.getJobIdString());
						}
					}
					logDebug("Controller send time in milliseconds: "+ (System.currentTimeMillis()-timeIni), fpCtrlJobId, job.getName(), job.getJobIdString());
					break;
				}
			}
		} catch (IOException e) {
			if (job.getJobStatus() < 1) {
				logWithLevel(0, fpCtrlJobId, "Error reading or writing to Controller. ", job.getName(), job.getJobIdString());
				job.setMajorJobStatus(3);
				job.setMinorJobStatus(3);
			}
			rc=9;
		} catch (NoSuchAlgorithmException e) {
			if (job.getJobStatus() < 1) {
				logWithLevel(0, fpCtrlJobId, "Error deciphering job doc. "+e.getMessage(), job.getName(), job.getJobIdString());
				job.setMajorJobStatus(3);
				job.setMinorJobStatus(3);
			}
			rc=15;

		} catch (NoSuchProviderException e) {
			if (job.getJobStatus() < 1) {
				logWithLevel(0, fpCtrlJobId, "Error deciphering job doc. "+e.getMessage(), job.getName(), job.getJobIdString());
				job.setMajorJobStatus(3);
				job.setMinorJobStatus(3);
			}
			rc=15;

		} catch (NoSuchPaddingException e) {
			if (job.getJobStatus() < 1) {
				logWithLevel(0, fpCtrlJobId, "Error deciphering job doc. "+e.getMessage(), job.getName(), job.getJobIdString());
				job.setMajorJobStatus(3);
				job.setMinorJobStatus(3);
			}
			rc=15;

		} catch (InvalidKeyException e) {
			if (job.getJobStatus() < 1) {
				logWithLevel(0, fpCtrlJobId, "Error deciphering job doc. "+e.getMessage(), job.getName(), job.getJobIdString());
				job.setMajorJobStatus(3);
				job.setMinorJobStatus(3);
			}
			rc=15;
		} catch (InvalidAlgorithmParameterException e) {
			if (job.getJobStatus() < 1) {
				logWithLevel(0, fpCtrlJobId, "Error deciphering job doc. "+e.getMessage(), job.getName(), job.getJobIdString());
				job.setMajorJobStatus(3);
				job.setMinorJobStatus(3);
			}
			rc=15;
		} catch (IllegalStateException e) {
			if (job.getJobStatus() < 1) {
				logWithLevel(0, fpCtrlJobId, "Error deciphering job doc. "+e.getMessage(), job.getName(), job.getJobIdString());
				job.setMajorJobStatus(3);
				job.setMinorJobStatus(3);
			}
			rc=15;
		} catch (IllegalBlockSizeException e) {
			if (job.getJobStatus() < 1) {
				logWithLevel(0, fpCtrlJobId, "Error deciphering job doc. "+e.getMessage(), job.getName(), job.getJobIdString());
				job.setMajorJobStatus(3);
				job.setMinorJobStatus(3);
			}
			rc=15;
		} catch (BadPaddingException e) {
			if (job.getJobStatus() < 1) {
				logWithLevel(0, fpCtrlJobId, "Error deciphering job doc. "+e.getMessage(), job.getName(), job.getJobIdString());
				job.setMajorJobStatus(3);
				job.setMinorJobStatus(3);
			}
			rc=15;
		} finally {
			// Runs on every exit. With caching on and a non-empty temporary stream, the whole
			// buffer is written to the job's temporary file, then the stream is closed and cleared
			// so a later call does not write it again.
			try {
				// Only a stream this method opened on a file is closed; a DataOutputStream over
				// the job's own stream is left open except on the cancel paths.
				if (fileOut!=null) fileOut.close();
				if (job.getTempStream() != null && job.isActiveCache() && job.getTempStream().size() > 0) {
					tempFileOut = new FileOutputStream(job.getJobTemporaryFile());	
					try {
						tempFileOut.write(job.getTempStream().toByteArray());
					} finally {
						tempFileOut.close();
					}
					job.getTempStream().close();
					job.setTempStream(null);
				}
			} catch(IOException f) {
				// Failing to write the cache file marks the job 3/3 even when the output itself
				// was complete.
				logWithLevel(-1, fpCtrlJobId, "Error closing output file: "+f.getMessage(), job.getName(), job.getJobIdString());
				job.setMajorJobStatus(3);
				job.setMinorJobStatus(3);
			}
		}

		return rc;
	}
	
	/**
	 * Sends FPC_QUERYJOBSTAT and the job id as a short, then reads a 5-byte reply with the same
	 * layout as in getJobOutput. Returns 0 only for state 0, 14 for a missing reply and 4 for any
	 * exception. Otherwise it returns -1, including when the command write fails, so
	 * waitJobCompletion keeps polling.
	 */
	private int checkJobStatus(DGEJob job, Socket socket) {
		int rc = -1;
		byte[] message=null;
		DataBuffer response;
	    long fpCtrlJobId = job.getFPCtrlJobId();

		try {
			if (job.getJobStatus() < 1) {
				message = new byte[10]; 
				message[0]=FPConstants.FPC_QUERYJOBSTAT;
				// message.length-9 writes one byte, the command.
				if (writeBytes(socket, message, message.length-9, job.getName(), job.getJobIdString())==0) {
					// Añadir el FPCtrljobId de tipo short
					if (writeShort(socket, (short) fpCtrlJobId, job.getName(), job.getJobIdString())==0) {
						if ((response=readResponse(socket,5, job.getName(), job.getJobIdString()))==null) {
							if (job.getJobStatus() < 1) {
								logWithLevel(0, fpCtrlJobId, "Error getting job status (FPDocEngine). Error retrieving DPCtrl response.", job.getName(), job.getJobIdString());
							}
							rc=14;
						} else if (job.getJobStatus() < 1) {
							message=response.getData(); 
							byte jobState=message[4];

							// State 0 is finished: the controller code becomes the major status
							// and the task code the minor. State 2 is an unknown id: major is set
							// to 2, the task code is still stored, and rc stays -1.
							if ((jobState==0)||(jobState==2)) {
								//El valor de rcController es un ControllerCode.
								int rcController = message[0] << 8 | (0x00FF & message[1]);
								//El valor de rcTask es un TaskCode.
								int rcTask = message[2] << 8 | (0x00FF & message[3]);
								if (jobState==2) {
									job.setMajorJobStatus(2);
								} else {
									job.setMajorJobStatus(rcController);
									rc=0;
								}

								job.setMinorJobStatus(rcTask);
							} else if ((jobState==7)||(jobState==12)) {
								job.setMajorJobStatus(jobState);
							} else {
								if (job.getJobStatus()  < 1) {
									logWithLevel(0, fpCtrlJobId, "Error getting job status (FPDocEngine). Unknown DPCtrl return code. rc = "+jobState, job.getName(), job.getJobIdString());
								}
								job.setMajorJobStatus(jobState);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			if (job.getJobStatus() < 1) {
				logWithLevel(-1, fpCtrlJobId, "Error getting job status (FPDocEngine). EXCEPTION: "+e.getMessage(), job.getName(), job.getJobIdString());
			}
			rc=4;
		}
		return rc;
	}

	/**
	 * Both getters are static and return the codes from the most recent getJobOutput reply of any
	 * instance, or 0 before any reply.
	 */
	public static int getControllerCode(){
		return controllerCode;
	}
	public static int getTaskCode(){
		return taskCode;
	}
	/**
	 * Level 10 is the info level; it is also passed as the queue priority.
	 */
	private synchronized void logInfo(String s, long fpCtrlJobId, String jobName, String jobIdString) {
		LogItem item = new LogItem(10, fpCtrlJobId, s, jobName, jobIdString, logQueue.GetHostname());
    	logQueue.addQueueItem(item, 10);
	}
	
	/**
	 * Reads each setting from the map as a String in a fixed order and builds the pool last.
	 * Returns false only for a null map. A missing or non-numeric key throws, mostly
	 * NullPointerException or NumberFormatException, before the pool is built, so connectionPool
	 * keeps its previous value.
	 */
	public boolean initialize(Map settings) throws UnknownHostException {
		String value="";
		int size=0;
		
		if(settings==null)
			return false;

			logDebug("Getting ini keyword:  Key name= Controller Shift Command Char; Value = "+settings.get("CONTROLLER SHIFT COMMAND CHAR"), -1, "FPCtrlSocket", "initialize()");
			// Integer.decode accepts decimal, 0x or # hex and leading-0 octal, and byteValue keeps
			// the low 8 bits: "0x14" and "20" both give 20, "300" gives 44.
			shiftCommandChar = Integer.decode((String)settings.get("CONTROLLER SHIFT COMMAND CHAR")).byteValue();
			
			logDebug("Getting ini keyword: Key name= Controller Server; Value = "+settings.get("CONTROLLER SERVER"), -1, "FPCtrlSocket", "initialize()");			
			// The host is resolved now, so an unknown name throws UnknownHostException here and
			// not on the first connection.
			serverHost = InetAddress.getByName((String)settings.get("CONTROLLER SERVER")).getHostName();
			
		 	logDebug("Getting ini keyword: Key name= Controller Port; Value = "+settings.get("CONTROLLER PORT"), -1, "FPCtrlSocket", "initialize()");			
		 	serverPort = Integer.parseInt((String)settings.get("CONTROLLER PORT"));
		 	
		 	logDebug("Getting ini keyword: Key name= Controller Initial Pool Connections ; Value = "+settings.get("CONTROLLER INITIAL POOL CONNECTIONS"), -1, "FPCtrlSocket", "initialize()");			
		 	size = Integer.parseInt((String)settings.get("CONTROLLER INITIAL POOL CONNECTIONS"));
		 	
		 	logDebug("Getting ini keyword: Key name= Controller Pool Connection Increment; Value = "+settings.get("CONTROLLER POOL CONNECTION INCREMENT"), -1, "FPCtrlSocket", "initialize()");			
		 	int increment = Integer.parseInt((String)settings.get("CONTROLLER POOL CONNECTION INCREMENT"));
		 	
		 	logDebug("Getting ini keyword: Key name= Controller Pool Connection Max Increments; Value = "+settings.get("CONTROLLER POOL CONNECTION MAX INCREMENTS"), -1, "FPCtrlSocket", "initialize()");			
		    int maxIncrements = Integer.parseInt((String)settings.get("CONTROLLER POOL CONNECTION MAX INCREMENTS"));
		    
		    logDebug("Getting ini keyword: Key name= Controller Waiting Interval; Value = "+settings.get("CONTROLLER WAITING INTERVAL"), -1, "FPCtrlSocket", "initialize()"); 
			waitingInterval = Long.parseLong((String)settings.get("CONTROLLER WAITING INTERVAL"));
			pollInterval = waitingInterval;
		    
		    logDebug("Getting ini keyword: Key name= Controller Max Pool Connection Retries; Value = "+settings.get("CONTROLLER MAX POOL CONNECTION RETRIES"), -1, "FPCtrlSocket", "initialize()"); 
		    maxPoolRetries = Integer.parseInt((String)settings.get("CONTROLLER MAX POOL CONNECTION RETRIES"));
		    
		    // Any value except NO, in any case, turns reuse on; a missing key throws
		    // NullPointerException.
		    boolean reuseConnections = !(((String)settings.get("REUSE CONNECTIONS")).equalsIgnoreCase("NO"));
		    
		    logDebug("Getting ini keyword: Key name = Transfer Block Size; Value = "+settings.get("CONTROLLER TRANSFER BLOCK SIZE"), -1, "FPCtrlSocket", "initialize()");	
			try {
				// 0 means the 4096 default, and values over 8388608 are cut to 8388608.
				transferBlockSize = Integer.parseInt((String)settings.get("CONTROLLER TRANSFER BLOCK SIZE"))==0?4096:Integer.parseInt((String)settings.get("CONTROLLER TRANSFER BLOCK SIZE"));
				if(transferBlockSize>(8*1024*1024)) {
			    	logDebug("Transfer Block Size can not be greater than 8MB, this keyword will be set to 8MB", -1, "FPCtrlSocket", "initialize()");	
			    	transferBlockSize = (8*1024*1024);
			    }
			} catch (NumberFormatException e) {
				int blockSize;
				value = (String)settings.get("CONTROLLER TRANSFER BLOCK SIZE");
				value = value.toUpperCase(Locale.ENGLISH);

				if (value.endsWith("M")) {
				    blockSize = Integer.parseInt(value.substring(0, value.indexOf("M"))
				            .trim()) * 1024 * 1024 - 1;
				}
				else {
				    if (value.endsWith("K")) {
				        blockSize = Integer.parseInt(value.substring(0, value
				                .indexOf("K")).trim()) * 1024 - 1;
				    }
				    else
				        blockSize = 4 * 1024;
				}
				transferBlockSize = blockSize;
			}
		    logDebug("Getting ini keyword: Key name = Controller Init Timeout; Value = "+settings.get("CONTROLLER INIT TIMEOUT"), -1, "FPCtrlSocket", "initialize()");	
		    // The setting is in seconds; 30 becomes 30000 ms.
		    initTimeout=Integer.parseInt((String)settings.get("CONTROLLER INIT TIMEOUT"))*1000;
		
			// Everything read above goes to the pool, including the application header at this
			// moment.
			connectionPool = new SocketPool(size, increment, maxIncrements, initTimeout, serverHost, serverPort, shiftCommandChar, logQueue, reuseConnections, transferBlockSize, appHeader);
			logDebug("Initialized", -1, "FPCtrlSocket", "initialize()");
			
		return true;
	}
	
	
	
	/**
	 * Reads exactly size bytes with readFully, at most transferBlockSize at a time. Returns null
	 * after logging on a timeout, on end of stream (EOFException is an IOException) or on another
	 * read error, so callers test only for null.
	 */
	private DataBuffer readResponse(Socket socket, int size, String jobName, String jobIdString) {
		DataInputStream input;
		int    readedLen = 0;
		int 	bytesToRead;
		byte[] result=null;
		DataBuffer response;
		
		try {
			input = new DataInputStream(socket.getInputStream());
			result=new byte[size];
			while (readedLen < size) {
				// For size 10000 and blocks of 4096 the reads are 4096, 4096 and 1808. A size of 0
				// skips the loop and returns an empty array.
				bytesToRead=Math.min(transferBlockSize, (size-readedLen));
				logDebug("Before reading Datainputstream. Bytes to read: " +bytesToRead, -1, jobName, jobIdString);
				input.readFully(result, readedLen, bytesToRead);
				logDebug("After reading Datainputstream.Bytes readed: " +Math.min(transferBlockSize, (size-readedLen)), -1, jobName, jobIdString);
				readedLen+=bytesToRead;
			}
			logDebug("reading socket. Bytes successfully read: " +readedLen, -1, jobName, jobIdString);
			response = new DataBuffer();
			response.setData(result);
			return response;
		} catch (SocketTimeoutException e) {
				logWithLevel(0, -1, new StringBuffer("Error, (SocketTimeOutException reading socket (").append(serverHost).append("): ").append(e.getMessage()).toString(), jobName, jobIdString);
		} catch (IOException e) {
				logWithLevel(0, -1, new StringBuffer("Error, (IOEXCEPTION reading socket (").append(serverHost).append("): ").append(e.getMessage()).toString(), jobName, jobIdString);
		}
		return null;
	}	
	/**
	 * Reads size bytes of one output block and, for an encrypted job, passes them through
	 * EncryptionRSA.desCifrar with the cipher getJobOutput set up for the whole transfer. Returns
	 * null after logging on read errors.
	 */
	private DataBuffer readJobData(Socket socket, int size, DGEJob job, Cipher cipherObject) {
		DataInputStream input;
		byte[] result=null;
		DataBuffer response;
		String jobName = job.getName();
		String jobIdString = job.getJobIdString();

		try {
			input = new DataInputStream(socket.getInputStream());
			logDebug("Before reading Datainputstream. Bytes to read: " +size, -1, jobName, jobIdString);
			result = readBlocks(input, size);
			logDebug("After reading Datainputstream.Bytes readed: " +size, -1, jobName, jobIdString);
			logDebug("reading socket. Bytes successfully read: " +size, -1, jobName, jobIdString);
			response = new DataBuffer();
			//Data que llega tiene que descifrarse
			if(job.getEncry().getType()!=0) {
				result=EncryptionRSA.desCifrar(result,cipherObject);
			}
			response.setData(result);
			return response;
		} catch (SocketTimeoutException e) {
				logWithLevel(0, -1, new StringBuffer("Error, (SocketTimeOutException reading socket (").append(serverHost).append("): ").append(e.getMessage()).toString(), jobName, jobIdString);
		} catch (IOException e) {
				logWithLevel(0, -1, new StringBuffer("Error, (IOEXCEPTION reading socket (").append(serverHost).append("): ").append(e.getMessage()).toString(), jobName, jobIdString);
		}
		return null;
	}	
	/**
	 * Reuses one chunk buffer no larger than transferBlockSize and collects into a growing byte
	 * stream. getJobOutput calls it only with a positive size; size 0 would return an empty array.
	 */
	private byte[] readBlocks(DataInputStream input, int size) throws IOException {
		byte[] chunk = new byte[Math.min(size, transferBlockSize)];
		ByteArrayOutputStream received = new ByteArrayOutputStream(chunk.length);
		int remaining = size;
		while (remaining > 0) {
			int n = Math.min(chunk.length, remaining);
			input.readFully(chunk, 0, n);
			received.write(chunk, 0, n);
			remaining -= n;
		}
		return received.toByteArray();
	}
	/**
	 * Public entry for one job. Borrows a socket, sends command 23 with the codepage, optionally
	 * the action and metadata, then the data through sendJobBytes. Returns 2 when no socket is
	 * available, 13 for a null or unknown codepage, 6 when the data file is missing, 4 for IO or
	 * null-pointer errors, 0 when the job had ended before the codepage step, and otherwise the
	 * result of the last sendJobBytes call.
	 */
	public int sendJobData(DGEJob job) {
		Socket socket=null;
		int rc=0;
		byte[] message=null;
		FileInputStream inputF = null;
		
		try {  		
			if ((socket=connectionPool.getSocket(maxPoolRetries+1,waitingInterval, job.getName(), job.getJobIdString()))==null) {
				if (job.getJobStatus() < 1) {
					logWithLevel(0, job.getFPCtrlJobId(), "Error processing job. Error opening socket.", job.getName(), job.getJobIdString());
				}
				rc =  2;
			} else if (job.getJobStatus() < 1) {
				String codepageString = job.getJobCodepage();
				byte[] codepage = new byte[2];
				if(codepageString==null){
					logWithLevel(0, job.getFPCtrlJobId(), "Codepage is null", job.getName(), job.getJobIdString());
					// Returning here still runs the finally block, which hands the socket back.
					return 13;
				}
				// Each accepted name maps to a fixed two-byte code that is written into bytes 1
				// and 2 of command 23. Names are compared without regard to case.
				if (codepageString.compareTo("1252")==0 || codepageString.equalsIgnoreCase("Windows-1252") || codepageString.equalsIgnoreCase("Cp1252")) codepage=new byte[]{(byte)0x04, (byte)0xE4};
				else if (codepageString.equalsIgnoreCase("UTF-8")) codepage=new byte[]{(byte)0x04, (byte)0xB8};
				else if (codepageString.equalsIgnoreCase("ASCII") || codepageString.equalsIgnoreCase("367") || codepageString.equalsIgnoreCase("US-ASCII")) codepage=new byte[]{(byte)0x01, (byte)0x6F};
				else if (codepageString.equalsIgnoreCase("Cp858") || codepageString.equalsIgnoreCase("858") || codepageString.equalsIgnoreCase("IBM00858")) codepage=new byte[]{(byte)0x03, (byte)0x5A};
				else if (codepageString.equalsIgnoreCase("Cp850") || codepageString.equalsIgnoreCase("850") || codepageString.equalsIgnoreCase("IBM850")) codepage=new byte[]{(byte)0x03, (byte)0x52};
				else if (codepageString.equalsIgnoreCase("819") || codepageString.equalsIgnoreCase("ISO8859_1") || codepageString.equalsIgnoreCase("ISO-8859-1")) codepage=new byte[]{(byte)0x03, (byte)0x33};
				else if (codepageString.equalsIgnoreCase("912") || codepageString.equalsIgnoreCase("ISO8859_2") || codepageString.equalsIgnoreCase("ISO-8859-2")) codepage=new byte[]{(byte)0x04, (byte)0x90};
				else if (codepageString.equalsIgnoreCase("914") || codepageString.equalsIgnoreCase("ISO8859_4") || codepageString.equalsIgnoreCase("ISO-8859-4")) codepage=new byte[]{(byte)0x03, (byte)0x92};
				else if (codepageString.equalsIgnoreCase("915") || codepageString.equalsIgnoreCase("ISO8859_5") || codepageString.equalsIgnoreCase("ISO-8859-5")) codepage=new byte[]{(byte)0x03, (byte)0x93};
				else if (codepageString.equalsIgnoreCase("920") || codepageString.equalsIgnoreCase("ISO8859_9") || codepageString.equalsIgnoreCase("ISO-8859-9")) codepage=new byte[]{(byte)0x03, (byte)0x98};
				else if (codepageString.equalsIgnoreCase("923") || codepageString.equalsIgnoreCase("ISO8859_15") || codepageString.equalsIgnoreCase("ISO-8859-15")) codepage=new byte[]{(byte)0x03, (byte)0x9B};
				else if (codepageString.equalsIgnoreCase("1250") || codepageString.equalsIgnoreCase("Windows-1250") || codepageString.equalsIgnoreCase("Cp1250")) codepage=new byte[]{(byte)0x04, (byte)0xE2};
				else if (codepageString.equalsIgnoreCase("1251") || codepageString.equalsIgnoreCase("Windows-1251") || codepageString.equalsIgnoreCase("Cp1251")) codepage=new byte[]{(byte)0x04, (byte)0xE3};
				else if (codepageString.equalsIgnoreCase("1254") || codepageString.equalsIgnoreCase("Windows-1254") || codepageString.equalsIgnoreCase("Cp1254")) codepage=new byte[]{(byte)0x04, (byte)0xE6};	
				else if (codepageString.equalsIgnoreCase("37") || codepageString.equalsIgnoreCase("Cp037")) codepage=new byte[]{(byte)0x00, (byte)0x25};
				else if (codepageString.equalsIgnoreCase("273") || codepageString.equalsIgnoreCase("Cp273")) codepage=new byte[]{(byte)0x01, (byte)0x11};
				else if (codepageString.equalsIgnoreCase("277") || codepageString.equalsIgnoreCase("Cp277")) codepage=new byte[]{(byte)0x01, (byte)0x15};
				else if (codepageString.equalsIgnoreCase("278") || codepageString.equalsIgnoreCase("Cp278")) codepage=new byte[]{(byte)0x01, (byte)0x16};
				else if (codepageString.equalsIgnoreCase("280") || codepageString.equalsIgnoreCase("Cp280")) codepage=new byte[]{(byte)0x01, (byte)0x18};
				else if (codepageString.equalsIgnoreCase("284") || codepageString.equalsIgnoreCase("Cp284")) codepage=new byte[]{(byte)0x01, (byte)0x1C};
				else if (codepageString.equalsIgnoreCase("285") || codepageString.equalsIgnoreCase("Cp285")) codepage=new byte[]{(byte)0x01, (byte)0x1D};
				else if (codepageString.equalsIgnoreCase("297") || codepageString.equalsIgnoreCase("Cp297")) codepage=new byte[]{(byte)0x01, (byte)0x29};
				else if (codepageString.equalsIgnoreCase("420") || codepageString.equalsIgnoreCase("Cp420")) codepage=new byte[]{(byte)0x01, (byte)0xA4};
				else if (codepageString.equalsIgnoreCase("424") || codepageString.equalsIgnoreCase("Cp424")) codepage=new byte[]{(byte)0x01, (byte)0xA8};
				else if (codepageString.equalsIgnoreCase("437") || codepageString.equalsIgnoreCase("Cp437")) codepage=new byte[]{(byte)0x01, (byte)0xB5};
				else if (codepageString.equalsIgnoreCase("500") || codepageString.equalsIgnoreCase("Cp500")) codepage=new byte[]{(byte)0x01, (byte)0xF4};
				else if (codepageString.equalsIgnoreCase("871") || codepageString.equalsIgnoreCase("Cp871")) codepage=new byte[]{(byte)0x03, (byte)0x67};
				else if (codepageString.equalsIgnoreCase("875") || codepageString.equalsIgnoreCase("Cp875")) codepage=new byte[]{(byte)0x03, (byte)0x6B};
				else if (codepageString.equalsIgnoreCase("1025") || codepageString.equalsIgnoreCase("Cp1025")) codepage=new byte[]{(byte)0x04, (byte)0x01};
				else if (codepageString.equalsIgnoreCase("1047") || codepageString.equalsIgnoreCase("Cp1047")) codepage=new byte[]{(byte)0x04, (byte)0x17};
				else if (codepageString.equalsIgnoreCase("1148") || codepageString.equalsIgnoreCase("Cp1148") || codepageString.equalsIgnoreCase("IBM01148")) codepage=new byte[]{(byte)0x04, (byte)0x7C};
				else {
					logWithLevel(0, job.getFPCtrlJobId(), "Codepage "+job.getJobCodepage()+" not supported", job.getName(), job.getJobIdString());
					return 13;
				}
				
				// Command 23: byte 0 is 23, bytes 1-2 the codepage code, byte 9 is 1 and the rest
				// are zero. The write result is not tested here.
				message = new byte[10];
				message[0]=23;
				message[1]=codepage[0];
				message[2]=codepage[1]; 
				message[9]=1;
				writeBytes(socket, message, message.length, job.getName(), job.getJobIdString());
				
				
				//Add Metainformation
				if(job.getMetaDataStreamReader()!=null&&job.getAction()!=null){
					metaDataReader = job.getMetaDataStreamReader();
									
					int action = 1;
					int metaDataLength = job.getMetaDataLength();
					
					byte[] actionBuf = job.getAction().getBytes("ISO-8859-1");
			    	// ISO-8859-1 encodes one byte per char, so the char count equals
			    	// actionBuf.length.
			    	int lenAction = job.getAction().length();
			    	logWithLevel(10, -1, "Action: "+ job.getAction(), job.getName(), job.getJobIdString());
			    	// The announced total is the metadata length plus the action length plus 4:
			    	// action "PRINT" with 100 metadata bytes gives 109.
			    	byte[] totalLength = shortToBytes((short) ((metaDataLength+lenAction)+4));
				    
				    // Layout: byte 0 is 30, bytes 1-2 the total, bytes 3-4 the action length plus
				    // 2, byte 5 the action id 1, byte 6 the action length, then the action bytes.
				    // "PRINT" gives 12 bytes with 7 in bytes 3-4.
				    byte[] actionCommand = new byte[(short) (lenAction+7)];
				    byte[] actionLength = shortToBytes((short) (lenAction+2));
				    byte[] idAction = {(byte)action};
				    actionCommand[0] = 30;
				    System.arraycopy(totalLength, 0, actionCommand, 1, 2);
				    System.arraycopy(actionLength, 0, actionCommand, 3, 2);
				    System.arraycopy(idAction, 0, actionCommand, 5, 1);
				    actionCommand[6] = (byte)lenAction;
				    System.arraycopy(actionBuf, 0, actionCommand, 7, actionBuf.length);
					writeBytes(socket, actionCommand, actionCommand.length, job.getName(), job.getJobIdString());    
			      
					  
					// readLine drops line breaks, so the lines are joined with no separator before
					// they are sent.
					BufferedReader br = new BufferedReader(metaDataReader);
			    
					String val;
	            	StringBuffer mdOutput = new StringBuffer("");
	            	while ((val = br.readLine()) != null) {
            	 
	            		mdOutput.append(val);
	            	}
	            
					// With metaData true, sendJobBytes skips the key header and the job command,
					// writes the metadata bytes and reads a 3-byte reply whose first two bytes set
					// the controller job id.
					rc=sendJobBytes(mdOutput.toString().getBytes("ISO-8859-1"), job, socket, true, false);
					br.close();
				    
					
				}
				
				
				// Runs only if the metadata step returned 0 or did not run. The data file takes
				// precedence over in-memory data, and with neither, rc stays as it was.
				if(job.getDatFile()!=null&&rc==0){
					inputF = new FileInputStream(job.getDatFile());
					// The file length is cast to int and the whole file is read into one array
					// before sending.
					int dataLength = (int)new File(job.getDatFile()).length();
					byte[] b = new byte[dataLength];
					inputF.read(b);
					rc=sendJobBytes(b, job, socket, false, false);
					inputF.close();
				}else if(job.getData()!=null&&rc==0){
					rc=sendJobBytes(job.getData(), job, socket, false, false);
				}
			}
		}catch (FileNotFoundException e) {
			if (job.getJobStatus() < 1) {
					logWithLevel(-1, job.getFPCtrlJobId(), "Error processing job. Opening data file ("+job.getDatFile()+"): "+e.getMessage(), job.getName(), job.getJobIdString());
					job.setMinorJobStatus(4);
					job.setMajorJobStatus(4);
			}
			rc = 6;
		} catch (IOException e) {
			if (job.getJobStatus() < 1) {
				logWithLevel(-1, job.getFPCtrlJobId(), "Error processing job. EXCEPTION: "+e.getMessage(), job.getName(), job.getJobIdString());
				job.setMinorJobStatus(4);
				job.setMajorJobStatus(4);
			}
			rc = 4;
		} 
		catch (NullPointerException e) {
			if (job.getJobStatus() < 1) {
				logWithLevel(-1, job.getFPCtrlJobId(), "Error processing job. EXCEPTION: "+e.getMessage(), job.getName(), job.getJobIdString());
				job.setMinorJobStatus(4);
				job.setMajorJobStatus(4);
			}
			rc = 4;
		}
		finally {
			try {
				if (inputF!=null) inputF.close();
				if (socket!=null) {				
					logDebug("Before returnSocket", job.getFPCtrlJobId(), job.getName(), "JobId: " + job.getJobId());
					if(rc!=2)
						connectionPool.returnSocket(socket, job.getName(), job.getJobIdString());	
					else{
						connectionPool.closeAll(job.getName(), job.getJobIdString());
					}
				}
			} catch (IOException e) {
				logWithLevel(-1, job.getFPCtrlJobId(), "Error processing job. EXCEPTION closing socket: "+e.getMessage(), job.getName(), job.getJobIdString());
			}	
		}
		
		return rc;
	}

	
	/**
	 * Sends the key header and command 13, takes the 3-byte reply with the controller job id and
	 * result, streams the data in blocks, ends with 15 and waits for completion; with metaData
	 * true only the metadata bytes are written and the reply is read. Returns 15 for cipher setup
	 * errors, 14 for a lost command or reply, 3 for a controller error or a job already ended on
	 * entry, 2 when blocks fail, 9 when finishing the cipher fails, 1 for a completed job, and
	 * otherwise the wait result.
	 */
	private int sendJobBytes(byte[] bytes, DGEJob job, Socket socket, boolean metaData, boolean batchM) {
		byte[] message=null;
		int rc=3;
		DataBuffer response = null;
		long fpCtrlJobId;
		fpCtrlJobId=job.getFPCtrlJobId();
		logDebug("Starting job process.", fpCtrlJobId, job.getName(), job.getJobIdString());
		message = new byte[10]; 
		// Read once for the switch that decides whether the key header is sent.
		int encryptionType = job.getencryptionRSA().getTipo();
		
		SecretKeySpec keySpec=null;
		Cipher cipher=null; 
		try{
		
			// Same cipher choice as in getJobOutput, here in encrypt mode. The one cipher runs
			// over all blocks, and the doFinal after the last block closes it.
			if(job.getencryptionRSA().getTipo()==3 || job.getencryptionRSA().getTipo()==4){
				keySpec= new SecretKeySpec(job.getencryptionRSA().getsimetricKey(), "DESede");
				cipher = Cipher.getInstance("DESede/CBC/PKCS7Padding",	"BC");
			}
			if(job.getencryptionRSA().getTipo()==1 || job.getencryptionRSA().getTipo()==2){
				keySpec= new SecretKeySpec(job.getencryptionRSA().getsimetricKey(), "AES");
				cipher = Cipher.getInstance("AES/CBC/PKCS7Padding",	"BC");
			}
			// Type -1 is rejected with 15 before anything is written to the socket.
			if(job.getencryptionRSA().getTipo()==-1){
				rc= 15;
				logWithLevel(0, job.getFPCtrlJobId(), "Encryption Algorithm is not right", job.getName(), job.getJobIdString());
			}
			else if(job.getencryptionRSA().getTipo()!=0){
				cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(job.getencryptionRSA().getsimetricIV()));

			}
		}catch (IllegalArgumentException e){
			rc= 15;
			logWithLevel(0, job.getFPCtrlJobId(), "Can not encrypt data with the current algorithm", job.getName(), job.getJobIdString());
		}	
		catch (NoSuchAlgorithmException e) {
				rc= 15;
				logWithLevel(0, job.getFPCtrlJobId(), "Encryption Algorithm is not right", job.getName(), job.getJobIdString());
				
		}catch (NoSuchProviderException e) {
			rc= 15;
			logWithLevel(0, job.getFPCtrlJobId(), "Encryption Algorithm is not right", job.getName(), job.getJobIdString());
		}catch (NoSuchPaddingException e) {
			rc= 15;
			logWithLevel(0, job.getFPCtrlJobId(), "Encryption Algorithm is not right", job.getName(), job.getJobIdString());
		}catch (InvalidKeyException e) {
			rc= 15;
			logWithLevel(0, job.getFPCtrlJobId(), "Encryption Algorithm is not right", job.getName(), job.getJobIdString());
		}
		catch (InvalidAlgorithmParameterException e) {
			rc= 15;
			logWithLevel(0, job.getFPCtrlJobId(), "Encryption Algorithm is not right", job.getName(), job.getJobIdString());
		}
			
		// Nothing is sent when the job has already ended or the cipher setup failed. rc keeps its
		// 3 or 15 in those cases.
		if (job.getJobStatus() < 1 && rc != 15) {
			if(metaData==false){
		    	// Key header: byte 0 is 29, bytes 1-2 hold 10 (the bytes that follow), byte 3 the
		    	// type, byte 4 is 1, then the encrypted-array, key and IV lengths as shorts. For
		    	// type 0 only bytes 0-2 are set, and the header is not sent.
		    	byte[] fpcKEY = new byte[11];   
				byte[] fpcID = shortToBytes((short)10);
				fpcKEY[0] = 29;
				fpcKEY[1] = fpcID[0];
				fpcKEY[2] = fpcID[1];
				switch (job.getencryptionRSA().getTipo()) {
				case 1:
				case 2:
				case 3:
				case 4:

					fpcKEY[3] = (byte) job.getencryptionRSA().getTipo();
					fpcKEY[4] = 1;
								
					byte[] val;
					val = shortToBytes((short) job.getencryptionRSA().getEncryptedArray().length);
				    fpcKEY[5]=val[0];
				    fpcKEY[6]=val[1];
				     
				    val = shortToBytes((short) job.getencryptionRSA().getsimetricKey().length);
				    fpcKEY[7]=val[0];
				    fpcKEY[8]=val[1];
				     
				    val = shortToBytes((short) job.getencryptionRSA().getsimetricIV().length);
				    fpcKEY[9]=val[0];
				    fpcKEY[10]=val[1];
				    
				    break;
			    }
				message = fpcKEY;
				// For types 1-4 the header is followed by the encrypted array; rc takes the result
				// of that second write, 0 or 14.
				switch(encryptionType){
			    case 1:
			    case 2:
			    case 3:				    
			    case 4:
			     writeBytes(socket, message, fpcKEY.length, job.getName(), job.getJobIdString());
			     rc = writeBytes(socket, job.getencryptionRSA().getEncryptedArray(), job.getencryptionRSA().getEncryptedArray().length, job.getName(), job.getJobIdString());
			     break;
			    }
			}
			// message may still be the 11-byte key header; only byte 0 is written for the job
			// command.
			if(metaData==false){
				message[0] = FPConstants.FPC_SENDJOBEX;
			    message[1] = 0;
			    message[2] = 0;
			    message[9] = 0;
			}
			int rc2 =0;
			// On the metadata path no command is written, so rc2 stays 0 and the reply check below
			// is skipped.
			if(metaData==false){
				rc2=writeBytes(socket, message, 1, job.getName(), job.getJobIdString());
			}
		    if (rc2==0) {
				if(metaData==false){
					response=readResponse(socket, 3, job.getName(), job.getJobIdString());
				}
		    	if (response==null&&metaData==false) {
		    		if (job.getJobStatus() < 1) {
		    			logWithLevel(0, job.getFPCtrlJobId(), "Error processing job. Error retrieving DPCtrl response.", job.getName(), job.getJobIdString());
		    		}
					rc = 14;
				} else {
					byte rc1=0;
					if(metaData==false){
						message=response.getData();
						// Reply byte 2 is the controller's result; only 0 lets the data go out.
						rc1=message[2];
					}
					if (rc1==0) {
						if(metaData==false){
							// Bytes 0-1 form the id unsigned and big-endian: {0x01, 0x2C} gives
							// 300, and {0xFF, 0xFF} gives 65535.
							job.setFPCtrlJobId(message[0]<<8 & 0xFF00 | (message[1] & 0x00FF));
							fpCtrlJobId=job.getFPCtrlJobId();
							logDebug("(FPDocEngine) FPCtrlJobId = "+fpCtrlJobId, fpCtrlJobId, job.getName(), job.getJobIdString());
						}

						int rcBlock=0;
						int bytesProc=0;
						try{
							if(metaData==false){
								// Slices the data into blocks of at most transferBlockSize, each
								// preceded by a one-byte block command: 10000 bytes with 4096 go
								// as 4096, 4096 and 1808. Empty data sends no block.
								while (bytesProc < bytes.length) {
									byte[] buffer;
									if ((bytes.length-bytesProc)>(transferBlockSize)) {
										buffer=new byte[transferBlockSize];
										System.arraycopy(bytes, bytesProc, buffer, 0, (transferBlockSize));
									} else {
										buffer=new byte[(bytes.length-bytesProc)];
										System.arraycopy(bytes, bytesProc, buffer, 0, (bytes.length-bytesProc));
									}
									byte fpCtrlBlockCmd=0;
									// Blocks larger than 32 KB use the command with a 4-byte length
									if (transferBlockSize>0x00008000) {
										fpCtrlBlockCmd=32;
									} else {
										fpCtrlBlockCmd=FPConstants.FPC_JOBEX_DATABLK;
									}
			
									message = new byte[10];  
									message[0] = fpCtrlBlockCmd;
									rcBlock=writeBytes(socket, message, 1, job.getName(), job.getJobIdString());
									if ( rcBlock==0) {
										rcBlock=writeJobBlock(socket, buffer, job, job.getName(), job.getJobIdString(), metaData, cipher);
										if ( rcBlock!=0) {
											logWithLevel(0, job.getFPCtrlJobId(), "Error processing job. Error writing block data.", job.getName(), job.getJobIdString());
										}
									} else {
										logWithLevel(0, job.getFPCtrlJobId(), "Error processing job. Error writing FPC_JOBEX_DATABLK command.", job.getName(), job.getJobIdString());
									}
									bytesProc+=buffer.length;
								}
								// The final cipher output goes out as one more block with the same
								// command and the same length width the other blocks used.
								if(job.getencryptionRSA().getTipo()!=0){
									byte blockCmd;
									boolean mustEncode;
									if(transferBlockSize> 0x00008000) {
										blockCmd = 32;
										mustEncode= true;
									}
									else {
										blockCmd = FPConstants.FPC_JOBEX_DATABLK;
										mustEncode= false;
									}
			
			
									message = new byte[10];  
									message[0] = blockCmd;
									writeBytes(socket, message, 1, job.getName(), job.getJobIdString());
									
									byte[] buffer=cipher.doFinal();//Se finaliza el proceso de cifrado y se envía el último bloque cifrado.
								
									if(mustEncode){
										writeInt(socket, buffer.length, job.getName(), job.getJobIdString());
									}
									else{
										writeShort(socket, (short) buffer.length, job.getName(), job.getJobIdString());
									}
	
									rcBlock=writeBytes(socket, buffer, buffer.length, job.getName(), job.getJobIdString());
								}
							} else {
								// The metadata follows the action plain, as many bytes as command 30 announced.
								rcBlock=writeBytes(socket, bytes, bytes.length, job.getName(), job.getJobIdString());
							}
						}
						catch(IllegalStateException p){
							logWithLevel(0, job.getFPCtrlJobId(), "Error processing job. Error reading block data."+p.getMessage(), job.getName(), job.getJobIdString());
							return 9;
						}
						catch(IllegalBlockSizeException p){
							logWithLevel(0, job.getFPCtrlJobId(), "Error processing job. Error reading block data."+p.getMessage(), job.getName(), job.getJobIdString());
							return 9;
						}
						catch(BadPaddingException p){
							logWithLevel(0, job.getFPCtrlJobId(), "Error processing job. Error reading block data."+p.getMessage(), job.getName(), job.getJobIdString());
							return 9;
						}
						// If the job ended while sending, a cancel (19) goes out when the last
						// block was written; sendJobData then returns the socket to the pool.
						if (job.getJobStatus() >= 1) {
							if (rcBlock==0) {
		
								logDebug("Job process cancelled (FPDocEngine). Sending FPC_JOBEX_DATABLKCANCEL.", job.getFPCtrlJobId(), job.getName(), job.getJobIdString());
								message = new byte[10]; 
								message[0]=FPConstants.FPC_JOBEX_DATABLKCANCEL;
								if (writeBytes(socket, message, message.length-9, job.getName(), job.getJobIdString())==0) {
									logDebug("Job process cancelled (FPDocEngine). Sent FPC_JOBEX_DATABLKCANCEL Ok.", job.getFPCtrlJobId(), job.getName(), job.getJobIdString());
								}
							}
						} else if (rcBlock==0) {
							if(metaData==false){
								logDebug("Job process started (FPDocEngine).", job.getFPCtrlJobId(), job.getName(), job.getJobIdString());

								message = new byte[10]; 
								message[0]=FPConstants.FPC_JOBEX_DATABLKEND;
								if (writeBytes(socket, message, message.length-9, job.getName(), job.getJobIdString())!=0) {
									if (job.getJobStatus() < 1) {
										job.setMajorJobStatus(3);
										job.setMinorJobStatus(3);
										logWithLevel(0, job.getFPCtrlJobId(), "Error processing job (FPDocEngine). Error sending FPC_SENDJOBEX command.", job.getName(), job.getJobIdString());
									}
									rc = 14;
								} else {
									logInfo("Job data sent to DPCtrl (FPDocEngine).", job.getFPCtrlJobId(), job.getName(), job.getJobIdString());

									if (job.getJobStatus() < 1) {
		
										// The job then waits on the same socket. A wait result of
										// 0 becomes 1, so the caller sees 1 for a completed job.
										int rcWait=waitJobCompletion(job, socket);
										if (job.getJobStatus() < 1) {
											logDebug("Job process completed (FPDocEngine: FPCtrlJobId = "+job.getFPCtrlJobId()+". rc = "+rcWait+").", job.getFPCtrlJobId(), job.getName(), job.getJobIdString());

											if (rcWait == 0) {
												rc=1;
											} else {
												rc=rcWait;
											}
										}
									}
								}
							}else{
									
								if ((response=readResponse(socket, 3, job.getName(), job.getJobIdString()))!=null) {
									message=response.getData();
									rc=message[2];
									if (rc==0) {
										job.setFPCtrlJobId(message[0]<<8 & 0xFF00 | (message[1] & 0x00FF));
										fpCtrlJobId=job.getFPCtrlJobId();
										logDebug("(FPDocEngine) FPCtrlJobId = "+fpCtrlJobId, fpCtrlJobId, job.getName(), job.getJobIdString());
										rc=0;
									} else{
										rc=3;
									}


								} else {
									rc = 14;
								}
							
							
							}
						} else {
							// The last block write failed, so the result is 2, which makes
							// sendJobData close the whole pool.
							if (job.getJobStatus() < 1) {
								logWithLevel(0, job.getFPCtrlJobId(), "Error processing job. Error sending job data to DPCtrl", job.getName(), job.getJobIdString());
							}
							rc = 2;
						}
					} else {
						if (job.getJobStatus() < 1) {
							logWithLevel(0, job.getFPCtrlJobId(), "Error processing job. DPCtrl returned error in response.", job.getName(), job.getJobIdString());
						}
						rc = 3;
					}
				}
		    } else {
		    	if (job.getJobStatus() < 1) {
		    		logWithLevel(0, job.getFPCtrlJobId(), "Error processing job. Error sending FPC_SENDJOBEX command.", job.getName(), job.getJobIdString());
		    	}
				rc = 14;
			}
		}
			
		return rc;
	}
	/**
	 * Encrypts the block with EncryptionRSA.cifrarIntermedio on the shared cipher, so the block
	 * length sent is the cipher output length. For job data it writes a length prefix, then the
	 * bytes. Returns 0 once these steps have run and -1 only when an exception reaches the catch.
	 */
	private int writeJobBlock(Socket socket, byte[] data, DGEJob job, String jobName, String jobIdString, boolean metaData, Cipher cipherObject) {
		try {
			//Antes de enviar los datos a DPCtrl hay que comprobar, de nuevo, que tipo de cifrado que viene, se cifra o no.
			byte[] dataCiphered;
			if(job.getencryptionRSA().getTipo()!=0) {
				dataCiphered=EncryptionRSA.cifrarIntermedio(data,cipherObject);
			}
			else{
				dataCiphered=data;
			}
			if(metaData==false){
				// The 32768 threshold matches the 0x8000 test in sendJobBytes, so the command byte
				// and the prefix width agree: with 65535 the block goes as command 32 with a
				// 4-byte length.
				if (transferBlockSize>32768) writeInt(socket, dataCiphered.length, jobName, jobIdString);
				else 	writeShort(socket, (short) dataCiphered.length, jobName, jobIdString);
			}
			
			writeBytes(socket, dataCiphered, dataCiphered.length, jobName, jobIdString);
			return 0;
		} catch (Exception e) {
				logWithLevel(-1, -1, new StringBuffer("Error, EXCEPTION writing socket (").append(serverHost).append("): ").append(e.getMessage()).toString(), jobName, jobIdString);
				return -1;
		}
	}

	/**
	 * Closes the pool and logs. The instance can be used again only after a new initialize.
	 */
	public void shutdown() {
		// The pool is null when initialize ended before building it.
		if (connectionPool!=null) connectionPool.closePool();		
		logDebug("Shutdown", -1, "FPCtrlSocket", "FPCtrlSocket");

	}

	/**
	 * Level 100 is the debug level; it is also the queue priority.
	 */
	private synchronized void logDebug(String s, long fpCtrlJobId, String jobName, String jobIdString) {
		LogItem item = new LogItem(100, fpCtrlJobId, s, jobName, jobIdString, logQueue.GetHostname());
    	logQueue.addQueueItem(item, 100);
	}
	/**
	 * Polls after the end marker, sleeping pollInterval before each query. A query result of 0
	 * with major 7 or 9 counts as still running and is turned into -1. The loop stops on any other
	 * result or when the job status goes above 1; a status of exactly 1 does not stop it.
	 */
	private int waitJobCompletion(DGEJob job, Socket socket) {
		boolean fin;
		int rc=0;
		try {
	
			fin=false;
			do {
				logDebug("Before isJobCompleted.", job.getFPCtrlJobId(), job.getName(), job.getJobIdString());
				if (pollInterval > 0) {
					Thread.sleep(pollInterval);
				}
				long lengthFileOut = 0;
			    // getOutFile() is the file's name, so any output file set leads to getJobOutput,
			    // which creates the file with the first block.
			    if(job.getOutFile() != null){
			    	lengthFileOut = job.getOutFile().length();
			    }
			    
			    // Any output target routes the poll through getJobOutput, which both reads the
			    // state and receives the file.
			    if ((job.getOutStream() != null) || (lengthFileOut > 0) ) {
			    	rc=getJobOutput(job, socket);
			    } else {
			    	rc=checkJobStatus(job, socket);
			    }
				if ((rc==0)&&((job.getMajorJobStatus() == 7)||(job.getMajorJobStatus() == 9))) {
					logDebug("Job still running (FPDocEngine.isJobCompleted).", job.getFPCtrlJobId(), job.getName(), "JobId " + job.getJobId());
					rc = -1;
				}
				if (job.getJobStatus() > 1) fin=true;
				logDebug("After isJobCompleted.", job.getFPCtrlJobId(), job.getName(), job.getJobIdString());
					
			} while ((rc==-1)&&(fin==false));
			// When the loop ends because the job is done, the result is the minor code if the
			// major is 0, else the major: major 0 with task code 5 gives 5. When the job status
			// stopped the loop, the last query result is kept.
			if (fin==false) {
				if (job.getMajorJobStatus()==0) {
					rc=(int)job.getMinorJobStatus();
				} else {
					rc=(int)job.getMajorJobStatus();
				}
			}
		} catch (InterruptedException e) {
			logDebug("Job processing INTERRUPTED.", job.getFPCtrlJobId(), job.getName(), "JobId: " + job.getJobId());
			rc = 11;
			if (job.getJobStatus() < 1) {
				job.setMinorJobStatus(2);
				job.setMajorJobStatus(2);
				job.setJobStatus(2);
			}
		}

		return rc;
	}
	
	
	/**
	 * The level is also the queue priority. This class uses -1 for exceptions, 0 for errors, 1 for
	 * the cancel notice, 10 for info and 100 for debug.
	 */
	private synchronized void logWithLevel(int level, long fpCtrlJobId, String s, String jobName, String jobIdString) {
		LogItem item = new LogItem(level, fpCtrlJobId, s, jobName, jobIdString, logQueue.GetHostname());
    	logQueue.addQueueItem(item, level);
	}
	

	/**
	 * DataOutputStream adds no buffer, so a fresh wrapper per call writes straight through without
	 * a flush. This returns 14 on failure while writeShort and writeInt return -1, and callers
	 * only test for nonzero.
	 */
	private int writeBytes(Socket socket, byte[] data, int len, String jobName, String jobIdString) {
		try {
			DataOutputStream output = new DataOutputStream(socket.getOutputStream());
			output.write(data,0,len);
		} catch (IOException e) {
			logWithLevel(-1, -1, new StringBuffer("Error, IOEXCEPTION writing socket (").append(serverHost).append("): ").append(e.getMessage()).toString(), jobName, jobIdString);
			return 14;
		}
		return 0;
	}
	/**
	 * Sums data[0] and data[1] as an unsigned big-endian value from 0 to 65535, so callers copy
	 * the two bytes into their own array first: {0x01, 0x2C} gives 300.
	 */
	private static int readShort(byte[] data, int start) {
		int result;
		int i;
		
		result = 0;
		for (i = 0; i < 2; i++) {
			result += (data[i] & 0x00FF) << ((1 - i) << 3); 
		}
		return result;		
	}
	/**
	 * Big-endian: 300 gives {0x01, 0x2C}. Callers cast ints to short first, so 70000 goes out as
	 * 4464.
	 */
	private static byte[] shortToBytes(short i) {
		byte[] result = new byte[2];

		result[0] = (byte)((i >> 8) & 0xFF);
		result[1] = (byte)(i & 0xFF);

		return result;
	}	
	/**
	 * Writes the two bytes high byte first, the same order shortToBytes produces. Returns -1 on an
	 * IO error, which callers test as nonzero.
	 */
	private int writeShort(Socket socket, short data, String jobName, String jobIdString) {
		try {
			DataOutputStream output = new DataOutputStream(socket.getOutputStream());
			output.writeShort(data);
		} catch (IOException e) {
			logWithLevel(-1, -1, new StringBuffer("Error, IOEXCEPTION writing socket (").append(serverHost).append("): ").append(e.getMessage()).toString(), jobName, jobIdString);
			return -1;
		}
		return 0;
	}	
	/**
	 * Writes four bytes high byte first; used for the lengths of command 32 blocks.
	 */
	private int writeInt(Socket socket, int data, String jobName, String jobIdString) {
		try {
			DataOutputStream output = new DataOutputStream(socket.getOutputStream());
			output.writeInt(data);
		} catch (IOException e) {
			logWithLevel(-1, -1, new StringBuffer("Error, IOEXCEPTION writing socket (").append(serverHost).append("): ").append(e.getMessage()).toString(), jobName, jobIdString);
			return -1;
		}
		return 0;
	}
	/**
	 * Returns 0 when the name is stored, 1 for a character that is not a letter or digit, and 2
	 * for an empty name, one that begins with the reserved DP or a failed checksum.
	 */
	public int setAppInstName(String appInstName){
		
		// Invalid input
		if (appInstName.length() == 0)
			return 2;
		
		// The reserved prefix is matched without regard to case, so "dp1" is rejected too.
		if (appInstName.regionMatches(true, 0, "DP", 0, 2))
			return 2;
		
		String instName;
		//validate CheckSum if needed
		if (appInstName.charAt(0) == '*') {
			int checksum = 0;
			int idx;
			idx = appInstName.indexOf('*', 1);
			instName = appInstName.substring(idx + 1);
			for (int i=0; i < instName.length(); i++) {
				checksum = checksum ^ instName.charAt(i);
			}
			if (checksum != Integer.parseInt(appInstName.substring(1, idx)))
				return 2;
		} else {
			instName = appInstName;
		}
		
		// Character.isLetterOrDigit accepts Unicode letters and digits, not only ASCII.
		for (int i=0; i < instName.length(); i++) {
			if (!Character.isLetterOrDigit(instName.charAt(i))) {
				return 1;
			}
		}
		
		// A name over 127 chars gives a negative length in the byte cast.
		appHeader.appInstNameLength = (byte) instName.length();
		// The name and its length go into the shared header that initialize hands to the pool.
		appHeader.appInstName = instName;
		
		return 0;
	}
	/**
	 * Empty text returns 0 and changes nothing. order 0 appends and returns the text length as a
	 * byte, so 200 chars give -56. Any other order inserts at that index and returns it, or
	 * returns 0 if the insert throws ArrayIndexOutOfBoundsException. After a successful add,
	 * appVersionCount holds the number of entries.
	 */
	public int setAppNameAndVersion(int order,String appNameAndVersion){
		
		if (appNameAndVersion.length() == 0)
			return 0;
		
		VersionInfo appVersion = new VersionInfo();
		appVersion.text = appNameAndVersion;
		// The byte cast wraps lengths over 127, the same way the return value does.
		appVersion.textLength = (byte) appNameAndVersion.length();
		
		try {
			if (order == 0) {
				appHeader.appVersions.add(appVersion);
				order = appVersion.textLength;
			}
			else {
				// A nonzero order is used as a list index, so it must lie between 0 and the
				// current number of entries.
				appHeader.appVersions.add(order, appVersion);
			}
			// The count is stored as a byte, so more than 127 entries gives a negative count.
			appHeader.appVersionCount = (byte) appHeader.appVersions.size();
		} catch (ArrayIndexOutOfBoundsException e) {
			order = 0;
		}
		
		return order;
	}
}
