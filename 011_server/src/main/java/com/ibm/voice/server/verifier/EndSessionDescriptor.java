package com.ibm.voice.server.verifier;

import java.util.Hashtable;
import java.util.Map;

/**
* EndSessionDescriptor encapsulates a MRCP EndSession Method. The getters return header field
* values when asked. 
*/

public class EndSessionDescriptor
    extends Descriptor 
{
    /**
     * Constructor given MRCP headers
     * @param mrcphdrs mrcp headers
     * @param defaults defaults
     * @throws VerifierArgumentException thrown on validation failure
     */
    public EndSessionDescriptor (Map mrcphdrs, Map defaults)
	throws VerifierArgumentException
    {
	super (mrcphdrs, defaults);
	validate ();
    }
 
    public boolean getAbortModel () { return (abortModel); }
    
    void validate ()
	throws VerifierArgumentException
    {
	// The header is optional and may come from the defaults map. When neither gives it, abortModel
	// keeps DEFAULT_ABORT_MODEL.
	String optional = "abort-model";
	String val = get (optional);
	if (val != null) {
	    // The match ignores case, so "TRUE" and "False" are accepted. Any other value is rejected,
	    // and the offending text is recorded in the exception.
	    if (val.equalsIgnoreCase (TRUE)) {
		abortModel = true;
	    } else if (val.equalsIgnoreCase (FALSE)){
		abortModel = false;
	    } else {
		VerifierArgumentException vae = new VerifierArgumentException (404);
		vae.putHeader (optional, val);
		
		throw vae;
	    }
	}
    }
    
    /**
     * Get descriptor as a hashtable
     * @return Hashtable
     */
    public Hashtable hashtable () {
	Hashtable hash = new Hashtable ();
	hash.put ("abort-model", getAbortModel () ? Boolean.TRUE : Boolean.FALSE);
	
	return (hash);
    }
    
    private boolean abortModel = DEFAULT_ABORT_MODEL;
}
