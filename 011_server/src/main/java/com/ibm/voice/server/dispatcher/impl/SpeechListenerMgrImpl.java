/*
 * Turns speech-engine callbacks for a session into MRCP/1.0 event messages and hands each one to
 * the listener that a subclass supplies through getMRCPListener. Every callback takes the same
 * steps. It creates a message from MessageFactory and sets the version, an event code and the
 * request id taken from the session ID. It then adds any headers or body for that event and calls
 * handleEvent with the session part of the ID. Failures in those steps, including a failing
 * getMRCPListener, are traced and logged as CWVMD0005E but not rethrown, so callers get a normal
 * return and the exit trace still runs.
 */
package com.ibm.voice.server.dispatcher.impl;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.common.message.Event;
import com.ibm.voice.server.common.message.MessageFactory;
import com.ibm.voice.server.common.message.mrcp.MRCPConstants;
import com.ibm.voice.server.dispatcher.MRCPListener;
import com.ibm.voice.server.dispatcher.SpeechListenerMgr;
import com.ibm.voice.server.recognizer.Result;
import com.ibm.voice.server.verifier.VerifierResult;

import java.util.Map;

public abstract class SpeechListenerMgrImpl implements SpeechListenerMgr, MRCPConstants {
	private static final String CN = "SpeechListenerMgrImpl";
	
	private static final ITracer tracer = LogFactory.createTracer("IBM WVS", "IBM WVS Dispatcher");
	private static final ILogger logger = LogFactory.createLogger("IBM WVS", "IBM WVS Dispatcher", "Dispatcher");

	/**
	 * Called again on every callback, so a subclass may return a different listener each time; an
	 * exception here is caught by the calling method like any other send failure.
	 */
	abstract public MRCPListener getMRCPListener() throws Exception;
	
	public void startOfSpeech(ID sessionID) throws Exception {
		final String MN = "startOfSpeech";
		tracer.entry(sessionID, CN, MN);
		try {
			// The code passed to setEvent below is also the EVENTS index used for the log text in
			// the catch block, so the two numbers must change together.
			Event ev = (Event) MessageFactory.createMessage(2);
			ev.setVersion("MRCP/1.0");
			ev.setEvent(2);
			ev.setRequestId(sessionID.getRequest());
			ev.setRequestState(1);
			getMRCPListener().handleEvent(sessionID.getSession(), ev);
		} catch (Exception e) {
			tracer.exception(sessionID, CN, MN, e);
			String evname = EVENTS[2];
			String reason = e.getMessage();
			// The reason is whatever e.getMessage() returns, which may be null; the error ends
			// here and does not reach the caller.
			logger.msg(sessionID, 4L, CN, MN, "CWVMD0005E", evname, reason);			
		}
		tracer.exit(sessionID, CN, MN);
	}
	
	public void recoComplete(ID sessionID, Result result) throws Exception {
		final String MN = "recoComplete";
		tracer.entry(sessionID, CN, MN);
		try {
			Event ev = (Event) MessageFactory.createMessage(2);
			ev.setVersion("MRCP/1.0");
			ev.setEvent(3);
			ev.setRequestId(sessionID.getRequest());
			ev.setRequestState(0);
			// Result properties are copied into the already created event headers, so a property
			// with the same key as an existing header replaces it; a null result ends in the catch
			// block through a NullPointerException.
			Map resultProps = result.getProperties();
			if (resultProps != null) {
				ev.getHeaders().putAll(resultProps);
			}
			ev.setBody(result.getData());
			getMRCPListener().handleEvent(sessionID.getSession(), ev);
		} catch (Exception e) {
			tracer.exception(sessionID, CN, MN, e);
			String evname = EVENTS[3];
			String reason = e.getMessage();
			logger.msg(sessionID, 4L, CN, MN, "CWVMD0005E", evname, reason);			
		}
		tracer.exit(sessionID, CN, MN);
	}
	
	public void speakComplete(ID sessionID, int cause) throws Exception {
		final String MN = "speakComplete";
		tracer.entry(sessionID, CN, MN, String.valueOf(cause));
		try {
			Event ev = (Event) MessageFactory.createMessage(2);
			ev.setVersion("MRCP/1.0");
			ev.setEvent(1);
			ev.setRequestId(sessionID.getRequest());
			ev.setRequestState(0);
			// Out-of-range causes are reported as cause 4
			int cidx = (cause >= 0 && cause < COMPLETION_CAUSES.length) ? cause : 4;
			// The completion-cause header carries the table's string, not the number; for example,
			// cause -1 and cause equal to COMPLETION_CAUSES.length both send COMPLETION_CAUSES[4].
			String cstr = COMPLETION_CAUSES[cidx];
			ev.setHeader("completion-cause", cstr);
			getMRCPListener().handleEvent(sessionID.getSession(), ev);
		} catch (Exception e) {
			tracer.exception(sessionID, CN, MN, e);
			String evname = EVENTS[1];
			String reason = e.getMessage();
			logger.msg(sessionID, 4L, CN, MN, "CWVMD0005E", evname, reason);			
		}
		tracer.exit(sessionID, CN, MN);
	}
	
	public void speechMarker(ID sessionID, String name) throws Exception {
		final String MN = "speechMarker";
		tracer.entry(sessionID, CN, MN, name);
		try {
			Event ev = (Event) MessageFactory.createMessage(2);
			ev.setVersion("MRCP/1.0");
			ev.setEvent(0);
			ev.setRequestId(sessionID.getRequest());
			ev.setRequestState(1);
			// The marker name is sent as given as the speech-marker header value; like the two
			// start-of-speech events this one uses request state 1, while the completion events
			// use 0.
			ev.setHeader("speech-marker", name);
			getMRCPListener().handleEvent(sessionID.getSession(), ev);
		} catch (Exception e) {
			tracer.exception(sessionID, CN, MN, e);
			String evname = EVENTS[0];
			String reason = e.getMessage();
			logger.msg(sessionID, 4L, CN, MN, "CWVMD0005E", evname, reason);			
		}
		tracer.exit(sessionID, CN, MN);
	}
	
	public void verificationComplete(ID sessionID, VerifierResult result) throws Exception {
		final String MN = "verificationComplete";
		tracer.entry(sessionID, CN, MN);
		try {
			Event ev = (Event) MessageFactory.createMessage(2);
			ev.setVersion("MRCP/1.0");
			ev.setEvent(4);
			ev.setRequestId(sessionID.getRequest());
			ev.setRequestState(0);
			// Verifier headers and data are handled like recognition results: headers are merged
			// into the event and the data is set as body without a check.
			Map headers = result.getHeaders();
			if (headers != null) {
				ev.getHeaders().putAll(headers);
			}
			ev.setBody(result.getData());
			getMRCPListener().handleEvent(sessionID.getSession(), ev);
		} catch (Exception e) {
			tracer.exception(sessionID, CN, MN, e);
			String evname = EVENTS[4];
			String reason = e.getMessage();
			logger.msg(sessionID, 4L, CN, MN, "CWVMD0005E", evname, reason);			
		}
		tracer.exit(sessionID, CN, MN);
	}
	
	public void verificationStartOfSpeech(ID sessionID) throws Exception {
		final String MN = "verificationStartOfSpeech";
		tracer.entry(sessionID, CN, MN);
		try {
			Event ev = (Event) MessageFactory.createMessage(2);
			ev.setVersion("MRCP/1.0");
			ev.setEvent(5);
			ev.setRequestId(sessionID.getRequest());
			ev.setRequestState(1);
			// Same message as startOfSpeech except for event code 5, so listeners tell
			// verification speech starts from recognition ones only by that code.
			getMRCPListener().handleEvent(sessionID.getSession(), ev);
		} catch (Exception e) {
			tracer.exception(sessionID, CN, MN, e);
			String evname = EVENTS[5];
			String reason = e.getMessage();
			logger.msg(sessionID, 4L, CN, MN, "CWVMD0005E", evname, reason);			
		}
		tracer.exit(sessionID, CN, MN);
	}

}
