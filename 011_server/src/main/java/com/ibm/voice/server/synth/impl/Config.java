/*
 * Collects the synthesizer's settings from the configuration service into one Properties instance
 * and checks them. load() reads the base keys and then, for each comma-separated voice, its
 * language, gender, age, prosody and cache keys. It also builds the engine command line, parses
 * three timeouts and publishes the result as the static instance. getConfig() throws until a load
 * has succeeded. validate() then rewrites that instance in place, turning numeric and boolean
 * strings into Integer, Long and Boolean objects and filling in defaults; the typed getters and
 * getConfigAsProperties() depend on that step.
 */
package com.ibm.voice.server.synth.impl;

import com.ibm.voice.server.common.config.ConfigComponentService;
import com.ibm.voice.server.common.config.ConfigConstants;
import com.ibm.voice.server.common.config.ConfigFactory;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.common.message.mrcp.MRCPConstants;
import com.ibm.voice.server.synth.ConfigurationException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Keys are the full dotted property names read from the configuration service. The static fields
 * hold the single loaded instance and the settings kept outside the map.
 */
class Config 
  extends Properties
  implements 
    MRCPConstants,
    ConfigConstants 
{
  /**
   * Load the configuration.
   */
  static void load()
    throws ConfigurationException 
  {
    final String MN = "load";
    Object id=null;
    tracer.entry(id,CN,MN);
    // The whole load, including the timeout fields, runs under the class lock, so two concurrent
    // loads cannot interleave their writes to the static fields.
    synchronized(Config.class) {
      Config cfg = new Config();			
      ConfigComponentService cfgSvc = ConfigFactory.getConfigComponent();
      // curr is set to each key before that key is read, so the message logged in the catch below
      // can name the setting that failed.
      String curr = null;
      try {
        // Load base properties
        curr = "com.ibm.voice.server.synth.pool-size";
        // Properties is a Hashtable and rejects null values. If the service returns null for a
        // key, put throws and the catch turns that into a ConfigurationException. Only voices and
        // default-voice are null-checked first.
        cfg.put(curr, cfgSvc.get(curr));

        curr = BASE_ENGINE_PROP + SYNTH_LOAD_LEXICONS;
        cfg.put(curr, cfgSvc.get(curr));

        curr = BASE_ENGINE_PROP + SYNTH_AUDIO_BUFFER_SIZE;
        cfg.put(curr, cfgSvc.get(curr));

        curr = "com.ibm.voice.server.common.fetch-hint";
        cfg.put(curr, cfgSvc.get(curr));

        curr = "com.ibm.voice.server.common.fetch-timeout";
        cfg.put(curr, cfgSvc.get(curr));

        curr = "com.ibm.voice.server.synth.mrcp.audio-fetch-hint";
        cfg.put(curr, cfgSvc.get(curr));

        curr = "com.ibm.voice.server.synth.voices";
        String voices = cfgSvc.get(curr);
        if (voices != null && voices.length() > 0) {
          cfg.put(curr, voices);
          StringTokenizer st = new StringTokenizer(voices,",");
          // When the list holds no token (only commas), the whole string is used as the single
          // voice name. Tokens are trimmed here, as in getVoices().
          String voice = st.hasMoreTokens() ? st.nextToken().trim() : voices;
          while (voice != null) {
            // Load language, voice and cache properties specific to each voice
            // language
            curr = BASE_MRCP_PROP + voice + '.' + "speech-language";
            String lang = cfgSvc.get(curr);
            cfg.put(curr, lang);
            // Languages are collected while the raw value is at hand. The list belongs to cfg, so
            // it is rebuilt from scratch on every load.
            cfg.addAvailableLanguage(lang);

            // voice gender
            curr = BASE_MRCP_PROP + voice + '.' + "voice-gender";
            cfg.put(curr, cfgSvc.get(curr));

            // voice age
            curr = BASE_MRCP_PROP + voice + '.' + "voice-age";
            cfg.put(curr, cfgSvc.get(curr));

            // prosody-pitch
            curr = BASE_MRCP_PROP + voice + '.' + "prosody-pitch";
            cfg.put(curr, cfgSvc.get(curr));

            // prosody-range
            curr = BASE_MRCP_PROP + voice + '.' + "prosody-range";
            cfg.put(curr, cfgSvc.get(curr));

            // prosody-rate
            curr = BASE_MRCP_PROP + voice + '.' + "prosody-rate";
            cfg.put(curr, cfgSvc.get(curr));

            // prosody-volume
            curr = BASE_MRCP_PROP + voice + '.' + "prosody-volume";
            cfg.put(curr, cfgSvc.get(curr));

            curr = BASE_ENGINE_PROP + voice + '.' + SYNTH_CACHE_PERSISTENT;
            cfg.put(curr, cfgSvc.get(curr));

            curr = BASE_ENGINE_PROP + voice + '.' + SYNTH_CACHE_SIZE;
            cfg.put(curr, cfgSvc.get(curr));
            // Moves to the next trimmed token, and null ends the loop. A repeated voice name is
            // read again, which only rewrites the same keys.
            voice = st.hasMoreTokens() ? st.nextToken().trim() : null;
          }
        }

        // Default voice
        curr = "com.ibm.voice.server.synth.default-voice";
        String defaultVoice = cfgSvc.get(curr);
        if (defaultVoice != null) {
          cfg.put(curr, defaultVoice);
        }

        //Build the command line.
        curr = "com.ibm.voice.server.synth.ttscontrolcmd";
        // curr was set just above so that a failure inside buildCmdLine is reported under the
        // command key. The result is kept in a static field, not in the map.
        ttsCmdLine = buildCmdLine(cfgSvc);	   		          	    

        curr = "com.ibm.voice.server.common.httpserverbase";
        cfg.put(curr,cfgSvc.get(curr));

        curr = "com.ibm.voice.server.common.httpserver";
        cfg.put(curr,cfgSvc.get(curr));

        // allow an instance
        instance = cfg;			
      } catch (Exception e) {
        // A failed load clears any earlier instance, so getConfig() throws instead of returning
        // stale settings.
        instance = null;
        tracer.exception(id,CN,MN,e);
        logger.msg(id,4L,CN,MN,"CWVSB0016E",curr);
        throw new ConfigurationException(e);
      }
      // Each timeout is optional. A missing or non-numeric value leaves the field at its previous
      // value, which starts as the default constant. These run only after the main load succeeded.
      try {
        int v = Integer.parseInt(cfgSvc.get("com.ibm.voice.server.synth.tts-init-timeout"));
        ttsInitTimeout = v;          	    
      }catch (Exception e) {};
      try {
        int v = Integer.parseInt(cfgSvc.get("com.ibm.voice.server.synth.tts-load-lexicon-timeout"));
        ttsLexiconTimeout = v;          	    
      }catch (Exception e) {};
      try {
        int v = Integer.parseInt(cfgSvc.get("com.ibm.voice.server.synth.tts-request-timeout"));
        ttsRequestTimeout = v;          	    
      }catch (Exception e) {};
    }
    tracer.exit(id,CN,MN);
  }

  /**
   * Build the command line for the TTS engine process
   */
  private static String buildCmdLine(ConfigComponentService cfg) 
    throws Exception 
  { 
    Object id=null;
    final String MN="buildCmdLine";
    StringBuffer cmd = new StringBuffer();
    // A tts.exe system property replaces the whole command, and neither configuration key is read.
    String _cmd = System.getProperty("tts.exe");
    if (_cmd == null) {
      cmd.append(cfg.get("com.ibm.voice.server.synth.ttscontrolcmd"));
      String httpBase = cfg.get("com.ibm.voice.server.common.rrservletbase");
      try {
        // Only the host and port of the servlet base URI are used: a base with host h and port
        // 8080 gives " -r h:8080". A URI without a port makes getPort return -1, and a null base
        // makes the URI constructor throw, which load() reports as a ConfigurationException.
        URI _uri = new URI(httpBase);
        cmd.append(" -r ");
        cmd.append(_uri.getHost());
        cmd.append(':');
        cmd.append(_uri.getPort());
      } catch (URISyntaxException e) {
        tracer.exception(id,CN,MN,e);
        throw e;
      }
    } else {
      cmd.append(_cmd);
    }       
    return cmd.toString();
  }

  /** 
   * Get the loaded configuration
   */
  static Config getConfig() {
    // Throws until load() has completed without error.
    if (instance == null)
      throw new IllegalStateException("no configuration available");
    return instance;
  }
  static String getTTSCtrlCmd() {return ttsCmdLine;}
  /**
   * These return the parsed values, or the defaults 60000, 300000 and 10000 when none were
   * configured.
   */
  static int    getTTSInitTimeout() {return ttsInitTimeout;}
  static int    getTTSLexiconTimeout() {return ttsLexiconTimeout;}
  static int    getTTSRequestTimeout() {return ttsRequestTimeout;}
  private void addAvailableLanguage(String lang) 
  {       
    final String MN = "addAvailableLanguage";
    Object id = null;
    if (lang != null) {
      // Names are lowercased and underscores become hyphens, so en_GB and en-gb count as one
      // language. Adding en-gb also makes en-au available.
      lang = lang.replace('_','-').toLowerCase();
      if (availableLanguages.indexOf(lang) == -1) {
        availableLanguages.add(lang);
        if (lang.equals(LANG_EN_GB))
          availableLanguages.add(LANG_EN_AU);
        if (tracer.isLevel3())
          tracer.trace(id,8192L,CN,MN,availableLanguages.toString());
      }
    }
  }
  boolean validateLanguage(String lang) 
  {
    boolean res = true;
    // A null language is accepted. Any other name is normalized as in addAvailableLanguage() and
    // must have been seen while this instance was loaded.
    if (lang != null) {
      lang = lang.replace('_','-').toLowerCase();
      res = availableLanguages.indexOf(lang) != -1;
    }
    return res;
  }
  /**
   * Run this once on a loaded instance. The integer, long and boolean checks remove the string and
   * put back a typed object, so a second run would fail their String casts.
   */
  void validate() 
    throws ConfigurationException 
  {
    final String MN = "validate";
    Object id = null;
    tracer.entry(id,CN,MN);
    //  Validate the base properties
    validateAsInteger("com.ibm.voice.server.synth.pool-size");
    validateAsString("com.ibm.voice.server.synth.voices");
    // May store the first voice as the default, so it runs before anything reads default-voice.
    validateDefaultVoice();		        
    // A missing buffer size becomes 8000. A value that is present must parse as a long.
    validateAsLong(BASE_ENGINE_PROP + SYNTH_AUDIO_BUFFER_SIZE,DEF_AUDIO_BUFFER_SIZE);

    // Validate fetch hint and audio fetch hint
    String[] fetch_values = {"prefetch"
                            ,"safe"
                            };

    // Validate the fetch hint
    validateAsString("com.ibm.voice.server.common.fetch-hint","prefetch",fetch_values);

    // Validate the audio fetch hint
    validateAsString("com.ibm.voice.server.synth.mrcp.audio-fetch-hint","prefetch",fetch_values);

    // Validate the fetch timeout property. 
    // if none is supplied use default timeout 
    validateAsLong("com.ibm.voice.server.common.fetch-timeout",DEF_FETCH_TIMEOUT);

    // Add a default set of cache control properties
    put("cache-control",new CacheControlProperties());

    // The per-voice checks use names from this trimmed, deduplicated list, so the keys of each
    // listed voice must be present.
    String[] voices = getVoices();	  

    // Validate properties for each voice
    for (int i=0; i < voices.length; i++) {
      String voice = voices[i];
      String base = BASE_MRCP_PROP + voice + '.';

      // Must be present and non-empty; it stays a string.
      validateAsString(base + "speech-language");

      // gender
      validateAsString(base + "voice-gender",null,new String[] 
        {"male"
        ,"female"
        });		
      // age
      validateAsString(base + "voice-age");

      //pitch
      validateAsString(base + "prosody-pitch");

      // range
      validateAsString(base + "prosody-range");

      //rate
      validateAsString(base + "prosody-rate");

      // volume
      validateAsString(base + "prosody-volume");

      // Cache size must have a form such as 100bytes. cache-persistent is stored back as a Boolean
      // object.
      base = BASE_ENGINE_PROP + voice + '.';
      validateCacheSize(base + SYNTH_CACHE_SIZE);
      validateAsBoolean(base + SYNTH_CACHE_PERSISTENT,Boolean.TRUE);
    }
    tracer.exit(id,CN,MN);
  }
  /*
   * Validate the value of a property as an integer
   */
  private void validateAsInteger(String name) throws ConfigurationException {
    final String MN = "validateAsInteger";
    Object id = null;
    String val = null;
    try {
      // The raw string is removed first so that, on success, the key maps to an Integer. A null or
      // non-numeric value throws inside the try and leaves the key absent from the map.
      val = (String)remove(name);
      int i = Integer.parseInt(val);
      put(name,new Integer(i));
    } catch (Exception e) {
      logger.msg(id,4L,CN,MN,"CWVSB0015E",name,val);
      String emsg = "Invalid value for parameter "+name;
      throw new ConfigurationException(emsg,e);
    }	      
  }
  private void validateAsBoolean(String name, Boolean defVal) 
    throws ConfigurationException 
  {
    final String MN = "validateAsBoolean";
    Object id = null;
    String val = (String)remove(name);
    if (val == null && defVal != null) {
      put(name,defVal);
    }
    try {
      put(name,Boolean.valueOf(val));
    } catch (Exception e) {
      logger.msg(id,4L,CN,MN,"CWVSB0015E",name,val);
      String emsg = "Invalid value for parameter "+name;
      throw new ConfigurationException(emsg,e);
    }	      
  }
  /*
   * Validate the value of a property as a string
   */
  private void validateAsString(String name) throws ConfigurationException {
    final String MN = "validateAsString";
    Object id = null;
    // The value must be present and non-empty, and it is left as a string.
    String val = (String)get(name);
    if ((val == null) || (val.length() == 0)) {
      logger.msg(id,4L,CN,MN,"CWVSB0007E",name);
      String emsg = "Missing configuration parameter:"+name;
      throw new ConfigurationException(emsg);
    }
  }
  private void validateAsString(String name,
                                String defVal,
                                String[] range)
    throws ConfigurationException 
  {
    final String MN="validateAsString";
    Object id=null;
    // A missing key takes defVal when one is given and is otherwise an error. A present value is
    // matched against range exactly and case-sensitively, so "Safe" fails against prefetch and
    // safe. A null range accepts any present value, even an empty one.
    String v = (String)get(name);
    if (v == null) {
      if (defVal != null) {
        put(name,defVal);
        return;
      } else {
        logger.msg(id,4L,CN,MN,"CWVSB0007E",name);
        String emsg = "Missing configuration parameter:"+name;
        throw new ConfigurationException(emsg);
      }
    } else {
      if (range != null) {
        boolean valid=false;
        for (int i=0; i < range.length; i++) {
          valid = v.equals(range[i]);
          if (valid) break;
        }
        if (!valid) {
          logger.msg(id,4L,CN,MN,"CWVSB0007E",name);
          String emsg = "Invalid configuration parameter value:"+name;
          throw new ConfigurationException(emsg);			   
        }
      }
    }
  }
  /*
   * The cache size must be a number followed by "bytes" or "phrases".
   */
  private void validateCacheSize(String name)
    throws ConfigurationException 
  {
    final String MN = "validateCacheSize";
    Object id = null;
    String val = (String)get(name);
    if ((val == null) || (val.length() == 0)) {
      logger.msg(id,4L,CN,MN,"CWVSB0007E",name);
      String emsg = "Missing configuration parameter:"+name;
      throw new ConfigurationException(emsg);
    }
    boolean ok = false;
    // The number is everything before the first "bytes", or before "phrases" when "bytes" does not
    // occur, and it must parse as a long with no spaces. So "500phrases" passes, while "500
    // phrases" and "phrases" fail.
    if (val.endsWith("bytes".intern()) ||
        val.endsWith("phrases".intern())) {
      int idx = val.indexOf("bytes".intern());
      if (idx == -1)
        idx = val.indexOf("phrases".intern());
      if (idx != -1) {
        String nval = val.substring(0,idx);
        try {
          Long.parseLong(nval);
          ok = true;
        } catch (Exception e) {
          ok = false;
        }
      }
    }
    if (!ok) {
      logger.msg(id,4L,CN,MN,"CWVSB0015E",name,val);
      throw new ConfigurationException("Invalid value for parameter "+name);
    }
  }
  private void validateAsLong(String name,Long defVal) 
    throws ConfigurationException 
  {
    final String MN = "validateAsLong";
    Object id = null;
    // A missing key falls back to defVal, and a present value that Long.valueOf rejects throws.
    // With a null defVal a missing key also throws, because Long.valueOf(null) fails.
    String v = (String)remove(name);
    if (v == null && defVal != null) {
      put(name,defVal);
    } else {
      try {
        put(name,Long.valueOf(v));
      } catch (Exception e) {
        logger.msg(id,4L,CN,MN,"CWVSB0007E",name);
        String emsg = "Missing or invalid configuration parameter value:"+name;
        throw new ConfigurationException(emsg);			   
      }
    }
  }
  /**
   * Validate the default voice. If no default voice is supplied use the
   * the first in the list of available voices.
   */
  private void validateDefaultVoice() 
    throws ConfigurationException 
  {
    final String MN = "validateDefaultVoice";
    Object id = null;
    String[] voices = getVoices();
    // An empty list, including a voices string made only of commas or blanks, stops validation.
    if (voices.length == 0) {
      throw new ConfigurationException("No voices have been configured for Synthesizer");
    }			
    String defaultVoice = (String)get("com.ibm.voice.server.synth.default-voice");
    // A missing or empty default becomes the first configured voice, and a warning is logged.
    if (defaultVoice == null ||  defaultVoice.length() == 0) {
      logger.msg(id,2L,CN,MN,"CWVSB0006W",voices[0]);
      put("com.ibm.voice.server.synth.default-voice",voices[0]);
      return;
    } 
    boolean valid = false;
    // The default must exactly match one of the trimmed voice names.
    for (int i=0; i < voices.length; i++) {
      if (defaultVoice.equals(voices[i])) {
        valid = true;
        break;
      }
    }
    if (!valid) {
      logger.msg(id,4L,CN,MN,"CWVSB0032E",defaultVoice);
      String err = "Invalid default voice";
      throw new ConfigurationException("Invalid default voice");
    }       
  }
  private String getVoiceProp(String voice,
                              String base,
                              String property)
    throws ConfigurationException 
  {
    final String MN = "validateVoiceProp";
    Object id = null;
    // Builds the key as base, voice, '.', property, the same way load() does, and treats an absent
    // value as an error.
    StringBuffer prop = new StringBuffer(base);
    prop.append(voice);
    prop.append('.');
    prop.append(property);
    String res = (String)get(prop.toString());
    if (res == null) {
      logger.msg(id,4L,CN,MN,"CWVSB0007E",prop);
      String emsg = "Missing required configuration property "+prop;
      throw new ConfigurationException(emsg);
    }       
    return res;
  }	
  /**
   * Fetch the available voices from the configuration.
   * Voice names are separated by a comma. Ie kate,ryan
   */
  String[] getVoices() {
    final String MN = "getVoices";
    Object id = null;
    ArrayList res = new ArrayList();
    try {
      String voices = (String)get("com.ibm.voice.server.synth.voices");
      tracer.trace(id,8192L,CN,MN,voices);
      if (voices != null) {
        // For example " kate, ryan,kate" gives [kate, ryan]. Tokens are trimmed, empty ones are
        // skipped and repeats are dropped, keeping first-seen order.
        StringTokenizer tok = new StringTokenizer(voices,",");
        while (tok.hasMoreTokens()) {
          String voice = tok.nextToken().trim();
          if (voice.length() > 0 && !res.contains(voice)) {
            res.add(voice);
          }
        }
      }
    } catch (Throwable t) {
      // A failure is only traced, and the names gathered so far are returned instead of an
      // exception.
      final String tmsg= "Exception reading com.ibm.voice.server.synth.voices from configuration.";
      tracer.trace(id,8L,CN,MN,tmsg);
    }	   			    
    return (String[])res.toArray(new String[res.size()]);
  } 
  int getPoolSize() {
    // Valid only after validate() has replaced the string with an Integer; before that the cast
    // fails.
    Integer i = (Integer)get("com.ibm.voice.server.synth.pool-size");
    return i.intValue();
  }	
  /**
   * Fetch the configured default voice
   */
  String getDefaultVoice() {
    return (String)get("com.ibm.voice.server.synth.default-voice");		
  }
  /*
   * Get the list of supported lexicons to preload into the Synth.
   */
  String getLexiconUris() {
    return (String)get(BASE_ENGINE_PROP + SYNTH_LOAD_LEXICONS);
  }
  String getHttpServerBase() {
    return (String)get("com.ibm.voice.server.common.httpserverbase");
  }
  String getHttpServerDir() {
    return (String)get("com.ibm.voice.server.common.httpserver");
  }
  SessionProperties getConfigAsProperties() {
    final String MN = "getConfigAsProperties";
    Object id = null;
    tracer.entry(id,CN,MN);
    // Builds a fresh SessionProperties on each call from the validated map. The session-level keys
    // come first, then one group per voice keyed by the voice name.
    SessionProperties props = new SessionProperties();
    // Add base properties
    props.store("fetch-hint",get("com.ibm.voice.server.common.fetch-hint"));
    props.store("fetch-timeout",get("com.ibm.voice.server.common.fetch-timeout"));
    props.store("audio-fetch-hint",get("com.ibm.voice.server.synth.mrcp.audio-fetch-hint"));
    // Barge-in comes from the constant, not from configuration, and the failed-uri and logging
    // fields start empty.
    props.store("kill-on-barge-in",DEFAULT_BARGE_IN_FOR_SPEAK); 
    // cache-control is present only after validate() has put it.
    props.store("cache-control",get("cache-control"));
    props.store(BASE_ENGINE_PROP + SYNTH_LOAD_LEXICONS,get(BASE_ENGINE_PROP + SYNTH_LOAD_LEXICONS));
    // The buffer size is stored under the short key, while the lexicon list keeps its full key.
    props.store(SYNTH_AUDIO_BUFFER_SIZE,get(BASE_ENGINE_PROP + SYNTH_AUDIO_BUFFER_SIZE));
    props.store("vendor-specific-parameters",new VendorSpecificProperties());
    props.store("failed-uri","");
    props.store("failed-uri-cause","");
    props.store("logging-tag","");
    
    // Add available voices
    String[] voices = getVoices();
    // The voice list and default come from the same validated map, so the default is one of these
    // voices.
    props.setVoices(voices);
    props.setDefaultVoice((String)get("com.ibm.voice.server.synth.default-voice"));	
    // Add data for each available voice
    for (int i=0; i < voices.length; i++) {
      String voice = voices[i];
      // Set the name of the voice
      props.store(voice,"voice-name",voice);

      String base = BASE_MRCP_PROP + voice + '.';
      Object value;
      // Set lang, gender, age and prosody for the voice

      value = get(base+"speech-language");
      props.store(voice,"speech-language",value);				

      value = get(base+"voice-gender");
      props.store(voice,"voice-gender",value);

      value = get(base+"voice-age");
      props.store(voice,"voice-age",value);

      value = get(base+"prosody-pitch");
      props.store(voice,"prosody-pitch",value);

      value = get(base+"prosody-range");
      props.store(voice,"prosody-range",value);

      value = get(base+"prosody-rate");
      props.store(voice,"prosody-rate",value);

      value = get(base+"prosody-volume");
      props.store(voice,"prosody-volume",value); 		

      // add engine props for voice
      base = BASE_ENGINE_PROP + voice + '.';

      value = get(base+SYNTH_CACHE_SIZE);
      props.store(voice,SYNTH_CACHE_SIZE,value);

      value = get(base+SYNTH_CACHE_PERSISTENT);
      props.store(voice,SYNTH_CACHE_PERSISTENT,value);

      // voice-variant is always empty and is not read from configuration.
      props.store(voice,"voice-variant","");
    }
    // all done
    tracer.exit(id,CN,MN,props);
    return props;		  
  }
  /**
   * Whether TTS is enabled; true unless configured otherwise.
   */
  static boolean ttsEnabled() {
    ConfigComponentService cfgSvc = ConfigFactory.getConfigComponent();
    String enabled = null;
    try {
      enabled = cfgSvc.get("com.ibm.voice.server.synth.enabled");
    } catch (Exception e) {}
    // An absent or unreadable setting means enabled. Any value other than "true", ignoring case,
    // disables TTS.
    return enabled != null ? enabled.equalsIgnoreCase("true") : true;
  }
  /**
   * Normalized language names seen during load(). The list is per instance, so only the loaded
   * instance holds them.
   */
  private ArrayList availableLanguages = new ArrayList();    
  static final String BASE_PROP = "com.ibm.voice.server.synth.";
  static final String BASE_ENGINE_PROP = "com.ibm.voice.server.synth.engine.";
  static final String BASE_MRCP_PROP = "com.ibm.voice.server.synth.mrcp.";
  // synthesizer properties	  
  static final String SYNTH_LOAD_LEXICONS = "preload-lexicons";
  static final String SYNTH_CACHE_SIZE = "cache-size";
  static final String SYNTH_CACHE_PERSISTENT = "cache-persistent";
  static final String SYNTH_AUDIO_BUFFER_SIZE = "audio-buffer-size";

  /**
   * Defaults used by validate() when the fetch timeout or audio buffer size is missing.
   */
  static final Long   DEF_FETCH_TIMEOUT = new Long(-1);  
  static final Long   DEF_AUDIO_BUFFER_SIZE = new Long(8000);
  static final Boolean DEFAULT_BARGE_IN_FOR_SPEAK = Boolean.TRUE;
  
  private static Config instance;
  private static String ttsCmdLine;
  /**
   * Starting values for the timeout fields, kept whenever the matching key is missing or not an
   * integer.
   */
  private static final int DEFAULT_INIT_TO = 60000;
  private static final int DEFAULT_LEXICON_TO = 300000;
  private static final int DEFAULT_REQUEST_TO = 10000;
  
  private static int ttsInitTimeout = DEFAULT_INIT_TO; 
  private static int ttsLexiconTimeout = DEFAULT_LEXICON_TO;
  private static int ttsRequestTimeout = DEFAULT_REQUEST_TO;
  /**
   * Loading en-gb also registers en-au as available.
   */
  private static final String LANG_EN_GB = "en-gb";
  private static final String LANG_EN_AU = "en-au";
  private static final String CN = "Config";
  private static final ITracer tracer = LogFactory.createTracer("IBM WVS","IBM WVS Synth");	  

  private static final ILogger logger = LogFactory.createLogger("IBM WVS","IBM WVS Synth","Synth");
  static Config testConfig;
}
