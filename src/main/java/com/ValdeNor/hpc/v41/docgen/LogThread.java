package com.ValdeNor.hpc.v41.docgen;

import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * <code>LogThread</code> performs as a thread that is waiting for messages before writing the data
 * to the stream.
 *
 * @see LogItem
 */

final class LogThread extends Thread
{
private final LogQueue queue;
private final String name;
private LogMgrIntf logger;
private boolean running;

   /**
     * Constructor that assigns data queue and stream management object during instantiation. 
     * @param s String name for the logging thread. 
     * @param lq LogQueue object containing pointers to the current logging thread. 
     * @param lm LogMgrIntf is the logging object that performs actual manages writes to the the stream. 
     */
    LogThread(String s, LogQueue lq, LogMgrIntf lm)
    {
        super(s);
        name = s;
        queue = lq;
        logger = lm;
        running = false;
    }
	
   /**
     * Thread run must be overridden by the class extending <code>Thread</code>. Overriding the run
	 * method defines the way the thread will execute. In this case it has been defined to run as 
	 * long as the "running" internal variable complies. Otherwise write resources are obtained from 
	 * the contating queue and written to the file stream.
     */
    public final void run()
    {
        running = true;
        while(running)
        {
            try
            {
                // A NoSuchElementException or IOException is swallowed and the loop goes on, so
                // one failed item does not stop the thread.
                LogItem li = (LogItem)queue.getQueueItem();
                writeItem(li);
            }
            catch(NoSuchElementException e){}
            catch(IOException e){}
        }
    }
	
  /**
     * Flush waits until the queue stops draining, reports any items left unwritten and then
	 * stops the thread, serving to cleanup and ensure destruction of threads.
     */
    final void flush() throws IOException
    {
       
       int count = queue.getItemCount();
       if (count > 0)
       {
	      int lastCount = count - 1;
	      // The loop polls every 500 ms and stops when the count reaches zero or does not change
	      // between two polls. Starting lastCount at count - 1 makes the loop run at least once.
	      while (count > 0 && lastCount != count)
	      {
	              try
	              {
	                 lastCount = count;
	                 Thread.sleep(500);
				  }
	              catch(InterruptedException e){}
	          count = queue.getItemCount ();
	      }

          count = queue.getItemCount ();
          if (count > 0)
          {
             LogItem li = new LogItem(10, -1, "LogThread: " + queue.ItemCount + " log items not written.", Thread.currentThread ().toString (), name, queue.GetHostname ());
             writeItem (li);
          }
       }
       // The flag is cleared before bumpQueue, so the next pass of run sees false and leaves the
       // loop.
       running = false;
       queue.bumpQueue();
    }
	
  /**
     * WriteItem method performs the actual data extraction and stream write. If the write fails
	 * the logger falls back to the console.
     * @param li LogItem returned from the threads queue. It is trapped for null and passed onto
	 * the mgr for write to stream.
     */
	private void writeItem(LogItem li) throws IOException
	{
		// After a failed send, the logger is replaced by ConsoleLogger for good and an error line
		// is written. li then becomes a marker line that the console logger prints, which ends the
		// loop. The replaced logger is the one DocGen shuts down.
		while (li != null && !sent(li))
		{		
			logger = new ConsoleLogger();
			LogItem errorItem = new LogItem(0, -1, "Error writing to Log service", "", "", "");
			writeItem(errorItem);
			li = new LogItem(-10, -1, "Previous error at ", "", "", "");
		}
	}

	/**
	 * A send that throws counts as failed, so the console takes over for it too.
	 */
	private boolean sent(LogItem li)
	{
		try
		{
			return logger.sendLogMessage(li.getLine());
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
