/*
 * Parses control messages arriving from the synthesizer into typed objects and renders them back
 * as text. parse() reads the start line up to the first newline and takes from it the method, the
 * body length and optional request and session IDs. It then reads exactly that many body bytes as
 * UTF-8 and passes them to the constructor, which maps the method to a type through TYPES and
 * splits the body into header lines. Known headers fill fields, the rest go into the headers map,
 * and toString and getException read both back.
 */
package com.ibm.voice.server.synth.impl;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.comm.Message;
import com.ibm.voice.server.common.comm.MessageException;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.common.message.mrcp.MRCPConstants;
import com.ibm.voice.server.synth.SynthesizerError;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Control message received from the synthesizer: a start line
 * "method content-length [request-id [session-id]]" followed by headers.
 */
class InputMessage extends CtrlMessage implements MRCPConstants
{
	static Message parse(ByteBuffer bb) throws MessageException
	{	String MN = "parse";

		String rcv_msg = null;
		int content_length = -1;
		String _msg = null;
		String method;
		long requestId;
		String sid;
		ID id = null;
		InputMessage msg = null;
		// check if we got enough data to parse the first row
		StringBuffer start_line = new StringBuffer();
		boolean eol = false;
		// Bytes are copied one per char, so only ASCII text in the start line is meaningful; a
		// trailing '\r' is kept here but dropped later, as StringTokenizer splits on it by
		// default.
		while(!eol && bb.hasRemaining())
		{
			byte b = bb.get();

			// A byte of 0xFF reads as -1 and is treated as end of stream.
			if (b == -1)
			{
				throw new MessageException("end of stream detected");
			}
			if (b == '\n')
			{
				eol = true;
				continue;
			}

			start_line.append((char)b);
		}

		// No newline in the remaining bytes means the start line is incomplete; the trace dumps
		// the whole buffer up to its limit, which requires a buffer backed by an array.
		if (!eol)
		{
			_msg = new String(bb.array(),0,bb.limit());
			String emsg = "msg parser error: " + _msg;
			tracer.trace(id,8192L,CN,MN,emsg);
			throw new MessageException("Failed to parse message.");
		}

		// A missing token, a non-numeric length or ID, a negative length, fewer body bytes than
		// content_length, or a constructor failure all end in one MessageException. Example:
		// "response 12 7 s1\n" followed by 12 bytes yields method response, length 12, request 7
		// and session s1.
		try
		{
			StringTokenizer st = new StringTokenizer(start_line.toString());
			// get method
			method = st.nextToken();

			//get content length
			content_length = Integer.parseInt(st.nextToken());

			// check rid and sid
			requestId = st.hasMoreTokens() ? Long.parseLong(st.nextToken()) : -1L ;

			sid = (st.hasMoreTokens()) ? st.nextToken() : null;

			byte[]bh = new byte[content_length];

			// On success the position ends just past the body, leaving any following bytes for the
			// caller.
			bb.get(bh);

			rcv_msg = new String(bh, CHARSET).trim();
			msg = new InputMessage(method, content_length, requestId, sid, rcv_msg);
		}
		catch(Exception _ex)
		{	// invalid message
			tracer.exception(id,CN,MN,_ex);
			logger.exception(id,4L,CN,MN,_ex);
			if (tracer.isLevel3())
			{	String arg = new String(bb.array(), 0, bb.limit());
				tracer.trace(id,4L,CN,MN,"rcv msg: " + arg);
			}

			throw new MessageException("Failed to parse message.",_ex);
		}

		return msg;
	}	
	
	InputMessage(String mm, int cl, long rid, String sid, String hdrs) throws MessageException
	{
		// An unknown method gives -1 here and is rejected below; only response messages are marked
		// synchronous.
		type = CtrlMessage.TYPES.indexOf(mm);
		content_length = cl;
		sync = type == MESSAGE_RESP;

		if (type < 0) throw new MessageException("unsupported method:" + mm);

		// An ID is built only when both a request ID and a session ID arrived; otherwise id stays
		// null and getRequestId returns -1.
		if (rid != -1L && sid != null)
		{
			id = ID.getID(sid,rid,null,"synthesizer-properties");
		}

		parseHeaders(hdrs);

		// allow a response with a missing reason
		if(type == MESSAGE_RESP && reason == null)
			reason = "no reason reported".intern();
	}
		
	InputMessage(ID id, int cause, String reason)
	{
		type = MESSAGE_SPEAK_COMPLETE;
		this.id = id;		
		this.cause = cause;
		this.reason = reason;
	}	
	
	/**
	 * Each line must contain ':'. Without one, indexOf gives -1, substring throws, and parse
	 * reports the message as unparseable. Only the first ':' splits the line, so values may
	 * contain colons, and trim removes any '\r' left by CRLF line ends. The rc and cause values
	 * must be integers.
	 */
	private void parseHeaders(String s)
	{
		StringTokenizer st = new StringTokenizer(s,"\n");
		
		while (st.hasMoreTokens())
		{
			String arg = st.nextToken();

			int index = arg.indexOf(':');
			String key = arg.substring(0,index).trim();
			String value = ((index + 1) < arg.length()) ? arg.substring(index+1).trim() : "";

			if (key.equals(HEADER_RC))
			{
				rc = Integer.parseInt(value);
			}
			else if (key.equals(HEADER_CAUSE))
			{
				cause = Integer.parseInt(value);
			}
			else if (key.equals(HEADER_REASON))
			{
				reason = value;
			}
			else if (key.equals(HEADER_MARKER))
			{
				marker = value;
			}
			else if (key.equals(HEADER_RES_VOICE_NAME))
			{
				resVoiceName = value;
			}			
			else
			{
				headers.put(key,value);
			}
		}
	}
	
	public final long getRequestId()
	{
		return id != null ? id.getRequest() : -1;
	}
	
	public String toString()
	{
		// The text is built once and cached, so fields changed after the first call are not
		// reflected. Example: a speech-marker with length 12, request 5, session s and marker m1
		// gives "speech-marker 12 5 s \r\nmarker:m1\r\n", followed by any other headers in HashMap
		// order.
		if (msgAsString == null)
		{
			StringBuffer str = new StringBuffer((String) TYPES.get(type));

			str.append(' ');
			str.append(content_length);
			str.append(' ');

			if (id != null)
			{
				str.append(id.getRequest());

				if (id.getSession() != null)
				{
					str.append(' ');
					str.append(id.getSession());
				}

				str.append(' ');
			}

			str.append("\r\n");

			switch(type)
			{
			case MESSAGE_SPEAK_COMPLETE:
				str.append(HEADER_CAUSE);
				str.append(':');
				str.append(cause);
				str.append("\r\n");
				if (reason != null)
				{
					str.append(HEADER_REASON);
					str.append(':');
					str.append(reason);
					str.append("\r\n");
				}
				break;

			case MESSAGE_SPEECH_MARKER:
				str.append(HEADER_MARKER);
				str.append(':');
				str.append(marker);
				str.append("\r\n");
				break;
			
			case MESSAGE_RESP:
				str.append(HEADER_RC);
				str.append(':');
				str.append(rc);
				str.append("\r\n");
				
				if (resVoiceName != null)
				{
					str.append(HEADER_RES_VOICE_NAME);
					str.append(':');
					str.append(resVoiceName);
					str.append("\r\n");					
				}
				break;				
			}
				
			if (headers != null)
			{	String k[] = (String[]) headers.keySet().toArray(new String[headers.size()]);					

				for (int i=0;i<k.length;i++)
				{	str.append(k[i]);
					str.append(':');
					str.append(headers.get(k[i]));
					str.append("\r\n");
				}
			}
			msgAsString = str.toString();
		}
		return msgAsString;
	}

	public final boolean isSynchronous()
	{
		return sync;
	}
	/**
	 * Builds the error matching the response code, listing the offending headers.
	 */
	SynthesizerError getException()
	{
		// Codes 403, 404, 406 and 409 list only the names of the leftover headers, without their
		// values. Any other code uses reason, including 0 when no rc header arrived; for parsed
		// responses the constructor fills in a default reason.
		SynthesizerError err = null;
		StringBuffer errMsg;
		switch(rc)
		{
		case 403:
			errMsg = new StringBuffer("Unsupported parameter(s): ");
			errMsg.append(getHeadersAsString());
			err = new SynthesizerError(rc,errMsg.toString());
			break;
		case 404:
			errMsg = new StringBuffer("Illegal value for parameter(s): ");
			errMsg.append(getHeadersAsString());
			err = new SynthesizerError(rc,errMsg.toString());
			break;
		case 406:
			errMsg = new StringBuffer("Missing parameter(s): ");
			errMsg.append(getHeadersAsString());
			err = new SynthesizerError(rc,errMsg.toString());
			break;
		case 409:
			errMsg = new StringBuffer("Unsupported value for parameter(s): ");
			errMsg.append(getHeadersAsString());
			err = new SynthesizerError(rc,errMsg.toString());
			break;
		default:
			err = new SynthesizerError(rc,reason);
			break;
		}

		return err;
	}	
	
	String getHeadersAsString()
	{
		// Each name is followed by one space, so a result that is not empty ends with a space.
		StringBuffer hstr = new StringBuffer("");
		if (headers != null)
		{	int i;
			String k[] = (String[]) headers.keySet().toArray(new String[headers.size()]);

			for (i=0;i<k.length;i++)
			{
				hstr.append(k[i]);
				hstr.append(' ');
			}
		}

		return hstr.toString();
	}
	
	int content_length = -1;
	int rc;
	int cause;
	String reason;
	String marker;
	String resVoiceName;
	private boolean sync = false;
	HashMap headers = new HashMap();
	
	private String msgAsString;
	
	static final String HEADER_RC = "rc";
	static final String HEADER_CAUSE = "cause";
	static final String HEADER_REASON = "reason";
	static final String HEADER_MARKER = "marker";
	static final String HEADER_RES_VOICE_NAME = "res-voice-name";	
	static final String HEADER_PHONEMES = "phonemes";
	static final int LEXICON_PARSE_ERROR = 499;
	
	private static final String CN = "InputMessage";
	private static final ITracer tracer = LogFactory.createTracer("IBM WVS","IBM WVS Synth");
	private static final ILogger logger = LogFactory.createLogger("IBM WVS","IBM WVS Synth","Synth");
		
	private static final String CHARSET = "UTF-8";
}
