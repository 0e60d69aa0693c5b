package com.ibm.voice.server.pt;

/**
 * An option that takes one value. A later value replaces an earlier one.
 */
class SOption extends CmdOption {

    void setValue(String s) throws VtEx {
        defValue = s;
    }

    SOption(String opt, boolean show, String def, String help, boolean colon) {
        super(opt, show, def, help, colon);
    }
}
