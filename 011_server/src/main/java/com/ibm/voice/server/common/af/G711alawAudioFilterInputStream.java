/*
 * Reads audio as a-law (filter code 6), skipping AU or WAV headers and converting mu-law data.
 */
package com.ibm.voice.server.common.af;

import java.io.InputStream;

public final class G711alawAudioFilterInputStream extends G711InputStream {
	public G711alawAudioFilterInputStream(InputStream in, String mediaType) {
		super(in, mediaType, 6);
	}
}
