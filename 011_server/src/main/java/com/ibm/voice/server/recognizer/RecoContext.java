/*
 * Per-recognizer state for one turn or session. A small state machine (IDLE, RECOGNIZING,
 * RECOGNIZED, DEALLOCATED) sits next to a stopping flag, and the two together decide whether
 * events are accepted. setState counts turns and records the recognize ID when recognition starts.
 * The synchronized event methods gate the first input-started event and the no-input event while
 * recognizing. reset puts every field back to its starting value so the object can be reused.
 */
package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.asrbean.ASRContextBlock;
import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.log.IAuditLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class RecoContext
      implements  Serializable {

	// For noinput timer
	int noinputCounter = 0;
	boolean inputStarted = false;
	private ASRContextBlock asrContext;
	private int sequence = 1;
	private ID recognizeID;
	/**
	 * A new context starts as DEALLOCATED and reset returns it there; STATESTR is indexed by this
	 * value.
	 */
	private short state = STATE_DEALLOCATED;

	static final short STATE_IDLE = 0;
	static final short STATE_RECOGNIZING = 1;
	static final short STATE_RECOGNIZED = 2;
	static final short STATE_DEALLOCATED = 3;
	static final String[] STATESTR;
	static {
		STATESTR = new String[]{"IDLE", "RECOGNIZING", "RECOGNIZED", "DEALLOCATED"};
	}

	
	String acceptCharset = "UTF-8";
	final void setAcceptCharset(String cs) {
		acceptCharset = cs;
	}
	final String getAcceptCharset() {
		// A null set through setAcceptCharset still reads back as UTF-8.
		return (acceptCharset != null) ? acceptCharset : "UTF-8";
	}
	
	short getState() {
		return state;
	}

	void setState(ID id, short newState) {
		// Setting the current state again does nothing, so the turn count is not advanced twice.
		if (newState != state) {
			if ( state==STATE_RECOGNIZING ) {
				// Any move out of RECOGNIZING ends a turn; for example IDLE to RECOGNIZING to
				// RECOGNIZED moves sequence from 1 to 2.
				sequence++;
			} else if ( newState==STATE_RECOGNIZING ) {
				// Starting a recognition records its ID and re-arms inputStartedEvent for this
				// turn.
				recognizeID = id;
				inputStarted = false;
			}
			state = newState;
			if ( RAS.isL1() ) {
				RAS.l1(id, CN, "setState", toString());
			}
		}
	}

	boolean isRecognizing() {
		// A stop request makes this false even though the state is still RECOGNIZING.
		return state == STATE_RECOGNIZING && !stopping;
	}

	boolean isNotProcessing() {
		return !stopping &&
			(state == STATE_IDLE || state == STATE_RECOGNIZED);
	}

	synchronized boolean inputStartedEvent() {
		if (!inputStarted) {
			inputStarted = true;
			// Only the first call after entering RECOGNIZING can return true; later calls return
			// false until setState re-arms the flag.
			return state==STATE_RECOGNIZING && !stopping;
		} 
		return false;
	}

	synchronized boolean noinputEvent () {
		boolean rc = false;
		// Outside an active, non-stopping recognition, no-input events are ignored and the counter
		// is left unchanged.
		if (isRecognizing()) {
			noinputCounter--;
			// Reports no-input only when every input processor has signalled; with a counter of 2,
			// the first call returns false and the second returns true.
			if (noinputCounter == 0) {
				rc = true;
			} else if ( noinputCounter < 0 ) {
				// A third event in that example drives the counter below zero and throws.
				throw new RuntimeException("received multiple no-input events");
			}
		}
		return rc;
	}

	synchronized void setNoinputCounter(int nbrInputProcessors) {
		noinputCounter = nbrInputProcessors;
	}

	int getSequence() {
		return sequence;
	}

	ASRContextBlock getContextBlock() {
		return asrContext;
	}

	void setContextBlock(ASRContextBlock contextBlock) {
		this.asrContext = contextBlock;
	}

	ID getRecognizeID() {
		return recognizeID;
	}

	void addDefinedGrammar(GrammarCached gd) {
		definedGrammars.add(gd);
	}
	
	ArrayList getDefinedGrammars() {
		return definedGrammars;
	}
	
	void addSessionGrammar(String contentId, GrammarCached gd) {
		sessionGrammars.put(contentId, gd);
	}
	
	GrammarCached getSessionGrammar(String contentId) {
		return (GrammarCached)sessionGrammars.get(contentId);
	}
	
	Map getSessionGrammars() {
		return sessionGrammars;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer("RecoContext").append(':');
		sb.append(Integer.toHexString(hashCode()));
		// allocMode indexes ALLOC_MODES, so it must be INVALID_MODE, SESSION_MODE or TURN_MODE.
		sb.append(" (mode=").append(ALLOC_MODES[allocMode]);
		sb.append(")(State=").append(STATESTR[state]);
		if ( stopping ) {
		sb.append(":stopping)(Session="); 
		} else {
		sb.append(")(Session="); 
		}
		sb.append(recognizeID==null ? "null" : recognizeID.getSession());
		sb.append(")(Turn=").append(sequence);
		if ( state == STATE_RECOGNIZING ) {
		// The input and no-input details are printed only while recognizing.
		sb.append(")(inputStarted=").append(inputStarted); 
		sb.append(")(noinputCounter=").append(noinputCounter); 
		}
		sb.append(')');
        return sb.toString();
    }
	
	int getAllocationMode() {
		return allocMode;
	}

	void setAllocationMode(int allocMode) {
		this.allocMode = allocMode;
	}

	boolean isStopping() {
		return stopping;
	}

	void setStopping(boolean stopping) {
		this.stopping = stopping;
	}
	
	void setProperties(Properties properties) {
		recoProps = properties;
	}
	
	public Object getProperty(String name) {
        Object value = null;
        if (recoProps != null) {
            value = recoProps.get(name);
        }
        return value;
    }
	

	VegSessionContext getVegSessionContext() {
		return enrollmentSessionContext;
	}

	void setVegSessionContext( VegSessionContext enrollSessionContext ) {
		this.enrollmentSessionContext = enrollSessionContext;
	}
	
	public IAuditLogger getAuditLogger() {
		return auditLogger;
	}

	public void setAuditLogger(IAuditLogger logger) {
		this.auditLogger = logger;
	}
	
	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	void reset() {
		definedGrammars.clear();
		sessionGrammars.clear();
		// After reset the mode is INVALID_MODE (0), not the TURN_MODE a new instance starts with,
		// so a caller must set it again.
		allocMode = 0;
		acceptCharset = "UTF-8";
		noinputCounter = 0;
		inputStarted = false;
		asrContext = null;
		sequence = 1;
		recognizeID = null;
		stopping = false;
		state = STATE_DEALLOCATED;
		recoProps = null;
		enrollmentSessionContext = null;
		// Takes whatever logger the factory holds now; that is null after
		// RecognizerFactory.destroy.
		auditLogger = RecognizerFactory.getLogger();
		startTime = 0;
	}
	
	private ArrayList definedGrammars = new ArrayList();
	private Map sessionGrammars = new HashMap();
	private boolean stopping = false;

	VegSessionContext enrollmentSessionContext = null;
	
	private int allocMode = TURN_MODE;
	
	static final int INVALID_MODE = 0;
	static final int SESSION_MODE = 1;
	static final int TURN_MODE = 2;
	static final String[] ALLOC_MODES;
	static {
		ALLOC_MODES = new String[] {"invalid", "session", "turn"};
	}
	private static final String CN = "RecoContext";
	private Properties recoProps = null;
	
	/**
	 * Read from the factory when the object is built, so a context built before
	 * RecognizerFactory.init gets null.
	 */
	private IAuditLogger auditLogger = RecognizerFactory.getLogger();
	
	private long startTime = 0;
}
