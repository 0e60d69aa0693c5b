/*
 * Two groups of short codes: the first numbers node kinds, with CDATA set apart at 99, and the
 * second are distinct powers of two, so each category has its own bit and several can be OR-ed
 * into one mask.
 */
package com.ibm.voice.server.ip;

/**
 * Node types
 */
class NodeType {
    static final short MODEL = 1;
    static final short INSTANCE = 2;
    static final short NOINPUT = 3;
    static final short NOMATCH = 4;
    static final short INPUT = 5;
    static final short INTERPRETATION = 6;
    static final short RESULT = 7;
    static final short USER_DEFINED = 8;
    static final short CDATA = 99;
    
    static final short APP_ITEM = 1;
    static final short DOC_ITEM = 2;
    static final short DIALOG_ITEM = 4;
    static final short FORM_ITEM = 8;
    static final short INPUT_ITEM = 16;
    static final short EXECUTE_ITEM = 32;
    static final short MISC_ITEM = 64;
    static final short TTS_ITEM = 128;
    static final short SRGS_ITEM = 256;
    static final short OUTPUT_ITEM = 512;
    static final short CONTROL_ITEM = 1024;
}
