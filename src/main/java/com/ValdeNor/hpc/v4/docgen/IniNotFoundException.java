/*
 * A FileNotFoundException subtype with a caller-given message, so handlers for
 * FileNotFoundException also catch it.
 */
package com.ValdeNor.hpc.v4.docgen;

import java.io.FileNotFoundException;

public class IniNotFoundException extends FileNotFoundException {

	private static final long serialVersionUID = 56565L;
	
	public IniNotFoundException(String message){
		super(message);
	}
}
