/*
 * Holds one speaker-verification response: an integer status code, an insertion-ordered header map
 * and an optional byte body. Each VerifierBase request method creates one, copies the channel
 * identifier into it, and overwrites the status or adds headers when an exception is caught.
 */
package com.ibm.voice.server.verifier;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This assembles the data of a speaker verification response.
 * <p>
 * This returned data include:
 * <ul>
 * <li>An integer representing the status response
 * <li>The keys and values of the headers.
 * <li>The body of the return value.
 * </ul>
 */
public class VerifierResult implements Serializable {
	private int status;
	private Map headers;
	private byte [] data;

	public VerifierResult(int status) {
		this.status = status;
	}

	public byte [] getData() {
		return data;
	}	

	public void setData(byte [] data) {
		this.data = data;
	}	

	public void setStatusCode(int status) {
		this.status = status;
	}

	public int getStatusCode() {
		return status;
	}

	public Map getHeaders() {
		return headers;
	}

	public void setHeaders(Map headers) {
		// A null or empty map is ignored, so the headers field stays null until something is
		// stored. Keys already present are overwritten.
		if (headers == null || headers.size() == 0)
			return;
		if (this.headers == null) {
			this.headers = new LinkedHashMap();
		}
		String keys[] = (String[]) headers.keySet().toArray(new String[headers.size()]);
		for (int i = 0; i < keys.length; i++) {
			this.headers.put(keys[i], headers.get(keys[i]));
		}
	}

	public void setHeader(String header, String val) {
		if (headers == null)
			headers = new LinkedHashMap();
		// A null value is stored as a single space instead.
		headers.put(header, (val != null) ? val : " ");
	}

	void setCompletionCause(int cause) {
		// The cause indexes MRCP.VER_CCAUSES; VerifierBase passes 6 when the session is in the
		// wrong state.
		setHeader("completion-cause", MRCP.VER_CCAUSES[cause]);
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		// Example: status 200 with one header channel-identifier=c1 gives "sc=200[
		// channel-identifier=c1 ]".
		buf.append("sc=".intern()).append(status);
		if (headers != null) {
			buf.append('[');
			String keys[] = (String[]) headers.keySet().toArray(new String[headers.size()]);
			for (int i = 0; i < keys.length; i++) {
				String k = keys[i];
				String v = (String) headers.get(k);
				buf.append(' ').append(k).append('=').append(v).append(' ');
			}
			buf.append(']');
		}
		return buf.toString();
	}

	void setChannel(Map headers) {
		// Only copies the request's channel-identifier; if that key is absent, no header is added.
		String chid = (String) headers.get("channel-identifier");
		if (chid != null) {
			setHeader("channel-identifier", chid);
		}		
	}
}
