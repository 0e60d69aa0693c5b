package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.common.ID;

import java.util.Map;

/**
 * Get an instance of an Recognizer via the RecognizerFactory.
 */
public interface Recognizer {
	
	/**
	 * Interface fields are implicitly public, static and final, so every implementing class
	 * inherits this constant.
	 */
	static final String COPYRIGHT =
	   "Licensed Materials - Property of IBM\n\n\"Restricted Materials of IBM\"\n\n%PRODUCT%ID\n\n(C) Copyright IBM Copr. 2003, 2004  All rights reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.";	
	
	/**
	 *  Acquire resources at the start of the session.
	 *  @param id session ID that references this instance
	 *  @exception Exception may be thrown
     */
	void setup(ID id) throws Exception ;
	
	/**
	 * Deallocate all resources.
	 * @exception Exception may be thrown
	 */
	void tearDown(ID id) throws Exception ; 
	
	/**
	 * Set recognition parameters.
	 * @param id specifies session identity
	 * @param params the parameters to set
	 * @param data additional parameter data
	 * @return the result of the request
	 * @exception Exception may be thrown
   	 */
	Result setParams(ID id, Map params, byte[] data) throws Exception;

	/**
	 * Query the values of parameters.
	 * @param response is the Map containing entries for each param
	 * @return the result of the request
	 * @exception Exception may be thrown
   	 */
	Result getParams(ID id, Map response) throws Exception;

	/**
	 * Load grammar data into the recognizer.
	 * @param params is the param map
	 * @param gd is the grammar to define
	 * @return the result of the request
 	 */
	Result defineGrammar(ID id, Map params, Grammar gd) throws Exception ;
	
	/**
	 * Perform a recognition.
	 * @param id is the identification Object associated with the session
	 * @param settings is the settings Map used for the recognition
	 * @param grammars identifies the grammar(s) to be used to recognize the input stream
	 * @return the result of the request
	 * @exception Exception may be thrown
 	 */
	Result recognize(ID id, Map settings, Grammar[] grammars) throws Exception ;
	
	/**
	 * Retrieve the result as it stands
	 * @param id is the identification object for the session
	 * @param response is the response Map
	 * @return the result
	 * @exception Exception may be thrown
 	 */
	Result getResult(ID id, Map response) throws Exception ;

	/**
	 * Start the recognition timers
	 * @param id is the identification object for the session
	 * @return the result of the request
	 * @exception Exception may be thrown
 	 */
	Result recognitionStartTimers(ID id) throws Exception ;
	
	/**
	 * Stop the active recognizer.
	 * @param id is the identification object for the session
	 * @return the result of the request
	 * @exception Exception may be thrown
 	 */
	Result stop(ID id) throws Exception ;

	/**
	 * Start enrollment of a phrase.
	 * @param id is the identification object for the session
	 * @return the result of the request
	 * @exception Exception may be thrown
 	 */
	Result startPhraseEnrollment(ID id, Map params) throws Exception ;
	
	/**
	 * End enrollment of a phrase.
	 * @param id is the identification object for the session
	 * @return the result of the request
	 * @exception Exception may be thrown
 	 */
	Result endPhraseEnrollment(ID id, Map params) throws Exception ;

	/**
	 * Roll back current enrollments. 
	 * @param id is the identification object for the session
	 * @return the result of the request
	 * @exception Exception may be thrown
 	 */
	Result enrollmentRollback(ID id) throws Exception ;
	
	/**
	 * Modify an enrolled phrase.
	 * @param id is the identification object for the session
	 * @return the result of the request
	 * @exception Exception may be thrown
 	 */
	Result modifyPhrase(ID id, Map params) throws Exception ;

	/**
	 * Delete an enrolled phrase.
	 * @param id is the identification object for the session
	 * @return the result of the request
	 * @exception Exception may be thrown
 	 */
	Result deletePhrase(ID id, Map params) throws Exception ;
}
