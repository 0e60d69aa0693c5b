package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.common.ID;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * ValidatorAcceptCharset provides a validate() method to check the Accept-Charset
 * header.
 *
 * Returns the selected charset as a String.
 */
final class ValidatorAcceptCharset implements Validator, Constants
{
    static final String WILDCARD = "*";
    static final String ISO_8859_1 = "ISO-8859-1";

    private static final String CN = "ValidatorAcceptCharset";
    private static final String MN = "validate";

    public Object validate(ID id, String name, String value, Map defaults) throws RuntimeException
    {
        String      rc = null;

        //
        // Example: value := "ISO-8859-2, Shift_JIS;q=0.6 , *;q=0.4 "
        //
        // parseAcceptCharset returns an array of values, with the highest
        // priority at the start. I.e.:
        //
        // [0] "ISO-8859-2"
        // [1] "Shift_JIS"
        // [2] "*"
        //
        String[]    charsets = parseAcceptCharset(value);

        //
        // If the list is empty, then set the return value
        // to the default UTF-8 value.
        //
        if ((charsets==null) || (charsets.length==0)) {
            rc = "UTF-8";
        }
        else {
            //
            // Walk through the array of charsets, checking for support
            // from the first entry (highest priority) to the last.
            //
            for (int i=0; ((rc==null) && (i<charsets.length)); ++i)
            {
                String      cs = charsets[i];

                if (cs.equals(WILDCARD)) {
                    //
                    // All charsets are supported then, so select the default value.
                    //
                    rc = "UTF-8";
                }
                else {
                    if (Charset.isSupported(cs)) {
                        //
                        // The charset is supported, so select it and end the loop.
                        //
                        rc = cs;
                    }
                    else {
                        RAS.warn
                        (
                            id, CN, MN,
                            "CWVRB0026W", "Charset not supported: {0}", cs
                        );
                    }
                }
            }

            if (rc == null) {
                rc = ISO_8859_1;
            }
        }

        return rc;
    }

    /**
     * Return an array of charset strings from the given rfc2616 accept-header
     * content. The array is ordered from highest (i.e. 0) to
     * lowest priority. For instance,
     *
     * Given: value := "ISO-8859-2, Shift_JIS;q=0.6 , *;q=0.4 "
     *
     * The returned array will be:
     *
     * [0] "ISO-8859-2"
     * [1] "Shift_JIS"
     * [2] "*"
     *
     * @param value  String of accepted charsets
     * @return String[] Array of prioritized charsets.
     */
    String[] parseAcceptCharset(String value)
    {
        StringTokenizer st = new StringTokenizer(value, ",");
        int nbrtok = st.countTokens();
        boolean foundAsterisk = false;
        boolean foundIso88591 = false;
        long[] keys = new long[nbrtok];
        String[] rc = new String[nbrtok];

        // assume that we get something like:
        // "ISO-8859-2, Shift_JIS;q=0.6 , *;q=0.4 "

        // we parse each item in the list to get a nnnnddii key
        // nnnn = q value in integer form * 1000
        // dd   = original index of item turned into a descending
        //        2-digit number (99 - index) - but no checks are made
        //        for an index > 99
        // ii   = original index of item, used to find the item again
        //
        // so our keys put list in q-value order, with ties being
        // resolved by each item's original position, with the
        // earlier items taking precedence over any later items.
        //
        // the keys are then sorted in ascending order and the list
        // is recreated with the highest key at the start
        for (int i=0; i<nbrtok; i++)

        {
            StringTokenizer st2 = new StringTokenizer(st.nextToken().trim(), ";=");
            float q = 1.0f;
            String charset = st2.nextToken().trim();
            if (st2.hasMoreTokens()) {
                st2.nextToken();  // just skip over the "q" name
                q = Float.parseFloat(st2.nextToken());
            }
            keys[i] = ((long) (q * 1000) * 10000L) + ((99 - i) * 100) + i;
            rc[i] = getCharsetString(charset);
            if (!foundAsterisk && charset.equals(WILDCARD)) {
                foundAsterisk = true;
            }
            if (!foundIso88591 && charset.equals(ISO_8859_1)) {
                foundIso88591 = true;
            }
        }

        // if neither "*" nor "ISO-8859-1" appears in the Accept-Charset list,
        // then ISO-8859-1 is added as a fallback with q=1, after the other items
        // of the same q value
        if (!foundAsterisk && !foundIso88591)
        {
            int sz = rc.length;
            String tmpRc[] = rc;
            rc = new String[sz + 1];
            System.arraycopy(tmpRc, 0, rc, 0, sz);
            long tmpKeys[] = keys;
            keys = new long[sz + 1];
            System.arraycopy(tmpKeys, 0, keys, 0, sz);
            rc[sz] = ISO_8859_1;
            keys[sz] = 10000000 + ((99 - sz) * 100) + sz;
        }

        if (rc.length > 1) {
            Arrays.sort(keys);
            String[] tmp = rc;
            rc = new String[tmp.length];
            for (int i=0, idx=rc.length; i<tmp.length; i++) {
                idx -=1;
                rc[idx] = tmp[(int)(keys[i] % 100)];
            }
        }

        return rc;
    }

    /**
     * Return the charset string from the given value expression,
     * removing a leading "charset:" prefix if present.
     *
     * @param charset String expression for a character set.
     * @return String Charset string.
     */
    private String getCharsetString(String charset)
    {
        if (charset.startsWith("charset:")) {
            charset = charset.substring(8).trim();
        }
        return charset;
    }

} // End class ValidatorAcceptCharset
