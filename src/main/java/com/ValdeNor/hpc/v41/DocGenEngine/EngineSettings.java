package com.ValdeNor.hpc.v41.DocGenEngine;

import java.util.Vector;

/**
 * The fields of the opening command that SocketPool writes on each new connection. majorVersion
 * holds the length of productName, minorVersion the number of registry entries.
 */
final class EngineSettings
{
	Vector	registry		= new Vector();
	short	baseCode;
	short	maxPayload;
	short	protocolVersion;
	short	headerSize;
	short	nameLength;
	short	trailerSize;
	byte	majorVersion;
	byte	minorVersion;
	String	productName		= "";
}
