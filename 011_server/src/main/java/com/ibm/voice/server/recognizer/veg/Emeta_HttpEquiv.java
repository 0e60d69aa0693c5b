/*
 * A meta that sets http-equiv rather than name, printing as http-equiv Expires with content 0.
 */
package com.ibm.voice.server.recognizer.veg;

final class Emeta_HttpEquiv extends Emeta {

	/*
	 * <meta http-equiv="Expires" content="0"/>
	 */

	private static final String EXPIRES = "Expires";
	private static final String CONTENT_VALUE = "0";
	
	Emeta_HttpEquiv() {
		super();
		this.http_eq = EXPIRES;
		this.content = CONTENT_VALUE;
	}
}
