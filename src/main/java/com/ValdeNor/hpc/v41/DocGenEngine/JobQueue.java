/*
 * First-in, first-out hand-off between producers and worker threads. enqueue and wakeup each
 * notify one waiter. dequeue waits once when the queue is empty and returns null if it is woken
 * with nothing queued.
 */
package com.ValdeNor.hpc.v41.DocGenEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class JobQueue
{
	public JobQueue(){}

	private final List items = Collections.synchronizedList(new ArrayList());
	private int size = 0;

	final synchronized void enqueue(Object object)
	{
		size++;
		items.add(object);
		notify();
	}

	final synchronized void wakeup()
	{
		notify();
	}

	final synchronized Object dequeue()
	{
		Object object = null;

		if (size == 0)
		{
			try
			{
				wait();
			}
			catch(InterruptedException ie){}
		}

		if (size > 0)
		{
			object = items.get(0);
			items.remove(object);
			size--;
		}

		return object;
	}
}
