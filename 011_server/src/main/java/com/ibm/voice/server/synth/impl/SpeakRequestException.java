/*
 * A checked exception for a speak operation that carries an int completion cause, one of the
 * CAUSE_ constants below, plus an optional reason text.
 */
package com.ibm.voice.server.synth.impl;

import java.io.Serializable;

/**
 * Exception signalling an error on a speak operation, carrying its completion cause.
 */
public class SpeakRequestException extends Exception implements Serializable{
  
    
 
    /**
     * Leaves the reason null, so getReason returns null for exceptions built this way.
     */
    public SpeakRequestException(int cc){
        ccause = cc;
        reason = null;
    }
    
    public SpeakRequestException(int cc, String reason){
        ccause = cc;
        this.reason = reason;
    }    
    
    public int getCompletionCause(){return ccause;}
    
    public String getReason(){return reason;}
    
    private int ccause;
    private String reason;    
    
    public static int CAUSE_NORMAL = 0;
    public static int CAUSE_BARGE_IN = 1;
    public static int CAUSE_PARSE_FAILURE = 2;
    public static int CAUSE_URI_FAILURE = 3;
    public static int CAUSE_ERROR = 4;
    public static int CAUSE_LANGUAGE_UNSUPPORTED = 5;
}
