/*
 * Checked exception for communication failures; its three constructors take a message, a cause, or
 * both, and pass them straight to Exception.
 */
package com.ibm.voice.server.common.comm;

import java.io.Serializable;

public class CommException extends Exception implements Serializable 
{
    public CommException(String msg) {
        super(msg);
    }
    public CommException(String msg, Throwable throwable) {
        super(msg, throwable);
    }
    public CommException(Throwable throwable) {
        super(throwable);
    }
}
