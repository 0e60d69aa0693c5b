package com.ibm.voice.server.verifier;

import com.ibm.voice.server.common.ID;

/** 
 *  The VerifierListener interface allows a client
 *  application to receive events from the speaker
 *  verifier resource.
 */

public interface VerifierListener
{
    /**
     * This event is fired when verification is complete.
     * 
     * @param id
     * 			    ID of the request.
     * @param result
     * 			    Result of the action
     * @throws Exception 
     */
    public void verificationComplete(ID id, VerifierResult result) throws Exception;    
    
    /**
     * Notifies when input speech has started.
     * 
     * @param id
     * 			ID of the request.
     * @throws Exception 
     */
    public void verificationStartOfSpeech(ID id) throws Exception;
}
