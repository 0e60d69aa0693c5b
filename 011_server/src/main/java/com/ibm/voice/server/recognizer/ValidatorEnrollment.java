package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.common.ID;

import java.util.Map;

/*
 *		Name:			ValidatorEnrollment.java
 *
 *		Description:	This is the validator for the "Enrollment-Mode".
 *		
 *		For enrollment, MRCP spec says, method=DEFINE-GRAMMAR, "Enrollment-Mode" can only be
 * 		"Start", "Suspend", "Resume", "Forget", "Commit", or "Cancel". For each of these sub-methods,
 * 		there are different required and optional headers. 
 *
 *		The header is only accepted while the recognizer is in an enrollment session.
 */

final class ValidatorEnrollment implements Validator
{
    private static final String CN = "ValidatorEnrollment";        

    /**
        This method does not do anything.
     */
    public Object validate(ID id, String name, String value, Map parms) throws ConfigException
    {
        return null;
    }
    
    /**
        @param name    The name of the header to be validated. Only used for RAS trace purpose.
     */
    public void validate(ID id, String name, RecoContext ctxt, Result result) throws ConfigException
    {
        final String MN = "validate";
        
        RAS.enter( id, CN, MN );
        
        VegManager eMgr = VegManager.getVegManager();

        // Ensure the reco instance is in an enrollment session.
        if( !eMgr.isEnrollSession(ctxt) )
        {             
            RAS.error
            ( 
                id, CN, MN,
                "CWVRB0069E", "CWVRB0069E={0} is not allowed when Recognizer is not in an enrollment session.",
                "MRCP header " + name
            );        
            throw new ConfigException(name, null, 403);
        }
    }
}
