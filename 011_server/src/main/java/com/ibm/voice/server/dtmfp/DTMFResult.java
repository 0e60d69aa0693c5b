/*
 * Holds the outcome of one DTMF input for InputResult. Package code sets the keys, the
 * interpretation script and the source grammar URI, while mode and confidence score stay fixed at
 * 1.
 */
package com.ibm.voice.server.dtmfp;

import com.ibm.voice.server.ip.InputResult;

// This class is used to contain the result of a DTMF input.
class DTMFResult implements InputResult {

	private String keys = null; // user input from dtmf (e.g. "1 2 # 3 4")
	private String script = null;
	private String gramURI = null;
	/**
	 * Neither this field nor mode has a setter, so every result reports mode 1 and score 1.0.
	 */
	private float confidenceScore = 1;
	private int mode = 1;

	
	public String getInput() {
		return this.keys;
	}
	
	void setInput(String input) {
		this.keys = input;
	}

	
	public String getInterpretation() {
		return this.script;
	}
	
	void setInterpretation(String aScript) {
		this.script = aScript;
	}
	
	
	public float getConfidenceScore() {
		return this.confidenceScore;
	}
	
	
	public int getMode() {
		return this.mode;
	}

	
	public String getSourceURI() {
		return this.gramURI;
	}
	
	void setSourceURI(String aSrc) {
		this.gramURI = aSrc;
	}

	
	/**
	 * Example: no URI, keys "1 2" and no script give "Mode=1;Score=1.0;Uri=null;Keys=1
	 * 2;Script=null;".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Mode=".intern());
		sb.append(String.valueOf(mode));
		sb.append(";".intern());
		sb.append("Score=".intern());
		sb.append(String.valueOf(confidenceScore));
		sb.append(";".intern());
		sb.append("Uri=".intern());
		if (gramURI != null) {
			sb.append(gramURI);
		} else {
			sb.append("null");
		}
		sb.append(";".intern());
		sb.append("Keys=".intern());
		if (keys != null) {
			sb.append(keys);
		} else {
			sb.append("null");
		}
		sb.append(";".intern());
		sb.append("Script=".intern());
		if (script != null) {
			sb.append(script);
		} else {
			sb.append("null");
		}
		sb.append(";".intern());
		return sb.toString();
	}
}
