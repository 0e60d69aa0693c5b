/*
 * Represents one event from the input processor as an integer type code, which toString turns into
 * a readable name through a table indexed by that code. Subclasses fix the type through the
 * constructor and add their own payload, while three shared instances cover events that carry
 * none.
 */
package com.ibm.voice.server.ip;

import java.io.Serializable;

public class IPEvent implements Serializable {
	public static final int EVTYPE_INPUT_STARTED = 0;
	public static final int EVTYPE_MATCH = 1;
	public static final int EVTYPE_NO_MATCH = 2;
	public static final int EVTYPE_NO_INPUT_TIMEOUT = 3;
	public static final int EVTYPE_RECOGNTION_TIMEOUT = 4;
	public static final int EVTYPE_GRAM_LOAD_ERROR = 5;
	public static final int EVTYPE_GRAM_COMP_ERROR = 6;
	public static final int EVTYPE_ERROR_GENERIC = 7;
	public static final int EVTYPE_SPCH_TOO_EARLY = 8;
	public static final int EVTYPE_TOO_MUCH_SPCH_TIMEOUT = 9;
	public static final int EVTYPE_URI_FAILURE = 10;
	public static final int EVTYPE_LANGUAGE_UNSUPPORTED = 11;
	public static final int EVTYPE_HALTED = 12;
	public static final int EVTYPE_RECOGNIZED_WORDS = 13;
	public static final int EVTYPE_VEG_PRONUNCIATIONS = 14;

	/**
	 * Indexed directly by the EVTYPE_ codes, so entry order must stay aligned with the constants:
	 * EVTYPE_HALTED (12) maps to "halted" and EVTYPE_VEG_PRONUNCIATIONS (14) to "enrollment".
	 */
	private static final String EVSTR[] = {
		"input-started",
			"match",
			"nomatch",
			"noinput",
			"recognition-timeout",
			"grammar-load-error",
			"grammar-comp-error",
			"error-generic",
			"speech-too-early",
			"too-much-speech",
			"uri-failure",
			"language-unsupported",
			"halted",
			"recognized-words",
			"enrollment"
	};

	public IPEvent(int evType) {
		setType(evType);
	}

	public final int getEvType() {
		return (evType);
	}

	protected void setType(int evType) {
		this.evType = evType;
	}

	@Override
	public String toString() {
		// A type below 0 or above 14 has no table entry, so this lookup throws
		// ArrayIndexOutOfBoundsException.
		return new StringBuffer("IPEvent [").append(EVSTR[evType]).append(']').toString();
	}

	private int evType;
	public static final IPEvent EV_INPUT_STARTED = new IPEvent(IPEvent.EVTYPE_INPUT_STARTED);
	public static final IPEvent EV_NO_INPUT = new IPEvent(IPEvent.EVTYPE_NO_INPUT_TIMEOUT);
	public static final IPEvent EV_HALTED = new IPEvent(IPEvent.EVTYPE_HALTED);
}
