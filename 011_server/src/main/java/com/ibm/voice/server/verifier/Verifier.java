/*
 * Declares the operations a verifier implementation provides, each scoped to a session ID. Setup
 * and tearDown take only the ID and return nothing, startBuffering and endBuffering take only the
 * ID and return a VerifierResult, and every other method also takes a Map of request parameters
 * and returns a VerifierResult. Every method declares a plain Exception, so callers must handle
 * any failure type.
 */
package com.ibm.voice.server.verifier;

import com.ibm.voice.server.common.ID;

import java.util.Map;

/**
 * <p>
 * Interface for an MRCP Verifier implementation.
 * 
 */
public interface Verifier
{
    public void setup(ID id)
      throws Exception;

    public void tearDown(ID id)
      throws Exception;

    public VerifierResult getParams(ID id, Map params)
      throws Exception;

    public VerifierResult setParams(ID id, Map params)
      throws Exception;

    public VerifierResult startSession(ID id, Map params)
      throws Exception;

    public VerifierResult endSession(ID id, Map params)
      throws Exception;

    public VerifierResult verify(ID id, Map params)
      throws Exception;

    public VerifierResult stop(ID id, Map params)
      throws Exception;

    public VerifierResult queryVoicePrint(ID id, Map params)
      throws Exception;

    public VerifierResult deleteVoicePrint(ID id, Map params)
      throws Exception;

    public VerifierResult verifyFromBuffer(ID id, Map params)
      throws Exception;

    public VerifierResult verifyRollBack(ID id, Map params)
      throws Exception;

    public VerifierResult startInputTimers(ID id, Map params)
      throws Exception;

    public VerifierResult clearBuffer(ID id, Map params)
      throws Exception;

    public VerifierResult getIntermediateResult(ID id, Map params)
      throws Exception;

    public VerifierResult startBuffering(ID id)
      throws Exception;

    public VerifierResult endBuffering(ID id)
      throws Exception;
}
