/*
 * Keeps the four prosody parameters from each request, grouped per target voice, and later turns
 * each voice's group into one SETPARAMS message. saveDelta must run before getUpdateMessages has
 * anything to send.
 */
package com.ibm.voice.server.synth.impl;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects per-voice prosody parameter changes
 * to be sent to the TTS Beans.
 */
class SessionDelta implements Serializable
{
	/**
	 * Values must be Strings; keys not listed in DHs are dropped.
	 */
	synchronized void saveDelta(String tvoice,HashMap params)
	{
		String _key = null , _val = null;
		Iterator it = params.keySet().iterator();
		while(it.hasNext())
		{
			_key = (String)it.next();
			_val = (String)params.get(_key);
			if(DHs.indexOf(_key) != -1)
				addDelta(tvoice,_key,_val);
		}
	}
	
	/**
	 * The map is created on first use, so getUpdateMessages returns null until a prosody key has
	 * been saved.
	 */
	private void addDelta(String tvoice,String header,String value)
	{
		if(deltas == null)
			deltas = new LinkedHashMap();
		Delta _delta = (Delta)deltas.get(tvoice);
		if(_delta == null)
		{
			_delta = new Delta(tvoice);
			_delta.put(header,value);
			deltas.put(tvoice,_delta);
		}
		else
			_delta.put(header,value);
	}
	
	/**
	 * Returns one slot per voice in first-saved order; a slot is null when building that voice's
	 * message threw IOException. The saved deltas are kept after the messages are built.
	 */
	synchronized OutputMessage[] getUpdateMessages(ID id,SessionProperties sp)
	{
		final String MN = "getUpdateMessages";
		tracer.entry(id,CN,MN);
		OutputMessage[] msg = null;
		
		if(deltas != null)
		{
			msg = new OutputMessage[deltas.size()];
			int idx = 0;
			Iterator it = deltas.entrySet().iterator();
			while(it.hasNext())
			{
				Map.Entry entry = (Map.Entry)it.next();
				Delta delta = (Delta)entry.getValue();
				try
				{
					msg[idx] = OutputMessage.SETPARAMS(id,delta.targetVoice,sp,delta);
				}
				catch(IOException e)
				{
					tracer.exception(id,CN,MN,e);
					msg[idx] = null;
				}
				idx++;
			}
		}
		tracer.exit(id,CN,MN);
		return msg;
	}

	private HashMap deltas;
	
	/**
	 * Parameter changes for one voice, remembered with that voice so the message can name it.
	 */
	class Delta extends LinkedHashMap
	{
		Delta(String targetVoice) 
		{
			this.targetVoice = targetVoice;
		}
		private String targetVoice;
	}
	
	/**
	 * Headers that saveDelta keeps.
	 */
	private static final ArrayList DHs = new ArrayList();
	static
	{
		DHs.add("prosody-pitch");
		DHs.add("prosody-range");
		DHs.add("prosody-rate");
		DHs.add("prosody-volume");
	}
	
	private static final String CN = "SessionDelta";
	private static final ITracer tracer  = 
		LogFactory.createTracer(RAS.GROUP,RAS.COMP_NAME);
	private static final ILogger logger  = 
		LogFactory.createLogger(RAS.GROUP,RAS.COMP_NAME,RAS.COMP_SHORT_NAME);

}
