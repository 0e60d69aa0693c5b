package com.ibm.voice.server.recognizer.veg;

import com.ibm.voice.server.common.ID;

import java.io.InputStream;
import java.io.Serializable;

/**
 * This class represents a Personal Grammar, and provides static methods for construction of Personal Grammars.
 * <p>
 * A Personal Grammar is a named set of alternatives, held as a grammar document.
 * </p>
 *
 * <br>An example of a Personal Grammar:</br>
 * <p><code>
 * &lt;?xml version="1.0"&gt;&lt;br&gt;
 * &lt;grammar version="1.0" xmlns="http://www.w3.org/2001/06/grammar"&gt;&lt;br&gt;
 * 	&lt;alternative phraseID="alt1"&gt;&lt;br&gt;
 * 		&lt;tcharData&gt;&lt;![CDATA[Email]&gt;&lt;/tcharData&gt;&lt;br&gt;
 * 		&lt;output&gt;&lt;![CDATA[2]]&gt;&lt;/output&gt;&lt;br&gt;
 * 	&lt;/alternative&gt;&lt;br&gt;
 * 	&lt;alternative phraseID="alt2"&gt;&lt;br&gt;
 * 		&lt;alt&gt;&lt;![CDATA[Call]]&gt;&lt;br&gt;
 * 		&lt;alt&gt;&lt;![CDATA[Communication]&gt;&lt;br&gt;
 * 		&lt;alt&gt;&lt;![CDATA[Communicator]&gt;&lt;br&gt;
 * 		&lt;output&gt;&lt;![CDATA[1]]&gt;&lt;/output&gt;&lt;br&gt;
 * 	&lt;/alternative&gt;&lt;br&gt;
 * &lt;/grammar&gt;&lt;br&gt;
 * </code></p>
 * <br>The XML tagging of White Space or CDATA are not required, but used for clarification.
 * <p>
 * This class is <code>java.io.Serializable</code>. Additional methods are provided to allow an application
 * to determine if a Personal Grammar is newly created, or empty.
 * </p>
 */
public class PersonalGrammar implements Serializable {
/**
 * Class name for RAS tracing
 */
private final static String CN = "PersonalGrammar";

/**
 * Default constructor, not available for application use.
 */
protected PersonalGrammar() {
	/*
	 * The following allows one to create an empty personal grammar
	 */
	gd = new GrammarDocument();
}

/**
 * Create and return an empty Personal Grammar for the given language.
 * <p>
 * Underscores in the language parameter are replaced by hyphens; otherwise it is used "as is".
 * </p>
 * @param id ID object for RAS
 * @param language The language of the recognition that this personal grammar is to be used for.
 * @return the PersonalGrammar generated
 */
public final static PersonalGrammar createPersonalGrammar(final ID id, final String language) {
	final String MN = "createPersonalGrammar";
	RAS.enter(id, CN, MN);
	// Create a new Personal Grammar <GrammarDocument> object
	PersonalGrammar pg = new PersonalGrammar();
	// A null language fails with a NullPointerException at the replace below. Otherwise only
	// underscores change, so "en_US" becomes "en-US".
	String tempLanguage = language;
	// Push a default grammar instance onto new Grammar Document.
	tempLanguage = tempLanguage.replace('_', '-');
	// This adds the grammar to the document that the constructor created. Only this factory marks
	// a grammar as new; parsed grammars keep the default false.
	pg.getGrammarDocument().createGrammar(tempLanguage);
	// Setting isNew variable
	pg.setNewGrammarDocument(true);
	RAS.exit(id, CN, MN);
	return pg;
}

/**
 * Parse the incoming InputStream, create a PersonalGrammar, and return the PersonalGrammar object.
 * <p>
 * A new parser is created for each call. If a large number of InputStreams will be parsed, a parser object
 * can be reused with the other createPersonalGrammar(id, InputStream, parser) method.
 * </p>
 * @param id ID object for RAS
 * @param is Input stream from which the personal grammar will be parsed and created
 * @return the PersonalGrammar generated
 * @throws PersonalGrammarParserException  if creating the parser or parsing fails
 */
public final static PersonalGrammar createPersonalGrammar(final ID id, final InputStream is) throws PersonalGrammarParserException {
	// Each call builds a fresh parser. Building one can throw PersonalGrammarParserException
	// before any parsing starts.
	PersonalGrammarParser parser = getGrammarParser();
	PersonalGrammar pg = createPersonalGrammar(id, is, parser);
	parser = null;
	return pg;
}

/**
 * Parse the incoming InputStream, create a PersonalGrammar object, and return the object.
 * @param id ID object for RAS
 * @param is InputStream from which the personal grammar will be parsed and created
 * @param parser the PersonalGrammarParser to use for parsing
 * @return the PersonalGrammar generated
 * @throws PersonalGrammarParserException  if the parse failed
 * @throws NullPointerException if the PersonalGrammarParser is null
 */
public final static PersonalGrammar createPersonalGrammar(final ID id, final InputStream is, final PersonalGrammarParser parser)
throws PersonalGrammarParserException {
	// Tracing for this method is logged under "read", not under the method's own name.
	final String MN = "read";
	RAS.enter(id, CN, MN, is);
	PersonalGrammar pgg = new PersonalGrammar();
	// A null parser fails here before a PersonalGrammar is returned. A checksum or parse failure
	// throws from parse, so an invalid document is never wrapped.
	pgg.setGrammarDocument(parser.parse(is));
	RAS.exit(id, CN, MN);
	return pgg;
}

/**
 * Get the Alternative with the given phrase ID.
 * @param id ID object for RAS
 * @param phraseID The phrase ID of the requested Alternative.
 * @return the matching Alternative
 */
public Alternative getAlternative(final ID id, final String phraseID) {
	return gd.getAlternative(id, phraseID);
}

/**
 * Get all the Alternatives.
 * @param id ID object for RAS
 * @return the set of Alternatives contained in this Personal Grammar.
 */
public Alternatives getAlternatives(final ID id) {
	return gd.getAlternatives(id);
}

/**
 * Insert the given <code>Alternative</code> into this Personal Grammar and mark it as no longer new.
 * @param id ID object for RAS
 * @param alt The <code>Alternative</code> to insert.
 * @throws IllegalArgumentException if an error occurred while setting the Alternative element
 */
public void setAlternative(final ID id, final Alternative alt)
throws IllegalArgumentException {
	// The flag is cleared before delegating, so it stays cleared even when the insert throws
	// IllegalArgumentException.
	isNewGrammarDocument = false;
	gd.setAlternative(id, alt);
}

/**
 * Insert the given <code>Alternatives</code> into this Personal Grammar and mark it as no longer new.
 * @param id ID object for RAS
 * @param alt The <code>Alternatives</code> to insert into this Personal Grammar.
 * @throws IllegalArgumentException if an error occurred while setting the Alternatives
 */
public void setAlternatives(final ID id, final Alternatives alt) 
throws IllegalArgumentException {
	// As in setAlternative, the flag is cleared first and stays cleared if the insert fails.
	isNewGrammarDocument = false;
	gd.setAlternatives(id, alt);
}

/**
 * Removes the given Alternative entry from this Personal Grammar.
 * @param id ID object for RAS
 * @param phraseId The PhraseId for the alternative that is to be deleted
 * @throws IllegalArgumentException if the removal fails
 */
public void removeAlternative(final ID id, final String phraseId)
throws IllegalArgumentException {
	// Removal leaves the new flag unchanged.
	gd.removeAlternative(id, phraseId);
}

/**
 * Remove all alternatives from the personal grammar.
 * @param id ID object for RAS
 */
public void removeAlternatives(final ID id) {
	gd.removeAlternatives(id);
}

/**
 * Determine if the given Alternative PhraseID exists in the Personal Grammar
 * @param phraseId The Alternatives PhraseID value for the <code>Alternative</code> in the Personal Grammar
 * @return true if the given value exists in the Alternatives for this Personal Grammar, false otherwise.
 */
public boolean hasAlternative(final String phraseId) {
	return gd.hasAlternative(phraseId);
}

/**
 * Returns the string representation of the grammar document of this PersonalGrammar.
 * @return the grammar document as a String, or null if there is no grammar document
 */
public final String toString() {
	// setGrammarDocument assigns whatever it is given, so this guards against a null document.
	// toStringWithChecksum has no such guard.
	if (gd != null) {
		return gd.toString();
	}
	return null;
}

/**
 * Factory method for creating a PersonalGrammarParser instance
 * @return A PersonalGrammarParser instance to be used for parsing Personal Grammars
 * @throws PersonalGrammarParserException if the parser cannot be created
 */
private static PersonalGrammarParser getGrammarParser()
throws PersonalGrammarParserException {
	return new PersonalGrammarParser();
}

/**
 *	Assigns the given grammar document to this Personal Grammar.
 *	@param value  The grammarDocument for this object
 */
private void setGrammarDocument(GrammarDocument value) {
	gd = value;
}

/**
 * Returns the string representation of the grammar document, including its checksum.
 * <p>
 * <b>Caution:</b><i> The checksum will be invalid if this string value is ever modified.</i>
 * </p>
 * @return a String reflecting the Personal Grammar contents with a checksum
 */
public final String toStringWithChecksum() {
	return gd.toStringWithChecksum();
}

/**
 * Returns the grammar document
 * @return The GrammarDocument object for this PersonalGrammar
 */
private final GrammarDocument getGrammarDocument() {
	return gd;
}

/**
 *	Determine if this Personal Grammar is new (only set via the create method)
 *	@return true if this Personal Grammar is new, false otherwise.
 */
public final boolean isNew() {
	// True only after createPersonalGrammar(id, language) and before any setAlternative or
	// setAlternatives call.
	return isNewGrammarDocument;
}

/**
 *	Determine if this Personal Grammar is empty by determining it has no alternatives
 *	@param id ID object for RAS
 *	@return true if this Personal Grammar is empty, false otherwise.
 */
public final boolean isEmpty(final ID id){
	// This is independent of isNew: a parsed grammar with no alternatives is empty but not new.
	return !(getAlternatives(id).hasNext());
}

/**
 * Set indicator for determining if a PersonalGrammar is new
 * @param isNew flag to determine if the PersonalGrammar is new or not
 */
private void setNewGrammarDocument(boolean isNew) {
	isNewGrammarDocument = isNew;
}

/**
 * Grammar document holding the alternatives
 */
private GrammarDocument gd = null;

/**
 * Flag indicating this PersonalGrammar is new or not.
 */
private boolean isNewGrammarDocument = false;

/**
 * Changing this value stops earlier serialized PersonalGrammar instances from deserializing.
 */
static final long serialVersionUID = 5140L;
}
