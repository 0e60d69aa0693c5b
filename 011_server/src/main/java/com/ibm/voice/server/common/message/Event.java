/*
 * Declares a message carrying a settable event code and request state and a read-only resource
 * type, plus integer constants 0, 1 and 2.
 */
package com.ibm.voice.server.common.message;

public interface Event extends Message {

    public final static int RECOGNIZER = 0;
    
    public final static int           SYNTHESIZER = 1;

    public final static int             VERIFIER = 2;

    public int getEvent();

    public void setEvent(int event);

    public int getRequestState();

    public void setRequestState(int requestState);

    public int getResourceType();
}
