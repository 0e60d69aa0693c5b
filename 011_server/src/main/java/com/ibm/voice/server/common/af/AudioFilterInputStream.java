package com.ibm.voice.server.common.af;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Base input stream filter for audio data of a given media type.
 * The media type is accepted here so subclasses can decide how to
 * handle AU (audio/basic, audio/x-alaw-basic) or WAV headers.
 */
public class AudioFilterInputStream extends FilterInputStream implements AudioMedia {

	protected AudioFilterInputStream(InputStream in, String mediaType) {
		super(in);
	}
	
	
	
}
