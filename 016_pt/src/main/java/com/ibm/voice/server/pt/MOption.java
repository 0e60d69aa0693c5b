/*
 * Option that may be given more than once, keeping each value in order.
 */
package com.ibm.voice.server.pt;

import java.util.ArrayList;

class MOption extends CmdOption {

    /**
     * Each call appends, and nothing is replaced.
     */
    void setValue(String s) throws VtEx {
        if (values == null) {
            values = new ArrayList();
        }
        values.add(s);
    }

    /**
     * With nothing collected, falls back to the single current value or an empty array.
     */
    String[] getValues() {
        if (values == null) {
            String s = getValue();

            if (s == null) {
                return new String[0];
            } else {
                return new String[]{
                    s
                };
            }
        }
        return (String[]) values.toArray(new String[0]);
    }

    /**
     * Removes the oldest collected value, so each resetValue moves defValue on to the next one,
     * and to null once none are left.
     */
    String retrieveValue() {
        if (values == null || values.isEmpty()) {
            return null;
        }
        return (String) values.remove(0);
    }
    ArrayList values;

    MOption(String opt, boolean show, String def, String help, boolean colon) {
        super(opt, show, def, help, colon);
    }
}
