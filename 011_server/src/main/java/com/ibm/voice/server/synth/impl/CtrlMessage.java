/*
 * Base for synthesizer control messages, each carrying a request ID and a numeric type that also
 * indexes TYPES, the method names used on the wire, so a parsed name maps to its type through
 * TYPES.indexOf. The same object also serves as a stop signal between threads, with one calling
 * stop() and another blocking in waitForStop().
 */
package com.ibm.voice.server.synth.impl;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.comm.Message;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;

abstract class CtrlMessage implements Message,Serializable
{
	CtrlMessage(ID id,int type)
	{	this.id = id;
		this.type = type;		
	}	
	
	protected CtrlMessage()
	{
	}
	
	final ID getID()
	{	return id;
	}
	
	final String getSID()
	{	return id != null ? id.getSession() : null;
	}
	
	/**
	 * Gives -1 when the message has no ID.
	 */
	final long getRID()
	{	return id != null ? (long) id.getRequest() : -1;
	}

	final int getType()
	{	return type;
	}
	
	public final boolean saveID()
	{	return saveID;
	}
	
	public ByteBuffer toBuffer()
	{	return null;
	}	
	
	public synchronized void stop()
	{	stopped = true;
		notifyAll();
	}
	
	/**
	 * Waits once, for up to to milliseconds (0 waits without limit, as with Object.wait), and
	 * returns the flag as it stands; false means a timeout or an interruption came first.
	 */
	public synchronized boolean waitForStop(long to)
	{	if (!stopped)
		{	try 
			{	wait(to);
			} 
			catch (InterruptedException ie) {}
		}

		return stopped;
	}
	
	protected int 		type = -1;
	protected boolean	saveID = false;
	protected ID		id;
	protected boolean 	stopped = false;
	
	static final int MESSAGE_INVALID 			= -1;
	static final int MESSAGE_INIT 				=  0;
	static final int MESSAGE_LOAD_LEXICON 		=  1;
	static final int MESSAGE_SET_PARAMS 		=  2;
	static final int MESSAGE_GET_PHONEMES 		=  3;
	static final int MESSAGE_TRACE_LEVEL 		=  4;
	static final int MESSAGE_SPEAK 				=  5;
	static final int MESSAGE_STOP 				=  6;
	static final int MESSAGE_SHUTDOWN 			=  7;
	static final int MESSAGE_RESET				=  8;
	static final int MESSAGE_SPEAK_COMPLETE 	=  9;
	static final int MESSAGE_SPEECH_MARKER 		= 10;
	static final int MESSAGE_RESP				= 11;
	
	// method names on the wire, indexed by message type
	protected static final ArrayList TYPES = new ArrayList();

	/**
	 * ArrayList.add(index, value) inserts at that position, so entries must be added in ascending
	 * type order; an index beyond the current size throws when the class loads.
	 */
	static 
	{	TYPES.add(MESSAGE_INIT,"initialize");
		TYPES.add(MESSAGE_LOAD_LEXICON,"load-lexicon");
		TYPES.add(MESSAGE_SET_PARAMS,"set-params");
		TYPES.add(MESSAGE_GET_PHONEMES,"get-phonemes");
		TYPES.add(MESSAGE_TRACE_LEVEL,"trace-level");
		TYPES.add(MESSAGE_SPEAK,"speak");
		TYPES.add(MESSAGE_STOP,"stop");
		TYPES.add(MESSAGE_SHUTDOWN,"shutdown");
		TYPES.add(MESSAGE_RESET,"reset");	
		TYPES.add(MESSAGE_SPEAK_COMPLETE,"speak-complete");
		TYPES.add(MESSAGE_SPEECH_MARKER,"speech-marker");
		TYPES.add(MESSAGE_RESP,"response");							
	}	
	
}
