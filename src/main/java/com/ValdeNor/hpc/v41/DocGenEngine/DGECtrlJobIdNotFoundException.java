/*
 * Checked exception with a fixed message that only classes in this package can create.
 */
package com.ValdeNor.hpc.v41.DocGenEngine;

public class DGECtrlJobIdNotFoundException extends Exception {
	static final long	serialVersionUID = 65656;

	DGECtrlJobIdNotFoundException() {
		super("FPCtrlJobIdNotFoundException");
	}

}
