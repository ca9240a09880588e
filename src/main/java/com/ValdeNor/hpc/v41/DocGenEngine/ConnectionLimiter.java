/*
 * Counting gate that lets at most limit callers hold a slot at once: acquire blocks until a slot
 * is free, and release gives one back and wakes the waiters. Each release must pair with an
 * earlier acquire.
 */
package com.ValdeNor.hpc.v41.DocGenEngine;

final class ConnectionLimiter
{
    private int count = 0;
    private int limit = 10;

    public ConnectionLimiter(int limit)
    {
        count = 0;
        this.limit= limit;
    }

    final synchronized void acquire()
    {
        while(true)
        {
            // Any exception, an interrupt included, is swallowed, and the loop checks the count
            // again.
            try
            {
                if(count+1<=this.limit)
                {
                    count ++;
                    return;
                }
                else
                    wait();
            }
            catch(Exception e)
            {
            }
        }
  }

  final synchronized void release()
  {
      count --;
      notifyAll();
  }
}
