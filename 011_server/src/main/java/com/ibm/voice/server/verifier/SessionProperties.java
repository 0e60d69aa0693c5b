/*
 * Holds verifier session parameters as a map from MRCP header name to string value. set checks
 * each incoming header against a fixed list of ten property names and a value rule per name before
 * storing it, and get copies stored values into a VerifierResult, using status 404 to flag any
 * miss. The static name list is filled by the first constructor call, and its order must match the
 * *_IDX constants that validate switches on. SDPput and SDPget store an instance under a session
 * id through SDP and read it back, using the key "verifier-properties".
 */
package com.ibm.voice.server.verifier;

import com.ibm.voice.server.common.SDP;
import com.ibm.voice.server.common.message.mrcp.MRCPConstants;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Because this is a LinkedHashMap, get with no requested headers reports the stored properties in
 * the order they were first put.
 */
public class SessionProperties extends LinkedHashMap implements MRCPConstants
{
    SessionProperties(String sid)
    {
      // The check and fill run under the list's lock, so two threads constructing at once cannot
      // both see it empty and add every name twice; a duplicate would shift indexOf results away
      // from the *_IDX constants.
      synchronized (SESSION_PROPS)
      {
      if (SESSION_PROPS.isEmpty())
      {
      SESSION_PROPS.add("verification-mode");
      SESSION_PROPS.add("adapt-model");
      SESSION_PROPS.add("security-level");
      SESSION_PROPS.add("num-min-verification-phrases");
      SESSION_PROPS.add("num-max-verification-phrases");
      SESSION_PROPS.add("no-input-timeout");
      SESSION_PROPS.add("save-waveform");
      SESSION_PROPS.add("ver-buffer-utterance");
      SESSION_PROPS.add("speech-complete-timeout");
      SESSION_PROPS.add("fetch-timeout");
      }
      }
      SDP.get(sid);
    }

    public String getCodec()
    {
      return codec;
    }

    public String getVerCtrlUri()
    {
      return verCtrlUri;
    }

    public String getVerMediaUri()
    {
      return verMediaUri;
    }

    public VerifierResult get(Map headers)
    {
      final String MN = "get";
      Object id = null;
      RAS.enter(id, CN, MN);

      VerifierResult result = new VerifierResult(200);

      // When headers names keys, only those keys are reported; a null or empty map reports every
      // stored property. For example, a request for {security-level, foo} with only security-level
      // stored yields security-level with its value, foo with "", and status 404.
      String[] keys = (headers != null && headers.size() > 0 ? (String[])headers.keySet().toArray(new String[headers.size()]) : (String[])this.keySet().toArray(new String[this.size()]));

      for (int i = 0; i < keys.length; i++)
      {
        String k = keys[i];
        // Stored values are assumed to be Strings, and set stores only Strings; a non-String value
        // put through the inherited Map methods would make this cast throw ClassCastException.
        String val = (String)this.get(k);
        if (val != null)
        {
          result.setHeader(k, val);
        }
        else
        {
          // The 404 is never reset to 200 by a later key that is found, so a single miss marks the
          // whole result.
          result.setStatusCode(404);
          result.setHeader(k, "");
        }
      }

      if (RAS.isL2())
      {
        RAS.exit(id, CN, MN, result);
      }
      
      return result;
    }

    public VerifierResult set(Map headers)
    {
      final String MN = "set";
      Object id = null;
      RAS.enter(id, CN, MN);

      VerifierResult result = new VerifierResult(200);

      if (headers != null && headers.size() > 0)
      {
        String[] keys = (String[])headers.keySet().toArray(new String[headers.size()]);
        for (int i = 0; i < keys.length; i++)
        {
          String k = keys[i];
          String v = (String)headers.get(k);
          // Headers are applied one at a time, so valid headers are stored even when others in the
          // same call fail; the failing ones are echoed back with their rejected value and status
          // 404.
          if (validate(k, v))
          {
            this.put(k, v);
          }
          else
          {
            result.setStatusCode(404);
            result.setHeader(k, v);
          }
        }
      }

      if (RAS.isL2())
      {
        RAS.exit(id, CN, MN, result);
      }
      
      return result;
    }

    private boolean validate(String param, String val)
    {
      boolean res = false;

      // The position in SESSION_PROPS selects the rule; for example "fetch-timeout" sits at index
      // 9, which is FETCH_TO_IDX. An unknown name gives -1, matches no case, and leaves res false,
      // so set rejects it.
      int idx = SESSION_PROPS.indexOf(param);
      switch (idx)
      {
        case VERIFICATION_MODE_IDX : res = MRCP.VERIFICATION_MODES.indexOf(val) != -1; break;
        case ADAPT_MODE_IDX : res = MRCP.BOOL_VALS.indexOf(val) != -1; break;
        case SECURITY_LEVEL_IDX : res = MRCP.SEC_LEVELS.indexOf(val) != -1; break;
        case MIN_VER_PHRASES_IDX : 
        case MAX_VER_PHRASES_IDX : 
        case NO_INPUT_IDX : 
        case SPEECH_TO_IDX : 
        case FETCH_TO_IDX : 
          try
          {
            // Any value that parses as an int passes, including negatives such as "-5". A null or
            // a non-numeric string such as "2.5" throws NumberFormatException and is rejected.
            Integer.parseInt(val);
            res = true;
          }
          catch (NumberFormatException nfe)
          {
            res = false;
          }
          break;
        case SAVE_WAVEFORM_IDX : 
        case VER_BUFFER_UTT_IDX : res = MRCP.BOOL_VALS.indexOf(val) != -1; break;
      }

      return res;
    }

    public static SessionProperties SDPget(String sid)
      throws VerifierException
    {
      // The Hashtable stored for sid must hold a SessionProperties under "verifier-properties"; if
      // that entry is absent, a VerifierException naming the session is thrown.
      Hashtable properties = (Hashtable)SDP.get(sid);
      SessionProperties sp = (SessionProperties)properties.get("verifier-properties");

      if (sp == null)
      {
        String msg = "Failed to retrieve SDP object for session " + sid;
        throw new VerifierException(msg);
      }
      
      return sp;
    }
    
    public static void SDPput(String sid, SessionProperties sp)
    {
      // Each call builds a fresh Hashtable holding only this entry. A null sp throws
      // NullPointerException here, because Hashtable rejects null values.
      Hashtable properties = new Hashtable();
      properties.put("verifier-properties", sp);
      
      SDP.put(sid, properties);
    }
    
    private String codec;
    private String verMediaUri;
    private String verCtrlUri;    
    
    /**
     * Filled on first construction; an entry's position is what the *_IDX constants below refer
     * to, so reordering the add calls breaks validate.
     */
    private static final ArrayList SESSION_PROPS = new ArrayList();
    private static final int VERIFICATION_MODE_IDX = 0;
    private static final int ADAPT_MODE_IDX = 1;
    private static final int SECURITY_LEVEL_IDX = 2;
    private static final int MIN_VER_PHRASES_IDX = 3;
    private static final int MAX_VER_PHRASES_IDX = 4;
    private static final int NO_INPUT_IDX = 5;
    private static final int SAVE_WAVEFORM_IDX = 6;
    private static final int VER_BUFFER_UTT_IDX = 7;
    private static final int SPEECH_TO_IDX = 8;
    private static final int FETCH_TO_IDX = 9;

    private static final String CN = "SessionProperties";
}
