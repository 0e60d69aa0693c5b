/*
 * Models an MRCP event message. A non-response start line of the form event name, request id,
 * request state, version is parsed into indexes into EVENTS and REQUEST_STATES. getStartLine can
 * rebuild that line from the indexes when no line is stored. setEvent also derives a resource type
 * from the event index, so getResourceType has a value only after an event is set.
 */
package com.ibm.voice.server.dispatcher.impl;

import com.ibm.voice.server.common.message.Event;
import com.ibm.voice.server.common.message.GenericMessage;
import com.ibm.voice.server.common.message.InvalidValueException;
import com.ibm.voice.server.common.message.ParseException;
import com.ibm.voice.server.common.message.mrcp.MRCPConstants;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class MRCPEvent extends GenericMessage implements Event, MRCPConstants {
	
	/**
	 * All three fields start at -1, which marks a name or state that matched no table entry.
	 */
	int event = -1;
	int requestState = -1;
	int resourceType = -1;
	
	public MRCPEvent() {
		// message type: event
		super(2);
	}

	public void setStartLine(String line, boolean response) throws ParseException {
		super.setStartLine(line, response);
		// Tokens must come in the order name, request id, state, version; running out of tokens
		// becomes a ParseException below.
		if (!response) {
			StringTokenizer st = new StringTokenizer(line);
			try {
				String eventName = st.nextToken();
				for (int i = 0; i < EVENTS.length; i++) {
					if (eventName.equals(EVENTS[i])) {
						setEvent(i);
						break;
					}
				}
				
				// On a new message, a name missing from EVENTS leaves event at -1 and rejects the
				// line.
				if (event == -1)
					throw new ParseException("Invalid event type: {0}", eventName);
					
				setRequestId(st.nextToken());
				String requestState = st.nextToken();

				for (int i = 0; i < REQUEST_STATES.length; i++) {
					if (requestState.equals(REQUEST_STATES[i])) {
						setRequestState(i);
						break;
					}
				}
				
				if (this.requestState == -1)
					throw new ParseException("Invalid request state: {0}", requestState); 
					
				setVersion(st.nextToken());
				
			} catch(NoSuchElementException e){
				throw new ParseException("Invalid event state line. start-line = {0}", line);			
			}	
		}
	}
	
	public int getEvent() {
		return event;
	}

	public void setEvent(int type) {
		event = type;
		
		// maps the event index to the resource type it belongs to
		switch (event) {
			// Event indexes 0 and 1 map to resource type 1, 2 and 3 to type 0, and 4 and 5 to type
			// 2; any other index leaves resourceType unchanged.
			case 0 :
			case 1 :	
				resourceType = 1;
				break;
			
			case 2 :
			case 3 :
				resourceType = 0;
				break;
				
			case 4 :
			case 5 :			
				resourceType = 2;
				break;
		}
	}

	public int getRequestState() {
		return requestState;
	}

	public void setRequestState(int state) {
		requestState = state;
	}

	public String getStartLine() {
		String sLine = super.getStartLine();
		// With no stored line, the line is built from the fields and stored through the parent
		// only, so it is not parsed again; event and requestState must be valid indexes, or the
		// array lookup throws.
		if (sLine == null) {
			StringBuffer buf = new StringBuffer();
			buf.append(EVENTS[event]).append(' ');
			buf.append(String.valueOf(getRequestId())).append(' ');
			buf.append(REQUEST_STATES[requestState]).append(' ');
			buf.append(getVersion());
			sLine = buf.toString();			
			try {
				super.setStartLine(sLine, false);
			} catch (ParseException e) {
			}
		}
		
		return sLine;
	}	

	public void setVersion(String ver) throws InvalidValueException {
		// Only MRCP/1.0 is accepted, compared ignoring case; null or any other version is
		// rejected.
		if (ver != null && ver.equalsIgnoreCase("MRCP/1.0")) {
			super.setVersion(ver);
		} else {
			throw new InvalidValueException("Invalid MRCP version: " + ver);
		}		
	}

	/**
	 * @return Returns the resourceType.
	 */
	public int getResourceType() {
		return resourceType;
	}
}
