/*
 * Handles TTS control requests that arrive on a control socket: processRequest dispatches each
 * request to a handler that forwards it to ttsListener, and processParms first reads the request's
 * header lines into a map. The send methods write CRLF-terminated status lines back over the same
 * socket, and some of them also end the turn. Stopping a turn through this class's stopTurn
 * notifies ttsListener before the base stopTurn runs, but sendTTSSpeakComplete calls the base
 * version directly.
 */
package com.ibm.voice.server.mc.impl;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * This thread handles socket reading for the TTS control messages.
 * This class implements {@link TTSControlSenderListener} to send the messages back over the control socket. 
 *
 */
class TTSControlSocketThread extends ControlSocket implements TTSControlSenderListener {
	private static final String CNAME = "TTSControlSocketThread";
	private static final ITracer tracer = LogFactory.createTracer("IBM WVS",
	"IBM WVS MediaConv");
	private static final ILogger logger = LogFactory
	.createLogger("IBM WVS", "IBM WVS MediaConv", "MediaConv");

	TTSControlSocketThread(String sid) throws IOException {
		super(CNAME, sid, "tts-control-uri");
	}

	void processRequest(String request, HashMap parms) {
		if (tracer.isLevel2()) {			
			tracer.entry(this.id, CNAME, "processRequest",  new Object[] { request,
					parms });
		}
		// The trailing space tells "speak " apart from "speak-end", which also contains "speak";
		// "stop" is only checked once both speak forms have been ruled out.
		if (request.indexOf("speak ") != -1) {
			processSpeak(parms);
		} else if (request.indexOf("speak-end") != -1) {
			processSpeakEnd();
		} else if (request.indexOf("stop") != -1) {
			stopTurn();
		}
		if (tracer.isLevel2()) {
			tracer.exit(this.id, CNAME, "processRequest");
		}
	}

	
	public void sendBargeInDetected() throws IOException {
		if (tracer.isLevel2()) {			
			tracer.entry(this.id, CNAME, "sendBargeInDetected");
		}
		// After reporting barge-in, the overriding stopTurn also sends stopEvent to ttsListener.
		sendMessage("barge-in-detected\r\n");
		stopTurn();
		if (tracer.isLevel2()) {			
			tracer.exit(this.id, CNAME, "sendBargeInDetected");
		}
	}
	public final void sendTTSSegmentComplete() throws IOException {
		if (tracer.isLevel2()) {			
			tracer.entry(this.id, CNAME, "sendTTSSegmentComplete");
		}
		sendMessage("tts-segment-complete\r\n");
		if (tracer.isLevel2()) {			
			tracer.exit(this.id, CNAME, "sendTTSSegmentComplete");
		}
	}
	public final void sendTTSSpeakComplete() throws IOException {
		if (tracer.isLevel2()) {			
			tracer.entry(this.id, CNAME, "sendTTSSpeakComplete");
		}
		sendMessage("speak-complete\r\n");	
		// Calls the base stopTurn directly, so a normal completion ends the turn without sending
		// stopEvent to ttsListener.
		super.stopTurn();
		if (tracer.isLevel2()) {			
			tracer.exit(this.id, CNAME, "sendTTSSpeakComplete");
		}
	}
	
	private final void processSpeak(HashMap parms) {
		if (tracer.isLevel2()) {			
			tracer.entry(this.id, CNAME, "processSpeak",  parms);
		}
		// Keys are looked up in lower case because processParms lower-cases every header name and
		// value. A missing barge-in header gives false, while a missing turnID makes parseLong
		// throw.
		boolean bargein = Boolean.valueOf((String)parms.get("barge-in".toLowerCase())).booleanValue();
		long turnid = Long.parseLong((String) parms.get("turnID".toLowerCase()));
		id.setTurnId(turnid);
		if (ttsListener != null) {
			ttsListener.speakEvent(turnid, bargein);
		}
		if (tracer.isLevel2()) {			
			tracer.exit(this.id, CNAME, "processSpeak",  parms);
		}
	}
	
	private final void processSpeakEnd() {
		if (tracer.isLevel2()) {			
			tracer.entry(this.id, CNAME, "processSpeakEnd");
		}
		if (ttsListener != null) {
			ttsListener.speakEndEvent();
		}
		if (tracer.isLevel2()) {			
			tracer.exit(this.id, CNAME, "processSpeakEnd");
		}
	}
	/**
	 * The listener is told to stop before the base class ends the turn.
	 */
	void stopTurn() {
		if (tracer.isLevel2()) {			
			tracer.entry(this.id, CNAME, "stopTurn");
		}
		if (ttsListener != null) {
			ttsListener.stopEvent();
		}
		super.stopTurn();
		if (tracer.isLevel2()) {			
			tracer.exit(this.id, CNAME, "stopTurn");
		}
	}
	void processParms(BufferedReader reader, String request, HashMap parms) throws IOException {
		if (tracer.isLevel3()) {
	    	tracer.entry(this.id, CNAME, "processParms request=" + request);
	    }		
		// read headers
		int len=0;
		// The body length is taken from the last space-separated token of the request line, so
		// "speak 40" gives 40; if there is no space, len stays 0.
		int index = request.trim().lastIndexOf(" ");
		if (index!=-1) {
			len = Integer.parseInt(request.trim().substring(index+1));
		}
		if (tracer.isLevel3()) {
    		tracer.trace(id, 8192L, CNAME, "processParms", "read=["+request+"] len="+len);
    	}
		// A length of 0 means no header lines follow, so the loop is skipped.
		boolean requestReceived = len == 0; // header sent, but len=0, then request is complete
    	while (!requestReceived) {
    		String parm = reader.readLine(); // HTTP header line
    		if (tracer.isLevel3()) {
        		tracer.trace(id, 8192L, CNAME, "processParms", "read parm=["+parm+"]");
        	}
    		// A null line means the stream ended in the middle of the headers.
    		if (parm == null) {
    			throw new IOException("Control socket closed while reading headers");
    		}
    		if (parm.length() == 0) {    			
     			// end of HTTP request
    			requestReceived = true;
    			break;
     		}
    		else {    					
    			int offset = parm.indexOf(':');
    			if (offset != -1) {
    				String key = parm.substring(0, offset).toLowerCase();
    				String value = parm.substring(offset+1).toLowerCase();
    				parms.put(key,value); 					
    			}
    		}
    		// Each header uses its characters plus 2 for CR and LF; with len 40, "barge-in:true"
    		// (13 characters) leaves 25. If the count never reaches exactly 0, reading stops at
    		// the blank line instead.
    		len -= (parm.length() + 2); // CR+LF
    		if (len==0) {
    			requestReceived = true;
    			break;
    		}
    	}
    	if (tracer.isLevel3()) {
	    	tracer.exit(this.id, CNAME, "processParms");
	    }
	}

	public void sendTeardownMessage() {
		if (tracer.isLevel2()) {			
			tracer.entry(this.id, CNAME, "sendTeardownMessage");
		}
		// A failed teardown message is only traced and never thrown to the caller.
		try {
			sendMessage("teardown\r\n");
		} catch (IOException ie) {
			if (tracer.isLevel1()) {			
				tracer.exception(this.id, CNAME, "sendMessage", ie);
			}			
		}
		if (tracer.isLevel2()) {			
			tracer.exit(this.id, CNAME, "sendTeardownMessage");
		}
	}
}
