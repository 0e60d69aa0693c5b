/*
 * Parses vendor-specific parameter strings of the form "name=value;name=value" into an
 * insertion-ordered map and formats them back out. append drives parsing through parsePair, and
 * both toString forms read the map. The static helpers build a fresh instance from the
 * "vendor-specific-parameters" header to read a single flag or value, or build a single
 * "name=value" string.
 */
package com.ibm.voice.server.synth.impl;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

class VendorSpecificProperties
	{
	VendorSpecificProperties()
		{
		}

	VendorSpecificProperties(String val)
		{
		append(val);
		}

	/**
	 * Emits every stored pair in insertion order, joined by ';': pairs a=1, b=2 give "a=1;b=2",
	 * and an empty map gives "".
	 */
	public String toString()
		{
		StringBuffer buf = new StringBuffer();
		String keys[] = (String[]) pairs.keySet().toArray(new String[pairs.size()]);
		String key = null;
		String val = null;
		for (int i = 0; i < keys.length; i++)
			{
			key = keys[i];
			val = (String) pairs.get(keys[i]);
			buf.append(key);
			buf.append('=');
			buf.append(val != null ? val : "");
			if (i + 1 < keys.length)
				buf.append(VS_PAIR_DELIMITER);
			}
		return buf.toString();
		}

	/**
	 * params is a ';'-separated list of names, each written with its stored value or an empty
	 * value. With pairs a=1, b=2, params "b;c" gives "b=2;c=".
	 */
	public String toString(String params)
		{
		StringBuffer buf = new StringBuffer();
		if (params == null || params.length() == 0)
			{
			// Vendor-Specific parameters is an optional parameter,
			// if this is the case produce a string like above 
			// with no substitutions
			buf.append(toString());
			}
		else
			{
			String key = null;
			String val = null;
			StringTokenizer tok = new StringTokenizer(params, VS_DELIMITER);
			while (tok.hasMoreTokens())
				{
				key = tok.nextToken();
				val = (String) pairs.get(key);
				buf.append(key);
				buf.append('=');
				buf.append(val != null ? val : "");
				if (tok.hasMoreTokens())
					buf.append(VS_PAIR_DELIMITER);
				}
			}

		return buf.toString();
		}

	/**
	 * Returns null for null or empty input, or when any pair is malformed; pairs parsed before the
	 * bad one stay in the map. Returns this on success, so calls can be chained.
	 */
	VendorSpecificProperties append(String val)
		{
		String MN = "append";
		Object id = null;
		if (val == null || val.length() == 0)
			return null;

		try
			{
			// StringTokenizer drops empty tokens, so "a=1;;b=2" yields two pairs and a trailing
			// ';' is harmless.
			StringTokenizer tok = new StringTokenizer(val, VS_DELIMITER);
			while (tok.hasMoreTokens())
				{
				String pair = tok.nextToken();
				parsePair(pair);
				}
			}
		catch (IllegalArgumentException ie)
			{
			tracer.exception(id, CN, MN, ie);
			return null;
			}
		return this;
		}

	static final String createWordPronunciation(String phonemes)
		{
		StringBuffer buf = new StringBuffer();
		buf.append(WORD_PRONUNCIATION);
		buf.append('=');
		buf.append(phonemes);
		return buf.toString();
		}

	static final String getWordSpelling(HashMap headers)
		{
		// With no header, append gets null and adds nothing, so the lookup returns null.
		String vsstr = (String) headers.get("vendor-specific-parameters");
		VendorSpecificProperties vsp = new VendorSpecificProperties(vsstr);
		return (String) vsp.pairs.get(SAVE_WORD_SPELLING);
		}

	static final String createSegmentInfoUri(String uri)
		{
		StringBuffer buf = new StringBuffer();
		buf.append(SEGMENT_INFO_URI);
		buf.append('=');
		buf.append(uri);
		return buf.toString();
		}

	static final boolean getSaveSegmentInfo(HashMap headers)
		{
		String vsstr = (String) headers.get("vendor-specific-parameters");
		VendorSpecificProperties vsp = new VendorSpecificProperties(vsstr);
		String val = (String) vsp.pairs.get(SAVE_SEGMENT_INFO);
		// Only "true" in any letter case counts; a missing or other value gives false.
		return val != null ? val.equalsIgnoreCase("true") : false;
		}

	static final boolean getSessionAllocationEnabled(HashMap headers)
		{
		String vsstr = (String) headers.get("vendor-specific-parameters");
		VendorSpecificProperties vsp = new VendorSpecificProperties(vsstr);
		String val = (String) vsp.pairs.get(SESSION_ALLOCATION_ENABLED);
		return val != null ? val.equalsIgnoreCase("true") : false;
		}

	private void parsePair(String pair) throws IllegalArgumentException
		{
		String MN = "parsePair";
		Object id = null;
		try
			{
			// Splits on the first '=', so "k=a=b" stores k -> "a=b". A repeated name replaces the
			// earlier value.
			int idx = pair.indexOf('=');
			if (idx == -1)
				{
				String emsg = "Invalid vendor specific pair: " + pair;
				throw new IllegalArgumentException(emsg);
				}
			String name = pair.substring(0, idx);
			String val = pair.substring(idx + 1);
			pairs.put(name.trim(), val.trim());
			}
		catch (Exception e)
			{
			String emsg = "Invalid vendor specific pair: " + pair;
			throw new IllegalArgumentException(emsg);
			}
		}

	/**
	 * LinkedHashMap keeps the insertion order that the no-argument toString reproduces.
	 */
	private HashMap pairs = new LinkedHashMap();

	private final static String VS_DELIMITER = ";";
	private final static String VS_PAIR_DELIMITER = ";";

	static final String SAVE_WORD_SPELLING = "com.ibm.voice.server.Save-Word-Spelling";
	static final String WORD_PRONUNCIATION = "com.ibm.voice.server.Word-Pronunciation";
	static final String SAVE_SEGMENT_INFO = "com.ibm.voice.server.Save-Segment-Info";
	static final String SEGMENT_INFO_URI = "com.ibm.voice.server.Segment-Info-URI";

	static final String SESSION_ALLOCATION_ENABLED = "com.ibm.voice.server.Session-Allocation-Enabled";

	// Tracing and logging
	private final static String CN = "VendorSpecificProperties";
	private final static ITracer tracer = LogFactory.createTracer("IBM WVS", "IBM WVS Synth");
	private final static ILogger logger = LogFactory.createLogger("IBM WVS", "IBM WVS Synth", "Synth");
	}
