/*
 * Thread that polls the engine controller's status every intervalSeconds. It marks the engine
 * available when the controller reports 0, and otherwise marks it unavailable and swaps its poll
 * status to -1. run holds the monitor except while it waits, so halt can enter and notify to end
 * the wait early.
 */
package com.ValdeNor.hpc.v41.DocGenEngine;

final class StatusMonitor extends Thread implements Runnable
{
	private boolean running;
	private DGEDocEngine engine;
	private int intervalSeconds;

	StatusMonitor(String a_Name, DGEDocEngine a_dgeEngine, int a_intervalSeconds)
	{
		super( a_Name );
		intervalSeconds = a_intervalSeconds;
		engine = a_dgeEngine;
		running = false;
	}

	public final synchronized void run()
	{
		running = true;
		int availability;

		while(running)
		{
			try
			{
				availability = engine.controller.getDocEngineStatus();
				if (availability == 0)
				{
					engine.setStatus(0);
				}
				else
				{
					engine.setStatus(-1);
					engine.swapPollStatus(-1);
				}

				// Example: an intervalSeconds of 30 waits up to 30000 ms; an interrupt just starts
				// the next pass.
				wait(intervalSeconds * 1000);
			}
			catch(InterruptedException ie){}
			catch(DGEDocEngineNotAvailableException ne)
			{
				// After this exception the loop repeats at once, without waiting.
				engine.setStatus(-1);
				engine.swapPollStatus(-1);
			}
		}
	}

	protected final synchronized void halt()
	{
		running = false;
		notify();
	}

}
