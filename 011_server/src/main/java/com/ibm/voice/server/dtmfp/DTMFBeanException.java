package com.ibm.voice.server.dtmfp;

import com.ibm.voice.server.ip.ProcessorException;

/**
 * An exception thrown by the DTMFBean
 * 
 */

public class DTMFBeanException extends ProcessorException {

	/**
	 * Empty constructor.
	 */
  
	public DTMFBeanException() {
		super();
	}

	/**
	 * Constructor with string argument.
	 * 
	 * @param str
	 *            The detail message.
	 */

	public DTMFBeanException(String str) {
		super(str);
	}

	public DTMFBeanException(String msg, Throwable t) {
		super(msg, t);
	}
     
    /**
     * Wraps a socket, protocol or message failure so recognize reports it as one exception type.
     */
    public DTMFBeanException(Throwable t) {
        super(t, 0);
    }
}
