/*
 * Handles the DTMF control connection for one session, published under dtmf-uri. It turns
 * recognize, recognition-match and stop requests into DTMF calls on the ASR listener, and match
 * and stop also close the current connection.
 */
package com.ibm.voice.server.mc.impl;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

import java.io.IOException;
import java.util.HashMap;

public class DTMFControlSocketThread
		extends ControlSocket
		implements StreamListener {

	private static final String CNAME = "DTMFControlSocketThread";
	private static final ITracer tracer = LogFactory.createTracer(
			"IBM WVS",
			"IBM WVS MediaConv");
	private static final ILogger logger = LogFactory.createLogger(
			"IBM WVS",
			"IBM WVS MediaConv",
			"MediaConv");

	DTMFControlSocketThread(String sid)
			throws IOException {
		super(CNAME, sid, "dtmf-uri");
	}

	@Override
	void processRequest(String request,
			HashMap /* <String, String> */parms) {
		if (tracer.isLevel3())
			tracer.entry(id, CNAME, "processReqest request="
					+ request);

		// Unlike the ASR channel, this one has no start-of-speech command, and it ignores unknown
		// requests without tracing them.
		if (request.startsWith("command:recognize")) {
			// A header "turn-id:4" sets turn 4 on this socket's ID before the listener runs.
			id.setTurnId(Long.parseLong((String) parms.get("turn-id")));
			asrListener.dtmfRecognizeEvent(parms);
		} else if (request.startsWith("command:recognition-match")) {
			asrListener.dtmfRecognitionMatchEvent();
			stopTurn();
		} else if (request.startsWith("command:stop")) {
			asrListener.dtmfStopEvent();
			stopTurn();
		}
		if (tracer.isLevel3())
			tracer.exit(id, CNAME, "processRequest request="
					+ request);
	}
}
