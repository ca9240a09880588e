package com.ValdeNor.hpc.v41.DocGenEngine;

/**
 * One entry of the opening command's registry: a text and its length.
 */
final class VersionInfo
{
	String	text;
	byte	textLength;
}
