/*
 * Checked exception carrying either a message or a wrapped exception; toString appends the wrapped
 * exception's text after its own.
 */
package com.ibm.voice.server.common.log;

public class LogException extends Exception
{
	Exception ex = null;
	
	public LogException()
	{
		super();
	}
	
	public LogException(String msg)
	{
		super(msg);
	}
	
	public LogException(Exception ex)
	{
		// Leaves the message null and sets no standard cause, so only getException and toString
		// expose the wrapped exception.
		this.ex = ex;
	}

	public Exception getException()
	{
		return ex;
	}
	
	public String toString()
	{
		String str = super.toString();
		if(ex != null)
			str += ": " + ex.toString();
		return str;
	}
}
