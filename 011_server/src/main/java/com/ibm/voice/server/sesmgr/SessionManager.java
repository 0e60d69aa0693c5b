/*
 * Declares what a session manager offers. It can set up a recognizer, synthesizer or verifier from
 * a request URI, host name, client port string and request body, each returning SetupResData. It
 * can tear each one down again by its request URI, and describe a request URI. Only synthesizer
 * setup also declares RTSPRequestValidationException.
 */
package com.ibm.voice.server.sesmgr;

import com.ibm.voice.server.rtspbridge.RTSPRequestValidationException;
import com.ibm.voice.server.sesmgr.impl.SetupResData;

public interface SessionManager {
    public SetupResData setupRecognizer(String reqURI, String hostname, String clientPorts, byte[] body) throws SessionManagerException, Exception;
    public SetupResData setupSynthesizer(String reqURI, String hostname, String clientPorts, byte[] body) throws SessionManagerException, RTSPRequestValidationException, Exception;    public SetupResData setupVerifier(String reqURI, String hostname, String clientPorts, byte[] body) throws SessionManagerException, Exception;
    public void tearDownSynthesizer(String reqURI) throws SessionManagerException, Exception;
    public void tearDownRecognizer(String reqURI) throws SessionManagerException, Exception;
    public void tearDownVerifier(String reqURI)  throws SessionManagerException, Exception;
    public SetupResData describe(String reqURI) throws SessionManagerException, Exception;
}
