/*
 * Turns verifier request headers, read through the Descriptor base's get(), into typed settings
 * and exports them as a Hashtable. validate() parses the two timeouts as longs and three flags as
 * case-insensitive true/false. It stores each good value in a private field and gathers every bad
 * one into a single VerifierArgumentException with code 404. The typed getters and hashtable()
 * report those fields, so they show defaults until validate() has run.
 */
package com.ibm.voice.server.verifier;

import java.util.Hashtable;
import java.util.Map;

/**
 * Describes various properties of the Verifier.
 */

public class VerifyDescriptor extends Descriptor {

	public VerifyDescriptor(Map mrcphdrs, Map defaults) throws VerifierArgumentException {
		super(mrcphdrs, defaults);
	}

	/**
	 * @return The value of the "no-input-timeout" header.
	 */
	public long getNoInputTimeout() {
		return noInputTimeout;
	}

	/**
	 * @return Whether speech audio captured during verification is saved.
	 */
	public boolean getSaveWaveform() {
		return saveWaveform;
	}

	/**
	 * @return The URI to save the waveform in.
	 */
	public String getInputWaveformUri() {
		return get("input-waveform-uri");
	}

	/**
	 * @return The value of the "ver-buffer-utterance" header.
	 */
	public boolean getVerBufferUtterance() {
		return verBufferUtterance;
	}

	/**
	 * @return The value of the "start-input-timers" header.
	 */
	public boolean getStartInputTimers() {
		return startInputTimers;
	}

	/**
	 * @return The value of the "new-audio-channel" header.
	 */
	public String getNewAudioChannel() {
		return get("new-audio-channel");
	}

	/**
	 * @return The value of the "speech-complete-timeout" header.
	 */
	public long getSpeechCompleteTimeout() {
		return speechCompleteTimeout;
	}

	/**
	 * Collects all invalid headers before throwing, so a caller sees every bad value at once. For
	 * example, "no-input-timeout: abc" and "save-waveform: yes" both land in one exception, and
	 * each of those fields keeps its default.
	 */
	void validate() throws VerifierArgumentException {
		VerifierArgumentException vae = null;

		String optional = "no-input-timeout";
		String val = get(optional);
		if (val != null) {
			try {
				noInputTimeout = Long.parseLong(val);
			} catch (NumberFormatException nfe) {
				if (vae == null)
					vae = new VerifierArgumentException(404);
				vae.putHeader(optional, val);
			}
		}

		optional = "save-waveform";
		val = get(optional);
		if (val != null) {
			// Only "true" or "false" in any case are accepted; values such as "1" or "yes" are
			// reported as errors.
			if (val.equalsIgnoreCase("true"))
				saveWaveform = true;
			else if (val.equalsIgnoreCase("false"))
				saveWaveform = false;
			else {
				if (vae == null)
					vae = new VerifierArgumentException(404);
				vae.putHeader(optional, val);
			}
		}

		optional = "ver-buffer-utterance";
		val = get(optional);
		if (val != null) {
			if (val.equalsIgnoreCase("true"))
				verBufferUtterance = true;
			else if (val.equalsIgnoreCase("false"))
				verBufferUtterance = false;
			else {
				if (vae == null)
					vae = new VerifierArgumentException(404);
				vae.putHeader(optional, val);
			}
		}

		optional = "start-input-timers";
		val = get(optional);
		if (val != null) {
			if (val.equalsIgnoreCase("true"))
				startInputTimers = true;
			else if (val.equalsIgnoreCase("false"))
				startInputTimers = false;
			else {
				if (vae == null)
					vae = new VerifierArgumentException(404);
				vae.putHeader(optional, val);
			}
		}

		optional = "speech-complete-timeout";
		val = get(optional);
		if (val != null) {
			try {
				speechCompleteTimeout = Long.parseLong(val);
			} catch (NumberFormatException nfe) {
				if (vae == null)
					vae = new VerifierArgumentException(404);
				vae.putHeader(optional, val);
			}
		}

		// Valid headers have already been stored in their fields by this point, even when an
		// exception is thrown.
		if (vae != null)
			throw vae;
	}

	public Hashtable hashtable() {
		Hashtable hash = new Hashtable();
		// A timeout holds Long.MAX_VALUE here when its header was absent or unparsable.
		hash.put("no-input-timeout", new Long(noInputTimeout));
		hash.put("save-waveform", saveWaveform ? Boolean.TRUE : Boolean.FALSE);
		// The URI is read straight from the header map and is left out when absent, while every
		// other key is always present.
		if (getInputWaveformUri() != null)
			hash.put("input-waveform-uri", getInputWaveformUri());
		hash.put("ver-buffer-utterance", verBufferUtterance ? Boolean.TRUE : Boolean.FALSE);
		hash.put("start-input-timers", startInputTimers ? Boolean.TRUE : Boolean.FALSE);
		hash.put("speech-complete-timeout", new Long(speechCompleteTimeout));
		return hash;
	}

	private boolean saveWaveform = false, verBufferUtterance = false, startInputTimers = false;
	private long noInputTimeout = Long.MAX_VALUE, speechCompleteTimeout = Long.MAX_VALUE;
}
