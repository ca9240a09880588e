package com.ValdeNor.hpc.v41.docgen;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * <code>DatagramLogger</code> performs log mangagement allowing for multiple threads to queue data to
 * the logging stream and writing this queue data to the the physical stream. The initial stream is
 * set when the logger object is instantiated and cannot be altered.
 *
 * @see LogThread
 * @see LogItem
 * @see LogQueue
 */
final class DatagramLogger implements LogMgrIntf
{
	private final DatagramSocket socket;
	private final int port;
	private final InetAddress address;

	/**
    * Constructor
    * @param host String name of the host or ip containing the UDP server
    * @param port int port number of the on which the Udpserver is listening
    * @exception UnknownHostException may occur if the host cannot be located on the designated network
    * @exception SocketException may occur if the port is in use or cannot be opened
    * @exception SecurityException may occur for general security violations
    */
	DatagramLogger(String host, int port) throws UnknownHostException, SocketException, SecurityException
	{
		this.port = port;
		address = InetAddress.getByName(host);
		// The socket is bound to any free local port and is only used for sending.
		socket = new DatagramSocket();
	}

   /**
    * This is the generic interface method that retrieves log data from the queue and writes to the
    * stream. This implementation sends each log message as a single datagram.
    *
    * @param s String type containing the message to be written
    * @return  boolean value indicating the success or failure of the opertaion
    * @exception IOException may occur as a result of network exceptions
    */
	public final boolean sendLogMessage (String s) throws IOException
	{
		// The whole message goes into one datagram with no length prefix and no splitting, so its
		// size is bounded by what one datagram can carry. The bytes use the platform default
		// charset.
		DatagramPacket packet = new DatagramPacket(s.getBytes(), s.getBytes().length, address, port);
		socket.send(packet);

		// UDP gives no delivery confirmation, so a send that does not throw counts as success even
		// if the packet is lost.
		return true;
	}
	
   /**
    * Shutdown is a generic interface method. This method returns on closing the open socket.
    */
	public final void shutdown()
	{
		socket.close();
	}
}
