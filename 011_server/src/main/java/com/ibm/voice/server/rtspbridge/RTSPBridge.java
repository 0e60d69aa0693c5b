package com.ibm.voice.server.rtspbridge;

import com.ibm.voice.server.common.message.Message;
import com.ibm.voice.server.dispatcher.MRCPListener;
import com.ibm.voice.server.sesmgr.impl.SetupResData;

import java.io.Serializable;

/**
 * The Bridge interface. 
 * A Bridge abstracts away lower level implementation details from the session manager.
 */
public interface RTSPBridge extends MRCPListener, Serializable 
{
	/**
	 * Processes a Synthesizer request by embedding it within a RTSP message.
	 * @param sessionId Defines the current session.
	 * @param mrcpRequest Defines the mrcp request.
	 * @throws RTSPMrcpRequestException
	 * @throws Exception
	 */
	Message processSynthesizerMRCPRequest(String sessionId, Message mrcpRequest)
	throws RTSPMrcpRequestException, Exception;

	/**
	 * Processes a Recognize request by embedding it within a RTSP message.
	 * @param sessionId Defines the current session.
	 * @param mrcpRequest Defines the mrcp request.
	 * @throws RTSPMrcpRequestException
	 * @throws Exception
	 */
	Message processRecognizerMRCPRequest(String sessionId, Message mrcpRequest)
	throws RTSPMrcpRequestException, Exception;

	/**
	 * Processes a Verify request by embedding it within a RTSP message.
	 * @param sessionId Defines the current session.
	 * @param mrcpRequest Defines the mrcp request.
	 * @throws RTSPMrcpRequestException
	 * @throws Exception
	 */
	Message processVerifierMRCPRequest(String sessionId, Message mrcpRequest) 
	throws RTSPMrcpRequestException, Exception;
	
	/**
	 * Setups the synthesizer (mrcp).
	 * Assumes that the calling thread will be used for processing messages. 
	 * @param sessionId Defines the current session id.
	 * @param patchName Defines the patch.
	 * @param host Defines the host.
	 * @param sdpBytes Defines the media resource requirements.
	 * @return Information about the session.
	 * @throws RTSPSetupException
	 * @throws Exception 
	 */
	SetupResData setupSynthesizer(String sessionId, String patchName, String host, byte[] sdpBytes)
	throws RTSPSetupException, Exception;
	
	/**
	 * Setups the recognizer (mrcp).
	 * Assumes that the calling thread will be used for processing messages. 
	 * @param sessionId Defines the current session id.
	 * @param patchName Defines the patch.
	 * @param host Defines the host.
	 * @param sdpBytes Defines the media resource requirements.
	 * @return Information about the session.
	 * @throws RTSPSetupException
	 * @throws Exception 
	 */
	SetupResData setupRecognizer(String sessionId, String patchName, String host, byte[] sdpBytes)
	throws RTSPSetupException, Exception;
	
	/**
	 * Setups the verifier (mrcp).
	 * Assumes that the calling thread will be used for processing messages. 
	 * @param sessionId Defines the current session id.
	 * @param patchName Defines the patch.
	 * @param host Defines the host.
	 * @param sdpBytes Defines the media resource requirements.
	 * @return Information about the session.
	 * @throws RTSPSetupException
	 * @throws Exception 
	 */
	SetupResData setupVerifier(String sessionId, String patchName, String host, byte[] sdpBytes)
	throws RTSPSetupException, Exception;

	/**
	 * Tear down a synthesizer session
	 * @param sessionId
	 */
	void tearDownSynthesizer(String sessionId)
	throws RTSPTearDownException, Exception;

	/**
	 * Tear down a recognizer session
	 * @param sessionId
	 */
	void tearDownRecognizer(String sessionId)
	throws RTSPTearDownException, Exception;

	/**
	 * Tear down a verifier session
	 * @param sessionId
	 */
	void tearDownVerifier(String sessionId)
	throws RTSPTearDownException, Exception;

	/**
	 * Processes a describe request, mapping a request to the appropriate remote 
	 * server and creating a server descriptor block.
	 * @param patchName
	 */
	
	SetupResData describeSDP(String patchName) throws RTSPDescribeException, Exception;

}
