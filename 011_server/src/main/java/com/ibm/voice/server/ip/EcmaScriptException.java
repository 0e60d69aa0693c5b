/*
 * Unchecked IllegalArgumentException raised for semantic script errors; it keeps an optional cause
 * in its own private field rather than handing it to the superclass.
 */
package com.ibm.voice.server.ip;

public class EcmaScriptException extends IllegalArgumentException {
    private Throwable cause;

    public EcmaScriptException() {
    }

    public EcmaScriptException(String s) {
        super(s);
    }

    public EcmaScriptException(String s, Throwable cause) {
        super(s);
        this.cause = cause;
    }

    public EcmaScriptException(Throwable cause) {
        this.cause = cause;
    }
}
