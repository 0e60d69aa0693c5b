/*
 * Reports RTSP server statistics as string properties: sessions served, sessions dropped, and a
 * status taken from RuntimeStatus.STATUS.
 */
package com.ibm.voice.server.rtspbridge.impl;

import com.ibm.voice.server.common.sysmgmt.DataCollector;
import com.ibm.voice.server.common.sysmgmt.DataCollectorException;
import com.ibm.voice.server.common.sysmgmt.RuntimeStatus;

import java.util.HashMap;

public class RTSPBridgeDataCollector implements DataCollector {

	private static HashMap properties = new HashMap();

	public RTSPBridgeDataCollector() {
	}
	
	/**
	 * @see com.ibm.voice.server.common.sysmgmt.DataCollector#getData(int)
	 */
	public HashMap getData(int filter) throws DataCollectorException {
		properties.put("rtsp.sessions-served", RTSPServer.getConnectionsServed()+"");
		properties.put("rtsp.sessions-dropped", RTSPServer.getDroppedConnections()+"");
		// Index 0 is used while the server is active, and index 1 otherwise.
		int index = RTSPServer.isActive() ? 0 : 1; 
		properties.put("rtsp.status", RuntimeStatus.STATUS[index]);
		// The map is static and shared by all instances, so callers get a copy.
		return (HashMap)properties.clone();
	}

}
