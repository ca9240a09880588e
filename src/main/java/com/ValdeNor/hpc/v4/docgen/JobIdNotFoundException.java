/*
 * Checked exception whose message is either its class name alone or its class name, a colon and
 * the given detail.
 */
package com.ValdeNor.hpc.v4.docgen;

public class JobIdNotFoundException extends Exception {

	static final long serialVersionUID = 65656L;
	JobIdNotFoundException(){
		super("JobIdNotFoundException");

	}
	JobIdNotFoundException(String message) {
		super("JobIdNotFoundException: " + message);
	}

}
