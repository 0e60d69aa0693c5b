/*
 * Tracks allocate, recognize and stop through the state field and keeps parameters in one map,
 * ignoring the id each call passes, so every id sees the same settings. recognize needs the
 * allocated state and records the listener and id; stop sends EV_HALTED to that listener and
 * returns to allocated.
 */
package com.ibm.voice.server.asrbean;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.ip.CacheListener;
import com.ibm.voice.server.ip.Grammar;
import com.ibm.voice.server.ip.IPEvent;
import com.ibm.voice.server.ip.InputProcessor;
import com.ibm.voice.server.ip.InputProcessorListener;
import com.ibm.voice.server.ip.ProcessorStateException;
import java.util.HashMap;
import java.util.Map;

/**
 * The DTMF processor for a machine without the DTMF grammar library (setting simDTMF): it keeps
 * its parameters and state like a DTMF bean but never recognizes a key, so a recognition ends
 * only when it is stopped.
 */
public class NoopDTMFBean implements InputProcessor
{
	private int state = STATE_DEALLOCATED;
	private final HashMap params = new HashMap();
	private InputProcessorListener listener;
	private ID recoID;

	public void allocate() {
		state = STATE_ALLOCATED;
	}

	public void deallocate() {
		state = STATE_DEALLOCATED;
		params.clear();
	}

	public void startRecognitionTimer(ID id) {
	}

	/**
	 * Does nothing unless a recognition is running; the event carries the id saved by recognize,
	 * not this id, and the listener is then dropped so it gets no further event.
	 */
	public synchronized void stop(ID id) {
		if (state == STATE_PROCESSING) {
			state = STATE_ALLOCATED;
			if (listener != null)
				listener.processEvent(IPEvent.EV_HALTED, recoID, this);
			listener = null;
		}
	}

	public synchronized void recognize(ID id, Grammar[] grammars, InputProcessorListener l)
		throws ProcessorStateException {
		if (state != STATE_ALLOCATED)
			throw new ProcessorStateException("NoopDTMFBean State must be ALLOCATED");
		state = STATE_PROCESSING;
		listener = l;
		recoID = id;
	}

	public void setParams(ID id, Map newParams) {
		params.putAll(newParams);
	}

	public Map getParams(ID id) {
		// Returns a copy, so changes to the result do not reach the stored parameters.
		return new HashMap(params);
	}

	public void setParam(ID id, String name, Object value) {
		params.put(name, value);
	}

	public Object getParam(ID id, String name) {
		return params.get(name);
	}

	public int getState() {
		return state;
	}

	public int getMode() {
		return MODE_DTMF;
	}

	public void setCacheListener(CacheListener listener) {
	}

	public HashMap getData(int filter) {
		HashMap data = new HashMap();
		// state is used as an index into STATE_MSG, so it must be one of the STATE_ constants.
		data.put("dtmf.state", STATE_MSG[state]);
		return data;
	}
}
