package com.ValdeNor.hpc.v41.docgen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * <code>SocketLogger</code> performs log mangagement allowing for multiple threads to queue data to
 * the logging stream and writing this queue data to the the physical stream. The initial stream is
 * set when the logger object is instantiated and cannot be altered.
 *
 * @see LogThread
 * @see LogItem
 * @see LogQueue
 */
final class SocketLogger implements LogMgrIntf
{
   private final Socket socket;
   private DataInputStream input;
   private DataOutputStream output;
   private final String host;
   private final int port;
   private final static String SOH = "\u0001";
   private final static String HTS = "\u0014";
   private final static String EOT = "\u0000";
   
  /**
   * Constructor that opens a connection to the stream.
   * @param host String name of the host or ip containing TCP server
   * @param port int port number of the on which the Tcpserver is listening
   * @exception IOException  a possible IO exception that could originate as a result of failing to
   *   open a connected to the log server at the specified location
   * @exception UnknownHostException thrown if log host can't be identified on the network
   */
   SocketLogger(String host, int port) throws IOException, UnknownHostException
   {
        int CONNSIZE = 8;
        int TEST_IDENTIFIER = 2;
        byte[] b = new byte[CONNSIZE];
        this.host = host;
        this.port = port;
        socket = new Socket(InetAddress.getByName(this.host), this.port);
        // a failed opening exchange closes the connection before the exception goes on
        try
        {
            socket.setTcpNoDelay (true);
            output = new DataOutputStream(socket.getOutputStream());
            input = new DataInputStream(socket.getInputStream());

            // write a HTS header to the output stream
            output.write(HTS.getBytes());
            output.flush();
            
            // read the response; an acknowledgement follows only if the other side is running in
            // system test mode
            
            input.read(b, 0, 4);
            if (b[3] == TEST_IDENTIFIER)
            {    

                input.read(b, 0, 2);
                if (b[0] == 'O' && b[1] == 'K')
                {
                   // write a successful socket read to the other side effectively lifting the timeout
                
                   output.write(SOH.getBytes());
                   output.flush();   
                }
            }
        }
        catch (IOException e)
        {
            socket.close();
            throw e;
        }
   }

   /**
    * This is the generic interface method that retrieves log data from the queue and writes to the
    * stream. This implementation writes log to the stream as a string type prefixed by its length
    * in bytes.
    * Any failure while writing is reported by returning false.
    *
    * @param s String type containing the message to be written
    * @return  boolean value indicating the success or failure of the opertaion
    * @exception IOException  a possible IO exception that could originate as a result of closing
    *   the stream.
    */
   public final boolean sendLogMessage (String s) throws IOException
   {
      try
      {
            output = new DataOutputStream(socket.getOutputStream());
            input = new DataInputStream(socket.getInputStream());
            byte[] bytes = s.getBytes();
            output.writeInt(bytes.length);
            output.write(bytes);

            // *** Cleanup when done ***
            while (input.available() > 0) {
                input.read();
            }
            return true;
        }
        catch (SocketException e1)
        {
            return false;
        }
        catch (Exception e2)
        {
            return false;
        }
    }

   /**
    * Shutdown is a generic interface method. This method sends an EOT marker and returns on
    * closing the open stream, which is closed even when the marker can't be sent.
    *
    * @exception IOException an possible IO exception that could originate as a result
    *	of closing the stream.
    */
   public final void shutdown() throws IOException
   {
       try
       {
           output.write(EOT.getBytes());
           output.flush ();   
       }
       finally
       {
           input.close();
           output.close();
           socket.close();
       }
   }
}
