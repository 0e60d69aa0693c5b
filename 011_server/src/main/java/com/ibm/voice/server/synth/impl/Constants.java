/*
 * Declares the synthesizer's configuration key names as string constants, built from a common
 * prefix so that implementing code can name keys without repeating dotted paths. The MRCP keys add
 * a mrcp segment. None of these keys contains a voice name, unlike the per-voice keys Config
 * builds.
 */
package com.ibm.voice.server.synth.impl;

public interface Constants {

  public static final String BASE_PROP = "com.ibm.voice.server.synth.";
  public static final String BASE_MRCP_PROP = BASE_PROP+"mrcp.";

  public static final String SYNTH_POOL_SIZE = BASE_PROP + "pool-size";
  public static final String SYNTH_BASE_PORT = BASE_PROP + "base-port";

  // MRCP/SSML specific properties  
  public static final String SYNTH_LANG = BASE_MRCP_PROP + "speech-language";
  public static final String SYNTH_VOICE_GENDER = BASE_MRCP_PROP + "voice-gender";
  public static final String SYNTH_VOICE_AGE = BASE_MRCP_PROP + "voice-age";
  public static final String SYNTH_VOICE_VARIANT = BASE_MRCP_PROP + "voice-variant";
  public static final String SYNTH_VOICE_CATEGORY = BASE_MRCP_PROP + "voice-category";
  public static final String SYNTH_PROSODY_PITCH = BASE_MRCP_PROP + "prosody-pitch";
  public static final String SYNTH_PROSODY_RANGE = BASE_MRCP_PROP + "prosody-range";
  public static final String SYNTH_PROSODY_RATE = BASE_MRCP_PROP + "prosody-rate";
  public static final String SYNTH_PROSODY_VOLUME = BASE_MRCP_PROP + "prosody-volume";

  // synthesizer properties
  public static final String SYNTH_CACHE_SIZE = "com.ibm.voice.server.synth.engine.cache-size";

  /**
   * Spelled out in full rather than built from BASE_PROP. Both cache keys equal BASE_PROP followed
   * by "engine." and the key name.
   */
  public static final String SYNTH_CACHE_PERSISTENT = "com.ibm.voice.server.synth.engine.cache-persistent";
}
