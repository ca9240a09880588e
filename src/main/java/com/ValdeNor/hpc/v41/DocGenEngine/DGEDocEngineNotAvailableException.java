/*
 * Checked exception with a fixed message; startJob throws it whenever the engine status is not 0.
 */
package com.ValdeNor.hpc.v41.DocGenEngine;

public class DGEDocEngineNotAvailableException extends Exception
{
	private static final long	serialVersionUID	= 65656;

	DGEDocEngineNotAvailableException()
	{
		super("FPCtrlNotAvailableException");
	}
}
