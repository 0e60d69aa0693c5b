package com.ibm.voice.server.dispatcher;

import com.ibm.voice.server.common.message.Message;
import com.ibm.voice.server.common.message.MessageException;

/**
 * The main interface for the abstracted implementation MRCP Channel.
 * There is one MRCP dispatcher per channel. The current implementation 
 * mimics the Ms' MRCP URL addressing scheme. The "controller" it talks
 * is used by the MSSServerList at the moment and it bypasses the
 * Ms' interface to store the synthesizer, recognizer, and verifider
 * client interfaces. These MRCP client interfaces are instead stored
 * in the SessionInfo object and not inside the dispatcher's client
 * interfaces.
 * 
 */
public interface MRCPDispatcher
{
	/** 
	 * The MRCP Dispatcher's request dispatcher for synthesizer methods.
	 * 
	 * @param sessionID		Ms' session id 
	 * @param request		request message
	 * 
	 * @return Response
	 * 
	 * @exception MessageException
	 *            thrown if the MRCP message is of invalid format.
	 * @exception MRCPRequestException
	 *            thrown if the request fails.
	 * @exception Exception
	 *            thrown if an unknown error happens.
	 * 
	 */
	public Message processSynthesizerRequest(String sessionID, Message request) throws MessageException, MRCPRequestException, Exception;

	/**
	 * The MRCP Dispatcher's request dispatcher for recognizer methods.
	 * 
	 * @param sessionID		Ms' session id 
	 * @param request		request message
	 * 
	 * @return Response
	 * 
	 * @exception MessageException
	 *            thrown if the MRCP message is of invalid format.
	 * @exception MRCPRequestException
	 *            thrown if the request fails.
	 * @exception Exception
	 *            thrown if an unknown error happens.
	 * 
	 */
	public Message processRecognizerRequest(String sessionID, Message request) throws MessageException, MRCPRequestException, Exception;

	/**
	 * The MRCP Dispatcher's request dispatcher for verifier methods.
	 * This doesn't have any use as such by MC but it is provided here
	 * as per the MRCP interface specs.
	 * 
	 * @param sessionID		Ms' session id 
	 * @param request		request message
	 * 
	 * @return Response
	 * 
	 * @exception MessageException
	 *            thrown if the MRCP message is of invalid format.
	 * @exception MRCPRequestException
	 *            thrown if the request fails.
	 * @exception Exception
	 *            thrown if an unknown error happens.
	 * 
	 */
	public Message processVerifierRequest(String sessionID, Message request) throws MessageException, MRCPRequestException, Exception;

	/** 
	 * Setup the synthesizer channel.
	 * 
	 * @param sessionID			MRCP session id 
	 * 
	 * @exception MRCPInitializationException
	 *            thrown if the MRCP client failed to initialize.
	 * @exception Exception
	 *            thrown if an unknown error happens.
	 * 
	 */
	public void setupSynthesizer(String sessionID) throws MRCPInitializationException, Exception;	

	/** 
	 * Setup the recognizer channel.
	 * 
	 * @param sessionID			MRCP session id 
	 * 
	 * @exception MRCPInitializationException
	 *            thrown if the MRCP client failed to initialize.
	 * @exception Exception
	 *            thrown if an unknown error happens.
	 * 
	 */
	public void setupRecognizer(String sessionID) throws MRCPInitializationException, Exception;
	
	/** 
	 * Setup the verifier channel. This is not really used within Ms' 
	 * context since the MRCP_VERIFIER_ENGINE_ID configuration param 
	 * is not defined. Instead, there is a notion of SDP record for 
	 * eventual MRCP_RECOGNIZER_ENGINE_ID so the verifider channel
	 * creation is based on the existence of said engine. This method 
	 * is kept here for the MRCP-defined interface spec.
	 * 
	 * @param sessionID			MRCP session id 
	 * 
	 * @exception MRCPInitializationException
	 *            thrown if the MRCP client failed to initialize.
	 * @exception Exception
	 *            thrown if an unknown error happens.
	 * 
	 */
	public void setupVerifier(String sessionID) throws MRCPInitializationException, Exception;
	
	/**
	 * Teardown the synthesizer channel of this MRCP Dispatcher instance.
	 * 
	 * @exception MRCPTearDownException
	 *            thrown if the MRCP client failed to teardown.
	 * @exception Exception
	 *            thrown if an unknown error happens.
	 * 
	 */
	public void tearDownSynthesizer(String sessionID) throws MRCPTearDownException, Exception;
	
	/**
	 * Teardown the recognizer channel of this MRCP Dispatcher instance.
	 * 
	 * @exception MRCPTearDownException
	 *            thrown if the MRCP client failed to teardown.
	 * @exception Exception
	 *            thrown if an unknown error happens.
	 * 
	 */
	public void tearDownRecognizer(String sessionID) throws MRCPTearDownException, Exception;
	
	/**
	 * Teardown the verifier channel of this MRCP Dispatcher instance.
	 * 
	 * @exception MRCPTearDownException
	 *            thrown if the MRCP client failed to teardown.
	 * @exception Exception
	 *            thrown if an unknown error happens.
	 * 
	 */
	public void tearDownVerifier(String sessionID) throws MRCPTearDownException, Exception;
	
}
