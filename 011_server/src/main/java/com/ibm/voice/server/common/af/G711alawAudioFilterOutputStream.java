package com.ibm.voice.server.common.af;

import java.io.OutputStream;

/**
 * A filter output stream that writes AU or WAVE data using the a-law filter.
 * Note: audio/x-alaw-basic is the a-law AU media type.
 */

public class G711alawAudioFilterOutputStream extends G711OutputStream {


	public G711alawAudioFilterOutputStream(OutputStream out, String mediaType) {
		super(out, mediaType, 6);		
	}
}
