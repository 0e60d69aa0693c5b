/*
 * Base for a named command-line option with a current string value, help text, a visibility flag
 * and a colon flag. Subclasses decide how setValue stores a value. The getters read that value as
 * a boolean, an enum index or an integer, raising VtEx with CWVPT0050E when it does not fit.
 * resetValue reloads the value through retrieveValue, which returns it unchanged here but may be
 * overridden.
 */
package com.ibm.voice.server.pt;

abstract class CmdOption {
    abstract void setValue(String value) throws VtEx;

    /**
     * Errors from retrieveValue are ignored, leaving defValue unchanged.
     */
    void resetValue() {
        try {
            defValue = retrieveValue();
        } catch (Exception ex) {
            // Do nothing
        }
    }

    String getValue() {
        return defValue;
    }

    String[] getValues() {
        return null;
    }

    /**
     * Hidden options give null unless showHidden is set; otherwise the result is the option, a
     * space and the help, e.g. "-v Verbose".
     */
    String getHelp(boolean showHidden) {
        if (!show && !showHidden) {
            return null;
        }

        String s = new String();

        return s + option + " " + (help == null ? "" : help);
    }

    String retrieveValue() {
        return getValue();
    }

    boolean getVisible() {
        return show;
    }

    boolean getColon() {
        return colon;
    }

    String getOption() {
        return option;
    }

    String option;
    /**
     * The current value: it starts as the default and is what getValue returns.
     */
    String defValue;
    String help;
    boolean show;
    boolean colon;

    /**
     * Case-insensitive, and unlike isBoolean it also accepts 0 and 1.
     */
    static boolean isBooleanValue(String s) {
        return s.compareToIgnoreCase("on") == 0 ||
                s.compareToIgnoreCase("true") == 0 ||
                s.compareToIgnoreCase("off") == 0 ||
                s.compareToIgnoreCase("false") == 0 ||
                s.compareToIgnoreCase("0") == 0 ||
                s.compareToIgnoreCase("1") == 0;
    }

    /**
     * null is false and any integer but 0 is true, e.g. "2"; otherwise true or on and false or off
     * in any case, and other text throws.
     */
    boolean getBooleanValue() throws VtEx {
        String s = getValue();

        if (s == null) {
            return false;
        }
        try {
            return Integer.valueOf(s) != 0;
        } catch (NumberFormatException ex) {
        }
        return 0 != getEnumValue(// Accept true/false and on/off
                new String[]{
                    "true", "false", "on", "off"
                },
                new int[]{
                    1, 0, 1, 0
                }
        );
    }

    /**
     * Returns the index of the case-insensitive match, or the entry of values at that index when
     * values is given; null gives -1.
     */
    int getEnumValue(String valueList[], int values[])
            throws VtEx {
        String v = getValue();

        if (v == null) {
            return -1;
        }

        for (int i = 0; i < valueList.length; i++) {
            if (v.compareToIgnoreCase(valueList[i]) == 0) {
                return (values == null) ? i : values[i];
            }
        }

        String eList = new String();

        // Builds the choices for the error text, e.g. {"a","b","c"} gives "a,  b, or c", while two
        // choices are joined with a comma only.
        for (int i = 0; i < valueList.length; i++) {
            if (i > 1 && i == valueList.length - 1) {
                eList += ", or ";
            } else if (i > 0) {
                eList += ",  ";
            }
            eList += valueList[i];
        }
        throw new VtEx("CWVPT0050E", // Invalid value for x
                v, option, eList);
    }

    /**
     * null gives -1, so -1 cannot be told apart from an unset option.
     */
    int getIntValue() throws VtEx {
        String s = getValue();
        if (s == null) {
            return -1;
        }
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException ex) {
            throw new VtEx("CWVPT0050E", // Invalid value for x
                    s, option, "integer");
        }
    }

    /**
     * Compares the default case-sensitively with four words, so 0 and 1 do not count.
     */
    boolean isBoolean() {
        return defValue != null &&
                (defValue.equals("off") ||
                defValue.equals("on") ||
                defValue.equals("true") ||
                defValue.equals("false"));
    }

    CmdOption(String opt, boolean show, String def, String help, boolean colon) {
        option = opt;
        this.show = show;
        defValue = def;
        this.help = help;
        this.colon = colon;
    }
}
