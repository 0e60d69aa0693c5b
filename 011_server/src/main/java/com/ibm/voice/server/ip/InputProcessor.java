package com.ibm.voice.server.ip;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.sysmgmt.DataCollector;

import java.io.Serializable;
import java.util.Map;

/**
 * InputProcessor is the main class for the speech recognition subsystem.
 */
public interface InputProcessor
extends InputProcessorConstants, DataCollector, Serializable {

	/**
	 * recognizer state meaning that the recognizer has been allocated
	 */
	public static final int STATE_ALLOCATED = 1;
	/**
	 * recognizer state meaning that the recognizer has been deallocated
	 */
	public static final int STATE_DEALLOCATED = 2;
	/**
	 * recognizer state meaning that the recognizer is processing
	 */
	public static final int STATE_PROCESSING = 3;

	/**
	 * recognizer state messages
	 */
	static final String STATE_MSG[] = {"NONE", "ALLOCATED", "DEALLOCATED", "PROCESSING"};

	/**
	 * Allocate the InputProcessor resources.
	 * @throws ProcessorException 
	 * 
	 */
	public void allocate() throws ProcessorException;

	/**
	 * Deallocate the InputProcessor resources.
	 */
	public void deallocate();

	/**
	 * Start a recharge of the engine's timer.
	 * @param id 
	 * @throws ProcessorException 
	 * 
	 */
	public void startRecognitionTimer(ID id) throws ProcessorException;

	/**
	 * Stop the InputProcessor in midstream.
	 * @param id 
	 * @throws ProcessorException 
	 * 
	 */
	public void stop(ID id) throws ProcessorException;

	/**
	 * Start the InputProcessor on a specific grammar.
	 * @param id 
	 * @param grammars the grammar set
	 * @param listener the listener to send events to
	 * @throws ProcessorException 
	 * 
	 */
	public void recognize(ID id, Grammar[] grammars, InputProcessorListener listener)
			throws ProcessorException;

	/**
	 * Sets the recognizer parameters.
	 * @param id 
	 * @param params the parameters to set
	 * @throws ProcessorException 
	 * 
	 */
	public void setParams(ID id, Map params) throws ProcessorException;

	/**
	 * Gets the recognizer parameters.
	 * @param id 
	 * @throws ProcessorException 
	 * 
	 */
	public Map getParams(ID id) throws ProcessorException;

	/**
	 * Sets the value of a recognizer parameter
	 * @param id 
	 * @param param indicates which parameter
	 * @param value the value of the parameter 
	 * @throws ProcessorException 
	 */
	public void setParam(ID id, String param, Object value) throws ProcessorException;

	/**
	 * Gets the value of a recognizer parameter
	 * @param id 
	 * @param param indicates which parameter
	 * @return the value of the parameter
	 */
	public Object getParam(ID id, String param) throws ProcessorException;

	/**
	 * Gets the state of the InputProcessor
	 * @return the state of the InputProcessor
	 */
	public int getState();

	/**
	 * Gets the mode of the InputProcessor
	 */
	public int getMode();

	/**
	 * Sets the cachelistener
	 * @param cachelstnr the listener
	 */

	public void setCacheListener(CacheListener cachelstnr);
}
