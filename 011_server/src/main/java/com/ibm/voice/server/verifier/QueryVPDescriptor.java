package com.ibm.voice.server.verifier;

import java.util.Hashtable;
import java.util.Map;

/**
 * QueryVPDescriptor encapsulates a MRCP Query VP Method; getters return field values 
 * when asked.
 */

public class QueryVPDescriptor 
    extends Descriptor
{    
    /**
     * Constructor of VP Query descriptor
     * @param mrcphdrs MRCP headers
     * @exception VerifierArgumentException Thrown on errors
     */
    public QueryVPDescriptor (Map mrcphdrs)
	throws VerifierArgumentException
    {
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
	    VerifierArgumentException vae =  new VerifierArgumentException (406);
	    vae.putHeader (mandatory, val);
	    throw vae;
	}
	
	mandatory = "repository-uri";
	// This reads the raw header map, so no default is consulted for repository-uri.
	val = (String)mrcphdrs.get (mandatory);
	if (val == null) {
	    VerifierArgumentException vae = new VerifierArgumentException (406);
	    vae.putHeader (mandatory, val);
	    throw vae;
	}
    }
    
    /**
     * Get descriptor as a hashtable
     * @return hashtable
     */
    public Hashtable hashtable() {
	Hashtable hash = new Hashtable ();
	
	// Both values are non-null here because validate rejected any missing one.
	hash.put("repository-uri", getRepositoryUri ());
	hash.put("voiceprint-identifier", getVoiceprintIdentifier ());
	
	return (hash);
    }
}
