/*
 * Holds one byte array by reference; getData returns null until setData is called.
 */
package com.ValdeNor.hpc.v41.DocGenEngine;

final class DataBuffer
{
	private byte[] data;

	public DataBuffer(){}

	protected final byte[] getData()
	{
		return data;
	}

	protected final void setData(byte[] data)
	{
		this.data = data;
	}
}
