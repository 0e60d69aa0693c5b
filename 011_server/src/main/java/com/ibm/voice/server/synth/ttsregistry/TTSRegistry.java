package com.ibm.voice.server.synth.ttsregistry;

import java.io.IOException;
import java.util.Map;

/**
 * Defines the TTS Registry interface.
 * 
 */
public interface TTSRegistry
	{
	/**
	 * Gets the parameters as a Map for a given language
	 * 
	 * @param language The language to retrieve the parameters for
	 * @return The parameters for a given language as a Map
	 * @throws IOException
	 */
	Map getLanguageParameters(String language) throws IOException;

	/**
	 * Deletes parameters for a particular language
	 * 
	 * @param language The name of the language
	 * @param parameterNames The parameter names to be deleted
	 * @throws IOException
	 */
	void deleteLanguageParameters(String language, String[] parameterNames) throws IOException;
	}
