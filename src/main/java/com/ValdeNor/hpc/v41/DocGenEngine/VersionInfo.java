package com.ValdeNor.hpc.v41.DocGenEngine;

/**
 * One app name and version entry of the opening command: a text and its length.
 */
final class VersionInfo
{
	String	text;
	byte	textLength;
}
