/*
 * Carries the outcome of a recognition: the type code from IPEvent, a waveform handle, the array
 * of input results and an optional audit map. The public string constants are key prefixes of the
 * form name=, and the class itself does not use them. Constructors and setters only store what
 * they are given, so any field may stay null.
 */
package com.ibm.voice.server.ip;

import java.util.Map;

/**
 * Results from a recognition. Contains results as well as a handle to generated audio.
 */
public class IPEventResults
extends IPEvent {
	public static final String CPU_UTIL = "cpu-util=";
	public static final String EPAUDIO_FILE = "epaudio-file=";
	public static final String EPAUDIO_DURATION = "epaudio-duration=";
	public static final String EPAUDIO_BYTES = "epaudio-bytes=";
	public static final String START_TIME = "start-speech-time=";
	public static final String END_TIME = "end-speech-time=";
	public static final String FIRMUP_TIME = "firmup-speech-time=";


	public IPEventResults(int evType) {
		super(evType);
	}

	public IPEventResults(int evType, WaveformURI audioUri, InputResult[] results) {
		super(evType);
		setAudioUri(audioUri);
		setResults(results);
	}

	public IPEventResults(int evType, WaveformURI audioUri, InputResult[] results, Map audit) {
		super(evType);
		setAudioUri(audioUri);
		setResults(results);
		setAudit(audit);
	}

	public WaveformURI getWaveformURI() {
		return waveformUri;
	}

	public InputResult[] getResults() {
		return results;
	}

	@SuppressWarnings("rawtypes")
	public Map getAudit() {
		return audit;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString()).append("[audio=").append(waveformUri).append("][audit=").append(audit);
		// Distinguishes a null array from an empty one, and otherwise prints only results[0]
		// through that object's own toString.
		if (results == null) {
			sb.append("][results=").append(results);
		} else if (results.length  == 0) {
			sb.append("][results=").append("zero elements");
		} else {
			sb.append("][result.0=").append(results[0]);
		}
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Lists every result as score, input and grammar source instead of only the first; a null
	 * element in the array makes the getter calls throw NullPointerException.
	 */
	public String toStringShort() {
		StringBuffer sb = new StringBuffer(400);
		sb.append(super.toString());
		sb.append("[audio=").append(waveformUri);
		sb.append("][audit=").append(audit);
		if (results == null) {
			sb.append("][results=").append(results);
		} else {
			if (results.length == 0) {
				sb.append("][results=").append("zero elements");
			} else {
				for (int i=0; i< results.length; i++) {
					sb.append("][result.").append(i);
					sb.append("=score:").append(results[i].getConfidenceScore());
					sb.append(",input:").append(results[i].getInput());
					sb.append(",grammar:").append(results[i].getSourceURI()); 
				}
			}
		}
		sb.append(']');
		return sb.toString();
	}

	public void setAudioUri(WaveformURI wave) {
		waveformUri = wave;
	}

	protected void setResults(InputResult[] results) {
		this.results = results;
	}

	@SuppressWarnings("rawtypes")
	public void setAudit(Map audit) {
		this.audit = audit;
	}

	private WaveformURI waveformUri;
	private InputResult[] results;

	@SuppressWarnings("rawtypes")
	private Map audit = null;
}
