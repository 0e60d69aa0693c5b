package com.ibm.voice.server.common;

import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The SDP class contains the basic routines to get/put
 * information into the Session description Protocol.
 */
public class SDP
{
   /**
    * SDP data, keyed by session ID.
    */
   private static Hashtable sdp = new Hashtable();
   
   /**
    * Session tables live in a static Hashtable keyed by session ID, and each inner table is a
    * Hashtable too. Single operations are synchronized, but sequences of them are not.
    */
   private static final String CNAME = "SDP";
   
   public final static String IBM_SAVE_LEXICON_URI = "ibm-save-lexicon-uri";
   public final static String RECOGNIZER_PROPERTIES = "recognizer-properties";
   public final static String SYNTHESIZER_PROPERTIES = "synthesizer-properties";
   public final static String VERIFIER_PROPERTIES = "verifier-properties";
   public final static String RTP_CLIENT_IP = "rtp-client-ip";
   public final static String RTP_CLIENT_PORT = "rtp-client-port";
   public final static String RTP_SERVER_DGS = "rtp-server-dgs";
   public final static String TTS_MEDIA_URI = "tts-media-uri";
   public final static String TTS_CONTROL_URI = "tts-control-uri";
   public final static String ASR_MEDIA_URI = "asr-media-uri";
   public final static String ASR_CONTROL_URI = "asr-control-uri";
   public final static String VER_MEDIA_URI = "ver-media-uri";
   public final static String VER_CONTROL_URI = "ver-control-uri";
   public final static String DTMF_URI = "dtmf-uri";
   public final static String CODEC = "codec";
   public final static String INPUT_CODEC = "input-codec";
   public final static String OUTPUT_CODEC = "output-codec";
   public final static String SYNTH_ACTIVE = "synth-active";
   public final static String RECO_ACTIVE = "reco-active";
   public final static String VERIFIER_ACTIVE = "verifier-active";
   public final static String RECO_CONTEXT = "recognizer.context";
    
    /**
     * This method returns the SDP parameters associated the the 
     * unique ID. 
     * @param SID
     * @return a hashtable containting the matching parameters
     */
    public static final Hashtable get(String SID) 
    throws
        IllegalArgumentException
    {
        // Returns the live table, not a copy. Returns null for an unknown session.
        if (SID == null)
        {
            throw new
                IllegalArgumentException(
                    "SDP.get() Error: Input parameter is null!");
        }

        return ((Hashtable) sdp.get(SID));
    }

    /**
     * This method allows you to create a new SID and assign
     * SDP values to that SID.
     * @param SID - the session ID
     * @param properties - A hashtable 
     */
    public static final void put(
        String SID,
        Hashtable properties)
    throws
        IllegalArgumentException
    {
        Hashtable tbl = null;
                
        if (SID == null
            || properties == null)
        {
            throw new
                IllegalArgumentException(
                    "SDP.put(" + SID + "," + properties + ") " +
                    "Error: Input parameter is null!");
        }

        tbl = (Hashtable) sdp.get(SID);
        
        if (tbl == null)
        {
	        // Each session gets its own interned lock, such as "s1.lock", so only threads creating
	        // the same session's table contend. Interned strings are shared across the JVM, so any
	        // code locking on an equal string shares this lock.
	        String SIDLOCK = SID + ".lock";
    	    
        	// This synchronized block is to avoid multiple threads tries to create the hash table 
	        // at the sametime.  We need this mechanism to control the creation of 
    	    // hash table within the sdp hash table. If we only have one synchronized block
        	// for all the put action, every time we add a value into an existing hash
	        // table, we are forcing all the threads to wait, resulting in serialized
    	    // action.

	        synchronized (SIDLOCK.intern())
    	    {     	
        		// Checked again under the lock so that two threads cannot each create a table,
        		// which would lose one thread's entries.
        		tbl = (Hashtable)sdp.get(SID);
        		if (tbl == null)
		        {
        		    tbl = new Hashtable();
        			sdp.put(SID, tbl);
		        }
    	    }
        }
        // Merges into the table: existing keys are overwritten and other keys are kept.
        tbl.putAll(properties);     
        
    }

    /**
     * This method destroyed all SDP data that is associated with
     * the SID.
     * @param SID - key 
     * @throws IllegalArgumentException
     */
    public static final void removeSession(String SID)
    throws
        IllegalArgumentException
    {
        if (SID == null)
        {
            throw new
                IllegalArgumentException(
                    "SDP.removeSession() Error: Input parameter is null!");
        }

        // Removes the whole table. A caller still holding it from get keeps the detached table.
        sdp.remove(SID);
    }

    /**
     * This will load the parameters from a file to the generate 
     * master hash table.
     * @param SID - the key
     * @param filename name of the SDP to reload
     * @throws Exception 
     */
    public static final void load(
        String SID, 
        String filename)
    throws
        Exception
    {
        // Properties is a Hashtable of string values, so the file's entries are merged into any
        // existing session table through put, not replacing it.
        if (SID == null 
            || filename == null)
        {
            throw new 
                Exception(
                    "SDP.load(" + SID + "," + filename + ") " +
                    "Error: Input parameter is null!");
        }
        
        // Open file
        FileInputStream in =  new FileInputStream(filename);
        Properties props = new Properties();
        
        props.clear();
        
        // Attempt to load the Properties from the file.
        try
        {
            props.load(in);
        }
        finally
        {
            in.close();
        }
        
        // Put the loaded Properties into the SDP
        put(SID, props);
    }
        
    /**
     * This method allows you to snap shot the hash table.
     * @return A HashTables containing a copied of all SDPs
     * @throws Exception
     */
    public static final Hashtable getStats() 
    throws
        Exception
    {
        // This is a shallow copy: the inner session tables are the same objects as the live ones.
        return ((Hashtable)sdp.clone());
    }
}
