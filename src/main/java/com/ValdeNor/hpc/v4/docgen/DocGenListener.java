/*
 * Callback interface for listeners told of a completed job through DocGenJobCompletedEvent.
 */
package com.ValdeNor.hpc.v4.docgen;

import java.util.EventListener;

public interface DocGenListener extends EventListener{
	
	public void JobCompleted(DocGenJobCompletedEvent e);

}
