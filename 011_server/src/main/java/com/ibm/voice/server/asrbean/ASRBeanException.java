package com.ibm.voice.server.asrbean;

import com.ibm.voice.server.ip.ProcessorException;

/**
 Exception indicating errors which occur during ASR processing.
 Extends ProcessorException to add java.lang.Throwable "cause" when wrapping lower level exceptions.
 */
public class ASRBeanException extends ProcessorException implements Constants {

	public ASRBeanException(String msg, Throwable cause) {
		super(msg, cause);
	}

    /**
     * The cast on null selects the superclass constructor that takes a cause and a reason code.
     */
    public ASRBeanException(String msg, int reason) {
        super(msg, (Throwable)null, reason);
    }
    
    public ASRBeanException(String msg, Throwable cause, int reason) {
        super(msg, cause, reason);
    }

}
