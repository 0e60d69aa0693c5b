/*
 * A meta named lexicon whose content puts the language into a fixed pattern, so lang en-US gives
 * version=1.0;xml:lang=en-US;alphabet=x-ibmasr.
 */
package com.ibm.voice.server.recognizer.veg;

final class Emeta_Lexicon extends Emeta {

	/*
	 * <meta name="lexicon" content="version=1.0;xml:lang=<language>;alphabet=x-ibmasr">
	 */

	private static final String LEXICON = "lexicon";
	private static final String CONTENT_VALUE = "version=1.0;xml:lang=";
	private static final String ALPHABET_VALUE = "alphabet=x-ibmasr";

	Emeta_Lexicon(String lang) {
		super();
		this.name = LEXICON;
		this.content = CONTENT_VALUE + lang + ';' + ALPHABET_VALUE;
	}
}
