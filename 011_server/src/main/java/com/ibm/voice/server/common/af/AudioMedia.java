/*
 * Media type strings that the G.711 streams compare with ==, so callers should pass these exact
 * constants.
 */
package com.ibm.voice.server.common.af;

public interface AudioMedia {

	public static final String MEDIA_AUDIO_BASIC = "audio/basic";
	public static final String MEDIA_AUDIO_BASICX = "audio/x-alaw-basic";
	public static final String MEDIA_AUDIO_WAV = "audio/x-wav";
}
