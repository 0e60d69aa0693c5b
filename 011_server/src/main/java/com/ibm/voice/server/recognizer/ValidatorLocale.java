/*
 * Turns a language tag into a Locale, accepting only a two-letter language, or a two-letter
 * language plus a two-letter country.
 */
package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.common.ID;

import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * ValidatorLocale provides a validate() method to check the Accept-Language header.
 *
 * Returns the header in a locale format.
 */
final class ValidatorLocale implements Validator
{
	public Object validate(ID id, String name, String value, Map defaults) throws RuntimeException
	{
	    Locale rc = null;
		// Both separators count, so "en-US" and "en_US" give the same two tokens; empty tokens are
		// skipped, so "en--US" also gives two.
		StringTokenizer st = new StringTokenizer(value, "-_");

		switch (st.countTokens()) {
			case 1:		/* Only language */
				rc = new Locale(st.nextToken());
				// The length is checked on the built Locale, so "eng" fails here while "EN"
				// passes, because Locale lowercases the language.
				if (rc.getLanguage().length() != 2) {
					String msg = new StringBuffer(name).append('=').append(value).append(":illegal locale").toString();
					throw new IllegalArgumentException(msg);
				}
				break;
			case 2:		/* Language & Country */
				rc = new Locale(st.nextToken(), st.nextToken());
				if ((rc.getLanguage().length() != 2) || (rc.getCountry().length() != 2)) {
					String msg = new StringBuffer(name).append('=').append(value).append(":illegal locale").toString();
					throw new IllegalArgumentException(msg);
				}
				break;
			// An empty value (no tokens) or three parts such as "en-US-x" land here.
			default:
				{
					String msg = new StringBuffer(name).append('=').append(value).append(":illegal locale").toString();
					throw new IllegalArgumentException(msg);
				}
		}
		
		return rc;
	}
}
