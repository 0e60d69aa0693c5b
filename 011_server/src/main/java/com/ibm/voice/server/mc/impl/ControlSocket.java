package com.ibm.voice.server.mc.impl;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.SDP;
import com.ibm.voice.server.common.Work;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public abstract class ControlSocket implements Work, StreamListener {
	protected static final ITracer tracer = LogFactory.createTracer(
			"IBM WVS",
			"IBM WVS MediaConv");
	protected static final ILogger logger = LogFactory.createLogger(
			"IBM WVS",
			"IBM WVS MediaConv",
			"MediaConv");
	String CNAME = "ControlSocket";
	volatile boolean running = true;
	ID id;
	String sdpServerKey = null;
	Socket sClient = null;
	ServerSocket sSocket = null;
	BufferedWriter writer = null;

	ControlSocket(String cname, String sid, String sdpServerKey)
			throws IOException {
		// The subclass name is appended, so CNAME becomes for example
		// "ControlSocket-ASRControlSocketThread" in traces.
		CNAME += '-' + cname;
		this.sdpServerKey = sdpServerKey;
		id = new ID(sid);
		// Port 0 lets the system pick a free port, which is read back for the published URI.
		sSocket = new ServerSocket(0);
		sSocket.setReuseAddress(true);
		StringBuffer sdpServerURI = new StringBuffer().append("tcp://").append(
				MediaConverterBase.COMMON_HOSTADDRESS).append(':').append(
				sSocket.getLocalPort());
		// create SDP in SDP database and store server uri
		Hashtable sdp = (Hashtable) SDP.get(id.getSession());
		// Control sockets of the same session share this table, each storing its address under its
		// own sdpServerKey, such as asr-control-uri or dtmf-uri.
		if (sdp == null) {
			// sid is session id
			sdp = new Hashtable();
			SDP.put(sid, sdp);
		}
		sdp.put(sdpServerKey, sdpServerURI.toString());
	}

	public void run() {
		if (tracer.isLevel2())
			tracer.entry(id, CNAME, "run");
		Thread currentThread = Thread.currentThread();
		String currentThreadName = currentThread.getName();
		currentThread.setName(new StringBuffer().append(currentThreadName)
				.append('-').append(CNAME).append(": session=").append(id)
				.toString());
		int port = 0;
		int sport = sSocket.getLocalPort();
		// One map is reused for every request and cleared after each one, so a listener that keeps
		// the map will find it emptied.
		LinkedHashMap /* <String, String> */parms = new LinkedHashMap /* <String, String> */(5);
		while (running) {
			boolean turnDone = false;
			try {
				if (tracer.isLevel3())
					tracer.trace(id, 8192L, CNAME,
							"run", "server socket=" + sport
									+ ".waiting on socket accept...");
				port = 0;
				sClient = sSocket.accept();
				// A client that stays silent for 5 minutes (300000 ms) makes readLine throw, and
				// the catch below then ends the turn.
				sClient.setSoTimeout(5 * 60 * 1000);
				sClient.setKeepAlive(true);
				port = sClient.getPort();
				if (tracer.isLevel3())
					tracer.trace(id, 8192L,
							CNAME, "run", "got client socket accept. port=" + port);

				String request;
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						sClient.getInputStream()));
				writer = new BufferedWriter(new OutputStreamWriter(sClient
						.getOutputStream()));
				while (!turnDone) {
					if (tracer.isLevel3())
						tracer.trace(id, 8192L,
								CNAME, "run", "waiting on read using port "
										+ port + "...");
					request = reader.readLine();
					// A null line means the client closed the connection.
					if (request == null) {
						turnDone = true;
						if (tracer.isLevel1()) {
							tracer.trace(id, 2048L,
									CNAME, "run",
									"turn done unexpectedly. server port="
											+ sport + " port=" + port
											+ " request=" + request);
						}
						break;
					}
					processParms(reader, request, parms);
					// The request line is lowercased so commands match whatever their case; header
					// keys are lowercased in processParms.
					processRequest(request.toLowerCase(), parms);
					parms.clear();
				}
			} catch (Throwable t) {
				// Any failure, including an exception from processRequest or a client closed by
				// stopTurn or teardown, ends only this turn. The outer loop then accepts again
				// unless running is false.
				if (tracer.isLevel1())
					tracer.trace(id, 2048L, CNAME,
							"run", "turn done. server port=" + sport
									+ " port=" + port);
			} finally {
				// Closing the client here covers both normal and failed turns.
				stopTurn();
			}
		}
		currentThread.setName(currentThreadName);
		if (tracer.isLevel2())
			tracer.exit(id, CNAME, "run");
	}

	public void sendMessage(String message) throws IOException {
		if (tracer.isLevel2())
			tracer.entry(id, CNAME, "sendMessage",
					message);
		try {
			// writer belongs to the latest accepted client. Before the first accept it is null,
			// and the resulting exception is counted as a send failure like any other.
			writer.write(message);
			writer.flush();
		} catch (Exception e) {
			// Failures are counted and traced, not rethrown.
			MediaConverterDataCollector.incrementControlSendFailures(CNAME);
			if (tracer.isLevel1())
				tracer.exception(id, CNAME, "sendMessage", e);
		}
		if (tracer.isLevel2())
			tracer.exit(id, CNAME, "sendMessage",
					message);
	}

	synchronized void stopTurn() {
		if (tracer.isLevel2())
			tracer.entry(id, CNAME, "stopTurn", "running="
					+ running);
		if (sClient != null) {
			try {
				sClient.close();
			} catch (IOException x) {
			}
		}
		if (tracer.isLevel2())
			tracer.exit(id, CNAME, "stopTurn");
	}

	synchronized void teardown() {
		if (tracer.isLevel2())
			tracer.entry(id, CNAME, "teardown", "running="
					+ running);
		// Checking running makes every teardown call after the first do nothing.
		if (running) {
			running = false;
			try {
				// The trailing blank line ends the message the same way request headers are
				// framed.
				sendMessage("COMMAND:TEARDOWN\r\n\r\n");
			} catch (IOException x) {
				if (tracer.isLevel1())
					tracer.exception(id, CNAME, "teardown", x);
			}
			stopTurn();
			// Closing the listening socket makes a pending accept in run throw, so the loop exits
			// once it sees running is false.
			if (sSocket != null) {
				try {
					sSocket.close();
				} catch (IOException x) {
				}
			}
		}
		if (tracer.isLevel2())
			tracer.exit(id, CNAME, "teardown");
	}

	ASRControlListener asrListener = null;

	public ASRControlListener getASRListener() {
		return asrListener;
	}

	public void setASRListener(ASRControlListener listener) {
		asrListener = listener;
	}

	TTSControlListener ttsListener = null;

	public TTSControlListener getTtsListener() {
		return ttsListener;
	}

	public void setTtsListener(TTSControlListener listener) {
		ttsListener = listener;
	}

	void processParms(BufferedReader reader, String request,
			HashMap /* <String, String> */parms)
			throws IOException {
		// read parms
		if (tracer.isLevel3())
			tracer.entry(id, CNAME, "processParms request="
					+ request);
		String parm;
		String value;
		boolean requestReceived = false;
		while (!requestReceived) {
			parm = reader.readLine();
			if (tracer.isLevel3())
				tracer.trace(id, 8192L, CNAME,
						"processParms", "read parm=[" + parm + ']');
			// a blank line ends the parameters
			if (parm.length() == 0) {
				requestReceived = true;
				break;
			}
			// Lines without a colon are skipped, and a repeated key keeps its last value. For
			// "Turn-Id:7" the key is "turn-id" and the value is "7"; any space after the colon
			// stays in the value.
			int offset = parm.indexOf(':');
			if (offset != -1) {
				String key = parm.substring(0, offset).toLowerCase();
				value = parm.substring(offset + 1);
				parms.put(key, value);
			}
		}
		if (tracer.isLevel3())
			tracer.exit(id, CNAME, "processParms");
	}

	abstract void processRequest(String request,
			HashMap /* <String, String> */parms);

	/**
	 * Release resources
	 */
	@Override
	protected void finalize() throws Throwable {
		id = null;
		CNAME = null;
		sdpServerKey = null;
		sClient = null;
		sSocket = null;
		writer = null;
		asrListener = null;
		ttsListener = null;
		super.finalize();
	}
}
