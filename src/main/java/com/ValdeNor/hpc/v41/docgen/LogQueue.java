/*
 * Blocking queue of log items. addQueueItem drops any item whose level is above LogLevel, and
 * otherwise appends it and wakes one waiter. getQueueItem waits while the queue is empty and then
 * removes items in first-in, first-out order. The host name is looked up once in the constructor
 * and stays empty if that lookup fails.
 */
package com.ValdeNor.hpc.v41.docgen;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

public class LogQueue {
	protected String 		Name;
	protected Vector		Queue;
	protected int           ItemCount;
	protected int			LogLevel;
	protected String		Hostname;
		
	public LogQueue(String name, int logLevel) {
		Hostname = "";
		Name = name;
		LogLevel = logLevel;
		Queue = new Vector();
		ItemCount = 0;
		try {
			Hostname = InetAddress.getLocalHost().getHostName();
		} catch ( UnknownHostException e) {
			e.printStackTrace();
		}
	}

	public String GetHostname() {
		return Hostname;
	}
	public synchronized void addQueueItem(Object item, int level) {
		if (level <= LogLevel) {
			++ItemCount;
			Queue.addElement(item);
			notify();
		}
	}

	/**
	 * Wakes one thread blocked in getQueueItem without adding an item.
	 */
	final synchronized void bumpQueue() {
		notify();
	}
	
	final synchronized Object getQueueItem() {
		// Wait if the queue is empty.
		if (ItemCount == 0) {
			try {
				wait();
			} catch (InterruptedException e) {
			}				
		} 
		
		// Get the next item from the queue.
		Object item = Queue.firstElement();
		Queue.removeElement(item);
		--ItemCount;

		// return the item.
		return item;
	}
	final synchronized int getItemCount() {
		return ItemCount;
	}
	public synchronized int getLogLevel(){
		
		return this.LogLevel;
		
	}

}
