/*
 * Keeps TCP connections to one host and port for reuse. In unpooled mode it opens a new connection
 * per request and closes it on return. Each new connection is sent a setup message built from
 * EngineSettings, and idle pooled connections are probed with a two-byte IS_ALIVE exchange before
 * they are handed out. Callers take a socket with getSocket and give it back with returnSocket,
 * since a socket that is never returned stays marked as lent and is never handed out again.
 */
package com.ValdeNor.hpc.v41.DocGenEngine;

import com.ValdeNor.hpc.v4.FPDocEngine.FPConstants;
import com.ValdeNor.hpc.v41.docgen.LogItem;
import com.ValdeNor.hpc.v41.docgen.LogQueue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class SocketPool
{
	/**
	 * Maps each socket to a Boolean: TRUE while it is lent out, FALSE while it is idle. Shared
	 * work on the pool locks on this map.
	 */
	private final Map pool = Collections.synchronizedMap(new HashMap());
	private final int batchSize, soTimeout, maxSockets;
	private final LogQueue logQueue;
	private final byte protocolByte;
	private final String host; 
	private final int port;
	private boolean pooled = true;
	private int blockSize = 0;
	/**
	 * Counts the batches added by getSocket, not sockets; maxSockets caps this count. Example:
	 * with batchSize 5 and maxSockets 3, getSocket adds at most 15 sockets beyond the initial ones
	 * before it gives up, unless the count is reset.
	 */
	private int socketCount = 0;
	private EngineSettings shiftCmd;

	public SocketPool(
		int a_initCount,
		int a_batchSize,
		int a_maxSockets,
		int a_soTimeout,
		String a_host,
		int a_port,
		byte a_protocolByte,
		LogQueue a_logQueue,
		boolean a_pooled,
		int a_blockSize,
		EngineSettings a_shiftCmd)
	{
		this.blockSize = a_blockSize; 
		this.maxSockets = a_maxSockets;
		this.pooled = a_pooled;

		this.batchSize = a_batchSize;
		this.logQueue = a_logQueue;
		this.soTimeout = a_soTimeout;
		this.host = a_host;
		this.port = a_port;
		this.protocolByte = a_protocolByte;

		this.shiftCmd = a_shiftCmd;

		Socket socket;

		// Only pooled mode fills the pool at construction. Each of a_initCount sockets gets one
		// attempt with no delay; failures are logged and skipped, so the pool may start smaller.
		if (pooled)
		{
			synchronized(pool)
			{
				for (int i=0 ; i<a_initCount; i++)
				{
					socket = createSocket(this.host, this.port, 1, 0,"DPSocketPool");
					
					if (socket!=null && checkSocket(socket, "DPSocketPool", host + ":" + port, true))
					{ 
						pool.put(socket, Boolean.FALSE);
					}
					else						
					{
						close(socket);
						log(10, -1, "Socket " + i + " could not be created.", "DPSocketPool", host + ":" + port);
					}
				}
			}
		}
	}

	//Checks if socket is open
	private boolean checkSocket(Socket socket, String threadName, String logTarget, boolean beLazy)
	{
		// Sends FPC_ISALIVE followed by 33 and expects 33 then 0 back. Any other reply, an
		// exception or an interrupted thread counts as a dead socket.
		if (socket!=null)
		{
			try 
			{
				// A socket without a read timeout gets 30 seconds, so the probe read cannot block
				// indefinitely; on success the pool's soTimeout is set.
				if (socket.getSoTimeout()==0)
				{
					socket.setSoTimeout(30*1000);
				}
				DataOutputStream os = new DataOutputStream(socket.getOutputStream());

				if (Thread.currentThread().isInterrupted())
				{
					log("Error, Thread Interrupted, Cancel checkIntegrity() 1.", -1, threadName, logTarget);					
					return false;
				}

				//Check IS_ALIVE
				byte data[] = new byte[10];
				data[0] = FPConstants.FPC_ISALIVE;
				data[1] = 33;
				os.write(data,0,2);

				DataInputStream is  = new DataInputStream(socket.getInputStream());
				// A single read may return fewer than 2 bytes, which counts as a failed probe.
				int r = is.read(data, 0 , 2);

				if (r==2 && data[0]==33 && data[1]==0)
				{
					socket.setSoTimeout(soTimeout);
					return true;
				}
				else
				{
					if (r==2)
						log("Error, invalid IS_ALIVE response: " + data[0] + data[1], -1, threadName, logTarget);
					else						
						log("Error, invalid response. bytes read: " + r, -1, threadName, logTarget);
					return false;
				}
			}
			catch (Exception ex) 
			{
				return false; 
			}
		}
		else
		{
			log( -1, -1, "Error, Invalid Socket (= null).", threadName, logTarget);
			return false; 
		}
	}

	/**
	 * In pooled mode, scans for an idle socket that passes the probe and drops the idle ones that
	 * fail it. If none is found, adds a batch and scans again. Returns null once socketCount
	 * reaches maxSockets.
	 */
	final Socket getSocket(int connectionAttempts, long connectionDelay, String threadName, String logTarget)
	{
		Socket retSocket = null;

		while(true)
		{			
			// The batch loop below stops on an interrupt, and this check then ends the call with
			// null on the next pass.
			if (Thread.currentThread().isInterrupted())
			{
				log("Thread Interrupted. Cancel getSocket() 1.", -1, threadName, logTarget);
				return null;
			}
			if (pooled)
			{
				synchronized(pool)
				{
					// The first idle socket that passes the probe is marked as lent and returned;
					// lent sockets are skipped.
					Iterator it = pool.keySet().iterator();
					while(it.hasNext())
					{
						Socket socket = (Socket)it.next();

						// The probe runs while holding the pool lock, so other callers wait for
						// it. An idle socket that fails it is dead and leaves the pool.
						if ( ((Boolean)pool.get(socket)).equals(Boolean.FALSE))
						{
							if (checkSocket(socket, threadName, logTarget, true))
							{
								retSocket = socket;
								pool.put(socket,Boolean.TRUE);
								break;
							}
							it.remove();
							close(socket);
							// A pool that dead sockets have left empty counts its batches from 0
							// again, as after closeAll.
							if (pool.isEmpty())
								socketCount = 0;
						}
					}
				}

				if (retSocket!=null)
				{
					log("Socket obtained from pool. " + retSocket.toString(), -1, threadName, logTarget);
					break;
				}
				else
				{
					synchronized(pool)
					{
						// Checked and raised under the pool lock, so two callers cannot both pass
						// the cap when only one batch is left.
						if (socketCount>=maxSockets)
						{
							log("HPC has get the limit of sockets created allowed. Can not be created more sockets.", -1, threadName, logTarget);
							break;
						}
						socketCount ++;
					}

					int i = 0;
					log("Adding " + batchSize + " more sockets.", -1, threadName, logTarget);
					// Sockets are created outside the lock so other callers can use the pool
					// meanwhile; each one is probed under the lock before it is added as idle.
					// After the batch, the outer loop scans again.
					while ( !Thread.currentThread().isInterrupted() && i<batchSize )
					{
						Socket newSocket = createSocket(host, port, connectionAttempts, connectionDelay, threadName);
											
						synchronized(pool)
						{
							if (newSocket!=null && checkSocket(newSocket, threadName, logTarget,true))
							{ 
								pool.put(newSocket, Boolean.FALSE);
							}
							else
								close(newSocket);
							i++ ;
						}
					}
					log(" " + batchSize + " more sockets succesfully added.", -1, threadName, logTarget);
				}
			}
			else
			{
				// Unpooled: a fresh socket on each call, or null when every attempt failed.
				retSocket = createSocket(host, port, connectionAttempts, connectionDelay, threadName);
				break;
			}
		}
		if ( retSocket!=null) log("HIT. " + retSocket.toString(), -1, threadName,logTarget);
		return  retSocket;
	}
		
	/**
	 * Tries up to connectionAttempts times, sleeping connectionDelay milliseconds between attempts
	 * but not before the first. Returns the first socket whose setup message is fully written.
	 * Returns null when the attempts run out, when connectionAttempts is 0 or less, or when the
	 * thread is interrupted.
	 */
	private Socket createSocket(String host, int port, int connectionAttempts, long connectionDelay, String threadName)
	{
		Socket newSocket = null;
		int attemptsLeft = connectionAttempts;

		while ( !Thread.currentThread().isInterrupted() && attemptsLeft > 0)
		{
			if (attemptsLeft < connectionAttempts)
			{
				try
				{
					//Waits between connection attempts
					Thread.sleep ( connectionDelay );
					log( "Retrying..." + (connectionAttempts - attemptsLeft), -1, threadName, host + ":" + port);
				}
				catch ( InterruptedException ie )
				{
					// sleep clears the interrupt flag when it throws, so the attempt that follows
					// still runs.
					log( "Retrying process INTERRUPTED", -1, threadName, host + ":" + port);
				}
			}
			if (!Thread.currentThread().isInterrupted())
			{
				try
				{		
					//Creates a new connection
					newSocket = new Socket( host, port );
												
					newSocket.setSoTimeout(soTimeout);

					log( "Socket successfully created.", -1, threadName, host + ":" + port);
					// A blockSize of 0 or less keeps the system's buffer sizes.
					if(blockSize>0)
					{
						log( "Transfer block size set to " + blockSize, -1, threadName, host + ":" + port);
						newSocket.setSendBufferSize(blockSize);
						newSocket.setReceiveBufferSize(blockSize);
					}

					try
					{
						//Writes ShiftCmd to the new connection
						DataOutputStream os = new DataOutputStream(newSocket.getOutputStream());
						// Setup message: the protocol byte, the value 26, eight shorts, the name
						// length and version count bytes, the instance name and each version text,
						// each ended by 0, and then a fixed 13-byte trailer.
						os.writeByte(protocolByte);
						int currentSize=0;
						// Sums textLength + 1 over every app version entry. Entries of length 4 and 6
						// give 12.
						for(int i=0;i<shiftCmd.appVersions.size();i++)
						{
							VersionInfo ver = (VersionInfo) shiftCmd.appVersions.elementAt(i);
							
							//This can also be calculated at creation time, doesnt have to be calculate on the fly everytime.
							currentSize=currentSize + ver.textLength+1;	
						}
						//19 = Sizeof(block size+shiftcode+maxpayload+protver+extver1+extver2+headersize+namelength+trailersize)+textlength 
						shiftCmd.blockSize = (short)(19+shiftCmd.appInstNameLength+shiftCmd.appVersionCount+currentSize);
						os.writeByte(26);
						os.writeShort(shiftCmd.blockSize);
						os.writeShort(shiftCmd.maxPayload);
						os.writeShort(shiftCmd.protocolVersion);
						os.writeShort(0);
						os.writeShort(0);
						os.writeShort(shiftCmd.headerSize);
						os.writeShort(shiftCmd.nameLength);
						os.writeShort(shiftCmd.trailerSize);
						os.writeByte(shiftCmd.appInstNameLength);
						os.writeByte(shiftCmd.appVersionCount);
						os.write(shiftCmd.appInstName.getBytes());
						os.writeByte(0);
						// Writes only the first appVersionCount entries, so appVersionCount must
						// not exceed the number of entries. Otherwise elementAt throws
						// ArrayIndexOutOfBoundsException.
						for( int i=0;i<shiftCmd.appVersionCount;i++)
						{
							VersionInfo ver = (VersionInfo) shiftCmd.appVersions.elementAt(i);
							os.writeByte(ver.textLength);
							os.write(ver.text.getBytes());
							os.writeByte(0);
						}
						byte trailer[]={24,1,-95,0,0,0,1,0,0,-128,0,0,0};
						os.write(trailer,0,13);
				
						return newSocket;
					}
					catch(IOException iox2)
					{
						// A failed setup write closes this socket, and the loop tries again with a
						// new connection while attempts remain.
						close(newSocket);
						log( -1, -1, 
							"Error, (EXCEPTION writing ShiftCmd to socket): "+ iox2.getMessage(), threadName, host + ":" + port);
					}
				}
				catch(IOException iox)
				{
					log( -1, -1, "Error, (EXCEPTION opening socket): "+ iox.getMessage(), threadName, host + ":" + port);
				}
			}
			attemptsLeft--;
		}
		return null;
	}


	/**
	 * Closes every socket, then clears the pool and resets the batch count. If a close throws, the
	 * exception leaves the method before the pool is cleared.
	 */
	final void closeAll(String threadName, String logTarget) throws IOException
	{
		Socket currentSocket;

		synchronized(pool)
		{
			Iterator it = pool.keySet().iterator();
			while(it.hasNext())
			{
				currentSocket = (Socket)it.next();
				currentSocket.close();
				log("Socket destroyed. " + currentSocket.toString(), -1, threadName, logTarget);			
			}
		}
		pool.clear();
		socketCount = 0;
	}

	/**
	 * Pooled: marks the socket idle again, matching by identity; a socket not in the pool is
	 * ignored. Unpooled: closes the socket.
	 */
	final void returnSocket(Socket retSocket, String threadName, String logTarget)
	{
		boolean found = false;

		if (pooled)
		{
			synchronized(pool)
			{
				Iterator it = pool.keySet().iterator();
				while(!found && it.hasNext())
				{
					Socket auxSocket = (Socket)it.next();

					if(auxSocket==retSocket)
					{
						pool.put(auxSocket,Boolean.FALSE);
						log("Socket returned to pool. " + auxSocket.toString(), -1, threadName, logTarget);
						found = true;
					}
				}
			}
		}
		else
		{
			try
			{
				retSocket.close();
				log("Socket succesfully closed. " + retSocket.toString(), -1, threadName, logTarget);
			}
			catch(IOException ioe)
			{
				log("Error closing socket " + retSocket.toString(), -1, threadName, logTarget);
			}
		}
	}

	/**
	 * In pooled mode, removes and closes every socket; unlike closeAll, it logs close failures and
	 * goes on to the next socket.
	 */
	final void closePool()
	{
		if (pooled)
		{
			Socket s;
			synchronized(pool)
			{
				Iterator it = pool.keySet().iterator();
				while(it.hasNext())
				{
					s = (Socket)it.next();
					it.remove();

					try
					{
						log("Closing socket from pool", -1, "FPSocketPool", host + ":" + port);
						s.close();
					}
					catch(IOException ioe)
					{
						log("Closing socket from pool EXCEPTION: " + ioe.getMessage(), -1, "FPSocketPool", host + ":" + port);
					}
				}
			}
		}
	}

	/**
	 * Closes a socket that is not, or no longer, in the pool; null and a failing close are let go.
	 */
	private static void close(Socket socket)
	{
		try
		{
			if (socket!=null)
				socket.close();
		}
		catch(IOException ioe)
		{
		}
	}

	/**
	 * Both log forms record job id -1 whatever jobId is passed; this form uses level and priority
	 * 100.
	 */
	private synchronized void log(String text, long jobId, String source, String target )
	{
		logQueue.addQueueItem(
			new LogItem(100,-1,text,source,target,logQueue.GetHostname() ),
			100);
	}

	private synchronized void log(int level, long jobId, String text, String source, String target)
	{
		logQueue.addQueueItem(
			new LogItem(level,-1,text,source,target,logQueue.GetHostname()),
			level);
	}
}
