package com.ibm.voice.server.dispatcher.impl;

import com.ibm.voice.server.dispatcher.MRCPListener;
import com.ibm.voice.server.rtspbridge.RTSPBridgeFactory;

/**
 * The speech listener manager of the j2se runtime: the plain implementation, with no EJB around
 * it, whose events go to the RTSP bridge.
 */
public class SpeechListenerMgrImplNoop extends SpeechListenerMgrImpl
{
	public MRCPListener getMRCPListener() throws Exception {
		return RTSPBridgeFactory.getInstance();
	}
}
