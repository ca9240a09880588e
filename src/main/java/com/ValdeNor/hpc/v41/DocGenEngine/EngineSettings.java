package com.ValdeNor.hpc.v41.DocGenEngine;

import java.util.Vector;

/**
 * The fields of the opening command that SocketPool writes on each new connection.
 */
final class EngineSettings
{
	Vector	appVersions		= new Vector();
	short	blockSize;
	short	maxPayload;
	short	protocolVersion;
	short	headerSize;
	short	nameLength;
	short	trailerSize;
	byte	appInstNameLength;
	byte	appVersionCount;
	String	appInstName		= "";
}
