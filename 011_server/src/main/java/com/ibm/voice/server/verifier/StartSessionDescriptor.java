/*
 * Parses and checks the headers of a start-session request. The constructor hands the headers and
 * defaults to Descriptor and then calls validate, so construction fails with a
 * VerifierArgumentException unless voiceprint-identifier and repository-uri are present and every
 * optional value parses. Parsed optional values are kept in typed fields, which keep their
 * declared defaults when a header is absent, while the identifiers and security-level are read as
 * raw strings through get. hashtable exports the typed view, and toString prints only the two
 * identifiers.
 */
package com.ibm.voice.server.verifier;

import java.util.Hashtable;
import java.util.Map;

public class StartSessionDescriptor extends Descriptor
{
    public StartSessionDescriptor(Map headers, Map defaults)
      throws VerifierArgumentException
    {
      super(headers, defaults);
      validate();
    }

    public String toString()
    {
      // Produces, for example, "repository-uri:file:/vp,voiceprint-identifier:alice".
      StringBuffer s = new StringBuffer();
      s.append("repository-uri").append(':');
      s.append(getRepositoryUri()).append(',');
      s.append("voiceprint-identifier").append(':');
      s.append(getVoiceprintIdentifier());
      return s.toString();
    }

    public String getRepositoryUri()
    {
      return (String)get("repository-uri");
    }

    public String getVoiceprintIdentifier()
    {
      return (String)get("voiceprint-identifier");
    }

    public int getVerificationMode()
    {
      return verificationMode;
    }

    public boolean getAdaptModel()
    {
      return adaptModel;
    }

    public String getSecurityLevel()
    {
      return (String)get("security-level");
    }

    public int getMinVerificationPhrases()
    {
      return minVerPhrases;
    }
    
    public int getMaxVerificationPhrases()
    {
      return maxVerPhrases;
    }

    public long getFetchTimeout()
    {
      return fetchTimeout;
    }

    void validate()
      throws VerifierArgumentException
    {
      // Checks run in a fixed order, and the first failure throws, so headers after it are never
      // parsed. A missing mandatory header gives 406, while a present but malformed optional
      // header gives 404 with the offending name and value attached.
      String mandatory = "voiceprint-identifier";
      String val = (String)get(mandatory);
      if (val == null)
      {
        throw new VerifierArgumentException(406);
      }

      mandatory = "repository-uri";
      val = (String)get(mandatory);
      if (val == null)
      {
        VerifierArgumentException vae = new VerifierArgumentException(406);
        vae.putHeader(mandatory, val);
        throw vae;
      }

      String optional = "verification-mode";      
      val = (String)get(optional);
      if (val != null)
      {
        // The mode is kept as its index in VERIFICATION_MODES, and hashtable maps it back to the
        // string; a value not in that list is rejected.
        int idx = VERIFICATION_MODES.indexOf(val);
        if (idx == -1)
        {
          VerifierArgumentException vae = new VerifierArgumentException(404);
          vae.putHeader(optional, val);
          throw vae;
        }
        verificationMode = idx;
      }

      optional = "adapt-model";
      val = (String)get(optional);
      if (val != null)
      {
        // Matching ignores case, so "TRUE" and "False" are accepted, while "yes" or "1" are
        // rejected with 404.
        if (val.equalsIgnoreCase("true"))
        {
          adaptModel = true;
        }
        else if (val.equalsIgnoreCase("false"))
        {
          adaptModel = false;
        }
        else
        {
          VerifierArgumentException vae = new VerifierArgumentException(404);
          vae.putHeader(optional, val);
          throw vae;
        }        
      }

      optional = "num-min-verification-phrases";
      val = (String)get(optional);
      if (val != null)
      {
        try
        {
          // Minimum and maximum are parsed on their own; nothing here compares them to each other.
          minVerPhrases = Integer.parseInt(val);
        }
        catch (NumberFormatException nfe)
        {
          VerifierArgumentException vae = new VerifierArgumentException(404);
          vae.putHeader(optional, val);
          throw vae;
        }        
      }

      optional = "num-max-verification-phrases";
      val = (String)get(optional);
      if (val != null)
      {
        try
        {
          maxVerPhrases = Integer.parseInt(val);
        }
        catch (NumberFormatException nfe)
        {
          VerifierArgumentException vae = new VerifierArgumentException(404);
          vae.putHeader(optional, val);
          throw vae;
        }        
      }

      optional = "fetch-timeout";
      val = (String)get(optional);
      if (val != null)
      {
        try
        {
          // A value such as "5000" becomes 5000L; when the header is absent, the timeout stays at
          // Long.MAX_VALUE.
          fetchTimeout = Long.parseLong(val);
        }
        catch (NumberFormatException nfe)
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
      // Hashtable rejects null values; validate has already ensured both identifiers were non-null
      // at construction.
      hash.put("repository-uri", getRepositoryUri());
      hash.put("voiceprint-identifier", getVoiceprintIdentifier());
      hash.put("verification-mode", VERIFICATION_MODES.get(verificationMode));
      hash.put("adapt-model", (getAdaptModel() ? Boolean.TRUE : Boolean.FALSE));
      hash.put("num-min-verification-phrases", new Integer(minVerPhrases));
      hash.put("num-max-verification-phrases", new Integer(maxVerPhrases));
      hash.put("fetch-timeout", new Long(fetchTimeout));
      return hash;
    }

    private int verificationMode = 0;
    private boolean adaptModel = DEFAULT_ADAPT_MODEL;
    private int minVerPhrases = 1;
    private int maxVerPhrases = 1;
    private long fetchTimeout = Long.MAX_VALUE;
}
