/*
 * Contract for a document engine: it is set up from a map of settings, receives jobs through
 * sendJobData, reports its status and is shut down.
 */
package com.ValdeNor.hpc.v41.DocGenEngine;

import java.net.UnknownHostException;
import java.util.Map;

interface DocEngine
{
	int getDocEngineStatus() throws DGEDocEngineNotAvailableException;

	int sendJobData(DGEJob job);
	boolean initialize(Map initParams) throws UnknownHostException;
	void shutdown();
	int setAppNameAndVersion(int nAppId, String pcAppVersion);
	int setAppInstName(String pcAppInstName);
}
