/*
 * Checks recognizer parameters that come from properties, XML or SetParams requests, and reads
 * recognizer settings from the configuration service. init must run first: it fills the
 * supported-name maps and the name-to-validator table, then builds DEFAULTS by validating
 * configured or built-in default values. A request's parameter map goes through validate. validate
 * rejects names that are neither in the request's supported set nor among the generic headers,
 * checks required names, and swaps each String value for what its validator returns. Per-session
 * recognizer properties are stored in SDP under the ID's session and fall back to DEFAULTS when
 * none are stored.
 */
package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.SDP;
import com.ibm.voice.server.common.config.ConfigComponentService;
import com.ibm.voice.server.common.config.ConfigFactory;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This class validates the configuration parameters specified in properties,
 * XML, or SetParams requests.
 */

public final class Config implements Constants {

	/**
	 * Class name passed to the RAS logging calls below.
	 */
	static private final String CN = "Config";

	/**
	 * Looks up one value in the data SDP keeps for the session of the given ID.
	 */
	static Object SDPget(ID id, Object key) {
		return SDP.get(id.getSession()).get(key);
	}

	/**
	 * Returns the recognizer properties stored for the session, or the DEFAULTS object itself (not
	 * a copy) when the session has none.
	 */
	static Properties SDPget(ID id) {
		Properties p = (Properties)SDPget(id, "recognizer-properties");
		if (p == null)
			p = DEFAULTS;
		return p;
	}

	/**
	 * Wraps the single key and value in a new Hashtable and hands it to SDP for the session.
	 * Hashtable throws NullPointerException on a null key or value, so neither may be null.
	 */
	static void SDPput(ID id, Object key, Object value) {
		Hashtable ht = new Hashtable();
		ht.put(key, value);
		SDP.put(id.getSession(), ht);
	}

	static void SDPput(ID id, Properties p) {
		SDPput(id, "recognizer-properties", p);
	}

	/**
	 * Runs the validator registered for name, which may return a converted object rather than the
	 * string; speech-language, for example, goes through ValidatorLocale, whose result
	 * getAsrLocales casts to Locale. A name with no validator, such as dtmf-term-char, comes back
	 * unchanged.
	 */
	static Object validate(ID id,
			String name,
			String value,
			Map pp) throws ConfigException, RuntimeException {
		Validator v = (Validator)VALIDATORS.get(name);
		if (v != null) {
			return v.validate(id, name, value, pp);
		}
		return value;
	}

	/**
	 * Validates every entry with no supported-name check and no required-name check; readDefaults
	 * uses this form for the default values.
	 */
	static Map validate(ID id, Map parms, Map pp) throws ConfigException {
		return validate(id, null, parms, pp, null);
	}

	/**
	 * Required names are checked first, so a missing required name fails with 406 even when parms
	 * is empty. After that check, a null or empty parms is returned as is. parms is changed in
	 * place, and the same map is returned.
	 */
	static Map validate(ID id, Map supp, Map parms, Map pp, Map req) throws ConfigException {
		if (req != null)
			requiredParmsPresent(id, parms, req);
		if (parms == null || parms.size() == 0)
			return parms;
		Object name = null, value = null;
		// Keys are copied to an array so values can be replaced in parms during the loop without
		// walking a live key set. name and value live outside the loop so the catch can report the
		// entry that failed.
		Object[] keys = parms.keySet().toArray(new Object[parms.size()]);
		try {
			for (int i = 0; i < keys.length; i++) {
				name = keys[i];
				value = parms.get(name);
				// A name passes if it is in the request's own map or in SUPP_GENERIC. For example,
				// logging-tag passes in any request, but phrase-id in a Recognize request fails
				// with 403. With supp null, no name is rejected.
				if (supp != null && !supp.containsKey(name)
					&& ! SUPP_GENERIC.containsKey(name))
					throw new ConfigException(name, value, 403);
				// Values that are not Strings, such as a Locale or another object a validator
				// already returned, are left as they are and not validated again.
				if (value != null && value.getClass() == String.class) { // Only validate String values
					Object v = validate(id, (String)name, (String)value, pp);
					// Reference comparison: the map is written only when the validator returned a
					// different object, so a validator that returns its input leaves the entry
					// untouched.
					if (value != v)
						parms.put(name, v);
				}
			}
			return parms;
		} catch (RuntimeException ex) {
			// Any RuntimeException raised while validating becomes a ConfigException with code
			// 404, naming the entry that was being processed.
			throw new ConfigException(name, value, ex, 404);
		}
	}

	/**
	 * Every key of req must be a String and present in parms. The first missing one, in req's
	 * key-set order, raises ConfigException 406 with that name and a null value.
	 */
	static void requiredParmsPresent(ID id, Map parms, Map req) throws ConfigException {
		Object keys[] = req.keySet().toArray(new Object[req.size()]);
		for (int i = 0; i < keys.length; i++) {
			if (parms == null || parms.size() == 0 || !parms.containsKey((String)keys[i])) {
				throw new ConfigException(keys[i], null, 406);
			}
		}
	}

	/**
	 * Fields start as null until set, and toString prints null for each unset field: a fresh
	 * instance gives max-age=null, max-stale=null, min-fresh=null. The copy constructor copies the
	 * three references, which is enough because Long values cannot change.
	 */
	static class CacheControl {
		Long maxAge = null, maxStale = null, minFresh = null;
		CacheControl() { }
		CacheControl(CacheControl cc) {
			this.maxAge = cc.maxAge;
			this.maxStale = cc.maxStale;
			this.minFresh = cc.minFresh;
		}
		public String toString() {
			StringBuffer sb = new StringBuffer("max-age=");
			sb.append(maxAge).append(", max-stale=").append(maxStale);
			sb.append(", min-fresh=").append(minFresh);
			return sb.toString();
		}
	}

	/**
	 * These maps are used as sets: only their keys matter, every value is null, and
	 * createSupportMaps fills them during init.
	 */
	static final Map SUPP_GENERIC = new HashMap(9);
	static final Map SUPP_DEFGRAMMAR = new HashMap(2);
	static final Map SUPP_SETPARAMS = new HashMap(19);
	/**
	 * Same map object as SUPP_SETPARAMS, so GetParams accepts exactly the SetParams names, and a
	 * change to one shows in the other.
	 */
	static final Map SUPP_GETPARAMS = SUPP_SETPARAMS;
	static final Map SUPP_RECOGNIZE = new HashMap(22);
	static final Map SUPP_STARTPHRASEENROLL = new HashMap(8);
	static final Map SUPP_ENDPHRASEENROLL = new HashMap(1);
	static final Map SUPP_MODIFYPHRASE = new HashMap(5);
	static final Map SUPP_DELETEPHRASE = new HashMap(2);
	/**
	 * Fills the per-request supported-name maps. validate also tries SUPP_GENERIC for every
	 * request, so the generic headers are not repeated in each request's map.
	 */
	private static void createSupportMaps(ID id) {
		SUPP_GENERIC.put("accept-charset", null);
		SUPP_GENERIC.put("content-id", null);
		SUPP_GENERIC.put("content-type", null);
		SUPP_GENERIC.put("content-length", null);
		SUPP_GENERIC.put("content-base", null);
		SUPP_GENERIC.put("content-location", null);
		SUPP_GENERIC.put("content-encoding", null);
		SUPP_GENERIC.put("cache-control", null);
		SUPP_GENERIC.put("logging-tag", null);
		SUPP_DEFGRAMMAR.put("fetch-timeout", null);
		SUPP_DEFGRAMMAR.put("speech-language", null);
		SUPP_SETPARAMS.put("confidence-threshold", null);
		SUPP_SETPARAMS.put("sensitivity-level", null);
		SUPP_SETPARAMS.put("speed-vs-accuracy", null);
		SUPP_SETPARAMS.put("n-best-list-length", null);
		SUPP_SETPARAMS.put("no-input-timeout", null);
		SUPP_SETPARAMS.put("recognition-timeout", null);
		SUPP_SETPARAMS.put("recognizer-context-block", null);
		SUPP_SETPARAMS.put("vendor-specific-parameters", null);
		SUPP_SETPARAMS.put("speech-complete-timeout", null);
		SUPP_SETPARAMS.put("speech-incomplete-timeout",	null);
		SUPP_SETPARAMS.put("dtmf-interdigit-timeout", null);
		SUPP_SETPARAMS.put("dtmf-term-timeout", null);
		SUPP_SETPARAMS.put("dtmf-term-char", null);
		SUPP_SETPARAMS.put("fetch-timeout", null);
		SUPP_SETPARAMS.put("save-waveform", null);
		SUPP_SETPARAMS.put("speech-language", null);
		SUPP_SETPARAMS.put("num-min-consistent-pronunciations", null);
		SUPP_SETPARAMS.put("consistency-threshold", null);
		SUPP_SETPARAMS.put("clash-threshold", null);
		SUPP_RECOGNIZE.put("confidence-threshold", null);
		SUPP_RECOGNIZE.put("sensitivity-level", null);
		SUPP_RECOGNIZE.put("speed-vs-accuracy", null);
		SUPP_RECOGNIZE.put("n-best-list-length", null);
		SUPP_RECOGNIZE.put("no-input-timeout", null);
		SUPP_RECOGNIZE.put("recognition-timeout", null);
		SUPP_RECOGNIZE.put("recognizer-start-timers", null);
		SUPP_RECOGNIZE.put("new-audio-channel", null);
		SUPP_RECOGNIZE.put("speech-complete-timeout", null);
		SUPP_RECOGNIZE.put("speech-incomplete-timeout",	null);
		SUPP_RECOGNIZE.put("dtmf-interdigit-timeout", null);
		SUPP_RECOGNIZE.put("dtmf-term-timeout", null);
		SUPP_RECOGNIZE.put("dtmf-term-char", null);
		SUPP_RECOGNIZE.put("fetch-timeout", null);
		SUPP_RECOGNIZE.put("save-waveform", null);
		SUPP_RECOGNIZE.put("speech-language", null);
		SUPP_RECOGNIZE.put("recognition-mode", null);
		SUPP_RECOGNIZE.put("enroll-utterance", null);
		SUPP_RECOGNIZE.put("confusable-phrases-uri", null);
		SUPP_RECOGNIZE.put("input-waveform-uri", null);
		SUPP_RECOGNIZE.put("media-type", null);
		SUPP_RECOGNIZE.put("vendor-specific-parameters", null);
		SUPP_STARTPHRASEENROLL.put("personal-grammar-uri", null);
		SUPP_STARTPHRASEENROLL.put("phrase-id", null);
		SUPP_STARTPHRASEENROLL.put("phrase-nl", null);
		SUPP_STARTPHRASEENROLL.put("weight", null);
		SUPP_STARTPHRASEENROLL.put("num-min-consistent-pronunciations", null);
		SUPP_STARTPHRASEENROLL.put("consistency-threshold", null);
		SUPP_STARTPHRASEENROLL.put("clash-threshold", null);
		SUPP_STARTPHRASEENROLL.put("save-best-waveform", null);
		SUPP_ENDPHRASEENROLL.put("abort-phrase-enrollment", null);
		SUPP_MODIFYPHRASE.put("personal-grammar-uri", null);
		SUPP_MODIFYPHRASE.put("phrase-id", null);
		SUPP_MODIFYPHRASE.put("phrase-nl", null);
		SUPP_MODIFYPHRASE.put("weight", null);
		SUPP_MODIFYPHRASE.put("new-phrase-id", null);
		SUPP_DELETEPHRASE.put("personal-grammar-uri", null);
		SUPP_DELETEPHRASE.put("phrase-id", null);
	}

	/**
	 * Maps a parameter name to the Validator that validate applies to its String value. Names
	 * absent here, such as dtmf-term-char or phrase-id, pass through unchanged.
	 */
	static final Map VALIDATORS = new HashMap(28);
	private static void createValidators(ID id) {
		VALIDATORS.put("confidence-threshold", new ValidatorInteger(0, 100));
		VALIDATORS.put("sensitivity-level", new ValidatorInteger(0, 100));
		VALIDATORS.put("speed-vs-accuracy", new ValidatorInteger(0, 100));
		VALIDATORS.put("n-best-list-length", new ValidatorInteger(1, 100));
		VALIDATORS.put("no-input-timeout", new ValidatorTimeout());
		VALIDATORS.put("recognition-timeout", new ValidatorTimeout());
		VALIDATORS.put("speech-complete-timeout", new ValidatorTimeout());
		VALIDATORS.put("speech-incomplete-timeout",	new ValidatorTimeout());
		VALIDATORS.put("dtmf-interdigit-timeout", new ValidatorTimeout());
		VALIDATORS.put("dtmf-term-timeout", new ValidatorTimeout());
		VALIDATORS.put("fetch-timeout", new ValidatorFetchTimeout());
		VALIDATORS.put("recognizer-start-timers", new ValidatorBoolean());
		VALIDATORS.put("save-waveform", new ValidatorBoolean());
		VALIDATORS.put("new-audio-channel", new ValidatorBoolean());
		VALIDATORS.put("speech-language", new ValidatorLocale());
		VALIDATORS.put("cache-control", new ValidatorCacheControl());
		VALIDATORS.put("accept-charset", new ValidatorAcceptCharset());
		VALIDATORS.put("vendor-specific-parameters", new ValidatorVendorSpecific());
		VALIDATORS.put("content-encoding", new ValidatorContentEncoding());
		VALIDATORS.put("recognition-mode", new ValidatorRecognitionMode());
		VALIDATORS.put("save-best-waveform", new ValidatorBoolean());
		VALIDATORS.put("abort-phrase-enrollment", new ValidatorBoolean());
		VALIDATORS.put("enroll-utterance", new ValidatorBoolean());
		VALIDATORS.put("num-min-consistent-pronunciations", new ValidatorInteger(1, 10));
		VALIDATORS.put("consistency-threshold", new ValidatorFloat(0, 1));
		VALIDATORS.put("clash-threshold", new ValidatorFloat(0, 1));
		VALIDATORS.put("weight", new ValidatorEmptyFloat(0, 1E07f));
		// HashMap keeps the last value per key, so the weight validator in effect is this one,
		// with a lower bound of 0.01.
		VALIDATORS.put("weight", new ValidatorEmptyFloat(0.01f, 1E07f));
		VALIDATORS.put("input-waveform-uri", new ValidatorURI());
	}

	/**
	 * Names that must be present, for validate's req argument; only the keys are checked, so the
	 * values are null.
	 */
	static final Map REQUIRED_VEG = new HashMap(2);
	static final Map REQUIRED = new HashMap(2);
	private static void createRequired(ID id) {
		REQUIRED_VEG.put("personal-grammar-uri", null);
		REQUIRED_VEG.put("phrase-id", null);
	}

	/**
	 * Keys of the ASR engine pass-through properties found by readDefaults. It stays null when
	 * there is no configuration service or listing them fails.
	 */
	public static Object[] ASRENGINE_PASSTHRU = null;
	public static final Properties DEFAULTS = new Properties();
	/**
	 * The three arrays below are index-aligned. MRCP_PARMS[i] is the parameter, CONFIG_PARMS[i] is
	 * the configuration key that may override it (null means the local default only), and
	 * LOCAL_DEFS[i] is the built-in value. For example, index 6 pairs no-input-timeout with its
	 * recognizer configuration key and the local default 7000. A new parameter needs an entry at
	 * the same position in all three arrays.
	 */
	private static void readDefaults(ID id) {
		final String MN = "readDefaults";
		final String MRCP_PARMS[] = {
			"accept-charset",
			"cache-control",
			"confidence-threshold",
			"sensitivity-level",
			"speed-vs-accuracy",
			"n-best-list-length",
			"no-input-timeout",
			"recognition-timeout",
			"speech-complete-timeout",
			"speech-incomplete-timeout",
			"dtmf-interdigit-timeout",
			"dtmf-term-timeout",
			"dtmf-term-char",
			"fetch-timeout",
			"save-waveform",
			"new-audio-channel",
			"recognizer-start-timers",
			"recognition-mode",
		};
		final String CONFIG_PARMS[] = {
				null,
				null,
				"com.ibm.voice.server.recognizer.confidence-threshold",
				"com.ibm.voice.server.recognizer.sensitivity-level",
				"com.ibm.voice.server.recognizer.speed-vs-accuracy",
				"com.ibm.voice.server.recognizer.n-best-list-length",
				"com.ibm.voice.server.recognizer.no-input-timeout",
				"com.ibm.voice.server.recognizer.recognition-timeout",
				"com.ibm.voice.server.recognizer.speech-complete-timeout",
				"com.ibm.voice.server.recognizer.speech-incomplete-timeout",
				"com.ibm.voice.server.recognizer.dtmf-interdigit-timeout",
				"com.ibm.voice.server.recognizer.dtmf-term-timeout",
				"com.ibm.voice.server.recognizer.dtmf-term-char",
				"com.ibm.voice.server.common.fetch-timeout",
				null,
				null,
				null,
				"com.ibm.voice.server.recognizer.recognition-mode",
		};
		final String LOCAL_DEFS[] = {
				"UTF-8",
				"max-age=-1, max-stale=-1, min-fresh=-1",
				"50",
				"50",
				"50",
				"1",
				"7000",
				"10000",
				"500",
				"1000",
				"5000",
				"10000",
				null, // No dtmf-term-char
				"-1",
				"false",
				"false",
				"true",
				"normal",
		};
		Map defaults = new HashMap(18);
		ConfigComponentService config = ConfigFactory.getConfigComponent();
		// Without a configuration service, each parameter gets its built-in value.
		if (config == null) { // If configuration service not available, use local defaults
			for (int i = 0; i < MRCP_PARMS.length; i++)
				defaults.put(MRCP_PARMS[i], LOCAL_DEFS[i]);
		} else {
			for (int i = 0; i < MRCP_PARMS.length; i++) {
				// The local default goes in first so it survives when config.get throws. A value
				// returned by config.get replaces it; a returned null leaves the entry null, and
				// validate then skips it.
				defaults.put(MRCP_PARMS[i], LOCAL_DEFS[i]); // Default in case config service fails or missing
				if (CONFIG_PARMS[i] != null) {
					try {
						defaults.put(MRCP_PARMS[i], config.get(CONFIG_PARMS[i]));
					} catch (Exception e) {
						RAS.cfgerr(id, CN, MN, "CWVRB0018E", "Error: {0} has not been set.", CONFIG_PARMS[i], e);
					}
				}
			}
			try {
				// Every configuration key under the asrengine prefix is copied into defaults under
				// its full key. These keys have no validator, so their values reach DEFAULTS
				// unchanged.
				Map m = config.getList("com.ibm.voice.server.recognizer.asrengine.*");
				ASRENGINE_PASSTHRU = m.keySet().toArray();
				for (int i = 0; i < ASRENGINE_PASSTHRU.length; i++)
					defaults.put(ASRENGINE_PASSTHRU[i], config.get((String)ASRENGINE_PASSTHRU[i]));
			} catch (Exception e) {
				RAS.cfgerr(null, CN, MN, "CWVRB0018E", "Error: {0} have not been set.", "ASR Engine properties", e);
			}
		}
		try {
			// Validation turns each string into its validator's result before it reaches DEFAULTS.
			// If any entry fails, the exception skips putAll, so nothing from this call is added.
			DEFAULTS.putAll(validate(id, defaults, null));
		} catch (ConfigException e) {
			RAS.cfgerr(id, CN, MN, "CWVRB0019E", "Error validating default configuration.", e);
		}
	}

	/**
	 * Override map for getProperty: when it contains a key, its value wins over the configuration
	 * service, even if that value is null.
	 */
	static Map SMCONFIG = null;
	/**
	 * Reads the property from the configuration service, logging and otherwise ignoring a failure,
	 * then lets SMCONFIG override it. Returns null when neither source supplies a value.
	 */
	private static String getProperty(String property) {
		final String MN = "getProperty";
		String rc = null;
		ConfigComponentService config = ConfigFactory.getConfigComponent();
		if (config != null) {
			try {
				rc = config.get(property);
				if (RAS.isL3())
					RAS.l3(null, CN, MN, property + "=" + rc);
			} catch (Exception ex) {
				RAS.cfgerr(null, CN, MN, "CWVRB0018E", "Error: {0} has not been set.", property, ex);
			}
		}
		if (SMCONFIG != null && SMCONFIG.containsKey(property)) {
			rc = (String )SMCONFIG.get(property);
			if (RAS.isL3())
				RAS.l3(null, CN, MN, "Backdoor:" + property + "=" + rc);
		}
		return rc;
	}

	/**
	 * Splits the languages property on commas and spaces and turns each token into a Locale
	 * through ValidatorLocale, so two tokens separated by a comma and space give a two-element
	 * array. A missing or blank property gives null. A token that fails validation discards the
	 * whole array, returns null and logs an installation error.
	 */
	public static Locale[] getAsrLocales() {
		Locale[] rc = null;
		String tmps = getProperty("com.ibm.voice.server.recognizer.asr.languages");
		String prop = "com.ibm.voice.server.recognizer.asr.languages";
		StringTokenizer st = new StringTokenizer(tmps == null ? "" : tmps, ", ");
		int tokens = st.countTokens();
		if (tokens > 0) {
			try {
				Validator v = new ValidatorLocale();
				rc = new Locale[tokens];
				for (int i = 0; i < tokens; i++)
					rc[i] = (Locale) v.validate(null, prop, st.nextToken(), null);
			} catch (Exception ex) {
				rc = null;
				RAS.cfgerr(null, CN, "getAsrLocales", "CWVRB0043E", "Installation error:" + ex, ex);
			}
		}
		return rc;
	}

	static String getASRLocales() {
		return getProperty("com.ibm.voice.server.recognizer.asr.languages");
	}

	/**
	 * A missing property gives 0 without logging. A value that is not an integer also gives 0 and
	 * is logged as a configuration error. No range check is made, so a negative number is returned
	 * as is.
	 */
	static int getAsrPoolSize() {
		int rc = 0;
		//An Object ID is not required in the RAS.cfgerr() call when we are
		// first obtaining the values from the configuration properties.
		final String PROPERTY = "com.ibm.voice.server.recognizer.asr.pool-size";
		String value = getProperty(PROPERTY);
		if (value != null) {
			try {
				rc = Integer.parseInt(value);
			} catch (NumberFormatException nfe) {
				rc = 0;
				RAS.cfgerr(null, CN, "getAsrPoolSize", "CWVRB0003E", "Configuration error: {0}={1}. Using default: {2}", new Object [] {PROPERTY, value, String.valueOf(rc)});
			}
		}
		return rc;
	}

	/**
	 * Same rules as getAsrPoolSize, for the DTMF pool-size property.
	 */
	static int getDtmfPoolSize() {
		int rc = 0;
		final String PROPERTY = "com.ibm.voice.server.recognizer.dtmf.pool-size";
		String value = getProperty(PROPERTY);
		if (value != null) {
			try {
				rc = Integer.parseInt(value);
			} catch (NumberFormatException nfe) {
				rc = 0;
				RAS.cfgerr(null, CN, "getDtmfPoolSize", "CWVRB0003E", "Configuration error: {0}={1}. Using default: {2}", new Object [] {PROPERTY, value, String.valueOf(rc)});
			}
		}
		return rc;
	}

	/**
	 * Retrieve the list of grammars to be pre-loaded
	 */
	static String getGrammarPreloadList() {
		return getProperty("com.ibm.voice.server.recognizer.grammar.preload");
	}
	
	/*
	 * Return "com.ibm.voice.server.recognizer.grammar.adaptedAMs" property from
	 * properties file.
	 */
	static String getGrammarAdaptedAMs() {
		return getProperty("com.ibm.voice.server.recognizer.grammar.adaptedAMs");
	}

	/*
	 * Return locales having adapted AMs.
	 */
	static Map /* <Locale, CSV_String> */ getAsrAdaptedAMLocales() {
		
		// Builds a map from Locale to a comma-separated list of task IDs, taken from the
		// adaptedAMs property split on commas and spaces. Returns null when the property is
		// missing or blank. If any entry fails, it logs an error and returns null, so one bad
		// entry drops them all.
		final String methodName = "getAsrAdaptedAMlocales";
		Locale locale = null;
		HashMap adaptedAMs = null;
		String tmps = getGrammarAdaptedAMs();
		
		if (tmps != null) {
			StringTokenizer st = new StringTokenizer(tmps, ", ");
			int tokens = st.countTokens();
			
			if (tokens > 0) {
				try {
					Validator v = new ValidatorAdaptedAM();
					
					for (int i = 0; i < tokens; i++) {
						
						// The task ID is the text between the entry's last slash and its last dot:
						// dir/taskA.ext gives taskA. An entry with no dot makes substring throw,
						// and the catch turns that into a null result.
						String am = st.nextToken();
						locale = (Locale) 
								v.validate(null, "com.ibm.voice.server.recognizer.grammar.adaptedAMs", am, null);
						
						if (adaptedAMs == null)
							adaptedAMs = new HashMap(tokens);
						
						// Generate task ID.
						String taskid = am.substring(am.lastIndexOf("/") + 1, am.lastIndexOf("."));
						
						// If existing value in map, we append with comma.
						if (adaptedAMs.get(locale) != null)
							taskid = adaptedAMs.get(locale) + "," + taskid;
						
						// A second entry for the same locale is appended, so taskA and taskB for
						// one locale end up as taskA,taskB.
						adaptedAMs.put(locale, taskid);
					}
					
				} catch (Exception e) {
					adaptedAMs = null;
					if (RAS.isL1())
						RAS.l1(null, CN, methodName, e.toString());
					
					RAS.cfgerr(null, CN, methodName, "CWVRB0061E", "Resource, {0}, {1}", 
							new Object[] { getGrammarAdaptedAMs(), e.getMessage() });
				}
			}
		}
		
		return adaptedAMs;
	}

	static boolean isAsrEnabled() {
		String PN = "com.ibm.voice.server.recognizer.asr.enabled";
		String boolValue = getProperty(PN);
		// String.valueOf turns a missing property into the text null, which matches neither true
		// nor false, so it is logged as a configuration error and false is returned. Case and
		// surrounding spaces are ignored, so " TRUE " counts as true.
		boolValue = String.valueOf(boolValue).trim();
		if (boolValue.equalsIgnoreCase("true")) {
			return true;
		}
		if (boolValue.equalsIgnoreCase("false")) {
			return false;
		}
		else {
			Object[] objs = {PN, boolValue, Boolean.FALSE};
			RAS.cfgerr(null, CN, "isAsrEnabled", "CWVRB0003E", "Configuration error: {0}={1}. Using default: {2}", objs);
			return false;
		}
	}

	static boolean isDtmfEnabled() {
		String PN = "com.ibm.voice.server.recognizer.dtmf.enabled";
		String boolValue = getProperty(PN);
		// Same parsing as isAsrEnabled, for the DTMF enabled property.
		boolValue = String.valueOf(boolValue).trim();
		if (boolValue.equalsIgnoreCase("true")) {
			return true;
		}
		if (boolValue.equalsIgnoreCase("false")) {
			return false;
		}
		else {
			Object[] objs = {PN, boolValue, Boolean.FALSE};
			RAS.cfgerr(null, CN, "isDtmfEnabled", "CWVRB0003E", "Configuration error: {0}={1}. Using default: {2}", objs);
			return false;
		}
	}

	/**
	 * Retrieve the disk location of the HTTP server. This is also known
	 * as the base directory of the web server to be used in file URI's.
	 * Gets its value from "com.ibm.voice.server.common.httpserver".
	 */
	public static String getHttpServerDirectory() {
		return getProperty("com.ibm.voice.server.common.httpserver");
	}

	public static String getHttpServerBase() {
		return getProperty("com.ibm.voice.server.common.httpserverbase");
	}

	/**
	 * Cached ASR allocation mode; 0 means not yet read.
	 */
	private static int allocationMode = 0; // Allocation mode
	
	/**
	 * Reads the allocation property once and caches it. The value session gives 1, and anything
	 * else or a missing value gives 2; 0 is only the not-yet-read marker. The second check inside
	 * the lock stops a caller that waited on the lock from reading the property again after
	 * another caller has set it. The cached value also indexes RecoContext.ALLOC_MODES for the log
	 * message.
	 */
	static int getAsrAllocationMode(){
		
		if (allocationMode == 0){		  
			synchronized (Config.class) {
				if (allocationMode == 0){
					String mode = getProperty("com.ibm.voice.server.recognizer.asr.allocation");
					
					if(mode == null) {
						allocationMode = 2;
					} else if (mode.equals("session")) {
						allocationMode = 1;
					}else{
						allocationMode = 2;
					}
					
					if (RAS.isL1())
						RAS.l1(null, CN, "getAllocationMode", "ASR allocation mode=" + RecoContext.ALLOC_MODES[allocationMode]);
					
				}
			}
		}
		return allocationMode;
	}
	
	public static final String ABS_CONTENT_URI         = "session:abs_grammar";
	public static final String ABS_SCHEME_SPECIFIC_PART = "abs_grammar";
	/**
	 * Return the URI of the ABS grammar resource.
	 * 
	 * @param id
	 * @return absUri
	 */
	static String getAbsGrammarUri(final ID id){
		// Returns the same built-in grammar package URI for every session.
		return "builtin:grammar/abs/abs.pkg";
	}
	
	/**
	 * Reset the allocation mode to 0 (not yet read).
	 */
	static void resetAllocationMode(){
		// Puts the marker back to 0 so the next getAsrAllocationMode call reads the property
		// again.
		allocationMode = 0;
	}
	
	static int getEnrollConfidenceThreshold() {
		// The property must hold an integer. If it is missing or not a number, Integer.parseInt
		// throws NumberFormatException to the caller.
		return Integer.parseInt(getProperty("com.ibm.voice.server.recognizer.enrollment-confidence-threshold"));
	}

	static String getNumMinConsistentPronunciations() {
		return getProperty("com.ibm.voice.server.recognizer.num-min-consistent-pron");
	}

	static String getConsistencyThreshold() {
		return getProperty("com.ibm.voice.server.recognizer.consistency-threshold");
	}

	static String getClashThreshold() {
		return getProperty("com.ibm.voice.server.recognizer.clash-threshold");
	}

	static int getEnrollNBestListLength() {
		// Same rule as getEnrollConfidenceThreshold: a missing or non-integer property throws
		// NumberFormatException to the caller.
		return Integer.parseInt(getProperty("com.ibm.voice.server.recognizer.enrollment-n-best-list-length"));
	}

	/**
	 * Return the number of threads used for grammar pre-loading
	 */
	static int getGrammarPreloadNbrThreads() {
		
		// Starts at 1, which is the fallback. A missing or non-numeric property makes parseInt
		// throw before i changes. A value outside 1 to 50 is reset to 1 and a RuntimeException is
		// thrown to reach the same catch, which logs and returns 1. For example, 8 returns 8,
		// while 60 logs and returns 1.
		int i = 1;
		String value = getProperty("com.ibm.voice.server.recognizer.grammar.preload.threads");

		try {
			i = Integer.parseInt(value);
			if ((i < 1) || (i > 50)) {
				// Default is 1
				i = 1;
				throw new RuntimeException();
			}
		} catch (RuntimeException nfe) {
			RAS.error(null, CN, "getGrammarPreloadNbrThreads", "CWVRB0003E", "Configuration error: {0}={1} - using default: {2}",
					new Object[] { "com.ibm.voice.server.recognizer.grammar.preload.threads", value, String.valueOf(i) });
		}

		return i;
	}
	
	/**
	 * Reads the flag from the nlsml property list rather than through getProperty, so SMCONFIG
	 * does not apply. With no configuration service, a missing key or any exception while reading,
	 * the result is false. Otherwise the value is trimmed and compared ignoring case, and anything
	 * but true or false is logged and treated as false.
	 */
	public static boolean getEncodeGrammarURI() {

		final String CN = "Config";
		String boolValue = "false";
		Map tempProps;
		String PN = "com.ibm.voice.server.recognizer.nlsml.encodeGrammarURI";
		ConfigComponentService config = ConfigFactory.getConfigComponent();
		if (config != null) {
			try {
				tempProps = config.getList("com.ibm.voice.server.recognizer.nlsml.*");
				boolValue = (String) tempProps.get(PN);
				if (boolValue == null){ 
					return false;
				}
			}
			catch (Exception ex) {}
		}

		boolValue = boolValue.trim();
		if (boolValue.equalsIgnoreCase("true")) {
			return true;
		}
		if (boolValue.equalsIgnoreCase("false")) {
			return false;
		}
		else {
			Object[] objs = {PN, boolValue, Boolean.FALSE};
			RAS.cfgerr(null, CN, "getEncodeGrammarURI", "CWVRB0003E", "Configuration error: {0}={1}. Using default: {2}", objs);
			return false;
		}
	}

	static final void init(ID id) {
		// Order matters: readDefaults validates the defaults through VALIDATORS, so the validators
		// must be created first, or the defaults would enter DEFAULTS as unconverted strings.
		createSupportMaps(id);
		createValidators(id);
		readDefaults(id);
		createRequired(id);
	}

}
