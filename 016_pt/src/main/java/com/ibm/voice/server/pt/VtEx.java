package com.ibm.voice.server.pt;

/**
 * A voiceTest error: the message is the key of its text in the voiceTest message bundle, and
 * getArgs gives the values that text shows.
 */
public class VtEx extends Exception {
    private Object[] args;

    public VtEx(String key, Object... args) {
        super(key);
        this.args = args;
    }

    public Object[] getArgs() {
        return args;
    }
}
