package com.ibm.voice.server.dtmfp;

/**
 * Indicates that some exceptional condition occurred.
 */

class VVGPException extends Exception {

    /**
     * Constructor of VVGPException
     *
     */
    public VVGPException() {
        // No message is set, so getMessage() returns null.
        super();
    }
    
    /**
     * Constructor of VVGPException
     *
     * @param mess Message as to why exception occurred.
     */
    public VVGPException(String mess) {
        // getMessage() returns mess.
        super(mess);
    }

}
