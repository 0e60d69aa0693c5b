package com.ibm.voice.server.rtspbridge.impl;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.common.message.Event;
import com.ibm.voice.server.common.message.Message;
import com.ibm.voice.server.dispatcher.MRCPDispatcher;
import com.ibm.voice.server.dispatcher.MRCPDispatcherFactory;
import com.ibm.voice.server.rtspbridge.RTSPBridge;
import com.ibm.voice.server.rtspbridge.RTSPBridgeException;
import com.ibm.voice.server.rtspbridge.RTSPDescribeException;
import com.ibm.voice.server.rtspbridge.RTSPMrcpRequestException;
import com.ibm.voice.server.rtspbridge.RTSPRequestValidationException;
import com.ibm.voice.server.rtspbridge.RTSPServerException;
import com.ibm.voice.server.rtspbridge.RTSPSetupException;
import com.ibm.voice.server.rtspbridge.RTSPTearDownException;
import com.ibm.voice.server.sesmgr.SessionManager;
import com.ibm.voice.server.sesmgr.SessionManagerException;
import com.ibm.voice.server.sesmgr.SessionManagerFactory;
import com.ibm.voice.server.sesmgr.impl.SetupResData;

import java.net.InetAddress;

public class RTSPBridgeImpl implements RTSPBridge {
	public static final String GROUP_NAME		= "IBM WVS";
	public static final String SHORT_NAME		= "RTSPBridge";
	public static final String COMP_NAME		= GROUP_NAME + " " + SHORT_NAME;
	public static String COMMON_HOSTADDRESS = "127.0.0.1";


	private static final String CNAME = "RTSPBridgeImpl";
	
	private static final ITracer tracer = LogFactory.createTracer(GROUP_NAME, COMP_NAME);
	private static final ILogger logger = LogFactory.createLogger(GROUP_NAME, COMP_NAME, SHORT_NAME);

	private static RTSPServer rtspServer = null; 
	
	// Tracks whether init() has been called without a matching destroy().
	private static boolean initFlag = false;
    
    /**
     * This method provides a general means for processing requests to synthesizer engines.
     * @param sid
     * @param msg
     * @return
     * @throws RTSPMrcpRequestException, Exception
     */
    public Message processSynthesizerMRCPRequest(String sid, Message msg) throws RTSPMrcpRequestException, Exception {
		if (tracer.isLevel2())
			tracer.entry(sid, CNAME, "processSynthesizerMRCPRequest", msg);
		Message response = null;
		try {
			MRCPDispatcher mrcpDispatcher = getMRCPDispatcher();
			response = mrcpDispatcher.processSynthesizerRequest(sid, msg);

		} catch (Exception e) {
			throw new RTSPMrcpRequestException(e);
		}
		if (tracer.isLevel2())
			tracer.exit(sid, CNAME, "processSynthesizerMRCPRequest");
		return response;
	}

    /**
     * This method provides a general means for processing requests to recognition engines.
     * @param sid
     * @param msg
     * @return
     * @throws RTSPMrcpRequestException, Exception
     */
	public Message processRecognizerMRCPRequest(String sid, Message msg)
		throws RTSPMrcpRequestException, Exception {
		if (tracer.isLevel2())
			tracer.entry(sid, CNAME, "processRecognizerMRCPRequest", msg);
		Message response = null;
		try {

			MRCPDispatcher mrcpDispatcher = getMRCPDispatcher();
			response = mrcpDispatcher.processRecognizerRequest(sid, msg);

		} catch (Exception e) {
			 
			throw new RTSPMrcpRequestException(e);
		}

		if (tracer.isLevel2())
			tracer.exit(sid, CNAME, "processRecognizerMRCPRequest");
		return response;
	}
	/**
     * This method provides a general means for processing requests to verifier engines.
	 * @param sid
	 * @param msg
	 * @return
	 * @throws RTSPMrcpRequestException, Exception
	 */
	public Message processVerifierMRCPRequest(String sid, Message msg) throws RTSPMrcpRequestException, Exception{
		final String MN = "processVerifierMRCPRequest";

		tracer.entry(sid, CNAME, MN,  msg );
		Message response = null;
		
		try {

			
			MRCPDispatcher mrcpDispatcher = getMRCPDispatcher();
			response = mrcpDispatcher.processVerifierRequest(sid , msg);


		} catch (Exception e) {
			 
			throw new RTSPMrcpRequestException (e);
		}

		tracer.exit(sid, CNAME, MN);
		return response;
	}

    /**
     * This method performs creates and sets up an MRCP connection for synthesizer.
     * @param sid
     * @param clientPort
     * @param clientIP
     * @return
     * @throws RTSPSetupException, Exception
     */
	public SetupResData setupSynthesizer(String sid, 
										String clientPort, 
										String clientIP, byte[] sdp) throws RTSPSetupException, RTSPRequestValidationException, Exception 
									{
		if (tracer.isLevel2())
			tracer.entry(sid, CNAME, "setupSynthesizer");
			
		SetupResData setupResData = null;
		SessionManager sessionManager = null;
		try {
			sessionManager = getSessionManager();
			 
			setupResData = sessionManager.setupSynthesizer(sid, clientPort, clientIP, sdp);
			 
		} catch (SessionManagerException sme) {
			 
			throw new RTSPSetupException(sme);
		}

		// In the case that the setup request did not contain a session id, we
		// must get
		// the newly generated id from the setup response object in order for
		// all of the
		// other layers to be able to utilize it.
		if (sid == null) {
			sid = setupResData.getsid();
		}
		
		try {
			MRCPDispatcher mrcpDispatcher = getMRCPDispatcher();
			 
			mrcpDispatcher.setupSynthesizer(sid);
 
		} catch (Exception e) {
			 
			try {
				sessionManager.tearDownSynthesizer(sid);
			} catch (Exception e2) {
			}
			throw new RTSPSetupException(e);
		}
		if (tracer.isLevel2())
			tracer.exit(sid, CNAME, "setupSynthesizer");
		return setupResData;
	}

    /**
     * This method performs creates and sets up an MRCP connection for a recognizer.
     * @param sid
     * @param clientPort
     * @param clientIP
     * @return
     * @throws RTSPSetupException, Exception
     */
	public SetupResData setupRecognizer(String sid, 
										String clientPort, 
										String clientIP, byte[] sdp) throws RTSPSetupException, Exception {
		if (tracer.isLevel2())
			tracer.entry(sid, CNAME, "setupRecognizer");
		 
		
		SetupResData setupResData = null;
		SessionManager sessionManager = null;
		try {
			 
			sessionManager = getSessionManager();
			 
			setupResData = sessionManager.setupRecognizer(sid, clientPort, clientIP, sdp);
			 
		} catch (SessionManagerException sme) {
			 
			throw new RTSPSetupException(sme);
		}

		// In the case that the setup request did not contain a session id, we
		// must get
		// the newly generated id from the setup response object in order for
		// all of the
		// other layers to be able to utilize it.
		if (sid == null) {
			sid = setupResData.getsid();
		}
		 
		
		try {
			 
			MRCPDispatcher mrcpDispatcher = getMRCPDispatcher();
			 
			mrcpDispatcher.setupRecognizer(sid);
			 
		} catch (Exception e) {
			 
			try {
				sessionManager.tearDownRecognizer(sid);
			} catch (Exception e2) {
			}
			throw new RTSPSetupException(e);
		}
		if (tracer.isLevel2())
			tracer.exit(sid, CNAME, "setupRecognizer");
		return setupResData;
	}
     /*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.voice.server.rtspbridge.RTSPBridge#setupVerifier(java.lang.String,
	 * java.lang.String, java.lang.String, byte[])
	 */
	public SetupResData setupVerifier(String sid, 
										String clientPort, 
										String clientIP, byte[] sdp) throws RTSPSetupException, Exception {
		final String MN = "setupVerifier";
		tracer.entry(sid, CNAME,MN);
		 

		SetupResData setupResData = null;
		SessionManager sessionManager = null;
		try {
			 
			sessionManager = getSessionManager();
			 
			setupResData = sessionManager.setupVerifier(sid, clientPort, clientIP, sdp);
			 
		} catch (SessionManagerException sme) {
			 
			throw new RTSPSetupException(sme);
		}

		// In the case that the setup request did not contain a session id, we
		// must get
		// the newly generated id from the setup response object in order for
		// all of the
		// other layers to be able to utilize it.
		if (sid == null) {
			sid = setupResData.getsid();
		}
		 
		
		try {
			 
			MRCPDispatcher mrcpDispatcher = getMRCPDispatcher();
			 
			mrcpDispatcher.setupVerifier(sid);
			 
		} catch (Exception e) {
			 
			try {
				sessionManager.tearDownVerifier(sid);
			} catch (Exception e2) {
			}
			throw new RTSPSetupException(e);
		}
		tracer.exit(sid, CNAME, MN );
		return setupResData;
	}

     public void tearDownSynthesizer(String sid)
		throws RTSPTearDownException, Exception 
	{

		if (tracer.isLevel2())
			tracer.entry(sid, CNAME, "tearDownSynthesizer");

		StringBuffer errorMessage = null;
		try {
			MRCPDispatcher mrcpDispatcher = getMRCPDispatcher();
			
			mrcpDispatcher.tearDownSynthesizer(sid);
			
		} catch (Exception e) {
			
			errorMessage = new StringBuffer(String.valueOf(e.getMessage()));			
		}
		try {
			SessionManager sessionManager = getSessionManager();
			 
			sessionManager.tearDownSynthesizer(sid);
			 
		} catch (SessionManagerException sme) {
			 
			if (errorMessage != null) {
				errorMessage.append("; ");
				errorMessage.append(sme.getMessage());
			} else
				errorMessage = new StringBuffer(sme.getMessage());
		}

		if (errorMessage != null) {
			 
			throw new RTSPTearDownException(errorMessage.toString());
		}

		if (tracer.isLevel2())
			tracer.exit(sid, CNAME, "tearDownSynthesizer");
	}

	public void tearDownRecognizer(String sid)
		throws RTSPTearDownException, Exception 
	{

		if (tracer.isLevel2())
			tracer.entry(sid, CNAME, "tearDownRecognizer");

		StringBuffer errorMessage = null;
		try {
			MRCPDispatcher mrcpDispatcher = getMRCPDispatcher();
			
			mrcpDispatcher.tearDownRecognizer(sid);
			
		} catch (Exception e) {
			
			errorMessage = new StringBuffer(String.valueOf(e.getMessage()));			
		}
		try {
			SessionManager sessionManager = getSessionManager();
			 
			sessionManager.tearDownRecognizer(sid);
			 
		} catch (SessionManagerException sme) {
			 
			if (errorMessage != null) {
				errorMessage.append("; ");
				errorMessage.append(sme.getMessage());
			} else
				errorMessage = new StringBuffer(sme.getMessage());
		}

		if (errorMessage != null) {
			 
			throw new RTSPTearDownException(errorMessage.toString());
		}

		if (tracer.isLevel2())
			tracer.exit(sid, CNAME, "tearDownRecognizer");
	}
    
    public void tearDownVerifier(String sid)
		throws RTSPTearDownException, Exception 
	{
    	final String MN = "tearDownVerifier";
		tracer.entry(sid, CNAME, MN);
		
		StringBuffer errorMessage = null;
		try {
			MRCPDispatcher mrcpDispatcher = getMRCPDispatcher();
			
			mrcpDispatcher.tearDownVerifier(sid);
			
		} catch (Exception e) {
			
			errorMessage = new StringBuffer(String.valueOf(e.getMessage()));			
		}
		try {
			SessionManager sessionManager = getSessionManager();
			 
			sessionManager.tearDownVerifier(sid);
			 
		} catch (SessionManagerException sme) {
			 
			if (errorMessage != null) {
				errorMessage.append("; ");
				errorMessage.append(sme.getMessage());
			} else
				errorMessage = new StringBuffer(sme.getMessage());
		}

		if (errorMessage != null) {
			 
			throw new RTSPTearDownException(errorMessage.toString());
		}

		if (tracer.isLevel2())
			tracer.exit(sid, CNAME, "tearDownRecognizer");
	}

	/**
	 * @see RTSPBridge#describeSDP
	 */
	public SetupResData describeSDP(String clientIPAddress) throws RTSPDescribeException, Exception {
    	if (tracer.isLevel2())
    		tracer.entry(null, CNAME, "describeSDP");
		SetupResData setupResData = null;
		
		try {
			SessionManager sessionManager = getSessionManager();
			setupResData = sessionManager.describe(clientIPAddress);
		} catch (SessionManagerException sme) {
			throw new RTSPDescribeException(sme);
		}

		if (tracer.isLevel2())
			tracer.exit(null, CNAME, "describeSDP");

		return setupResData;
		
    }
	
	public void handleEvent(String sid, Event msg) throws Exception{
		if (tracer.isLevel2())
			tracer.entry(sid, CNAME, "handleEvent", msg);
		RTSPSessionObj sessionObj = RTSPSessionObj.getSessionObj(sid);
		if (sessionObj != null) {
			sessionObj.handleEvent(msg);
		} else if (tracer.isLevel3()){
			tracer.trace(sid, 16L, CNAME, "handleEvent", "An event was received for a session that was already removed via a teardown. The event information follows: ", msg.toString());
		}
	
		if (tracer.isLevel2()) {
			tracer.exit(sid, CNAME, "handleEvent");
		}
		
	}
	/* (non-Javadoc)
	 * @see com.ibm.voice.server.rtspbridge.RTSPBridge#init()
	 */
	public static void init() throws RTSPBridgeException {
	    if (tracer.isLevel2()) {
	        tracer.entry(null, CNAME, "init");			
	    }
		// If it has already been called, log a warning.
		if (!initFlag) {
			RTSPSessionObj.immediateShutdown(false);
			 
			try {
				rtspServer = new RTSPServer();

			} catch (RTSPServerException rse) {
				 
				throw new RTSPBridgeException(rse);
			}
			initFlag = true;
		} else {
			logger.msg(null, 2L, CNAME, "init", "CWVRT0009W");
		}
	    try {
			InetAddress network = InetAddress.getLocalHost();
			COMMON_HOSTADDRESS = network.getHostAddress();		
		} catch (Exception ue) {
			logger.msg(null, 2L, CNAME, "init", "CWVRT0009W", COMMON_HOSTADDRESS);
		}

	    if (tracer.isLevel2()) {
	        tracer.exit(null, CNAME, "init");			
	    }
	}

	/* (non-Javadoc)
	 * @see com.ibm.voice.server.rtspbridge.RTSPBridge#destroy(int)
	 */
	public static void destroy(int type) throws RTSPBridgeException {
	    if (tracer.isLevel2()) {
	            tracer.entry(null, CNAME, "destroy", String.valueOf(type));

	    }
		// If init() has not been called, log a warning.
		if (initFlag) {
			try {
				rtspServer.shutdown(type);
			} catch (RTSPServerException rse) {
				throw new RTSPBridgeException(rse);
			}
			initFlag = false;
		} else {
			logger.msg(null, 2L, CNAME, "init", "CWVRT0010W");
		}
		if (tracer.isLevel2()) {
			tracer.exit(null, CNAME, "destroy");			
		}
	}

	/**
	 * This method retrieves the MRCPDispatcher.
	 * 
	 * @return MRCPDispatcher
	 * @throws Exception
	 */
	private MRCPDispatcher getMRCPDispatcher() throws Exception {
		MRCPDispatcher mrcpDispatcher = MRCPDispatcherFactory.getInstance();
		return mrcpDispatcher;
	}
    
       
    /**
     * This method retrieves the SessionManager.
     * @return
     * @throws SessionManagerException
     */
    private SessionManager getSessionManager() throws SessionManagerException {
		SessionManager sessionManager =
			SessionManagerFactory.getInstance();
		return sessionManager;
    }
 }
