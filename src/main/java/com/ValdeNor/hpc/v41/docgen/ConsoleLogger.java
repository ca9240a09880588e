package com.ValdeNor.hpc.v41.docgen;

/**
 * <code>ConsoleLogger</code> performs log mangagement allowing for multiple threads to queue data to
 * the logging stream and writing this queue data to the the physical stream. The initial stream is
 * set when the logger object is instantiated and cannot be altered.
 *
 * @see LogThread
 * @see LogItem
 */
final class ConsoleLogger implements LogMgrIntf
{
   /**
    * This is the generic interface method that retrieves log data from the queue and writes to the
    * stream. This implementation writes data to the console using standard error and returns true on
    * each write.
    *
    * @param s String type containing the message to be written
    * @return  boolean value indicating the success or failure of the opertaion
    */
   public final boolean sendLogMessage (String s)
   {
      // Nothing here is checked and true is always returned. LogThread.writeItem falls back to
      // this logger after a failed send, and its retry loop ends only because this logger never
      // fails.
      System.err.println (s);
      return true;
   }


   /**
    * Shutdown is a generic interface method that has been implemented in this logger class to
    * contain no runable code.  This method always returns and in no way affect the operation of the
    * ConsoleLogger or the system under which it is executing.
    */
   public final void shutdown() 
   {
      return;
   }
}
