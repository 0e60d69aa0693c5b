/*
 * Keeps a process-wide map from session ID to that session's parameter Hashtable, filled by put or
 * load and read by get. put merges new entries into the session's table, creating that table on
 * first use under a per-session lock. removeSession drops the whole table, and getStats returns a
 * copy of the outer map. Both levels are Hashtables, so single operations are synchronized and
 * null keys or values are rejected.
 */
package com.ibm.voice.server.common;

import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 *  SDP (SessionDesription Protocol) holds/contains parsed call parameters
 *  for all sessions.
 *  It is thread-safe, and re-entrant.
 */
public class SDP {
   /**
    * Outer map from session ID to a Hashtable of that session's parameters, shared by all callers.
    */
   private static Hashtable sdp=new Hashtable();

   private static final String CNAME = "SDP";

   /**
    * Key names for entries in a session's parameter table.
    */
   public static final String IBM_SAVE_LEXICON_URI = "ibm-save-lexicon-uri";
   public static final String RECOGNIZER_PROPERTIES = "recognizer-properties";
   public static final String SYNTHESIZER_PROPERTIES = "synthesizer-properties";
   public static final String VERIFIER_PROPERTIES = "verifier-properties";
   
   public static final String RTP_CLIENT_IP = "rtp-client-ip";
   public static final String RTP_CLIENT_PORT = "rtp-client-port";
   public static final String RTP_SERVER_DGS = "rtp-server-dgs";
   
   public static final String TTS_MEDIA_URI = "tts-media-uri";
   public static final String TTS_CONTROL_URI = "tts-control-uri";
   public static final String ASR_MEDIA_URI = "asr-media-uri";
   public static final String ASR_CONTROL_URI = "asr-control-uri";
   public static final String VER_MEDIA_URI = "ver-media-uri";
   public static final String VER_CONTROL_URI = "ver-control-uri";
   public static final String DTMF_URI = "dtmf-uri";
   
   public static final String CODEC = "codec";
   public static final String INPUT_CODEC = "input-codec";
   public static final String OUTPUT_CODEC = "output-codec";
   public static final String SYNTH_ACTIVE = "synth-active";
   public static final String RECO_ACTIVE = "reco-active";
   public static final String VERIFIER_ACTIVE = "verifier-active";
   
   public static final String RECO_CONTEXT = "recognizer.context";

   /**
    *  Returns parameters of a session
    */
   public final static Hashtable get(String SID)
      throws IllegalArgumentException
   {
      if (SID==null)
         throw new IllegalArgumentException(CNAME + ".get() Error: Input parameter is null!");

      // Returns the live table, or null for an unknown session; changes made through it are seen
      // by every other caller.
      return (Hashtable) sdp.get(SID);
   }

   /**
    *  Adds parameters to a session (or create one)
    */
   public final static void put(String SID, Hashtable prop)
      throws IllegalArgumentException
   {
      if (SID == null || prop == null) {
          throw new IllegalArgumentException(new StringBuffer(CNAME).append(".put(")
                                                                    .append(SID).append(",")
                                                                    .append(prop)
                                                                    .append(") Error: Input parameter is null!")
                                                                    .toString());
      }
      // The unlocked lookup is the fast path. Creation locks on the interned string SID + ".lock",
      // which is the same object for every caller with that SID. The lookup is repeated inside the
      // lock so that two first puts for one session share a single table instead of one replacing
      // the other.
      Hashtable tbl = (Hashtable) sdp.get(SID);
      if (tbl == null) {
         String SIDLOCK = SID+".lock";
         synchronized (SIDLOCK.intern()){
            tbl = (Hashtable) sdp.get(SID);
            if (tbl == null){
                tbl = new Hashtable();
                sdp.put(SID,tbl);
            }
         }
      }
      // Merges rather than replaces: put("s1", {codec=a}) then put("s1", {codec=b,
      // reco-active=true}) leaves codec=b and reco-active=true.
      tbl.putAll(prop);
   }

   /**
    *  Removes all parameters for the whole session
    */
   public final static void removeSession(String SID)
      throws IllegalArgumentException
   {
      if (SID==null)
         throw new IllegalArgumentException(CNAME + ".removeSession() Error: Input parameter is null!");

      // A later put for this SID starts a fresh table.
      sdp.remove(SID);
   }

   /**
    * Loads parameters from the prperties file.
    */
   public final static void load(String SID, String filename)
      throws Exception
   {
      if (SID==null || filename == null)
         throw new Exception(CNAME + ".load(" + SID + "," + filename + ") Error: Input parameter is null!");

      // Properties is a Hashtable, so the loaded pairs go straight through put and merge into the
      // session; the stream is closed even if loading fails.
      FileInputStream in = new FileInputStream(filename);
      Properties prop = new Properties();
      try {
         prop.clear();
         prop.load(in);
      } finally {
         in.close();
      }

      put(SID, prop);
   }

   public final static Hashtable getStats()
      throws Exception
   {
      // Shallow copy: the outer map is new, but the per-session tables inside it are the same
      // objects.
      return (Hashtable) sdp.clone();
   }
}
