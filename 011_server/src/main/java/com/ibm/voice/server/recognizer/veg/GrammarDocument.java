/*
 * Holds a personal grammar as a tree rooted at one Egrammar child and serves the alternatives
 * interface on it. Reads join the grammar's item map with its phoneme map by phrase ID, so an
 * alternative is visible only when both maps have it. Writes replace an existing phrase by
 * removing its item and lexeme metas first. toString prepends the XML declaration and DOCTYPE, and
 * the checksum meta stores the UTF-8 byte length of that text, which isValidGrammar compares.
 * createGrammar must run first: the alternative methods do nothing without a child, while the
 * checksum methods read c[0] directly.
 */
package com.ibm.voice.server.recognizer.veg;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.gm.PersonalGrammarChecksum;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Document representation of the schema.veg.
 */

final class GrammarDocument extends Node implements IAlternatives {
	int ec = 0;

	private static final String DEFAULT_DOCTYPE = "<!DOCTYPE grammar PUBLIC \"-//W3C//DTD GRAMMAR 1.0//EN\""+
            " \"http://www.w3.org/TR/speech-grammar/grammar.dtd\">";

	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	/**
	 * Creates a grammar
	 * 
	 * @param language
	 */
	void createGrammar(String language) {
		// Each call adds another grammar child, but only the first, c[0], is ever read or printed.
		Egrammar grammar = new Egrammar();
		grammar.setGrammar(language);
		addChild(grammar);
	}

	/**
	 * Returns the grammar string with the checksum attached
	 */
	public String toStringWithChecksum() {
		// The size is measured before the checksum meta gets its new content. isValidGrammar later
		// measures the text again, after that change.
		setChecksum();
		return toString();
	}

	/**
	 * Returns a string representation of the schema
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(1000);
		sb.append(XML + "\n");
		sb.append(DEFAULT_DOCTYPE + "\n");
		// Without a grammar, only the two header lines are returned.
		sb.append((c != null) ? c[0].toString() : "");
		return sb.toString();
	}

	/**
	 * Gets the alternatives
	 */
	public Alternatives getAlternatives(ID id) {
		final String MN = "getAlternatives";
		RAS.enter(id, CN, MN);
		ArrayList list = new ArrayList();
		if (c != null) {
			Egrammar grammar = (Egrammar) c[0];
			HashMap items = grammar.getItems();
			HashMap phonemes = grammar.getAllPhonemes();
			Iterator i = items.values().iterator();
			while (i.hasNext()) {
				Eitem item = (Eitem) i.next();
				Alternative alt = item.getAlternative();
				String phrase = alt.getPhraseID();
				// Items that lack a phoneme entry are skipped, and the order follows HashMap
				// iteration.
				if (phonemes.containsKey(phrase)) {
					alt.setBaseforms((ArrayList) phonemes.get(phrase));
					list.add(alt);
				}
			}
		}
		Alternatives alts = new Alternatives(list);

		if (RAS.isL3())
			RAS.l3(id, CN, MN, "Alternatives is: " + alts);
		RAS.exit(id, CN, MN);
		return alts;
	}

	/**
	 * Gets the alternative with the given phraseID.
	 */
	public Alternative getAlternative(ID id, String phraseID) {
		final String MN = "getAlternative";
		RAS.enter(id, CN, MN);
		if (c != null) {
			Egrammar grammar = (Egrammar) c[0];
			HashMap items = grammar.getItems();
			HashMap phonemes = grammar.getAllPhonemes();
			if (items.containsKey(phraseID) && phonemes.containsKey(phraseID)) {
				Alternative alt = ((Eitem) (items.get(phraseID)))
						.getAlternative();
				alt.setBaseforms((ArrayList) (phonemes.get(phraseID)));

				if (RAS.isL3())
					RAS.l3(id, CN, MN, "Alternative is: " + alt);
				RAS.exit(id, CN, MN);
				return alt;
			}
		}
		RAS.exit(id, CN, MN);
		return null;
	}

	/**
	 * Sets the alternative into the grammar.
	 */
	public void setAlternative(ID id, Alternative alt)
			throws IllegalArgumentException {
		final String MN = "setAlternative";
		RAS.enter(id, CN, MN);
		if (alt.getBaseforms() == null)
			throw new IllegalArgumentException("Baseforms cannot be null.");
		if (RAS.isL3())
			RAS.l3(id, CN, MN, "setAlternative with " + alt);
		if (c != null) {
			Egrammar grammar = (Egrammar) c[0];
			// Replacing an existing phrase first clears its item and lexeme metas, so the grammar
			// keeps one of each.
			if (grammar.getItems().containsKey(alt.getPhraseID()))
				removeAlternative(id, alt.getPhraseID());
			grammar.setAlternative(alt);
		}
		RAS.exit(id, CN, MN);
	}

	/**
	 * Sets the alternatives into the grammar.
	 */
	public void setAlternatives(ID id, Alternatives alt) {
		final String MN = "setAlternatives";
		RAS.enter(id, CN, MN);
		if (c != null) {
			// Consumes the iterator. An alternative with null baseforms throws and leaves the
			// earlier ones already applied.
			while (alt.hasNext())
				setAlternative(id, (Alternative) alt.next());
		}
		RAS.exit(id, CN, MN);
	}

	/**
	 * Removes the alternative from the grammar given the phraseID.
	 */
	public void removeAlternative(ID id, String phrase)
			throws IllegalArgumentException {
		final String MN = "removeAlternative";
		RAS.enter(id, CN, MN);
		if (RAS.isL3())
			RAS.l3(id, CN, MN, "Removing PhraseID " + phrase + " from the grammar");
		if (c != null) {
			Egrammar grammar = (Egrammar) c[0];
			HashMap items = grammar.getItems();
			if (!items.containsKey(phrase))
				throw new IllegalArgumentException("PhraseID " + phrase
						+ " does not exist in this "
						+ "personal grammar.");
			((Eitem) (items.get(phrase))).clear();
			ArrayList metas = grammar.getLexemes();

			for (int i = 0; i < metas.size(); i++) {
				Emeta meta = (Emeta) metas.get(i);
				if (meta.getPhraseID().equals(phrase))
					meta.clear();
			}
		}
		RAS.exit(id, CN, MN);
	}

	/**
	 * Removes all the alternatives from the grammar.
	 */
	public void removeAlternatives(ID id) {
		final String MN = "removeAlternatives";
		RAS.enter(id, CN, MN);
		if (c != null) {
			// Only phrases returned by getAlternatives are removed, that is, those with phonemes.
			Alternatives list = getAlternatives(id);
			while (list.hasNext())
				removeAlternative(id,
						((Alternative) list.next()).getPhraseID());
		}
		RAS.exit(id, CN, MN);
	}

	public boolean hasAlternative(java.lang.String phrase) {
		if (c != null)
			if ( ((Egrammar) c[0 ] ).getItems().containsKey( phrase) )
					return true;
					
		return false;
	}

	public final boolean isValidGrammar() {
		if (getChecksum() == getChecksumSize())
			return true;
		return false;
	}

	private final int getChecksumSize() {
		try {
			// Counts UTF-8 bytes, not characters, so a two-byte character counts twice.
			return toString().getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException uee) {
			/* NEVER HAPPEN */
		}
		// Reached only if UTF-8 were unsupported, which every Java platform must support.
		return 0;
	}

	private final int getChecksum() {
		Emeta meta = ((Egrammar) c[0]).getMetaChecksum();
		return PersonalGrammarChecksum.decode(meta.content);
	}

	private void setChecksum() {
		Emeta meta = ((Egrammar) c[0]).getMetaChecksum();
		meta.setContent(PersonalGrammarChecksum.encode(getChecksumSize()));
	}

	/**
	 * The class name passed to each RAS trace call.
	 */
	private static final String CN = "GrammarDocument";
}
