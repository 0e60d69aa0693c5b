/*
 * Parses the optional abort-verification header of a stop request into a boolean, accepting only
 * "true" or "false" in any case and otherwise throwing a 404 VerifierArgumentException that
 * carries the bad header. When the header is absent, the value comes from
 * DEFAULT_ABORT_VERIFICATION. hashtable exports the result as a Boolean.
 */
package com.ibm.voice.server.verifier;

import java.util.Hashtable;
import java.util.Map;

public class StopDescriptor extends Descriptor
{
    public StopDescriptor(Map mrcphdrs)
      throws VerifierArgumentException
    {
      super(mrcphdrs);
      validate();
    }

    public boolean getAbortVerification()
    {
      return abortVerification;
    }

    void validate()
      throws VerifierArgumentException
    {
      String optional = "abort-verification";      
      String val = (String)get(optional);
      if (val != null)
      {
        if (val.equalsIgnoreCase("true"))
        {
          abortVerification = true;
        }
        else if (val.equalsIgnoreCase("false"))
        {
          abortVerification = false;
        }
        else
        {
          VerifierArgumentException vae = new VerifierArgumentException(404);
          vae.putHeader(optional, val);
          throw vae;
        }
      }
    }

    public Hashtable hashtable()
    {
      Hashtable hash = new Hashtable();
      hash.put("abort-verification", (getAbortVerification() ? Boolean.TRUE : Boolean.FALSE));
      return hash;
    }

    private boolean abortVerification = DEFAULT_ABORT_VERIFICATION;
}
