/*
 * Signals a control message that cannot be decoded or has a bad line; the line-and-reason
 * constructors format the message as line[...] reason[...].
 */
package com.ibm.voice.server.asrbean;

import com.ibm.voice.server.common.comm.MessageException;

class ControlMsgException
	extends MessageException
{
	ControlMsgException(String reason) {
		super(reason);
	}

	ControlMsgException(String reason, Throwable cause) {
		super(reason,cause);
	}

	ControlMsgException(String line, String reason) {
		super("line[" + line + "] reason[" + reason + "]");
	}

	ControlMsgException(String line, String reason, Throwable cause) {
		super("line[" + line + "] reason[" + reason + "]", cause);
	}
}
