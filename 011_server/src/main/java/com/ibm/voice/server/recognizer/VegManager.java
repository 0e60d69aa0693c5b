package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.ip.IPEventResults;
import com.ibm.voice.server.ip.InputResult;
import com.ibm.voice.server.ip.WaveformURI;
import com.ibm.voice.server.recognizer.veg.Alternative;
import com.ibm.voice.server.recognizer.veg.PersonalGrammar;
import com.ibm.voice.server.recognizer.veg.PersonalGrammarFetchException;
import com.ibm.voice.server.recognizer.veg.PersonalGrammarIOException;
import com.ibm.voice.server.recognizer.veg.PersonalGrammarParserException;
import com.ibm.voice.server.recognizer.veg.RollbackEntry;
import com.ibm.voice.server.recognizer.veg.URIProcessor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**********************************************************************
 * This class is responsible for managing the enrollment of Personal
 * Grammar documents.  This is a singleton class;
 * VegManager.getVegManager() returns a reference to the singleton instance.
 **********************************************************************/
public class VegManager implements Constants {

	private static VegManager singleton = null;
	private final static String CN = "VegManager"; //$NON-NLS-1$

	/**
	* getVegManager() method returns the singleton instance of this class.
	*/
	static VegManager getVegManager() {
		if (null == singleton) {
			synchronized(VegManager.class) {
				// The second check inside the lock stops a caller that waited on the lock from
				// creating another instance.
				if (null == singleton) {
					singleton = new VegManager();
				}
			}
		}
		return singleton;
	}

	/**
	 * This method initiates enrollment of a Personal Grammar. It prepares the
	 * RecoContext by initializing the VegSessionContext; it returns a 200
	 * status code (success).
	 * 
	 * @param id
	 * @param recoContext The RecoContext in which the input event is passed.
	 * @param sessionParameters Enrollment session properties.
	 * @param result Prototype Result instance, which will hold the return
	 * properties and/or message body.
	 * @return A Result instance containing a status response
	 */
	Result start(ID id, RecoContext recoContext, Properties sessionParameters, Result result) {
		String MN = "start"; //$NON-NLS-1$
		RAS.enter(id, CN, MN);
		VegSessionContext enrollSessionContext = new VegSessionContext();
		try {
			// The language for this enrollment session.
			String language = determineLanguage(id);
			enrollSessionContext.setLanguage(language);

			// PersonalGrammar pg either is a new grammar, according to the
			// language supplied, or is a grammar that was loaded from the 
			// URI.
			PersonalGrammar pg = accessPersonalGrammar(id, sessionParameters, false, language);
			enrollSessionContext.setWorkingPersonalGrammar(pg);

			// Save information concerning the enrollment session
			// in the context.
			enrollSessionContext.setSessionProperties(sessionParameters);

			// abs_grammar, also referred to as Built-In Grammar, is an
			// SRGS ABS Grammar.
			String absGrammarUriStr = Config.getAbsGrammarUri(id);
			enrollSessionContext.setAbsBuiltinLocation(absGrammarUriStr);
			enrollSessionContext.setID(id);
			// The countdown starts at the minimum number of consistent pronunciations. Each
			// consistent turn lowers it and rolling one back raises it again. For example, with a
			// minimum of 2, two consistent turns reach 0 and end() can commit.
			enrollSessionContext.setNumRepetitionsStillNeeded(enrollSessionContext.getNumMinConsistentPronunciations());
			enrollSessionContext.setActiveSession(true);
			recoContext.setVegSessionContext(enrollSessionContext);

			// 200 is set only when every step succeeded. On an exception the context is never
			// attached, so no session starts and the result carries 407.
			result.setStatusCode(200);
		} catch (VegLanguageException ve) {
			// Log the error and instantiate a Result object holding the return
			// status for this exception.
			exception2result(id, MN, ve, result);
		} catch (URISyntaxException u) {
			// Log the error and instantiate a Result object holding the return
			// status for this exception.
			exception2result(id, MN, u, result);
		} 
		RAS.exit(id, CN, MN);
		return result;
	}

	/**
	 * This method terminates enrollment either with an abort or completes
	 * it with a valid grammar enrollment and saves the work done. 
     *
	 * It prepares the RecoContext by clearing the VegSessionContext. An error is
	 * returned if the minimum number of consistent pronunciations have not
	 * been enrolled to this point.
	 * 
	 * @param id
	 * @param recoContext The RecoContext in which the input event is passed.
	 * @param sessionParameters Enrollment session properties.
	 * @param result Prototype Result instance, which will hold the return
	 * properties and/or message body.
	 * @return A Result instance containing a status response
	 */
	Result end(ID id, RecoContext recoContext, Properties sessionParameters, Result result) {
		String MN = "end"; //$NON-NLS-1$
		RAS.enter(id, CN, MN);
		VegSessionContext enrollSessionContext = recoContext.getVegSessionContext();

		// Determine whether this method has been instructed to abort.  Also
		// determine how much work remains for success enrollment.
		boolean abort = false;
		Boolean tmp;
		// The value must be a Boolean if present. An absent key means no abort.
		if (null != (tmp = (Boolean) sessionParameters.get("abort-phrase-enrollment"))) //$NON-NLS-1$
		{
			abort = tmp.booleanValue();
		}
		int numRepeatNeeded = enrollSessionContext.getNumRepetitionsStillNeeded();

		// If Abort is false, and the additional work is needed, an error is
		// returned to the exterior user.
		if (!abort && numRepeatNeeded > 0) {
			result.setStatusAndCompCause(402, "006 error");
			RAS.error(id, CN, MN, "CWVRB0065E", //$NON-NLS-1$
					"END-PHRASE-ENROLLMENT abort==false; numRepeatNeeded={0}", //$NON-NLS-1$
					String.valueOf(numRepeatNeeded));
		} else {
			// The Personal Grammar document is committed and saved.
			if (!abort) {
				PersonalGrammar pg = enrollSessionContext.getWorkingPersonalGrammar();
				try {
					commit(id, pg, sessionParameters);
					result.setStatusAndCompCause(200, "000 success");

					// If the user has indicated that the best waveform location
					// should be returned, construct the property and value indicating
					// the location.
					if (enrollSessionContext.isSaveBestWaveform()) {
						WaveformURI waveURI = enrollSessionContext.getBestWaveformURI();
						if (null != waveURI) {
							result.addProperty("waveform-uri", waveURI.toString());
						}
					}
				} catch (URISyntaxException u) {
					exception2result(id, MN, u, result);
				}
			}

			// The enrollment session is marked inactive.
			enrollSessionContext.setActiveSession(false);

			// The process below cleans up the enrollment properties in the SDP.
			Properties prop = Config.SDPget(id);
			// These enrollment settings are removed from the SDP copy and the copy is written
			// back, so they do not carry into later requests.
			prop.remove("num-min-consistent-pronunciations");
			prop.remove("consistency-threshold");
			prop.remove("clash-threshold");
			Config.SDPput(id, prop);

			// The local VegSessionContext is cleared from the RecoContext.
			enrollSessionContext.reset();
			// With no context attached, isEnrollSession() returns false for this RecoContext from
			// now on.
			recoContext.setVegSessionContext(null);
		}
		RAS.exit(id, CN, MN);
		return result;
	}

	/**
	 * This method deletes a phrase from a Personal Grammar document.
	 * 
	 * @param id
	 * @param recoContext The RecoContext in which the input event is passed.
	 * @param sessionParameters Request properties.
	 * @param result Prototype Result instance, which will hold the return
	 * properties and/or message body.
	 * @return A Result instance containing a status response
	 */
	Result deletePhrase(ID id, RecoContext recoContext, Properties sessionParameters, Result result) {
		String MN = "deletePhrase"; //$NON-NLS-1$
		RAS.enter(id, CN, MN);
		try {
			// The Personal Grammar document is obtained from sessionParameters
			// property, i.e. Resource.personal-grammar-uri.
			PersonalGrammar pg = accessPersonalGrammar(id, sessionParameters, true, null);

			// The desired phrase is removed from the personal grammar.
			pg.removeAlternative(id, (String) sessionParameters.get("phrase-id"));

			// If the personal grammar no longer has any alternatives, the
			// resource is deleted rather than saved empty.
			if (pg.isEmpty(id)) {
				delete(id, pg, sessionParameters);
			} else {
				// The Personal Grammar document is committed and saved.
				commit(id, pg, sessionParameters);
			}
			result.setStatusCode(200);
		} catch (URISyntaxException u) {
			exception2result(id, MN, u, result);
		} catch (IllegalArgumentException iae) {
			// The phrase-id did not exist in the personal grammar.  This is
			// not an error condition for the Delete-Phrase operation.
			Object[] msgInserts = { sessionParameters.get("personal-grammar-uri") +
					" Phrase-id " +
					sessionParameters.get("phrase-id"), // $NON-NLS-2$ $NON-NLS-1$
					"During Delete-Phrase, it did not exist in the personal grammar" }; // $NON-NLS-1$
			// A phrase-id that is not present is logged but still answered with 200.
			RAS.error(id, CN, MN, "CWVRB0063E", "CWVRB0063E=Resource, {0}, could not be deleted.  {1}", msgInserts);

			result.setStatusCode(200);
		}
		RAS.exit(id, CN, MN);
		return result;
	}

	/**
	 * This method modifies a phrase in a Personal Grammar document.
	 * 
	 * @param id
	 * @param recoContext The RecoContext in which the input event is passed.
	 * @param sessionParameters Request properties.
	 * @param result Prototype Result instance, which will hold the return
	 * properties and/or message body.
	 * @return A Result instance containing a status response
	 */
	Result modifyPhrase(ID id, RecoContext recoContext, Properties sessionParameters, Result result) {
		String MN = "modifyPhrase"; //$NON-NLS-1$
		RAS.enter(id, CN, MN);
		String newPhrase;
		String phrase;
		phrase = (String) sessionParameters.get("phrase-id");

		try {
			// The Personal Grammar document is obtained from sessionParameters
			// property, i.e. Resource.personal-grammar-uri.
			PersonalGrammar pg = accessPersonalGrammar(id, sessionParameters, true, null);

			// Get Alternative from Personal Grammar
			Alternative alt = pg.getAlternative(id, phrase);
			if (null != alt) {
				newPhrase = (String) sessionParameters.get("new-phrase-id");
				if (null != newPhrase) {
					if (RAS.isL3()) {
						RAS.l3(id, CN, MN,
								"New-Phrase-ID " + newPhrase + " is specified.  Deleting Phrase-ID " + phrase + " entry from the grammar");
					}
					// The old entry is removed before setPhraseID() and setAlternative() store the
					// same Alternative under the new id.
					pg.removeAlternative(id, phrase);
					phrase = newPhrase;
				}

				alt.setPhraseID(phrase);
				if (sessionParameters.containsKey("phrase-nl")) {
					String nl = (String) sessionParameters.get("phrase-nl");
					// An empty phrase-nl clears the NL; a non-empty one replaces it. Without the
					// key, the NL is left unchanged.
					if (!nl.equals("")) {
						alt.setNL(nl);
					} else {
						alt.setNL(null);
					}
				}

				if (sessionParameters.containsKey("weight")) {
					Float weight = (Float) sessionParameters.get("weight");
					if (null != weight) {
						alt.setWeight(weight.floatValue());
					} else {
						// A weight key that is present with a null value stores -1.
						alt.setWeight(-1);
					}
				}
				pg.setAlternative(id, alt);
				alt = null;

				// The Personal Grammar document is committed and saved.
				commit(id, pg, sessionParameters);
				result.setStatusCode(200);
			} else {
				Object[] msgInserts = { sessionParameters.get("personal-grammar-uri") +
						" Phrase-id " +
						sessionParameters.get("phrase-id"), // $NON-NLS-2$ $NON-NLS-1$
						"During Modify-Phrase, it did not exist in the personal grammar" }; // $NON-NLS-1$
				RAS.error(id, CN, MN, "CWVRB0064E", "CWVRB0064E=Resource, {0}, could not be created or modified.  {1}", msgInserts);

				// Nothing is committed when the phrase is not found.
				result.setStatusCode(404);
			}
		} catch (URISyntaxException u) {
			exception2result(id, MN, u, result);
		}
		RAS.exit(id, CN, MN);
		return result;
	}

	/**
	 * This method rolls back a turn
	 * 
	 * @param id
	 * @param recoContext The RecoContext in which the input event is passed.
	 * @param result Prototype Result instance, which will hold the return
	 * properties and/or message body.
	 * @return A Result instance containing a status response
	 */
	Result rollbackPhrase(ID id, RecoContext recoContext, Result result) throws VegException {
		String MN = "rollback"; //$NON-NLS-1$
		RAS.enter(id, CN, MN);
		VegSessionContext vegSessionContext = recoContext.getVegSessionContext();

		if (isMostRecentResult(vegSessionContext)) {
			// Get the Grammar
			PersonalGrammar pg = vegSessionContext.getWorkingPersonalGrammar();
			String phraseId = (String) vegSessionContext.getSessionProperty("phrase-id");

			// Get Alternative from Personal Grammar
			Alternative alternative = pg.getAlternative(id, phraseId);

			// Remove the pronunciation of the most recent turn from the alternative
			String pronunciation = vegSessionContext.getRollbackEntry().getPhoneme();
			alternative.removeBaseform(pronunciation);

			// Store updated alternative in the personal grammar.
			pg.setAlternative(id, alternative);

			// This reverses the counter changes completeTurnResults() makes for a consistent turn.
			if (vegSessionContext.getRollbackEntry().isConsistent()) {
				vegSessionContext.incrementNumRepetitionsStillNeeded();
				vegSessionContext.decrementNumConsistentRepetitions();
			}

			// Write back out the working copy of the Personal Grammar document.
			vegSessionContext.setWorkingPersonalGrammar(pg);

			// Reset the rollbackEntry within vegSessionContext.
			vegSessionContext.setRollbackEntry(null);
		}

		// Affirm to the user that we've completed the operation with
		// return code 200.
		result.setStatusCode(200);

		RAS.exit(id, CN, MN);
		return result;
	}

	/**
	 * isEnrollmentTurn returns true if an enrollment session is active and
	 * the per turn value of the header "Enroll-Utterance" is true.
	 * 
	 * @param id
	 * @param recoContext This is the RecoContext in which the input event is passed.
	 * @param params Header properties for the current turn
	 * @return A boolean indicating whether the current turn is an enrollment
	 * turn.
	 */
	boolean isEnrollmentTurn(ID id, RecoContext recoContext, Map params) {
		boolean isEnrollTurn = false;
		if (isEnrollSession(recoContext)) {
			String enrollUtteranceHeader = (String) params.get("enroll-utterance");
			if (enrollUtteranceHeader != null) {
				// The match is exact and case-sensitive. A missing header means this is not an
				// enrollment turn.
				isEnrollTurn = enrollUtteranceHeader.equals("true");
			}
		}
		if (RAS.isL3()) {
			RAS.l3(id, CN, "isEnrollmentTurn", "isEnrollTurn=" + isEnrollTurn);
		}
		return isEnrollTurn;
	}

	/**
	 * addProperties records the 'confidence-threshold' and 'n-best-list-length' header
	 * values provided in the SpeechRecognizer method.
	 * It overrides these values using the enrollment values from Config. It
	 * returns a Properties object layered over the VegSessionContext's
	 * session properties.
	 * 
	 * @param id
	 * @param recoContext The RecoContext in which the input event is passed.
	 * @param params SpeechRecognizer method header properties for the current turn
	 * @return The Properties object for the enrollment turn.
	 */

	Properties addProperties(ID id, RecoContext recoContext, Properties params) {
		String MN = "addProperties"; //$NON-NLS-1$
		RAS.enter(id, CN, MN);
		VegSessionContext esContext = recoContext.getVegSessionContext();

		Properties enrollProps = new Properties(params);
		enrollProps.setNext(esContext.getSessionProperties());

		// Save confidence-threshold and n-best-list-length properties in
		// the session context.
		esContext.setConfidenceThreshold((Integer) params.get("confidence-threshold"));
		esContext.setNBestListLength((Integer) params.get("n-best-list-length"));

		// Enrollment overrides these properties.
		params.put("confidence-threshold", new Integer(Config.getEnrollConfidenceThreshold()));
		params.put("n-best-list-length", new Integer(Config.getEnrollNBestListLength()));

		// This name matches the content-id "abs_grammar" given to the built-in grammar in
		// addGrammars().
		enrollProps.put("abs-grammar-uri", "session:abs_grammar");
		RAS.exit(id, CN, MN);
		return enrollProps;
	}

	/**
	 * addGrammars inserts the confusable phrases grammar, the Personal Grammar
	 * document and the SRGS ABS Grammar into the Grammar[] array representing
	 * the input grammar array of the current enrollment input event.
	 * It then returns the new Grammar[] object.
	 * @param params SpeechRecognizer method header properties for the current turn.
	 * These are used to obtain the confusable phrases grammar if provided.
	 * @param grams Input Grammar array for this recognition event.
	 * 
	 * @param context The RecoContext in which the input event is passed.
	 * @return An array of java Grammar objects required for this event.
	 */

	Grammar[] addGrammars(ID id, Properties params, Grammar[] grams, RecoContext context)
			throws VegException {
		// Trace entries for this method appear under "setupGrammars".
		String MN = "setupGrammars"; //$NON-NLS-1$
		RAS.enter(id, CN, MN);
		String absGrammarUriStr = context.getVegSessionContext().getAbsBuiltinLocation();
		String confusPhrasesUriStr = (String) params.get("confusable-phrases-uri");

		// The new grammar array for enrollment will be a maximum of
		// veg + abs + confusable phrases.
		Grammar[] newGrams = new Grammar[3];
		int newCount = 0;

		// First we evaluate the confusable phrases grammar.  If this
		// grammar is present, it is added to the new Grammar array.
		if (confusPhrasesUriStr != null) {
			newGrams[newCount++] = new Grammar(confusPhrasesUriStr, null);
		}

		PersonalGrammar persGram = context.getVegSessionContext().getWorkingPersonalGrammar();
		// Now we evaluate the Personal Grammar document.  If the document
		// is new, it is not added to the Grammar[] array.
		if (!persGram.isNew()) {
			try {
				HashMap parms = new HashMap(4);
				parms.put("content-id", "ibmpersonalgrammar");
				parms.put("content-type", "application/srgs+xml; charset=UTF-8"); //$NON-NLS-1$ $NON-NLS-1$

				// The bytes are UTF-8 to match the charset declared in content-type. The text is
				// the same checksummed form commit() writes.
				Grammar pgu = new Grammar(persGram.toStringWithChecksum().getBytes("UTF-8"), parms);
				newGrams[newCount++] = pgu;
			} catch (UnsupportedEncodingException uee) {
				throw new VegException(uee.toString(), uee);
			}
		}
		// Finally the Built-In Grammar is added to the Grammar[] array.
		try {
			HashMap parms = new HashMap();
			parms.put("speech-language", context.getVegSessionContext().getLanguage());
			parms.put("content-id", "abs_grammar");

			Grammar absGramObj = new Grammar(absGrammarUriStr, parms);
			// Validation runs before the grammar is added. A failure raises VegException, so no
			// partial array is returned.
			absGramObj.validate(id);
			newGrams[newCount++] = absGramObj;
		} catch (URISyntaxException use) {
			throw new VegException("Unable to create ABS Grammar Object for: " + absGrammarUriStr, use);
		} catch (ConfigException ce) {
			throw new VegException("Unable to create ABS Grammar Object for: " + absGrammarUriStr, ce);
		}

		// At this point, all of the grammars created above are merged
		// into the enrollGrams Grammar array.
		// Update the Grammar array to use for Enrollment.
		int enrollCount = 0;
		Grammar[] enrollGrams = null;
		// Caller grammars come first, followed by the added ones in the order they were built. For
		// example, 2 caller grammars plus confusable, personal and ABS gives 5 entries. A null
		// grams yields only the added ones.
		if (grams == null) {
			enrollGrams = new Grammar[newCount];
		} else {
			enrollGrams = new Grammar[grams.length + newCount];
			for (int i = 0; i < grams.length; i++) {
				enrollGrams[enrollCount++] = grams[i];
			}
		}
		for (int i = 0; i < newCount; i++) {
			enrollGrams[enrollCount++] = newGrams[i];
		}
		RAS.exit(id, CN, MN);
		return enrollGrams;
	}

	/**
	 * isEnrollSession determines if an enrollment session has been started or
	 * not.  An enrollment session is deemed to be started if
	 * RecoContext.getVegSessionContext().isActiveSession() returns true.
	 * 
	 * @param recoContext The RecoContext in which the input event is passed.
	 * @return boolean indicating state of enrollment; true, session is active,
	 * false, session is not active.
	 */
	boolean isEnrollSession(RecoContext recoContext) throws VegException {
		boolean sessionStarted = false;
		// A null RecoContext or a missing session context both mean no active session.
		if (recoContext != null && recoContext.getVegSessionContext() != null) {
			sessionStarted = recoContext.getVegSessionContext().isActiveSession();
		}
		return sessionStarted;
	}

	/**
	 * Deletes the Personal Grammar document.
	 * 
	 * @param properties which hold the location of the Personal
	 * Grammar document in Resource.personal-grammar-uri.
	 */
	private void delete(ID id, PersonalGrammar pg, Properties properties) throws URISyntaxException {
		String MN = "delete"; //$NON-NLS-1$
		RAS.enter(id, CN, MN);
		String pgu = (String) properties.get("personal-grammar-uri");

		URI uri = null;
		try {
			uri = new URI(pgu);
			if (RAS.isL3()) {
				RAS.l3(id, CN, MN, "Personal Grammar: " + pgu + ".  Personal Grammar Contents: \n" + pg.toString());
			}

			URIProcessor.getProcessor().delete(id, uri);
		} catch (PersonalGrammarIOException ioe) {
			// Pass the error back to the caller as a URISyntaxException.
			if (RAS.isL3()) {
				RAS.l3(id, CN, MN, "PersonalGrammarIOException " + ioe.getMessage());
			}
			RAS.error(id, CN, MN, "CWVRB0052E", "Personal Grammar document, {0}: error: {1}", new Object[] { pgu, ioe.getMessage() });
			// This has the same contract as commit(): a storage failure becomes URISyntaxException
			// carrying the URI and the I/O message.
			throw new URISyntaxException(pgu, ioe.getMessage()); //$NON-NLS-1$
		} finally {
			uri = null;
			pg = null;
		}
		RAS.exit(id, CN, MN);
	}	

	/**
	 * Commits the Personal Grammar document.
	 *  
	 * @param properties which hold the location of the Personal Grammar
	 * in Resource.personal-grammar-uri.
	 */
	private void commit(ID id, PersonalGrammar pg, Properties properties) throws URISyntaxException {
		String MN = "commit"; //$NON-NLS-1$
		RAS.enter(id, CN, MN);
		String pgu = (String) properties.get("personal-grammar-uri");

		ByteArrayInputStream bais = null;
		try {
			bais = new ByteArrayInputStream(pg.toStringWithChecksum().getBytes("UTF-8"));
			if (RAS.isL3()) {
				RAS.l3(id, CN, MN, "Personal Grammar: " + pgu + ".  Personal Grammar Contents: \n" + pg.toString());
			}
			URIProcessor.getProcessor().put(id, new URI(pgu), bais);
		} catch (UnsupportedEncodingException e) {
			RAS.l1(id, CN, MN, e.toString());
		} catch (PersonalGrammarIOException ioe) {
			// Pass the error back to the caller as a URISyntaxException.
			if (RAS.isL3()) {
				RAS.l3(id, CN, MN, "PersonalGrammarIOException " + ioe.getMessage());
			}
			RAS.error(id, CN, MN, "CWVRB0052E", "Personal Grammar document, {0}: error: {1}", new Object[] { pgu, new Integer(ioe.getIOErrorCode()) });
			// The I/O failure is passed on with the grammar URI as input, so the caller's result
			// names it in failed-uri.
			throw new URISyntaxException(pgu, ioe.getMessage()); //$NON-NLS-1$
		} finally {
			try {
				if (bais != null) {
					bais.close();
				}
			} catch (IOException e) {
				// Nothing to do here
			}
		}
		RAS.exit(id, CN, MN);
	}	

	/**
	 * Performs a fetch operation to retrieve the Personal Grammar document
	 * indicated by Resource.personal-grammar-uri in the properties.
	 * 
	 * @param properties which hold the location of the Personal Grammar.
	 * @param exists whether the Personal Grammar is required to exist already.
	 * @param language for which to process the Personal Grammar, if it is new
	 * 
	 * @return The fetched Personal Grammar, or a new one for the language if
	 * none was found and it was not required to exist.
	 * 
	 */
	private PersonalGrammar accessPersonalGrammar(ID id, Properties properties, boolean exists, String language)
			throws URISyntaxException {
		String MN = "accessPersonalGrammar"; //$NON-NLS-1$
		RAS.enter(id, CN, MN);
		String pgu = (String) properties.get("personal-grammar-uri");
		PersonalGrammar pg = null;
		URI uri = null;

		// URIProcessor fetches the grammar, from which the personal grammar
		// object is created.
		try {
			uri = new URI(pgu);
			pg = PersonalGrammar.createPersonalGrammar(id, URIProcessor.getProcessor().get(id, uri, false));
		} catch (PersonalGrammarParserException pgpe) {
			RAS.error(id, CN, MN, "CWVRB0052E", "Personal Grammar document, {0}: error: {1}", new Object[] { pgu, pgpe.getMessage() });
			// Parse and fetch failures leave this method as URISyntaxException with the URI as
			// input and the cause text as reason. exception2result() then reports 004
			// gram-load-failure when that reason begins with "Load", and 009 uri-failure
			// otherwise.
			throw new URISyntaxException(pgu, pgpe.getMessage()); //$NON-NLS-1$
		} catch (PersonalGrammarFetchException pgfe) {
			// A 404 turns into a fresh grammar for the language only when the caller allows the
			// document to be absent, which is what start() does. deletePhrase() and modifyPhrase()
			// pass exists=true, so a missing document fails the request with 407.
			if (!exists && pgfe.getFetchErrorCode() == 404) {
				pg = PersonalGrammar.createPersonalGrammar(id, language);
			} else {
				throw new URISyntaxException(pgu, pgfe.getMessage()); //$NON-NLS-1$
			}
		} finally {
			uri = null;
			pgu = null;
		}
		return pg;
	}

	/*
	 * isMostRecentResult returns true if the vegSessionContext holds a
	 * RollbackEntry, i.e. the most recent turn can be rolled back.
	 * 
	 * @param vegSessionContext The VegSessionContext for the current request
	 * (method invocation).
	 */
	boolean isMostRecentResult(VegSessionContext vegSessionContext) {
		// A turn can be rolled back only while its entry is still held.
		return vegSessionContext.getRollbackEntry() != null;
	}

	/*
	 * completeTurnResults inserts the pronunciation of the turn into the
	 * personal grammar document. It also updates a vegSessionContext to
	 * indicate the occurrence of an enrollment utterance and marks it
	 * available for rollback by setting the RollbackEntry.
	 * 
	 * @param vegSessionContext The VegSessionContext for the current request
	 * (method invocation).
	 * @param vegEvent The results of the recognition event.
	 * @param consistencyStatus whether or not the enrolled pronunciation was
	 * consistent.
	 */
	void completeTurnResults(ID id, VegSessionContext vegSessionContext, 
			IPEventResults vegEvent, boolean consistencyStatus) {
		// Get the Grammar
		PersonalGrammar pg = vegSessionContext.getWorkingPersonalGrammar();
		String phraseId = (String) vegSessionContext.getSessionProperty("phrase-id");

		// Get Alternative from Personal Grammar
		Alternative alternative = null;
		// NL and weight come from the session only when the alternative is created. An existing
		// alternative keeps its own values.
		if (null == (alternative = pg.getAlternative(id, phraseId))) {
			alternative = new Alternative(phraseId);

			String phraseNL = (String) vegSessionContext.getSessionProperty("phrase-nl");
			if (null != phraseNL) {
				alternative.setNL(phraseNL);
			}
			Float weight = (Float) vegSessionContext.getSessionProperty("weight");
			if (null != weight) {
				alternative.setWeight(weight.floatValue());
			}
			
		}

		// The pronunciation is taken from the last result in the turn
		// result array of the vegEvent.
		InputResult[] inputResults = vegEvent.getResults();
		int l = inputResults.length;
		// This needs at least one result; an empty array throws ArrayIndexOutOfBoundsException.
		int pronunciationIdx = l - 1;
		String baseform = inputResults[pronunciationIdx].getInput();

		// Record the pronunciation for rollback and add it to the alternative.
		RollbackEntry rb = new RollbackEntry(baseform, consistencyStatus);
		alternative.addBaseform(baseform);

		// Store updated alternative in the personal grammar.
		pg.setAlternative(id, alternative);

		// Write back out the working copy of the Personal Grammar document.
		vegSessionContext.setWorkingPersonalGrammar(pg);

		// Save the rollback information in the vegSessionContext.
		vegSessionContext.setRollbackEntry(rb);

		if (consistencyStatus) {
			vegSessionContext.incrementNumConsistentRepetitions();
			vegSessionContext.decrementNumRepetitionsStillNeeded();

			// If it was requested, the best quality waveform will be returned at
			// end.  The quality measure used for recording the best waveform is
			// simply the first input event that is consistent.
			if (vegSessionContext.isSaveBestWaveform() &&
					vegSessionContext.getNumConsistentRepetitions() == 1) {
				vegSessionContext.setBestWaveformURI(vegEvent.getWaveformURI());
			}
		}
	}

	/**
	 * determineLanguage determines the language that
	 * must be used to process the Personal Grammar document. 
	 * 
	 * @return The language code for the Personal Grammar.
	 */
	private String determineLanguage(ID id) throws VegLanguageException {
		String MN = "determineLanguage"; //$NON-NLS-1$
		// Every enrollment session and every new personal grammar uses en_US.
		String language = "en_US";

		if (language == null) {
			if (RAS.isL3())
				RAS.l3(id, CN, MN, "VegLanguageException "); //$NON-NLS-1$

			RAS.error(id, CN, MN, "CWVRB0060E", "Error, Unable to determine language for Voice Enabled Grammar request", //$NON-NLS-1$ //$NON-NLS-2$
					new Object[] { language });
			throw new VegLanguageException("Unable to determine language"); //$NON-NLS-1$
		}
		return language;
	}

	/**
	 * exception2result logs the exception and sets the result code for an
	 * unsupported language.
	 * @param sid sessionID used to log the exception information.
	 * @param MN method name used to log the generation of the result code.
	 * @param vle VegLanguageException used to log the result code.
	 * @param result is returned to the caller.  
	 */
	private Result exception2result(ID sid, String MN, VegLanguageException vle, Result result) {
		RAS.error(sid, CN, MN, "CWVRB0028E", "VegLanguageException: {0}", vle, vle); //$NON-NLS-1$ //$NON-NLS-2$
		// An unsupported language reports 407 with completion-cause 010.
		result.setStatusCode(407);
		result.addProperty("completion-cause", "010 language-unsupported");
		return result;
	}

	/**
	 * exception2result logs the exception and sets the result code and the
	 * failed URI properties.
	 * @param sid sessionID used to log the exception information.
	 * @param MN method name used to log the generation of the result code.
	 * @param use URISyntaxException used to log the result code.
	 * @param result is returned to the caller.  
	 */
	private Result exception2result(ID sid, String MN, URISyntaxException use, Result result) {
		RAS.error(sid, CN, MN, "CWVRB0028E", "URISyntaxException: {0}", use, use); //$NON-NLS-1$ 
		// URI and load failures also report 407. The completion-cause is chosen from the reason
		// prefix, and the failing URI and reason are added as properties.
		result.setStatusCode(407);
		// A reason beginning with "Load" maps to 004 gram-load-failure; any other reason maps to
		// 009 uri-failure.
		if (use.getReason().startsWith("Load")) {
			result.addProperty("completion-cause", "004 gram-load-failure");
		} else {
			result.addProperty("completion-cause", "009 uri-failure");
		}
		result.addProperty("failed-uri", use.getInput());
		result.addProperty("failed-uri-cause", use.getReason());
		return result;
	}
}
