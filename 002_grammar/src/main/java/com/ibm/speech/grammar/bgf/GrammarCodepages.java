package com.ibm.speech.grammar.bgf;

import java.util.HashMap;

/**
 * The languages grammars may be written for, with the code page and encoding of their strings
 * and the language name the speech engine uses. Locales are given as Locale.toString() gives them
 * ("en_US"); a language alone ("en") takes its first country listed.
 */
public class GrammarCodepages
{
    private static final String[] LANGUAGES = { "en_US", "en_GB", "en_AU", "fr_FR", "fr_CA", "de_DE",
        "es_ES", "es_US", "it_IT", "pt_BR", "ja_JP", "zh_CN", "ko_KR" };

    private static final HashMap known = new HashMap();
    static {
        for (int i = LANGUAGES.length - 1; i >= 0; i--) {
            known.put(LANGUAGES[i], LANGUAGES[i]);
            known.put(LANGUAGES[i].substring(0, 2), LANGUAGES[i]);
        }
    }

    /** 1 (Unicode) for a known language, -1 otherwise. */
    public static int getCodepage(String locale)
    {
        return getEngineLocale(locale) == null ? -1 : 1;
    }

    public static String getEncoding(String locale)
    {
        return getEngineLocale(locale) == null ? null : "UTF-8";
    }

    public static String getEngineLocale(String locale)
    {
        return locale == null ? null : (String) known.get(locale.replace('-', '_'));
    }
}
