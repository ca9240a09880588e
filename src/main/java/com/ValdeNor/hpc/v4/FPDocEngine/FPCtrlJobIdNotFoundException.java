/*
 * Checked exception with a fixed message; only this package can create it.
 */
package com.ValdeNor.hpc.v4.FPDocEngine;

public class FPCtrlJobIdNotFoundException extends Exception {

	static final long serialVersionUID = 65656L;
	FPCtrlJobIdNotFoundException(){
		super("FPCtrlJobIdNotFoundException");

	}

}
