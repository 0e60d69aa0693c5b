/*
 * Models an MRCP response message. A non-response start line is parsed as version, request id,
 * numeric status code and request state, in that order. getStartLine rebuilds the line in the same
 * order from the fields when none is stored.
 */
package com.ibm.voice.server.dispatcher.impl;

import com.ibm.voice.server.common.message.GenericMessage;
import com.ibm.voice.server.common.message.InvalidValueException;
import com.ibm.voice.server.common.message.ParseException;
import com.ibm.voice.server.common.message.Response;
import com.ibm.voice.server.common.message.mrcp.MRCPConstants;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class MRCPResponse extends GenericMessage implements Response, MRCPConstants
{
	/**
	 * Both fields stay -1 until parsed or set.
	 */
	int statusCode = -1;
	int requestState = -1;
	
	public MRCPResponse() 
	{
		// message type: response
		super(1);
		
	}

	public void setStartLine(String line, boolean is_response) throws ParseException 
	{
		super.setStartLine(line, is_response);
		if (!is_response) 
		{
			StringTokenizer st = new StringTokenizer(line);
			try {
				setVersion(st.nextToken());
				setRequestId(st.nextToken());
				// A status token that is not an integer, such as 2x0, raises
				// NumberFormatException, which is reported as a ParseException just like a missing
				// token.
				setStatusCode(Integer.parseInt(st.nextToken()));
				
				String requestState = st.nextToken();
				
				for (int i = 0; i < REQUEST_STATES.length; i++) 
				{
					if (requestState.equals(REQUEST_STATES[i])) 
					{
						setRequestState(i);
						break;
					}
				}
				
				// On a new message, a state token absent from REQUEST_STATES leaves requestState
				// at -1 and rejects the line.
				if (this.requestState == -1)
					throw new ParseException("Invalid request state: {0}", requestState);
				
				
			} catch(NoSuchElementException e) {
				throw new ParseException("Invalid response start line. start-line = {0}", line);			
			} catch (NumberFormatException e) {
				throw new ParseException("Invalid response start line. start-line = {0}", line);							
			}	
		}
	}
	
	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int code) {
		statusCode = code;
	}

	public int getRequestState() {
		return requestState;
	}

	public void setRequestState(int state) {
		requestState = state;
	}

	public String getStartLine() {
		String sLine = super.getStartLine();
		// The line is built only when none is stored, then stored through the parent; for example,
		// version MRCP/1.0, id 7 and code 200 give "MRCP/1.0 7 200" plus the state name.
		// requestState must be a valid index.
		if (sLine == null) {
			StringBuffer buf = new StringBuffer();
			buf.append(getVersion()).append(' ');
			buf.append(String.valueOf(getRequestId())).append(' ');
			buf.append(String.valueOf(statusCode)).append(' ');
			buf.append(REQUEST_STATES[requestState]);
			sLine = buf.toString();					
			try {
				super.setStartLine(sLine, false);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		return sLine;
	}	

	public void setVersion(String ver) throws InvalidValueException {
		if (ver != null && ver.equalsIgnoreCase("MRCP/1.0")) {
			super.setVersion(ver);
		} else {
			throw new InvalidValueException("Invalid MRCP version: " + ver);
		}		
	}	
	
}
