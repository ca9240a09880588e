/*
 * Checked exception that both FPDocEngine.startJob overloads throw when the engine status is not
 * FP_OK.
 */
package com.ValdeNor.hpc.v4.FPDocEngine;

public class FPDocEngineNotAvailableException extends Exception {

	private static final long serialVersionUID = 65656L;
	FPDocEngineNotAvailableException(){
		super("FPCtrlNotAvailableException");

	}

}
