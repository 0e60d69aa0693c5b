/*
 * Holds one request's validated parameters and answers other keys from the session defaults for
 * the request's voice.
 */
package com.ibm.voice.server.synth.impl;

import com.ibm.voice.server.synth.SynthesizerError;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class RequestProperties 
	extends LinkedHashMap implements Serializable
{
	public RequestProperties(String voice,HashMap params,SessionProperties defaults) 
		throws SynthesizerError
	{
		this(defaults);
		// The one-argument constructor leaves voice null, and get then passes null to
		// defaults.get.
		this.voice = voice;
		if( params != null && params.size() > 0 )
			validate(params);
	}

	public RequestProperties(SessionProperties defaults) 
	{
		super();
		this.defaults = defaults;
	}

	/**
	 * Keys set on the request win; with no defaults, unset keys give null.
	 */
	@Override
	public Object get(Object k)
	{
		if( super.containsKey(k) )
			return super.get(k);
		else
			if( defaults != null )
				return defaults.get(voice,k);
			else
				return null;
	}

	public void setDefaults(SessionProperties defaults)
	{
		this.defaults = defaults;
	}

	/**
	 * Each value goes through defaults.validate, so defaults must be non-null here. A null result
	 * throws on that entry, leaving earlier entries already stored.
	 */
	private void validate(HashMap params) 
		throws SynthesizerError
	{
		Iterator it = params.keySet().iterator();
		String k = null,v = null;
		Object obj = null;
		while( it.hasNext() )
		{
			k = (String)it.next();
			v = (String)params.get(k);
			obj = defaults.validate(k, v);
			if( obj == null )
			{
				String emsg = "Invalid parameter value: "+k+", "+v;
				throw new SynthesizerError
					(SynthesizerError.ILLEGAL_PARAM_VALUE,emsg);
			}
			put(k,obj);
		}
	}


	protected String voice;
	protected SessionProperties defaults;

}
