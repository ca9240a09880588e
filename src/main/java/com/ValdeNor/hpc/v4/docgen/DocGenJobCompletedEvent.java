/*
 * Event whose source is a DocGenJobCompleted. getJobCompleted casts the source back, so a source
 * of any other type throws ClassCastException.
 */
package com.ValdeNor.hpc.v4.docgen;

import java.util.EventObject;

public class DocGenJobCompletedEvent extends EventObject {

	private static final long serialVersionUID = 65656L;
	public DocGenJobCompletedEvent(Object source) {
		super(source);
	}

	public DocGenJobCompleted getJobCompleted(){
		return (DocGenJobCompleted) this.source;
	}

}
