/*
 * Holds a synthesizer session's parameters in one map. Session-level values are stored under their
 * header names, and each voice's values sit in a nested map stored under the voice name. Lookups
 * check the session level first and then fall back to the default voice's map. put only updates
 * names that already exist and validates the value first, while store creates entries without
 * validation. SDPget and SDPput move the object in and out of the session data store under the key
 * "synthesizer-properties". getAll fills a caller's map for a get-params request and returns an
 * HTTP-style status.
 */
package com.ibm.voice.server.synth.impl;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.SDP;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.common.message.mrcp.MRCPConstants;
import com.ibm.voice.server.synth.SynthesizerError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * The set of properties on a synthesizer session. These properties are associated
 * with the session and hence apply to all speak requests and other operations
 * on the session.
 */
class SessionProperties extends LinkedHashMap implements MRCPConstants {

    /**
     * Stores a name-value pair in this set of properties.
     *
     *@param _name the parameter name.
     *@param value the parameter value.
     *@return the validated value stored (or the previous per-voice value), or null if not stored.
     */
    public synchronized Object put(Object _name, String value){
        // Returns null and changes nothing when the name is unknown at both levels or the value
        // fails validation. For a session-level name it returns the validated value. For a
        // per-voice name it returns the value that was replaced. Example: a stored "voice-gender"
        // given "Female" passes, because its lowercase form is in GENDER_RANGE, and "Female" is
        // stored unchanged; "robot" yields null and the old value stays.
        Object obj = null;
        String name = (String)_name;
        if(name != null){
           obj = super.get(name);
           if(obj != null){ // session-level param
               obj = validate(name,value); // session-level param with valid value
               if( obj != null)
                  super.put(name,obj);
           } else { // e.g. a per-voice param
              // Per-voice names are only looked up under the current default voice, never under
              // another voice.
              HashMap voiceProps = (HashMap)super.get(defaultVoice);
              if(voiceProps != null) { // only params already known for the default voice are updated
                  obj = voiceProps.get(name);
                  if (obj != null) {
                     obj = validate(name,value);
                     if (obj != null)
                        obj = voiceProps.put(name,obj);
                  }
              }             
           }
        }
        return obj;        
    }

    /*
     * Gets a property, falling back to the properties of the given voice
     * (or the default voice if none is given).
     */
    public synchronized Object get(String voice, Object _name){
        // A session-level entry takes precedence over the voice's entry of the same name. A null
        // voice means the default voice.
        Object obj = null;
        String name = (String)_name;
        if(name != null){
           obj = super.get(name);
           if(obj == null){ // possibly a voice 
                HashMap voiceProps = (HashMap)super.get((voice != null)?voice:defaultVoice);
                if(voiceProps != null)
                    obj = voiceProps.get(name);
            }
        }
        
        return obj;        
        
    }
    
    /**
     * Behaves like get(null, name): session level first, then the default voice's map.
     */
    public synchronized Object get(Object _name){
        Object obj = null;
        String name = (String)_name;
        if(name != null){
           obj = super.get(name);
           if(obj == null){ // possibly a voice
               HashMap voiceProps = (HashMap)super.get(defaultVoice);
               if(voiceProps != null){
                    obj = voiceProps.get(name);
               }
            }
        }
        return (obj != null)?obj:null;
    }

    /**
     * Post-increment: the first call returns 0, because the int field starts at 0, and each later
     * call returns one more.
     */
    public synchronized int nextTurnId(){
        return turnId++;
    }
    

    /**
     * Gets all parameter name-value pairs in this set.
     *
     */
    public synchronized int getAll(HashMap parms){
        // Starts at 200 and becomes 403 the first time a key cannot be returned. The rc == 200
        // test keeps that first 403.
        int rc = 200;
        String[] keys = null;
        // A non-empty caller map selects which keys to fetch. A null or empty map means every
        // header in MRCP_GET_SET_HEADERS is fetched and written into it.
        if((parms != null) && (parms.size() > 0))
            keys = (String[])(String[])parms.keySet().toArray(new String[parms.size()]);
        else
            keys = (String[])HeaderValidation.MRCP_GET_SET_HEADERS.toArray(new String[HeaderValidation.MRCP_GET_SET_HEADERS.size()]);
        String key = null;
        Object value = null;
        for(int i=0; i<keys.length; i++){
            key = keys[i];
            if( key.equals("vendor-specific-parameters")){
                VendorSpecificProperties vsp = (VendorSpecificProperties)get(key);
                if(vsp != null){
                    // The caller's incoming value for this key is passed to toString before being
                    // overwritten. If no properties object exists or toString returns null, the
                    // entry is left as it was.
                    value = vsp.toString((String)parms.get("vendor-specific-parameters"));
                    if(value != null){
                       parms.put(key,value);
                    }
                }
            } else if(HeaderValidation.validGetParam(key)){
                value = get(key);
                // Missing values are reported as an empty string rather than omitted.
                parms.put(key,(value == null)?"".intern():value.toString());
            } else{ // parm exists but cannot be returned
                // A key that validGetParam rejects is still echoed back with an empty value, so
                // the caller sees every requested key.
                rc = (rc == 200)?403:rc;
                parms.put(key,"".intern());
            }
        }        
        return rc;
        
    }
    
    final synchronized String getDefaultVoice(){
        return defaultVoice;
    }
    
    /**
     * Switches the default only when the name matches a known voice, ignoring case. It returns the
     * canonical spelling, or null and leaves the default unchanged. Example: with voices
     * {"VoiceA"}, "voicea" sets and returns "VoiceA".
     */
    synchronized String setDefaultVoice(String voice){
        String res = validateVoice(voice);
        defaultVoice = ((res != null)?res:defaultVoice);
        return res;
    }
    
    /**
     * validateVoice reads this array, so until it is set every voice name fails validation.
     */
    final synchronized void setVoices(String[] voices){
        this.voices = voices;
    }
        
    final synchronized String[] getVoices(){
        return voices;
    }

    final boolean sessionAllocation(){return sessionAllocation;}
    
    final synchronized void setSessionAllocation(boolean alloc){
        sessionAllocation = alloc;
    }
    
    /**
     * Unlike put, this needs no existing entry and does no validation. It creates the voice's
     * nested map on first use and returns the previous value for the name in that map.
     */
    synchronized Object store(String _voice,Object _name, Object value){ // stores a property for the given (or default) voice
        Object obj = null;
        String name = (String)_name;        
        if (name != null) {
            String voice = (_voice != null)?_voice:defaultVoice;
            HashMap voiceProps = (HashMap)super.get(voice);
            if(voiceProps == null)
                voiceProps = new LinkedHashMap();
            obj = voiceProps.put(name,value);
            // Needed when the nested map was just created, so that it is reachable from the outer
            // map.
            super.put(voice,voiceProps);                
        }
        return obj;                
    }    
    
    /**
     * Once a name is stored here, put treats it as session-level and get returns it ahead of any
     * per-voice value.
     */
    synchronized Object store(Object _name, Object value){ // stores a session-level property, not tied to a voice
        Object obj = null;
        String name = (String)_name;
        if(name != null)
            obj = super.put(name,value);
        return obj;                
    }        
    
    
    /**
     * Dispatches on the header name. Names without a rule pass through unchanged. Any exception,
     * such as a non-numeric "fetch-timeout", is traced and logged, and null is returned so the
     * caller stores nothing.
     */
    Object validate(String name, String val){
        String MN = "validate";
        Object id = null;
        
        // Null is never a valid result, so put can never store a null value.
        if((name == null) || (val == null))
            return null;
        Object res = null;
        try{
            if(name.equals("voice-name"))
                res = validateVoice(val);
            else if(name.equals("fetch-hint") || name.equals("audio-fetch-hint"))
                res = validateAsString(val,"prefetch".intern(),FETCH_RANGE);
            else if(name.equals("fetch-timeout"))
                res = validateAsLong(val,null);
            else if(name.equals("voice-gender"))
                res = validateAsString(val,"neutral".intern(),GENDER_RANGE);
            else if(name.equals("cache-control"))
                res = CacheControlProperties.create(val);
            else if(name.equals("vendor-specific-parameters")){
                // A second vendor-specific value is merged into the existing object through append
                // instead of replacing it.
                VendorSpecificProperties vsp = (VendorSpecificProperties)get("vendor-specific-parameters");
                res = (vsp == null) ? new VendorSpecificProperties(val) : vsp.append(val);
            }
            else
                res = val;
        } catch(Exception e){
            tracer.trace(id,8L,CN,MN,name,val);
            logger.msg(id,4L,CN,MN,"CWVSB0024E",name,val);
        }
        return res;
    }
    
   /**
    * Gets a full name from the recognized voice name 'name'.
    * 
    *@param name the voice name to match.
    *@return a full name if successful.
    */
    String validateVoice(String name){
        // Matching is case-insensitive, and the first match in array order wins. An empty or null
        // name, or no voice list, gives null.
        if((name == null) || (name.length() == 0))
            return null;
        if(voices== null)
            return null;
        for(int i=0; i<voices.length; i++){
            if(voices[i].equalsIgnoreCase(name))
                return voices[i];
        }
        return null;
    }
    
    /**
     * Records the parameters against whichever voice is the default at the time of the call.
     */
    void saveDelta(HashMap parms){
        delta.saveDelta(defaultVoice,parms);
    }
    
    OutputMessage[] getUpdateMessages(ID id){
        return delta.getUpdateMessages(id,this);
    }
    
    private Integer validateAsInteger(String val){
        return new Integer(val);
    }
    
    private Boolean validateAsBoolean(String val){
        return new Boolean(val);
    }
    
    /**
     * The range check lowercases the input, but the original casing is what gets returned. An
     * empty string, or a value outside the range, yields null.
     */
    private String validateAsString(String val, String defVal, ArrayList range){
        if(val == null)
            return defVal;
        if(val.length() == 0)
            return null;
        String res = val;
        if((range != null) && (range.indexOf(val.toLowerCase()) == -1))
            res= null;
        return res;
    }
    
    private Long validateAsLong(String val, Long defVal){
        if(val == null)
            return defVal;
        // Throws NumberFormatException for non-numeric text, which validate catches.
        return new Long(val);
    }
    
    /**
     * Any failure in the lookup or the cast is traced and then reported as one OPERATION_FAILED
     * error, so this method never returns null.
     */
    static SessionProperties SDPget(String sid)throws SynthesizerError{
        String MN = "SDPget";
        SessionProperties sp = null;
        try{
            Hashtable properties = SDP.get(sid);
            sp = (SessionProperties)properties.get("synthesizer-properties");
        } catch(Exception e){
            tracer.exception(sid,CN,MN,e);
        }

        if(sp == null){
            String emsg = "Unable to retrieve synthesizer session object for session "+sid;
            throw new SynthesizerError(SynthesizerError.OPERATION_FAILED,emsg);
        }
        return sp;
    }
    
    static void SDPput(String sid, SessionProperties sp)throws SynthesizerError{
        try{
            // Builds a fresh table whose only entry is these properties. Any Throwable is
            // converted to OPERATION_FAILED without attaching the cause.
            Hashtable properties = new Hashtable();
            properties.put("synthesizer-properties",sp);
            SDP.put(sid,properties);
        } catch(Throwable t){
           String emsg = "Unable to update synthesizer session object for session "+sid;
           throw new SynthesizerError(SynthesizerError.OPERATION_FAILED,emsg);
        }
    }
    
    private String defaultVoice = "";
    private String[] voices;
    /**
     * Counter handed out by nextTurnId.
     */
    private int turnId;
    private SessionDelta delta = new SessionDelta();
    private boolean sessionAllocation = false;
    
    static final String HEADER_SEGMENT_INFO= "segment-info";
    private static final String CN = "SessionProperties";
    private static final ITracer tracer = LogFactory.createTracer("IBM WVS","IBM WVS Synth");
    private static final ILogger logger = LogFactory.createLogger("IBM WVS","IBM WVS Synth","Synth");
    /**
     * Allowed values in lowercase, because validateAsString compares them with the lowercased
     * input.
     */
    private static ArrayList FETCH_RANGE = new ArrayList();
    static{
        FETCH_RANGE.add("prefetch");
        FETCH_RANGE.add("safe");       
    }
     /**
      * Allowed voice genders, lowercase for the same comparison.
      */
     private static final ArrayList GENDER_RANGE;
    static{
        GENDER_RANGE = new ArrayList();
        GENDER_RANGE.add("neutral");
        GENDER_RANGE.add("male");
        GENDER_RANGE.add("female");        
    }    
   
}
