/*
 * Models an MRCP request message. A non-response start line must hold exactly three tokens: method
 * name, request id and version. The method name becomes its index in REQUEST_METHODS.
 */
package com.ibm.voice.server.dispatcher.impl;

import com.ibm.voice.server.common.message.GenericMessage;
import com.ibm.voice.server.common.message.InvalidValueException;
import com.ibm.voice.server.common.message.ParseException;
import com.ibm.voice.server.common.message.Request;
import com.ibm.voice.server.common.message.mrcp.MRCPConstants;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class MRCPRequest extends GenericMessage implements Request, MRCPConstants {
	
	int method = -1;
	
	public MRCPRequest() {
		// message type: request
		super(0);
		
	}

	public int getMethod() {
		return method;
	}

	public void setMethod(int type) {
		method = type;
	}

	public void setStartLine(String line, boolean response) throws ParseException {
		super.setStartLine(line, response);
		if (!response) {
			StringTokenizer st = new StringTokenizer(line);
			// Too few tokens raise NoSuchElementException, which becomes a ParseException below; a
			// fourth token after the version is rejected the same way.
			try {
				String method = st.nextToken();
				// A method name not found in REQUEST_METHODS raises no error and leaves method at
				// -1, which the dispatcher answers as an unknown method.
				setMethod(-1);
				for (int i = 0; i < REQUEST_METHODS.length; i++) {
					if (method.equals(REQUEST_METHODS[i])) {
						setMethod(i);
						break;
					}
				}
				// The method lookup never throws, so a line with an unknown method still has its
				// id and version checked.
				setRequestId(st.nextToken());
				setVersion(st.nextToken());
				
				if (st.hasMoreTokens()) {
				    String err = "Invalid request start line. start-line = {0}";
				    throw new ParseException ("Invalid request start line. start-line = {0}", line);
				}
			
			} catch (NoSuchElementException e) {
			    String err = "Invalid request start line. start-line = {0}";
			    throw new ParseException("Invalid request start line. start-line = {0}", line);
			}
		}
	}

	public void setVersion(String ver) throws InvalidValueException {
		// Accepts only MRCP/1.0, ignoring case, so a line whose third token is MRCP/2.0 fails
		// here.
		if (ver != null && ver.equalsIgnoreCase("MRCP/1.0")) {
			super.setVersion(ver);
		} else {
			throw new InvalidValueException("Invalid MRCP version: " + ver);
		}		
	}
	
}
