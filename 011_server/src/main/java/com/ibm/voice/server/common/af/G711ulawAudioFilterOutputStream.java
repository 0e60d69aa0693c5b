/*
 * Writes audio as mu-law (filter code 7), passing WAV headers through and converting a-law data
 * when needed.
 */
package com.ibm.voice.server.common.af;

import java.io.OutputStream;

public class G711ulawAudioFilterOutputStream extends G711OutputStream {
	public G711ulawAudioFilterOutputStream(OutputStream out, String mediaType) {
		super(out, mediaType, 7);		
	}
}
