package com.ibm.voice.server.verifier;

import java.util.Hashtable;
import java.util.Map;

/**
* ClearBufferDescriptor encapsulates a MRCP Clear Buffer Method request.
* The getters return header field values when asked. 
*/

public class ClearBufferDescriptor 
    extends Descriptor
{
    /**
     * Constructor of descriptor class that uses request mrcp 
     * headers
     * @param mrcphdrs mrcp headers
     * @exception VerifierArgumentException thrown on validation failure
     */
    public ClearBufferDescriptor (Map mrcphdrs) 
	throws VerifierArgumentException 
    {
	super (mrcphdrs);
	// Validation requires no header, so this constructor never throws.
	validate ();
    }
    
    public String getNewAudioChannel () { 
	return (get ("new-audio-channel")); 
    }
    
    void validate () throws VerifierArgumentException {
    }
    
    /**
     * Get descriptor as a hashtable
     * @return Hashtable 
     */
    public Hashtable hashtable () {
	// The table is always empty, so new-audio-channel is read only through its getter.
	Hashtable hash = new Hashtable ();
	
	return (hash);
    }
}
