/*
 * Runs as a unit of work for one request. It takes the SIV connection for the request's session
 * and reads events from it in a loop, passing them to the verifier listener. A start-of-speech
 * event is forwarded and the loop keeps reading. A completion event becomes a VerifierResult with
 * status 200, and the loop ends after it is sent. A type 0 event, a null event or an unknown type
 * also ends the loop.
 */
package com.ibm.voice.server.verifier;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.Work;
import com.ibm.voice.server.siv.SivAdapterFactory;
import com.ibm.voice.server.siv.SivConnection;
import com.ibm.voice.server.siv.SivEvent;
import com.ibm.voice.server.siv.SivResult;

import java.util.Map;

class EventThread 
    implements Work 
{
    private ID reqID;
    static final String CN = "EventThread";
    
    /**
     * Construct with the specified request ID
     * @param rid request id
     */
    
    EventThread (ID rid) { this.reqID  = rid; }
    
    /**
     * Thread runs
     */
    public void run () {
	String MN = "run";
	RAS.enter (reqID, CN, MN);
	try {
	    // Any exception from this lookup or from waiting for events skips the loop and is caught
	    // below.
	    SivConnection conn = 
		SivAdapterFactory.getConnection (reqID.getSession ());
	    SivEvent ev = null;
	    boolean done = false;
	    while (!done) {
		ev = conn.waitForEvent ();
		// A null event is logged as an error and ends the loop, so no more events are read for
		// this request.
		if (ev == null) {
		    RAS.error (reqID, CN, MN, "CWVVE0005E");
		    done = true;
		    continue;
		}
		
		// The guard avoids building the event string when level-3 tracing is off.
		if (RAS.isL3 ()) {
		    RAS.l3 (reqID, CN, MN, "ev rcv: " + ev);
		}
		// event types: 0 ends the loop, 1 completes verification, 2 is start of speech
		switch (ev.getType ()) {
		case 0:				
		    done = true;
		    continue;
		case 1:
		    sendVerificationComplete (ev.getResult ());
		    done = true;
		    continue;
		// Case 2 leaves done false, so the loop waits for further events after start of speech.
		case 2:
		    sendStartOfSpeech ();
		    continue;
		default:
		    done = true;
		    RAS.error (reqID, CN, MN, 
			       "CWVVE0005E");
		    continue;
		}
	    }
	} catch (Exception e) {
	    // The failure is sent to both the trace and the log, and the exit trace below still runs.
	    RAS.trcExc (reqID, CN, MN, e);
	    RAS.exc (reqID, CN, MN, e);
	}
	
	RAS.exit (reqID, CN, MN);
    }
    
    /**
     * Send start of speech message
     */
    
    private void sendStartOfSpeech () {
	String MN = "sendStartOfSpeech";
	
	try {
	    // Listener failures are logged and swallowed here, so they never stop the event loop.
	    VerifierListener listener = 
		VerifierListenerAdapter.getListener ();
	    listener.verificationStartOfSpeech (reqID);
	} catch (Exception e) {
	    RAS.exc (reqID, CN, MN, e);
	}
    }
    
    /**
     * Send end of verification with its result
     * @param res Result
     */
    
    private void sendVerificationComplete (SivResult res) {
	String MN = "sendVerificationComplete";
	
	try {
	    VerifierListener listener = 
		VerifierListenerAdapter.getListener ();
	    VerifierResult vres = 
		new VerifierResult (200);
	    vres.setCompletionCause (res.getCompletionCause ());
	    Map headers = res.getHeaders ();
	    // Null headers from the SIV result are skipped rather than passed to setHeaders.
	    if (headers != null) {
		vres.setHeaders (headers);
	    }
	    vres.setData (res.getData ());
	    
	    listener.verificationComplete (reqID, vres);
	} catch (Exception e) {
	    RAS.exc (reqID, CN, MN, e);
	}
    }
}
