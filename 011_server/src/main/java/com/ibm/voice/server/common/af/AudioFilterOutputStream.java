/*
 * Passes bytes straight to the wrapped stream; the media type argument is accepted but unused
 * here.
 */
package com.ibm.voice.server.common.af;

import java.io.FilterOutputStream;
import java.io.OutputStream;

public class AudioFilterOutputStream extends FilterOutputStream implements AudioMedia {

	protected  AudioFilterOutputStream(OutputStream out, String mediaType) {
		super(out);
	}

}
