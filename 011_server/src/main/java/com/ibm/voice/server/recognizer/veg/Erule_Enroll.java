package com.ibm.voice.server.recognizer.veg;

final class Erule_Enroll extends Erule {

	/*
	 * Enroll rule <rule id="enroll" scope="public"> 
	 */

	private static final String ENROLL = "enroll";

	/**
	 * The name fallback still gives rule, since the part after '_' is cut.
	 */
	Erule_Enroll() {
		super();
		this.id = ENROLL;
	}
}
