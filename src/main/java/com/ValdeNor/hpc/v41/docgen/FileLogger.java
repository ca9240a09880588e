package com.ValdeNor.hpc.v41.docgen;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * <code>FileLogger</code> performs log mangagement allowing for multiple threads to queue data to
 * the logging stream and writing this queue data to the the physical stream. The initial stream is
 * set when the logger object is instantiated and cannot be altered.
 *
 * @see LogThread
 * @see LogItem
 */
final class FileLogger implements LogMgrIntf
{
   private final File file;
   private final long maxSizeKb;
   private PrintWriter writer;
   private String directory = "";	
   private String baseName = "";	
				
  /**
    * Constructor that intializes the log to a developer defined text file.
    *
    * @param f String name of the text file
    * @param l Long value defining the maximum length of the log file in kilobytes
    * @exception IOException  an possible IO exception that could originate as a result
	*	of opening the stream.
    */
   public FileLogger(final String f, final long l) throws IOException
   {
      file = new File(f);
      maxSizeKb = l;
      // The file is opened in append mode, so an existing log keeps its contents. Autoflush is on,
      // so each println reaches the file and file.length() sees it.
      writer = new PrintWriter(new BufferedWriter(new FileWriter(file, true)), true);
	  int index;
	  String s = f;
	  // With '/' as the separator, logs/app.log gives directory logs/ and baseName app, so the
	  // history file is logs/app.hst. With no separator, index stays -1 and substring(0) keeps the
	  // whole name.
	  if ((index = s.lastIndexOf(File.separatorChar)) >= 0)
	  {
		this.directory = s.substring(0, index+1);
	  }
	  s = s.substring(index+1);
	  index = s.lastIndexOf(".");
	  this.baseName = ((index >= 0) ? s.substring(0, index) : s);
   }
  
   /**
    * This is the generic interface method that retrieves log data from the queue and writes to the
    * stream. This implementation writes log data to the file  as a string type. When the file
    * reaches its maximum size it is moved to a ".hst" history file and a new file is started.
    *
    * @param s String type containing the message to be written
    * @return  boolean value indicating the success or failure of the opertaion
    * @exception IOException thrown if the log file cannot be reopened.
    */
   public final boolean sendLogMessage(String s) throws IOException
   {
      // The size is checked before writing, so the file can pass the limit by one message. A limit
      // of 0 rotates on every call.
      if (file.length() >= (1024 * maxSizeKb))
      {
         writer.close();
         File f = new File(directory + baseName + ".hst");
         if (f.exists()) {
            f.delete();
         }

         file.renameTo(f);
         // There is no append flag here, so the new file starts empty.
         writer = new PrintWriter(
         new BufferedWriter(new FileWriter(file)), true);
      }
      writer.println(s);
      return true;
   }


   /**
    * Shutdown is a generic interface method. This method returns on closing the open stream.
    *
    */
  public final void shutdown()
   {
      writer.close();
   }
}
