/*
 * A meta named chksum whose content setChecksum later replaces with the encoded grammar size.
 */
package com.ibm.voice.server.recognizer.veg;

final class Emeta_Checksum extends Emeta {
	
	/*
	 * <meta name="chksum" content="<encoded grammar size>">
	 */
	private static final String BLANKCHECKSUM = "3030303030303030";
	static final String CHECKSUM = "chksum";

	Emeta_Checksum() {
		super();
		this.name = CHECKSUM;
		this.content = BLANKCHECKSUM;
	}
}
