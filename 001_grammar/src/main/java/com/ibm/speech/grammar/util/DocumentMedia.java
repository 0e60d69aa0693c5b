/*
 * Maps a media type string to one of the format constants. It lower-cases the string, cuts off any
 * parameters after ';', trims it and compares it with fixed names, and isPreCompiled builds on
 * that result.
 */
package com.ibm.speech.grammar.util;

/**
 * The media types of grammar documents and the format each names.
 */
public class DocumentMedia
{
    public static final int UNKNOWN = 0, SRGS_XML = 1, SRGS_ABNF = 2, JSGF = 3, PRECOMPILED = 4, LEXICON = 5;

    /** The format a media type names (parameters after ';' are ignored). */
    public static int getFormat(String mediaType)
    {
        // A null media type gives UNKNOWN instead of failing.
        if (mediaType == null)
            return UNKNOWN;
        // For example, "Application/SRGS+XML; charset=UTF-8" becomes "application/srgs+xml" and
        // maps to SRGS_XML.
        String t = mediaType.toLowerCase();
        int semi = t.indexOf(';');
        if (semi >= 0)
            t = t.substring(0, semi);
        t = t.trim();
        if (t.equals("application/srgs+xml") || t.equals("application/grammar+xml"))
            return SRGS_XML;
        if (t.equals("application/srgs") || t.equals("application/grammar"))
            return SRGS_ABNF;
        if (t.equals("application/x-jsgf") || t.equals("application/jsgf"))
            return JSGF;
        if (t.equals("application/x-ibmfsg") || t.equals("application/x-ibmpkg"))
            return PRECOMPILED;
        if (t.equals("application/pls+xml") || t.equals("application/x-ibmlexicon+xml"))
            return LEXICON;
        // Any type not listed, including an empty string, is UNKNOWN.
        return UNKNOWN;
    }

    public static boolean isPreCompiled(String mediaType)
    {
        return getFormat(mediaType) == PRECOMPILED;
    }
}
