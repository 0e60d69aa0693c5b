/*
 * Reads audio as mu-law (filter code 7), skipping AU or WAV headers and converting a-law data when
 * needed.
 */
package com.ibm.voice.server.common.af;

import java.io.InputStream;

public final class G711ulawAudioFilterInputStream extends G711InputStream {
	
	public G711ulawAudioFilterInputStream(InputStream in, String mediaType) {
		super(in, mediaType, 7);
	}
}
