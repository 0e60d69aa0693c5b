package com.ibm.voice.server.verifier;

import java.util.Hashtable;
import java.util.Map;

/**
 * DeleteVPDescriptor encapsulates a MRCP Delete VP Method. The getters return header field
 * values when asked. 
 */

public class DeleteVPDescriptor 
    extends Descriptor
{
    /**
     * Constructor given MRCP headers
     * @param mrcphdrs MRCP headers
     * @throws VerifierArgumentException thrown on validation failure
     */
    public DeleteVPDescriptor (Map mrcphdrs) throws VerifierArgumentException {
	super (mrcphdrs);
	validate ();
    }
    
    public String getRepositoryUri () { 
	return (get ("repository-uri")); 
    }
    
    public String getVoiceprintIdentifier () { 
	return (get ("voiceprint-identifier")); 
    }
    
    void validate () 
	throws VerifierArgumentException 
    {
	// The voiceprint identifier is checked first, so when both headers are missing the exception
	// names voiceprint-identifier.
	String mandatory = "voiceprint-identifier";
	String val = get (mandatory);
	if (val == null) {
	    VerifierArgumentException vae = new VerifierArgumentException(406);
	    // The header is recorded with its null value so the error names the missing field.
	    vae.putHeader (mandatory, val);
	    throw vae;
	}
	
	mandatory = "repository-uri";
	val = get (mandatory);
	if (val == null) {
	    VerifierArgumentException vae = new VerifierArgumentException (406);
	    vae.putHeader (mandatory, val);
	    throw vae;
	}
    }
    
    /**
     * Get descriptor as a hashtable
     * @return Hashtable
     */
    public Hashtable hashtable () {
	Hashtable hash = new Hashtable ();
	
	// Both values are non-null here because validate rejected any missing one.
	hash.put ("repository-uri", getRepositoryUri ());
	hash.put ("voiceprint-identifier", getVoiceprintIdentifier ());
	
	return (hash);
    }
}
