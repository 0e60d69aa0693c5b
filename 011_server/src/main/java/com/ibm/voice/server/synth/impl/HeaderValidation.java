/*
 * Holds lists of MRCP header names and checks request parameters against them by exact,
 * case-sensitive match, since ArrayList.indexOf compares with equals. GET and SET names are
 * accepted when they appear in MRCP_GET_SET_HEADERS. SPEAK parameter maps are checked key by key
 * against MRCP_SPEAK_HEADERS, and every rejected key is reported in a single error. All lists are
 * filled once, in the static initializer, when the class loads.
 */
package com.ibm.voice.server.synth.impl;

import com.ibm.voice.server.common.message.mrcp.MRCPConstants;
import com.ibm.voice.server.synth.SynthesizerError;

import java.util.ArrayList;
import java.util.HashMap;

public class HeaderValidation implements MRCPConstants
{	static boolean validGetParam(String param)
	{
		return MRCP_GET_SET_HEADERS.indexOf(param) != -1;
	}

	/**
	 * Uses the same list as validGetParam, so any name accepted for GET is also accepted for SET.
	 */
	static boolean validSetParam(String key)
	{
		return MRCP_GET_SET_HEADERS.indexOf(key) != -1;
	}

	/**
	 * A null map passes. Otherwise every key missing from MRCP_SPEAK_HEADERS goes into one 403
	 * SynthesizerError, as a header with an empty value, so the caller sees all rejected names at
	 * once. For example, keys speaker-profile and voice-name give one error that lists only
	 * speaker-profile.
	 */
	static void validateSpeakParams(HashMap params) throws SynthesizerError
	{	String emsg;
		SynthesizerError err = null;

		if (params != null)
		{	String k[] = (String[]) params.keySet().toArray(new String[params.size()]);

			for (int i=0;i<k.length;i++)
			{	if (MRCP_SPEAK_HEADERS.indexOf(k[i]) == -1)
				{	if (err == null)
					{	emsg = "Unsupported parameter for SPEAK request";
						err = new SynthesizerError(403,emsg);
					}

					err.addHeader(k[i],"");
				}
			}
		}
		
		if (err != null) throw err;
	}

	static final ArrayList MRCP_OPTIONAL_HEADERS = new ArrayList();
	static final ArrayList MRCP_GENERIC_HEADERS;
	static final ArrayList MRCP_GET_SET_HEADERS;
	static final ArrayList MRCP_UNSUPPORTED_GET_SET_HEADERS;
	static final ArrayList MRCP_SPEAK_HEADERS;
	static final ArrayList MRCP_UNSUPPORTED_SPEAK_HEADERS;
	static final ArrayList MRCP_STOP_HEADERS;

	/**
	 * MRCP_GENERIC_HEADERS must be filled before MRCP_SPEAK_HEADERS and MRCP_STOP_HEADERS are
	 * created, because both start as copies of it and would otherwise lack the generic names.
	 */
	static
	{	MRCP_OPTIONAL_HEADERS.add("speaker-profile");
		
		MRCP_GENERIC_HEADERS = new ArrayList();
		MRCP_GENERIC_HEADERS.add("active-request-id-list");
		MRCP_GENERIC_HEADERS.add("proxy-sync-id");
		MRCP_GENERIC_HEADERS.add("content-id");
		MRCP_GENERIC_HEADERS.add("content-type");
		MRCP_GENERIC_HEADERS.add("content-length");
		MRCP_GENERIC_HEADERS.add("content-base");
		MRCP_GENERIC_HEADERS.add("content-location");
		MRCP_GENERIC_HEADERS.add("content-encoding");
		MRCP_GENERIC_HEADERS.add("cache-control");
		MRCP_GENERIC_HEADERS.add("logging-tag");		
		
		MRCP_GET_SET_HEADERS = new ArrayList();
		MRCP_GET_SET_HEADERS.add("speech-language");
		MRCP_GET_SET_HEADERS.add("voice-name");
		MRCP_GET_SET_HEADERS.add("voice-gender");
		MRCP_GET_SET_HEADERS.add("voice-age");
		MRCP_GET_SET_HEADERS.add("voice-variant");
		MRCP_GET_SET_HEADERS.add("prosody-pitch");
		MRCP_GET_SET_HEADERS.add("prosody-range");
		MRCP_GET_SET_HEADERS.add("prosody-rate");
		MRCP_GET_SET_HEADERS.add("prosody-volume");
		MRCP_GET_SET_HEADERS.add("vendor-specific-parameters");
		MRCP_GET_SET_HEADERS.add("fetch-hint");
		MRCP_GET_SET_HEADERS.add("fetch-timeout");
		MRCP_GET_SET_HEADERS.add("audio-fetch-hint");
		MRCP_GET_SET_HEADERS.add("cache-control");
		MRCP_GET_SET_HEADERS.add("logging-tag");		
		
		MRCP_UNSUPPORTED_GET_SET_HEADERS = new ArrayList();
		MRCP_UNSUPPORTED_GET_SET_HEADERS.add("prosody-contour");
		MRCP_UNSUPPORTED_GET_SET_HEADERS.add("prosody-duration");
		MRCP_UNSUPPORTED_GET_SET_HEADERS.add("speaker-profile");
		MRCP_UNSUPPORTED_GET_SET_HEADERS.add("failed-uri");
		MRCP_UNSUPPORTED_GET_SET_HEADERS.add("failed-uri-cause");		

		// The list starts with every generic name, so logging-tag ends up in it twice; only
		// membership through indexOf is tested, so the repeat changes no result.
		MRCP_SPEAK_HEADERS = new ArrayList(MRCP_GENERIC_HEADERS);
		MRCP_SPEAK_HEADERS.add("jump-target");
		MRCP_SPEAK_HEADERS.add("logging-tag");
		MRCP_SPEAK_HEADERS.add("kill-on-barge-in");
		MRCP_SPEAK_HEADERS.add("voice-name");
		MRCP_SPEAK_HEADERS.add("voice-gender");
		MRCP_SPEAK_HEADERS.add("voice-age");
		MRCP_SPEAK_HEADERS.add("voice-variant");
		MRCP_SPEAK_HEADERS.add("prosody-pitch");
		MRCP_SPEAK_HEADERS.add("prosody-range");
		MRCP_SPEAK_HEADERS.add("prosody-rate");
		MRCP_SPEAK_HEADERS.add("prosody-volume");
		MRCP_SPEAK_HEADERS.add("speech-language");
		MRCP_SPEAK_HEADERS.add("fetch-hint");
		MRCP_SPEAK_HEADERS.add("fetch-timeout");
		MRCP_SPEAK_HEADERS.add("audio-fetch-hint");
		MRCP_SPEAK_HEADERS.add("failed-uri");	
		MRCP_SPEAK_HEADERS.add("failed-uri-cause");		
		
		MRCP_UNSUPPORTED_SPEAK_HEADERS = new ArrayList();
		MRCP_UNSUPPORTED_SPEAK_HEADERS.add("prosody-contour");
		MRCP_UNSUPPORTED_SPEAK_HEADERS.add("prosody-duration");
		MRCP_UNSUPPORTED_SPEAK_HEADERS.add("speaker-profile");		
		MRCP_UNSUPPORTED_SPEAK_HEADERS.add("speak-length");		
		
		// STOP accepts exactly the generic headers and nothing else.
		MRCP_STOP_HEADERS = new ArrayList(MRCP_GENERIC_HEADERS);				
	}	
}
