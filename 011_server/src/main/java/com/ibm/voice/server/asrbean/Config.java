package com.ibm.voice.server.asrbean;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.config.ConfigComponentService;
import com.ibm.voice.server.common.config.ConfigFactory;
import com.ibm.voice.server.common.config.ConfigValueUtils;

import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * This class encapsulates all configuration values and methods for acquiring
 * native recognize engine configuration parms.
 *
 */
class Config implements Constants {
  private static final String CN = "Config";

  final static String ASRPREFIX = "com.ibm.voice.server.recognizer.asr.";
  final static int ASRPREFIXlen = ASRPREFIX.length();

  /**
   * read_configuration must run first, because the pool size comes from recognizeProps.
   */
  static void init() {
    read_configuration();
    create_ResultParsers();
    if ( RAS.isL1() ) {
      //Print out all relevant property keys and values.
      TreeMap sortedMap = new TreeMap();
      if ( asrengineProps!=null ) sortedMap.putAll( asrengineProps );
      sortedMap.putAll( recognizeProps );
      trace( "init", sortedMap );
      sortedMap.clear();
    }
  }
  private static void trace( String MN, Map map ) {
    //Print out all relevant property keys and values.
    Map.Entry entry = null;
    StringBuffer sb = new StringBuffer( 400 );
    for( Iterator iter = map.entrySet().iterator()
       ; iter.hasNext()
       ; ) {
      entry = (Map.Entry)iter.next();
      String key = entry.getKey().toString();
      if ( key.startsWith( ASRPREFIX ) ) { //Only print out (recognize) props that have this prefix.
        // indexOf matches the word anywhere in the key, not only as a whole segment.
        if ( key.indexOf("taskid")==-1 && key.indexOf("enrollid")==-1 && key.indexOf("userid")==-1 && key.indexOf("codepage")==-1 ) {
          //Omit taskid, userid, enrollid and codepage props from trace.
          sb.append('[').append(key.substring( ASRPREFIXlen )).append('=');
          sb.append( entry.getValue() ).append(']');
        }
      }
    }
    RAS.l1( null, CN, MN, sb.toString() );
  }

  /**
   * After this, init must run again before getCharset, getAsrPoolSize or getNativeConfigParms,
   * because each of them dereferences recognizeProps.
   */
  static void destroy() {
    asrengineProps = null;
    recognizeProps = null;
    _asrControlCmd = null;
  }

  /**
   * This is the fallback charset whenever the engine's codepage is absent or not configured.
   */
  private static final String DEFAULT_CHARSET = System.getProperty( "file.encoding" );
  private final static String CODEPAGE = ASRPREFIX+"codepage.";

  // Copies of the asrengine and recognize properties.
  private static Properties asrengineProps;
  private static Properties recognizeProps;

  static private void verifyCharsets( final Map config ) {
    // Iterate thru and verify the charsets.
    final String MN = "verifyCharsets";
    Iterator i = config.keySet().iterator();
    while ( i.hasNext() ) {
      String key = (String)i.next();
      // An unsupported charset is only reported. It stays in the map and can still be returned by
      // getCharset.
      if ( key.startsWith( CODEPAGE ) ) {
        String charset = (String)config.get( key );
        if ( charset!=null && charset.length()!=0 ) {
          if ( Charset.isSupported( charset ) ) {
            if ( RAS.isL3() ) RAS.l1( null, CN, MN, key+"="+charset );
          } else
            RAS.cfgerr( null, CN, MN, "CWVAB0019E", "Charset is not supported: {0}", new Object[]{charset} );
        } else {
        	if ( RAS.isL1() ) RAS.l1( null, CN, MN, "Configuration is empty for "+key );
        }
      }
    }
  }

  /**
   * codepage is the suffix after "codepage.", so "1252" looks up ASRPREFIX + "codepage.1252". A
   * missing codepage or a missing entry falls back to the JVM default with a logged message.
   */
  static String getCharset( final ID id
                          , final String codepage ) {
    final String MN = "getCharset";
    String charset;
    if ( codepage!=null ) {
      String key = CODEPAGE + codepage;
      charset = (String)recognizeProps.get( key );
      if ( charset==null ) {
        RAS.cfgerr( id, CN, MN, "CWVAB0017E", "ASR Engine codepage not set in config ({0}). Using JVM default {1}.", new Object[]{codepage,DEFAULT_CHARSET} );
        charset = DEFAULT_CHARSET;
      }
    } else {
      RAS.warn( id, CN, MN, "CWVAB0018W", "Engine response has no codepage, using JVM default {0}", new Object[]{DEFAULT_CHARSET} );
      charset = DEFAULT_CHARSET;
    }
    return charset;
  }

  //Pre-populate the result parser pool.
  private static void create_ResultParsers() {
    final int POOL_SIZE = getAsrPoolSize();
    //Note: ResultParser pool needs to be 1 min.
    final int INITIAL_POOL_SIZE = POOL_SIZE>0 ? POOL_SIZE : 1;
    int numAdded = ResultParserPool.initPool( INITIAL_POOL_SIZE );

    if ( RAS.isL1() ) {
      RAS.l1( null, CN, "create_ResultParsers"
            , "ResultParserPool initialized with "+numAdded+" parsers." );
    }
  }

  static int getAsrPoolSize() {
    // Returns 0 when the key is absent or not an integer.
    int rc = 0; //Default
    String key  = "com.ibm.voice.server.recognizer.asr.pool-size";
    String value = recognizeProps.getProperty( key );
    if ( value!=null ) {
      try { rc = Integer.parseInt( value ); }
      catch ( NumberFormatException nfe ) {
        RAS.cfgerr( null, CN, "getAsrPoolSize", "CWVAB0021E", "Configuration error: {0}={1}. Using default: {2}", new Object[]{ key, value, String.valueOf( rc ) } );
      }
    }
    return rc;
  }

  private static void read_configuration() {
    final String MN = "read_configuration";
    ConfigComponentService svc = ConfigFactory.getConfigComponent();
    if( svc != null ) {
      try{
        Map tempProps = svc.getList( "com.ibm.voice.server.asrengine.*" );
        asrengineProps = new Properties();
        asrengineProps.putAll( tempProps );
        // The log root is copied into the engine properties so it travels with
        // getNativeConfigParms.
        asrengineProps.put( "com.ibm.voice.server.common.wvs-log-root",
                            svc.get("com.ibm.voice.server.common.wvs-log-root") );

        if ( RAS.isL3() ) RAS.l3( null, CN, MN, asrengineProps.toString() );

        tempProps = svc.getList( "com.ibm.voice.server.recognizer.*" );
        recognizeProps = new Properties();
        recognizeProps.putAll(tempProps);

        if ( RAS.isL3() ) RAS.l3( null, CN, MN, recognizeProps.toString() );

        //get the asrengine pass-through parameters and keep only those for the configured locales
        ASRENGINE_PASSTHRU = svc.getList( "com.ibm.voice.server.recognizer.asrengine.*" ).keySet().toArray();
        // Keys that carry no locale after "custom" are kept. Keys for unconfigured locales are
        // dropped.
        ASRENGINE_PASSTHRU = filterPropertiesByLocales( ASRENGINE_PASSTHRU, com.ibm.voice.server.recognizer.Config.getAsrLocales());

        if ( RAS.isL3() ) {
          StringBuffer msg = new StringBuffer("ASR ENGINE PASSTHRU After Filter:");
          for (int i = 0 ; i < ASRENGINE_PASSTHRU.length ; i++) {
          msg.append("\r\n" + i + ") "+ASRENGINE_PASSTHRU[i]);
          }
          RAS.l3(null, CN, "read_configuration", msg.toString());
        }

        //add the pass thru params to all the other recognizer parameters
        SETPARAMS = new String[PARAMS.length+ASRENGINE_PASSTHRU.length];
        System.arraycopy(PARAMS,0,SETPARAMS,0,PARAMS.length);
        System.arraycopy(ASRENGINE_PASSTHRU,0,SETPARAMS,PARAMS.length,ASRENGINE_PASSTHRU.length);

      } catch (Exception e){
         RAS.error( null, CN, MN, "CWVAB0016E", "Exception reading configuration, using defaults: {0}" , e.getMessage(), e );
      }
    }

    // The built-in defaults apply only when nothing was read, either because there was no config
    // service, the read threw, or the list was empty.
    if( recognizeProps == null || recognizeProps.size() == 0 ) {
      final String IBMASR = "com.ibm.voice.server.recognizer.asr";
      recognizeProps = new Properties();
      // Set up default properties when no configuration is available
      recognizeProps.put(IBMASR + ".audiolib","audoss.so");

      recognizeProps.put(IBMASR + ".en_US.taskid","vebus");
      recognizeProps.put(IBMASR + ".en_US.userid","vebus");
      recognizeProps.put(IBMASR + ".en_US.enrollid","vebus");

      recognizeProps.put(IBMASR + ".en_GB.taskid","vebuk");
      recognizeProps.put(IBMASR + ".en_GB.userid","vebuk");
      recognizeProps.put(IBMASR + ".en_GB.enrollid","vebuk");

      recognizeProps.put(IBMASR + ".codepage.1252","windows-1252");
      recognizeProps.put(IBMASR + ".codepage.936","gb18030");
      recognizeProps.put(IBMASR + ".codepage.932","windows-932");
      recognizeProps.put(IBMASR + ".codepage.007","");
      recognizeProps.put(IBMASR + ".codepage.008","invalid");

    }

    verifyCharsets( recognizeProps );

    // When tests set JUNITOVERRIDE, they supply the command through setAsrControlCmd, and it must
    // not be overwritten or reported missing here.
    if ( ! JUNITOVERRIDE ) {
      String cmd = (String)recognizeProps.get( ASRPREFIX+"asrcontrolcmd");
      if ( cmd!=null )
        setAsrControlCmd( cmd );
      else
        RAS.cfgerr( null, CN, MN, "CWVAB0020E", "Config error: {0} is not set.", new Object[]{ASRPREFIX+"asrcontrolcmd"} );
    }

    String value = null;
    try {
      // A missing value makes parseInt throw. That value, an unparsable one, or one outside 0..490
      // is logged, and the default of 490 stays.
      value = (String)recognizeProps.get( "com.ibm.voice.server.recognizer.asr.maxgrammarsloaded");
      setMaxGrammarsLoaded( Integer.parseInt(value) );
    } catch (Exception e) {
      RAS.cfgerr( null, CN, MN, "CWVAB0021E", "Config error: {0}={1}", new Object[]{"com.ibm.voice.server.recognizer.asr.maxgrammarsloaded",value} );
    }

    try {
      value = (String)recognizeProps.get( "com.ibm.voice.server.recognizer.asr.maxgrammarsfootprint" );
      // The value is treated as bytes and stored in KB. For example, 2147483648 bytes becomes
      // 2097152 KB. A result below 100 KB or above KB$900GB is rejected by the setter and logged.
      long valueInBytes = ConfigValueUtils.parseValueAsLong( value, 1024);
      setMaxGrammarsFootprint((int)(valueInBytes/1024L));
    } catch (Exception e) {
      RAS.cfgerr( null, CN, MN, "CWVAB0021E", "Config error: {0}={1}", new Object[]{"com.ibm.voice.server.recognizer.asr.maxgrammarsfootprint",value} );
    }
    if ( RAS.isL1() ) {
      StringBuffer sb = new StringBuffer(80);
      sb.append("[maxgrammarsloaded=").append(_maxGrammarsLoaded);
      sb.append("][maxgrammarsfootprint=").append(_maxGrammarsFootprint);
      sb.append(']');
      RAS.l1( null, CN, MN, sb.toString() );
    }

    try {
      value = (String)recognizeProps.get( "com.ibm.voice.server.recognizer.asr.dict.fetchtimeout" );
      // If a timeout is missing or unparsable, the setter is not called and the error is logged.
      DictationCtx.setFetchTimeout( Long.parseLong( value ) );
    } catch (Exception e) {
      RAS.cfgerr( null, CN, MN, "CWVAB0021E", "Config error: {0}={1}", new Object[]{"com.ibm.voice.server.recognizer.asr.dict.fetchtimeout",value} );
    }
    try {
      value = (String)recognizeProps.get( "com.ibm.voice.server.recognizer.asr.dict.destroytimeout" );
      DictationCtx.setDestroyTimeout( Long.parseLong( value ) );
    } catch (Exception e) {
      RAS.cfgerr( null, CN, MN, "CWVAB0021E", "Config error: {0}={1}", new Object[]{"com.ibm.voice.server.recognizer.asr.dict.destroytimeout",value} );
    }
  }
    //all the standard parameters
    static final String[] PARAMS = { "confidence-threshold" //  0
                                   , "sensitivity-level" //   1
                                   , "speed-vs-accuracy" //   2
                                   , "n-best-list-length" //   3
                                   , "no-input-timeout" //   4
                                   , "recognition-timeout" //   5
                                   , "recognizer-context-block" //   6
                                   , "speech-complete-timeout" //   7
                                   , "speech-incomplete-timeout" //   8
                                   , "save-waveform" //   9
                                   , "speech-language" //   10
                                   , "recognizer-start-timers" //    11
                                   , "recognition-mode" //   12
                                   , "new-audio-channel" //   13
                                   , "asr-control-uri" //   14
                                   , "asr-media-uri" //   15
                                   , "codec" //   16
                                   , "input-waveform-uri" //   17
                                   , "media-type" //   18
                                   , "fetch-timeout" //   19
                                   , "cache-control" //   20
                                   , "audit-data-directory" //   21
                                   , "com.ibm.voice.server.audit.reco" //   22
                                   };
   static String[] SETPARAMS = null;   // initialized in read_configuration: PARAMS followed by ASRENGINE_PASSTHRU
   static Object[] ASRENGINE_PASSTHRU = null; // initialized in read_configuration

  //The parameters at positions 0..11 of PARAMS
  static final String GETPARAMS[] = { "confidence-threshold" //  0
                                    , "sensitivity-level" //   1
                                    , "speed-vs-accuracy" //   2
                                    , "n-best-list-length" //   3
                                    , "no-input-timeout" //   4
                                    , "recognition-timeout" //   5
                                    , "recognizer-context-block" //   6
                                    , "speech-complete-timeout" //   7
                                    , "speech-incomplete-timeout" //   8
                                    , "save-waveform" //   9
                                    , "speech-language" //   10
                                    , "recognizer-start-timers" //    11
                                    };

  //Timeout values in milliseconds.
  static final int READ_TIMEOUT = 10000;
  static final int ACCEPT_TIMEOUT = 10000;
  static final int EVENT_TIMEOUT = 60000;
  static final int CONTROLMSG_BUFFER_SIZE = 256;

  /**
   * Builds the native engine configuration parameters for the given locales,
   * including the languages parameter.
   */
  static final Map getNativeConfigParms( final Locale[] locales, final Map adaptedAMs ) {
    // This builds a fresh map, so per-call additions never change the shared asrengineProps.
    HashMap config;
    if( asrengineProps != null ) {
        config = new HashMap(asrengineProps);
    } else {
        config = new HashMap(5);
    }

    StringBuffer languages = new StringBuffer();
    for(int i=0; i<locales.length; i++) {
      Object[] parm = {locales[i]};
      // Every locale is followed by a comma, so two locales give "en_US,en_GB,". The value is
      // stored as a StringBuffer, not a String.
      languages.append(locales[i]).append(",");
      String TASKID_TAG = MessageFormat.format("com.ibm.voice.server.recognizer.asr.{0}.taskid",parm);
      String USERID_TAG = MessageFormat.format("com.ibm.voice.server.recognizer.asr.{0}.userid",parm);
      String ENROLLID_TAG = MessageFormat.format("com.ibm.voice.server.recognizer.asr.{0}.enrollid",parm);
      String taskid = (String)recognizeProps.get(TASKID_TAG);
      String userid = (String)recognizeProps.get(USERID_TAG);
      String enrollid = (String)recognizeProps.get(ENROLLID_TAG);
      if(taskid != null) {
        // An adapted acoustic model for the locale is appended to the task id after a comma.
        if ( adaptedAMs!=null && adaptedAMs.get( locales[i] )!=null )
          taskid += ","+adaptedAMs.get( locales[i] );
        config.put(TASKID_TAG,taskid);
      }
      if(userid != null) {
        config.put(USERID_TAG,userid);
      }
      if(enrollid != null) {
        config.put(ENROLLID_TAG,enrollid);
      }
    }
    config.put("com.ibm.voice.server.recognizer.asr.languages",languages);
    // The audio library is passed under a different key than the one it is configured with.
    config.put("asr-audio-library",recognizeProps.get("com.ibm.voice.server.recognizer.asr.audiolib"));


   //Add ASRENGINE_PASSTHRU keys to the config properties.
   for ( int i=0; ASRENGINE_PASSTHRU!=null && i<ASRENGINE_PASSTHRU.length; i++ ) {
  	   	// Skipped when read_configuration did not set ASRENGINE_PASSTHRU. A key absent from
  	   	// recognizeProps is stored with a null value, which HashMap allows.
  	   	config.put( ASRENGINE_PASSTHRU[i], recognizeProps.get(ASRENGINE_PASSTHRU[i]) );
   }

    return config;
  }

   static boolean JUNITOVERRIDE = false;

   private static String _asrControlCmd;
   static final String getAsrControlCmd() { return _asrControlCmd; }
   static void setAsrControlCmd(String cmd) {
	     _asrControlCmd = cmd;
	     if(RAS.isL1()) {
	         RAS.l1(null,CN,"setAsrControlCmd","asrcontrolcmd"+"="+cmd);
	     }
   }

  private static int _maxGrammarsLoaded;
  //In KB.
  private static int _maxGrammarsFootprint;

   private static HashMap CODEC = new HashMap(2);
   /**
    * 2097152 KB is 2 GB, the default footprint. 943718400 KB is 900 GB, the upper bound accepted
    * by setMaxGrammarsFootprint.
    */
   private final static int KB$2GB   = 2097152;    /*2GB*/
   private final static int KB$900GB = 943718400;  /*900GB*/

  static {
    CODEC.put("G711ulaw","mu-law");
    CODEC.put("G711alaw","A-law");
    CODEC.put("linear","linear");
    _maxGrammarsLoaded = 490;
    _maxGrammarsFootprint = KB$2GB;
  }
   static final String getCodec(String value){
	   return (String) CODEC.get(value);
   }

   /**
    * @return Returns the _maxGrammarsLoaded.
    */
   static final int getMaxGrammarsLoaded() {
     return _maxGrammarsLoaded;
   }
   /**
    * @param i The _maxGrammarsLoaded to set.
    */
   static final void setMaxGrammarsLoaded(int i) throws IllegalArgumentException {
     // The upper bound equals the default of 490, so the default is also the maximum.
     if ( i<0 || i>490 )
       throw new IllegalArgumentException("invalid value:"+i);
     _maxGrammarsLoaded = i;
   }
   /**
    * @return Returns the _maxGrammarsFootprint.
    */
   static final long getMaxGrammarsFootprint() {
     return _maxGrammarsFootprint;
   }
   /**
    * @param i The _maxGrammarsFootprint to set (in KB).
    */
   static final void setMaxGrammarsFootprint(int i) throws IllegalArgumentException {
     // The bounds are in KB, from 100 KB up to KB$900GB.
     if ( i<100 || i> KB$900GB)
       throw new IllegalArgumentException("invalid value:"+i);
     _maxGrammarsFootprint = i;
   }

  /**
   * Filters a set of property names by matching the locale name included
   * so you can get the set of property names for a given set of locales.<BR>
   * If a given property name does not contain a locale name, it omit filtering.
   * <P>
   * The locale name is matched <U>ignoring case</U>.<BR>
   * Its format is such as <FONT COLOR="#0000FF">en_US</FONT>.<BR>
   * The separator in the property name is a dot (.).<BR>
   * See sample below.
   * <P>
   * The locale name is the token following <I>custom</I> in
   * <B>com.ibm.voice.server.asrengine.custom.<FONT COLOR="#0000FF">en_US</FONT>.audiolib</B>.
   * </P>
   *
   * @param propertiesNames an array containing property names
   * @param locales an array of locales
   * @return a filtered array, with only matched Locales
   */
  public static Object[] filterPropertiesByLocales( Object[] propertiesNames
                                                  , Locale[] locales ) {
    List res = new LinkedList();
    LocaleFilter filter = new LocaleFilter( locales );
    for ( int i=0; i<propertiesNames.length; i++ ) {
      String propertyLocale = extractLocaleName( propertiesNames[i].toString() );
      if ( filter.accepts( propertyLocale ) ) {
        res.add( propertiesNames[i] );
      }
    }
    return (Object[])res.toArray( new Object[res.size()] );
  }

  /**
   * Extracts a Locale name from a property name.<BR>
   * The mandatory format is such as <FONT COLOR="#0000FF">en_US</FONT>.<BR>
   * The separator in the property name is a dot (.).<BR>
   * The returned locale name is NOT normalized: i.e. en_uk is not normalized.<BR>
   * See sample below.
   * <P>
   * The locale name is the token following <I>custom</I> in
   * <B>com.ibm.voice.server.asrengine.custom.<FONT COLOR="#0000FF">en_US</FONT>.audiolib</B>.
   * </P>
   *
   * @param propertyName a sting name to extract a locale name from
   * @return a locale name, or null if no qualified name could be found
   */
  public static String extractLocaleName( String propertyName ) {
    // Scanning continues past a "custom" token whose successor is not locale-shaped, so a later
    // "custom" segment can still match. For example,
    // "com.ibm.voice.server.asrengine.custom.en_US.audiolib" gives "en_US". Only the length of 5
    // and the underscore at index 2 are checked, not the letters.
    StringTokenizer tok = new StringTokenizer( propertyName, "." );
    // We use a loop to skip to a specific token i.e. custom.
    while ( tok.hasMoreTokens() ) {
      String token = tok.nextToken();
      if ( "custom".equals(token) ) {
        if (tok.hasMoreTokens()) {
          token = tok.nextToken();
          if ( token.length()==5 && token.charAt(2)=='_' )
            return token;
        } else
          return null;
      }
    }
    return null;
  }

  public static class LocaleFilter {

    protected Locale[] locales;

    public LocaleFilter(Locale[] locales) {
      this.locales = locales;
    }

    /**
     * @param localeName name (string) of the locale to be checked.
     * @return true if given Locale name is acceptable, false otherwise.
     */
    public boolean accepts(String localeName) {
      // A property without a locale always passes the filter.
      if ( localeName==null ) return true;
      localeName = localeName.toLowerCase();
      // Normalize the locale names found in config file.
      if (localeName.equals("gr_gr")) localeName = "de_de";
      if (localeName.equals("en_uk")) localeName = "en_gb";
      for ( int i = 0; i < locales.length; i++) {
         if ( localeName.equalsIgnoreCase( locales[i].toString() ) )
           return true;
      }
      return false;
    }
  }

}
