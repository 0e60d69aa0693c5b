package com.ibm.voice.server.common.config;

/**
 * Utility functions for configuration properties
 */
public final class ConfigValueUtils {

    private static int UNIT_KB = 1024;
    private static int UNIT_MB = 1024*1024;

    /**
     * Interpret the string value as a number, with the following possible
     * units: k numbers interpreted as kilo-units (x1024), m numbers interpreted as mega-units (x1024*1024)
     *
     * For example, these method calls will return the following values:
     *      parseValueAsLong("2k", 1)                 = 2048
     *      parseValueAsLong("2m", 1)                 = 2097152
     *      parseValueAsLong("2", 1)                  = 2
     *
     * @param value The value to be parsed
     * @param unit The numeric units of the value (1=X, UNIT_KB=KB, UNIT_MB=MB)
     * @return the value multiplied by its unit
     */
    public final static long parseValueAsLong(String value, int unit) throws IllegalArgumentException, NumberFormatException {
        // get any unit specification
        int strlen = value.length();
        // An empty value fails here with StringIndexOutOfBoundsException; only lowercase k and m
        // are units, so "2K" is rejected.
        char lastchar = value.charAt(strlen-1);
        // A suffix overrides the unit argument; without one the argument applies, e.g. ("3", 1024)
        // gives 3072.
        if (lastchar == 'm') {
            unit = UNIT_MB;
            value = value.substring(0, strlen-1);

        } else if (lastchar == 'k') {
            unit = UNIT_KB;
            value = value.substring(0, strlen-1);

        } else if (lastchar < '0' || lastchar > '9') {
            throw new IllegalArgumentException("invalid unit in value: " + value);
        }

        // The product is not checked for overflow.
        return Long.valueOf(value).longValue() * (long)unit;
    }

}
