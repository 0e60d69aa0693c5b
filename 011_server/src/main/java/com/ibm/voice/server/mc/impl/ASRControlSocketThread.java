/*
 * Handles the ASR control connection for one session. The base class accepts connections and
 * parses each request and its header lines, then passes the lowercased request line here, where it
 * becomes a call on the ASR listener. Recognition-match and stop also close the current
 * connection, which ends the turn.
 */
package com.ibm.voice.server.mc.impl;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

import java.io.IOException;
import java.util.HashMap;

public class ASRControlSocketThread extends ControlSocket {
	boolean running = true;
	static final String CNAME = "ASRControlSocketThread";
	private static final ITracer tracer = LogFactory.createTracer(
			"IBM WVS",
			"IBM WVS MediaConv");
	private static final ILogger logger = LogFactory.createLogger(
			"IBM WVS",
			"IBM WVS MediaConv",
			"MediaConv");

	ASRControlSocketThread(String sid) throws IOException {
		super(CNAME, sid, "asr-control-uri");
	}

	@Override
	void processRequest(String request, HashMap parms) {
		if (tracer.isLevel3())
			tracer
					.entry(id, CNAME, "processRequest request=" + request);
		if (request.startsWith("command:recognize")) {
			// A header "turn-id:12" sets turn 12 on this socket's ID before the listener runs, so
			// audio file names built from the ID carry that turn.
			id.setTurnId(Long.parseLong((String) parms.get("turn-id")));
			asrListener.asrRecognizeEvent(parms);
		} else if (request.startsWith("command:recognition-match")) {
			asrListener.asrRecognitionMatchEvent();
			stopTurn();
		} else if (request.startsWith("command:stop")) {
			asrListener.asrStopEvent();
			stopTurn();
		} else if (request.startsWith("command:start-of-speech")) {
			asrListener.asrStartOfSpeechEvent();
		} else
			if (tracer.isLevel1())
				tracer.trace(id, 2048L, CNAME,
						"processRequest", "Invalid Message from ASR Control = ",
						request);
		if (tracer.isLevel3())
			tracer.exit(id, CNAME, "processRequest request="
					+ request);
	}
}
