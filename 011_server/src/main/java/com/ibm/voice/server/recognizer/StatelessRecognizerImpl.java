package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.asrbean.ASRContextBlock;
import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.log.IAuditLogger;
import com.ibm.voice.server.ip.InputProcessor;
import com.ibm.voice.server.ip.ProcessorException;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
 * StatelessRecognizerImpl implements the recognizer in a stateless manner.
 * A given speech recognition session is viewed as a series of turns, with one turn
 * per invocation of RECOGNIZE. The same session-level context
 * is carried through all the turns. 
 * 
 * 1) setup
 * 2) defineGrammar (n times)
 * 3) recognize
 * 4) goto step 2
 * 5) tearDown
 * 
 * Steps 1, 5 (setup, tearDown) represent the start/end of a session.
 * 
 * A context is created at setup.
 * At tearDown, the context is reset and replaced in the session by a null marker.
 */

public class StatelessRecognizerImpl implements Recognizer, Constants {
	/**
	 * The ID must carry a session, because the session string is the key for the lock and the
	 * context lookup.
	 */
	private final void checkID(ID id, String MN)
    throws IllegalArgumentException {
        if (id == null || id.getSession() == null) {
            RAS.error(id, CN, MN, "CWVRB0034E", "Internal error: invalid ID object:{0}", id);
            throw new IllegalArgumentException("Internal error: ID=" + id);
        }
    }
    
	/**
	 * A missing or torn-down context is logged and returned as null. Public callers answer 402 in
	 * that case, or treat the call as a no-op.
	 */
	private final RecoContext getContext(ID id, String MN) {
    	RecoContext ctxt = null;
        Object context = Config.SDPget(id, "recognizer.context");
        if (context == null || context == NULL_CONTEXT) {
            RAS.error(id, CN, MN, "CWVRB0020E", "Null context. Must call setup first.", MN);
        } else {
            ctxt = (RecoContext) context;
            // Each call on a live context copies the context sequence into the ID as its turn id.
            id.setTurnId(ctxt.getSequence());
            if (RAS.isL1()) {
            	String msg = new StringBuffer("RecoContext=")
					.append(Integer.toHexString(ctxt.hashCode()))
					.append(':')
					.append(context.toString()).toString(); 
                RAS.l1(id, CN, MN, msg);
            }
        }
        return ctxt;
    }
    
    /* Initialize a new RecoContext object and 
     * set it into SID currently in use.
     */
    private final RecoContext createContext(ID id) {
    	RecoContext context = new RecoContext();
		// A new context starts at state 0, and its sequence becomes the turn id of the setup
		// request.
		id.setTurnId(context.getSequence());
    	
    	/* Initialize RecoContext */
    	context.setAllocationMode(Config.getAsrAllocationMode());
    	context.setState(id, (short) 0);
    	
    	/* Set the newly created RecoContext in SDP */
    	Config.SDPput(id, "recognizer.context", context);
    	
		return context;
    }
    
    /**
     * Performs initial allocations for this session. Must be called before any other methods of the interface are used.
     * Creates a session context for this request ID.
     */
    public void setup(ID id)
        throws IllegalStateException, Exception {
        String MN = "setup";
        RAS.enter(id, CN, "setup");
        checkID(id, "setup");
        String lock = id.getSession() + ".recosetup";
        // The key is interned so that every thread building the same session string synchronizes
        // on the same object. Without interning, two concurrent setups for one session would lock
        // different instances and could both create a context. The interned string is JVM-wide, so
        // any other code that locks an equal string shares this monitor.
        synchronized (lock.intern()) {
            // A session that already has a context is in use
            Object ctxt = Config.SDPget(id, "recognizer.context");
            // The in-use check and the createContext call must both stay inside the lock. If
            // either moves out, a second setup can slip between them.
            if (ctxt != null && ctxt != NULL_CONTEXT) {
                throw new IllegalStateException("Recognizer.setup:session in use:" + id);
            }

            // Set-up initial Reco ctxt info for this session
            RecoContext recoContext = (RecoContext) createContext(id);
            // The audit logger is created while the setup lock is held, so it is bound to this
            // context before any other call can see it.
            AuditRecoLog.createLogger(id, recoContext);
        }

        // Notify the statistics collector
        Stats.getInstance().setup(id);

        RAS.exit(id, CN, "setup");
    }

    /**
     * Releases the session resources, clean up and free the session context
     * The session is in essence removed
     */
    public void tearDown(ID id)
        throws Exception {
        String MN = "tearDown";
        RAS.enter(id, CN, "tearDown");
        checkID(id, "tearDown");

        // Get the context
        RecoContext ctxt = getContext(id, "tearDown");
        // The state is tested once without the lock and again inside it, because another thread
        // may change it in between. A context already in state 3 is left as it is.
        if (ctxt != null && ctxt.getState() != 3) {
            // A recognition still in progress is stopped before the session is released
            synchronized (ctxt) {
                if (ctxt.getState() != 3) {
                    if (ctxt.isRecognizing()) {
                        RAS.l1(id, CN, "tearDown", "Forcing STOP: tearDown in RECOGNIZING state");
                        // stop() synchronizes on ctxt again while this thread already holds it.
                        // Java monitors are reentrant, so this does not block. stop then runs its
                        // processor stops while the tearDown lock is still held.
                        stop(id);
                    }
                    try {
                        // Inform the pools this session is finished so resources can be released
                        Pools.getInstance().sessionFinished(id);
                    } catch (Exception e) {
                        RAS.error(id, CN, "tearDown", "CWVRB1002E", "Unexpected exception during teardown", "tearDown", e);
                    }
                    
                    //Attempt to delete fatpkg file if it exists.
					if (id != null) {
						//construct file name using the session id
						File fatPkg = new File(Config.getHttpServerDirectory()
								+ id.getSession()
								+ ".pkg");
						// The path is a plain concatenation with no separator added. For example,
						// directory "/srv/http/" and session "abc" give "/srv/http/abc.pkg". The
						// configured directory must therefore end with a separator. The boolean
						// returned by delete() is ignored.
						if (fatPkg.isFile()) {
							if (RAS.isL3()) {
								RAS.l3(id, CN, "tearDown", "deleting fatpkg...");
							}
							fatPkg.delete();
						}
					}

                    // The marker is stored before grammars are undefined and the context is reset.
                    // From here on, getContext logs an error and returns null for this session. A
                    // second tearDown therefore skips this block, but it still notifies Stats.
                    try {
                        // Delete it
                        Config.SDPput(id, "recognizer.context", NULL_CONTEXT);
                    } catch (Exception e) {
                        RAS.error(id, CN, "tearDown", "CWVRB1002E", "Unexpected exception during teardown", "tearDown", e);
                    }
                    
                    /*Undefine all grammars defined in the session*/
                    ArrayList gramDescs = ctxt.getDefinedGrammars();  
                    if(gramDescs != null && gramDescs.size() > 0){
                        GrammarMgrProxy gmgr = GrammarMgrProxyFactory.getInstance();
                        Iterator iter = gramDescs.iterator();
                        while (iter.hasNext()) {
                            gmgr.undefineInSession(id, (GrammarCached) iter.next());
                        }   
                    }
                              
                    // Free context
                    ctxt.reset();
                }
            }
        }

        // Notify the statistics collector
        Stats.getInstance().tearDown(id);

        RAS.exit(id, CN, "tearDown");
    }

    /**
     * Gets the values of the input parameters supplied.
     */
    public Result getParams(ID id, Map parms)
        throws Exception {
        String MN = "getParams";
        checkID(id, "getParams");
        RecoContext ctxt = getContext(id, MN);
        // Without a context, GET-PARAMS answers 402. Reading parameters does not take the context
        // lock.
        return ctxt != null ? _getParams(id, parms, ctxt) : new Result(402);
    }

    private Result _getParams(ID id, Map parms, RecoContext context) {
        String MN = "_getParams";
        Result result = new Result();
        RAS.enter(id, CN, "_getParams");
        boolean getContextBlock = false;

        // If the session has no property set of its own, the shared defaults are read. They are
        // never modified here.
        Properties rcParms = (Properties) Config.SDPget(id);
        if (rcParms == null) {
            rcParms = Config.DEFAULTS;
        }

        // An empty request returns every session parameter and the context block.
        if (parms == null || parms.size() == 0) {
            getContextBlock = true;
            result.addProperties(rcParms.getCompactedMap());
        } else {
            Map resultMap = new HashMap(parms.size());

            // The context block is returned separately from the other parameters
            if (parms.containsKey("recognizer-context-block")) {
                getContextBlock = true;
                // The context-block key is removed from the caller's map, so the loop below does
                // not reject it as unsupported. This mutates the map that was passed in.
                parms.remove("recognizer-context-block");
            }
            
            Iterator iter = parms.keySet().iterator();
            while (iter.hasNext()) {
                Object key = (Object) iter.next();

                if (!Config.SUPP_GETPARAMS.containsKey(key)
                    && !Config.SUPP_GENERIC.containsKey(key)) {
                    RAS.error(id, CN, MN, "CWVRB0002E", "Unsupported parameter {0}", key);
                    result.setStatusCode(403);
                    // The first unsupported key ends the loop with status 403. The entries
                    // gathered so far are still returned.
                    break; // stop at the first unsupported parameter
                } else {
                    Object value = rcParms.get(key);
                    if (value != null) {
                        resultMap.put(key, value);
                    } else {
                        // A supported parameter with no value is reported as an empty string.
                        resultMap.put(key, "");
                    }
                }
            }

            // vendor-specific param handled as a special case. The requested vendor specific params
            // are returned as a String w/semi-colon separated list of name=value pairs.
            String vsVals = (String) parms.get("vendor-specific-parameters");
            if (vsVals != null) {
                StringTokenizer st = new StringTokenizer(vsVals, ";");
                if (st.countTokens() > 0) {
                    Object vsObj = resultMap.get("vendor-specific-parameters");
                    Map vsMap = (vsObj instanceof Map) ? (Map) vsObj : new HashMap();
                    StringBuffer sb = new StringBuffer();
                    while (st.hasMoreTokens()) {
                        String vsKey = st.nextToken();
                        if (vsMap.containsKey(vsKey)) {
                            sb.append(vsKey).append('=').append(vsMap.get(vsKey)).append(';');
                        }
                    }
                    // trim the terminating semi
                    if (sb.length() > 0) {
                        // Example: "a=1;b=2;" becomes "a=1;b=2".
                        sb.setLength(sb.length() - 1);
                    }
                    resultMap.put("vendor-specific-parameters", sb.toString());
                }
            }
            result.addProperties(resultMap);
        }

        if (getContextBlock) {
            // getRecoCtxtBlock returns the same result object, with status 201 when no block is
            // available and 407 on a processor error.
            result = getRecoCtxtBlock(id, result, context);
        }
        if (RAS.isL3()) {
            RAS.l3(id, CN, MN, result.toString());
        }

        RAS.exit(id, CN, "_getParams");
        return result;
    }
    
  /**
   * Retrieve the Reco Context-Block from the associated ASR bean
   */
    private Result getRecoCtxtBlock(ID id, Result result, RecoContext context) {
        String MN = "getRecoCtxtBlock";
        ASRContextBlock asrCB = null;
        // The block is read from the attached ASR processor if there is one. Otherwise the copy
        // cached on the context is used.
        InputProcessor ip = Pools.getInstance().hasASR(id);
        try {
            if (ip != null) {
                asrCB = (ASRContextBlock) ip.getParam(id, "recognizer-context-block");
            } else {
                // ASR bean not associated with RecoContext
                asrCB = (ASRContextBlock) context.getContextBlock();
            }
            
            if (asrCB == null) {
                result.setStatusCode(201);
                RAS.l1(id, CN, "getRecoCtxtBlock", "ASR Bean not associated, no Context-Block retrieved");
            } else {
                result.addProperty("recognizer-context-block", asrCB.getContentId());
                result.setData("application/octets", asrCB.getContextBlock());
            }

        } catch (ProcessorException e) {
            // Log the error and return a failure code
            RAS.error(id, CN, MN, "CWVRB0038E", "Error retrieving Reco-Ctxt-Block: {0}", e);
            result.setStatusCode(407);
        }
        return result;
    }

    /**
     * Sets the recognizer parameters for the session.
     */
    public Result setParams(ID id, Map parms, byte[] body)
        throws Exception {
        String MN = "setParams";
        Result result = new Result();

        RecoContext ctxt = getContext(id, MN);

        RAS.enter(id, CN, "setParams");

        // This is a cheap unlocked check. The state is checked again inside the lock because it
        // may change in between.
        if (ctxt == null || !ctxt.isNotProcessing()) {
            RAS.error(id, CN, MN, "CWVRB0044E", "SET-PARAMS not allowed:{0}", ctxt);
            result = new Result(402);
        } else {
            synchronized (ctxt) {
                // recheck the state
                if (ctxt.isNotProcessing()) {
                    if (parms == null || parms.size() == 0) {
                        // no params, nothing to do
                        RAS.l1(id, CN, MN, "no parameters to set");
                    } else {
                        Properties myprops = null;

                        // get the props validated first
                        // With a context block, the values are chained over the session set rather than
                        // written into it, so nothing is stored unless the block is accepted.
                        boolean hasBlock = parms.containsKey("recognizer-context-block");
                        myprops = (Properties) validateParms(id, MN, Config.SUPP_SETPARAMS, new Properties(parms), hasBlock, result, null);

                        if (myprops != null) {
                            // recoctxtblock must be processed separately, not on SDP
                            if (myprops.containsKey("recognizer-context-block")) {
                                // This replaces the validation result with the block outcome.
                                // Properties are stored only if that outcome is 200, so a rejected
                                // block also discards the other parameters in the same request.
                                result = setRecoCtxtBlock(id, ctxt, myprops, body);
                            }

                            // store the parms only if recoCtxtBlock processed ok.
                            if (result.getStatusCode() == 200) {
                                Config.SDPput(id, myprops);
                            }
                        }
                    }
                } else {
                    RAS.error(id, CN, MN, "CWVRB0044E", "SET-PARAMS not allowed:{0}", ctxt);
                    result = new Result(402);
                }
            }
        }

        if (RAS.isL3()) {
            RAS.l3(id, CN, MN, result.toString());
        }
        RAS.exit(id, CN, "setParams");

        return result;
    }
    
    /**
     * Set the Reco Context-Block in the associated ASR bean
     */
    private Result setRecoCtxtBlock(ID id, RecoContext ctxt, Map props, byte[] rcb) {
        String MN = "setRecoCtxtBlock";
        Result result = new Result();
        RAS.enter(id, CN, "setRecoCtxtBlock");

        // We have an error if either of these is missing/or invalid blob
        String rcbID = (String) props.remove("recognizer-context-block");
        // A missing or empty id, or an empty body, gives 404, and nothing is stored.
        if (rcbID == null || rcbID.length() == 0 || rcb == null || rcb.length == 0) {
            RAS.error(id, CN, MN, "CWVRB0045E", "illegal args", new Object[] { rcbID, (rcb == null ? "0" : String.valueOf(rcb.length)) });
            result.setStatusCode(404);
        } else {
            boolean isL1 = RAS.isL1();

            // Create a blob object we can hand to the ASRBean
            ASRContextBlock asrCB = new ASRContextBlock(rcbID, rcb);

            InputProcessor ip = Pools.getInstance().hasASR(id);
            // With no ASR processor attached yet, the block is cached on the context. recognizeAsr
            // passes it to the engine at the next RECOGNIZE.
            if (ip == null) {
                if (isL1) {
                    RAS.l1(id, CN,MN,"context-block validation deferred:" + asrCB);
                }
                // Store for later pass to ASR engine at RECOGNIZE
                ctxt.setContextBlock(asrCB);                 
            } else {
                try {
                    // Supply it directly to the ASR bean.
                    ip.setParam(id, "recognizer-context-block", asrCB);
                    // The context binary has been sent to the engine, so we are going to clear out the value
                    ctxt.setContextBlock(null);
                } catch (ProcessorException e) {
                    // Log the error and return a failure code.
                    RAS.error(id, CN, MN, "CWVRB0046E", "Exception: ", (e.getMessage() == null) ? e.toString() : e.getMessage());
                    result.setStatusCode(processorExc2mrcpStatus(e));
                }
            }
        }
        RAS.exit(id, CN, "setRecoCtxtBlock");
       return result;
    }

    /**
     * Associate grammar with the given session. Load grammar if necessary.
     */
    public Result defineGrammar(ID id, Map parms, Grammar grammar)
        throws Exception {
        String MN = "defineGrammar";
        Result result = new Result();
        RecoContext ctxt = getContext(id, MN);

        RAS.enter(id, CN, MN);

        if (ctxt == null || !ctxt.isNotProcessing()) {
            RAS.error(id, CN, MN, "CWVRB0004E", "Error: state=RECOGNIZING");
            result.setStatusCode(402);
            result.addProperty("completion-cause", "006 error");
        } else {
            synchronized (ctxt) {
                // recheck the state
                if (ctxt.isNotProcessing()) {
                    // Check the parms
                    Properties properties = (Properties) validateParms(id, MN, Config.SUPP_DEFGRAMMAR, new Properties(parms), true, result, null);

                    if (properties != null) {
                        result = _defineGrammar(id, MN, properties, grammar, ctxt, result);
                    }
                } else {
                    RAS.error(id, CN, MN, "CWVRB0004E", "Error: state=RECOGNIZING");
                    result.setStatusCode(402);
                    result.addProperty("completion-cause", "006 error");
                }
            }
        }

        if (RAS.isL3()) {
            RAS.l3(id, CN, MN, result.toString());
        } 
        RAS.exit(id, CN, MN);

        return result;
    }
    
    private Result _defineGrammar(ID id, String MN, Properties properties, Grammar grammar, RecoContext context,
			Result result) {
        try {
            // validate and defineInSession report failures either through exceptions, mapped by
            // exception2result, or through a null return with result already set.
            grammar.validate(id);

            // set the props
            grammar.setProperties(properties);

            // Define the grammar in the session
            GrammarMgrProxy gmgr = GrammarMgrProxyFactory.getInstance();
            GrammarCached gCached;
            gCached = gmgr.defineInSession(id, grammar, result);

            if (gCached != null) {
                // Successfully defined, set result and add to defined grammars list
                context.addDefinedGrammar(gCached);

                // If the grammar has a Content-Id, add the session-scheme grammar reference
                // name to the list of associated grammars
                String contentId = grammar.getContentIdStr();
                if (contentId != null) {
                    // Registering the Content-Id lets later RECOGNIZE requests refer to this
                    // grammar through a session-scheme URI.
                    context.addSessionGrammar(contentId, gCached);
                }
                if (RAS.isL1()) {
                    RAS.l1(id, CN, MN, "will define=" + gCached);
                    if (RAS.isL3()) {
                        RAS.l3(id, CN, MN, "sessionGrammars=" + context.getSessionGrammars());
                    }
                }
                // Set new recognizer state
                context.setState(id, (short) 0);

                // return success and completion cause code.
                result.addProperty("completion-cause", "000 success");
            }
        } catch (URISyntaxException e) {
            result = exception2result(id, MN, e, result);
        } catch (ConfigException e) {
            result = exception2result(id, MN, e, result);
        }
        return result;
    }

    /**
     * Recognize incoming speech against provided list of grammars.
     *
     */
    public Result recognize(ID id, Map parms, Grammar[] gs)
        throws Exception {
        String MN = "recognize";
        Result result = new Result();

        RecoContext ctxt = getContext(id, MN);

        RAS.enter(id, CN, "recognize");

        VegManager vMgr = VegManager.getVegManager();
        // This is evaluated before the grammar check, because an enrollment turn may arrive
        // without grammars. ctxt can still be null at this point.
        boolean isEnrollmentTurn = vMgr.isEnrollmentTurn(id, ctxt, parms);

        // Grammars are required outside an enrollment turn. Requests without them are rejected
        // with 407.
        if ((gs == null || gs.length == 0) && !isEnrollmentTurn) {
            // Grammars are required outside of an enrollment turn
            RAS.error(id, CN, MN, "CWVRB0051E", "request must contain grammars");
            result.setStatusCode(407);
            result.addProperty("completion-cause", "009 uri-failure");
            result.addProperty("failed-uri-cause", "grammars were not provided");
        } else if (ctxt == null || !ctxt.isNotProcessing()) {
            // State is recognizing
            RAS.error(id, CN, MN, "CWVRB0010E", "Error:state=RECOGNIZING");
            result.setStatusAndCompCause(402, "006 error");
        } else {
        	// The start time is recorded before the lock and before the state recheck. It is
        	// therefore updated even when the recheck then rejects the request.
        	ctxt.setStartTime(System.currentTimeMillis());
            synchronized (ctxt) {
                // Recheck state
                if (ctxt.isNotProcessing()) {
                    // Check the parms
                    Properties properties = (Properties) validateParms(id, MN, Config.SUPP_RECOGNIZE, new Properties(parms), true, result, null);
                    if (properties != null) {
                        result = _recognize(id, properties, gs, ctxt, result, isEnrollmentTurn);
                    }
                } else {
                    RAS.error(id, CN, MN, "CWVRB0010E", "Error:state=RECOGNIZING");
                    result.setStatusAndCompCause(402, "006 error");
                }
            }
        }

        if (RAS.isL3()) {
            RAS.l3(id, CN, MN, result.toString());
        }
        RAS.exit(id, CN, "recognize");

        return result;
    }

    private Result _recognize(ID id, Properties props, Grammar[] grams, RecoContext context, Result result,
                              boolean isEnrollmentTurn) {
        String MN = "_recognize";
        RAS.enter(id, CN, "_recognize");

        // Pass the channel URIs and the codec on to the input processors
        props.put("asr-media-uri", Config.SDPget(id, "asr-media-uri"));
        props.put("asr-control-uri", Config.SDPget(id, "asr-control-uri"));
        props.put("dtmf-uri", Config.SDPget(id, "dtmf-uri"));
        props.put("codec", Config.SDPget(id, "input-codec"));
        context.setAcceptCharset((String) props.get("accept-charset"));
        
        // Keep audit logger level set by request
        IAuditLogger logger = context.getAuditLogger();

        Map vendorSpecific = (Map) props.get("vendor-specific-parameters");
        if (vendorSpecific != null) {
        	
        	// If specified, set the log level for this request in the audit logger
        	String level = (String) vendorSpecific.get("logging-level");
        	if (level != null) {
                // Level.parse accepts standard level names. Any other value throws
                // IllegalArgumentException, which is not caught in this class.
                logger.setLevel(Level.parse(level.toUpperCase()));
                if (RAS.isL3()) {
                	RAS.l3(id, CN, MN, "logging-level = " + level);
                }
        	}
        	
        	// Pass thru any ASR custom properties
            for (int i = 0; i < Config.ASRENGINE_PASSTHRU.length; i++) {
            	String key = (String) Config.ASRENGINE_PASSTHRU[i];
            	String value = (String) vendorSpecific.get(key);
            	if (value != null) {
            		// Special handling if the given property is the adapted acoustic model. 
            		if (key.equals("com.ibm.voice.server.recognizer.asrengine.custom.adapted-am")) {
            			// Only the last part of the path is passed, ignoring the extension.
            			if (value.lastIndexOf("/") != -1 && value.lastIndexOf(".") != -1) {
                			// The value is trimmed only when both "/" and "." occur. Example:
                			// "/data/am/spk7.bin" becomes "spk7".
                			value = value.substring(value.lastIndexOf("/") + 1, value.lastIndexOf("."));
            			}
            		}
            		
            		// Strip off surrounding quotes, if they exist.
            		if (value.startsWith("\"") && value.endsWith("\"")) {
                		// Example: "\"abc\"" becomes "abc". Unquoted values pass through
                		// unchanged.
                		value = value.substring(1, value.length() - 1);
            		}
            		
            		props.put(key, value);
                    if (RAS.isL3()) {
                    	RAS.l3(id, CN, MN, "[ASR Engine.custom property=" + key + "][value=" + value + "]");
                    }
            	}
            }
        }

        // Pass the audit logging level on to the ASR engine
        props.put("com.ibm.voice.server.audit.reco", logger.convertLevel());

        // In hotword mode the timers are not started and the recognition mode timeout is used
        if (props.get("recognition-mode").equals("hotword")) {
            props.put("recognizer-start-timers", Boolean.FALSE);
            props.put("recognition-timeout", RECOMODE_TIMEOUT);
            props.put("no-input-timeout", RECOMODE_TIMEOUT);
        }
        
        Grammar[] grammars = grams;
        Properties properties = props; 

        if (isEnrollmentTurn) {
            VegManager eMgr = VegManager.getVegManager();
            // Enrollment may replace both the property set and the grammar list used for the rest
            // of the turn.
            properties = eMgr.addProperties(id, context, props);
            grammars = eMgr.addGrammars(id, properties, grams, context);
        }

        /* Do the validations */
        GrammarCached[] gds = checkGrammars(id, properties, grammars, result, context);
        if (gds != null) {
            /* Prune the grammar array to remove any loaded duplicates.  This could happen if
             * multiple different inline grammar objects, each with distinct Content-Ids, were
             * simply copies of the same grammar.
             */
            gds = rmDupGrammars(id, gds);

            int nbrInputProcessors = 0;
            TurnMgr turnMgr = null;

            try {
                // Split the grammars into DTMF and voice grammars
                GrammarCached[] dtmf = null;
                GrammarCached[] voice = null;
                int dtmfGrams = 0;

                // Count the number of dtmf grammar objects, and create the arrays of DTMF and non-DTMF grams
                for (int i = 0; i < gds.length; i++) {
                    if (gds[i].isDtmfMode()) {
                        dtmfGrams++;
                    }
                }

                dtmf = new GrammarCached[dtmfGrams];
                voice = new GrammarCached[gds.length - dtmfGrams];
                
                int dtmfIdx = 0;
                int voiceIdx = 0;
                for (int i = 0; i < gds.length; i++) {
                    if (gds[i].isDtmfMode()) {
                        dtmf[dtmfIdx++] = gds[i];
                    } else { // The default fall through is voice
                        voice[voiceIdx++] = gds[i];
                    }
                }

                // The TurnMgr coordinates the input processors of this turn
                context.setProperties(properties);
                turnMgr = new TurnMgr();
                turnMgr.setContext(context);

                // There could be either ASR grammars, DTMF grammars, or both
                if (voice != null && voice.length > 0) {
                    // ASR is started before DTMF. If DTMF then fails, the catch blocks stop the
                    // already running ASR processor through turnMgr.
                    result = recognizeAsr(id, properties, voice, result, turnMgr, context);
                    nbrInputProcessors++;
                }

                if (dtmf != null && dtmf.length > 0) {
                    // In dictation mode DTMF runs in hotword mode and is not counted as an input processor
                    if (properties.get("recognition-mode").equals("dictation")) {
                        // Create a properties object chained to the original one
                        Properties dtmfProperties = properties;
                        dtmfProperties = new Properties();
                        dtmfProperties.setNext(properties);

                        dtmfProperties.put("recognition-mode", "hotword");

                        // Invoke for dtmf properties and grammars
                        result = recognizeDtmf(id, dtmfProperties, dtmf, result, turnMgr);
                    } else {
                        result = recognizeDtmf(id, properties, dtmf, result, turnMgr);
                        nbrInputProcessors++;
                    }
                }

                // set input processor count and set recognizing state
                context.setNoinputCounter(nbrInputProcessors);
                // State 1 is reached only when every processor started. Any exception in this
                // block skips it.
                context.setState(id, (short) 1);
            }
            catch (RecognizerException e) {
                RAS.error(id, CN, MN, "CWVRB0047E", "RecognizerException:{0}", (e.getCause() == null ? e.getMessage() : e.getCause().getMessage()));
                result = e.getResult();
                if (turnMgr != null) {
                    turnMgr.stopProcessors(id, context);
                    turnMgr.reset();
                }
            }
            catch (PoolException e) {
                result.setStatusCode(407);
                result.addProperty("completion-cause", "006 error");
                if (turnMgr != null) {
                    turnMgr.stopProcessors(id, context);
                    turnMgr.reset();
                }
            }
        } // end of checkGrammars

  		// A turn that never reached state 1 is audited here with its failure result.
  		if (context.getState() != 1) {
  			// Log the audit event
  			AuditRecoLog.audit(id, context, result);
  		}

  		RAS.exit(id, CN, "_recognize");
  		
  		return result;
  	}
  	
	/**
	 * Grammars are de-duplicated by compiled URI, and the first occurrence and its position are
	 * kept. Example: compiled URIs [X, Y, X] give [X, Y], and the third entry is logged. A single
	 * grammar, or an array with no duplicates, is returned unchanged.
	 */
	private GrammarCached[] rmDupGrammars(ID id, GrammarCached[] grams) {
		if (grams.length > 1) {
			/* More than one grammar.  Search for any that share the same compiled URI. */
			URI compURI = null;
			LinkedHashMap map = new LinkedHashMap(grams.length);
			for (int i = 0; i < grams.length; i++) {
				compURI = grams[i].getCompiledURI();
				if (map.containsKey(compURI)) {
					/*  Found a duplicate so skip it */
        			RAS.info(id, CN, "rmDupGrammars", "CWVRB0072I", "Duplicate grammar in turn: [Content-Id={0}] [Content-URI={1}]", new Object[] {grams[i].getContentID(), grams[i].getContentURI()});
				} else {
					/*  Not a duplicate so save it in the grammar array */
					map.put(compURI, grams[i]);
				}
			}
			/*  Only need to replace the array if duplicates were actually found */
			if (map.size() < grams.length) {
				grams = new GrammarCached[map.size()];
				grams =  (GrammarCached[]) map.values().toArray(grams);
			}
			/* Free LinkedHashMap */
			map.clear();
		}
		return grams;
	
	}
	
  	// RECOGNIZING
  	private Result recognizeAsr(ID id, Properties properties, GrammarCached[] grammars, Result result,
                               TurnMgr turnMgr, RecoContext context)
        throws PoolException, RecognizerException {
        String MN = "recognizeAsr";
        RAS.enter(id, CN, "recognizeAsr");

        // Reject Reco request if grammars are of different languages/locales
        Locale lang0 = grammars[0].locale;
        for (int i = 1; i < grammars.length; i++) {
            Locale langI = grammars[i].locale;
            if (!lang0.equals(langI)) {
                result.setStatusCode(407);
                result.addProperty("completion-cause", "004 gram-load-failure");
                RAS.error(id, CN, "recognizeAsr", "CWVRB0029E", "Multiple grammar languages not supported {0}, {1}", new Object[] { lang0, langI });
                throw new RecognizerException(result);
            }
        }

        // Pass the cached context block, if one exists, on to the ASR processor
        ASRContextBlock mnr = context.getContextBlock();
        if (mnr != null) {
            properties.put("recognizer-context-block", mnr);
            if (RAS.isL3()) {
                RAS.l3(id, CN, MN, "Will update Context-Block");
            }
        } else {
        	long turn = id.getTurnId();
        	// The turn id comes from the context sequence set in getContext. The flag is forced
        	// only on turn 1, and only when no cached context block is being passed.
        	if (turn == 1) {
            	// At the beginning of the very first turn, request a new audio channel
            	properties.put("new-audio-channel", Boolean.TRUE); 
            	if (RAS.isL3()) {
            		RAS.l3(id, CN, MN, "First turn, forcing New-Audio-Channel=true");
            	}
        	}
        }

        //Do the recognize
        InputProcessor ip = null;
        ip = Pools.getInstance().getASR(id);

        try {
            ip.setParams(id, properties);
            ip.recognize(id, grammars, turnMgr);

        } catch (ProcessorException e) {
        	// For reason 2 the processor is deallocated before rethrowing. RecognizerException
        	// maps that reason to 407 with "006 error".
        	if (e.getReason() == 2) {
        		if (RAS.isL1()) {
        			RAS.l1(id, CN, MN, "Internal error:" + e);
        		}
                ip.deallocate();
      	    }
            throw new RecognizerException(result, (ProcessorException)e);
        }

        RAS.exit(id, CN, "recognizeAsr");

        return result;
    }

    private Result recognizeDtmf(ID id, Properties properties, GrammarCached[] grammars, Result result, TurnMgr turnMgr)
        throws PoolException, RecognizerException {
        String MN = "recognizeDtmf";
        RAS.enter(id, CN, "recognizeDtmf");
        InputProcessor ip = null;
        try {
            // A PoolException from getDTMF or getASR is not caught here. It propagates to
            // _recognize.
            ip = Pools.getInstance().getDTMF(id);
            ip.setParams(id, properties);
            ip.recognize(id, grammars, turnMgr);
            
        } catch (ProcessorException e) {
        	if (RAS.isL1()) {
        		RAS.l1(id, CN, MN, "DTMF Exception:" + ip + "," + e);
        	}
        	RAS.trc.exception(id, CN, MN, e);
            throw new RecognizerException(result,(ProcessorException)e);
        }

        RAS.exit(id, CN, "recognizeDtmf");
        
        return result;
    }

    /**
     * Starts the recognition timers manually, if they have not been started already.
     */
    public Result recognitionStartTimers(ID id)
        throws Exception {
        String MN = "recognitionStartTimers";
        Result result = new Result();
        RecoContext ctxt = getContext(id, MN);
        RAS.enter(id, CN, "recognitionStartTimers");

        // The call is a successful no-op when nothing is recognizing, or when input has already
        // started.
        if (ctxt == null || !ctxt.isRecognizing() || ctxt.inputStarted) {
            // input already started, or not recognizing, nothing to do
            result.setStatusCode(200);
        } else {
            result = _recognitionStartTimers(id, result);
        }

        if (RAS.isL3()) {
            RAS.l3(id, CN, MN, "[context=" + ctxt + "][result=" + result.getStatusCode() + "]");
        }
        RAS.exit(id, CN, "recognitionStartTimers");

        return result;
    }

    private Result _recognitionStartTimers(ID id, Result result) {
        String MN = "_recognitionStartTimers";
        InputProcessor ip = null;
        Pools pools = Pools.getInstance();
        ip = pools.hasDTMF(id);
        if (RAS.isL1()) {
            RAS.l1(id, CN, MN, "ip=" + ip);
        }
        // Only processors in state 3 get their timers started. DTMF is handled before ASR, and a
        // failure on one does not skip the other. Either failure leaves 407.
        if (ip != null && ip.getState() == 3) {
            try {
                ip.startRecognitionTimer(id);
            } catch (ProcessorException e) {
                result.setStatusCode(407);
                RAS.error(id, CN, MN, "CWVRB0039E", "RECOGNITION-START-TIMERS failed: {0}: {1}.", new Object[] {
                    "DTMF", e });
            }
        }

        ip = pools.hasASR(id);
        if (RAS.isL1()) {
            RAS.l1(id, CN, MN, "ip=" + ip);
        }
        if (ip != null && ip.getState() == 3) {
            try {
                RAS.l1(id, CN, MN, "Calling ASRBean.startRecognitionTimer.");
                ip.startRecognitionTimer(id);
            } catch (ProcessorException e) {
                result.setStatusCode(407);
                RAS.error(id, CN, MN, "CWVRB0039E", "RECOGNITION-START-TIMERS failed: {0}: {1}.", new Object[] {
                    "ASR", e });
            }
        }

        return result;
    }

    /**
     * GET-RESULT is not supported; answers with the matching status code
     */
    public Result getResult(ID id, Map constraints)
        throws Exception {
        String MN = "getResult";
        Result result = new Result();
        RecoContext ctxt = getContext(id, "getResult");

        RAS.enter(id, CN, "getResult");

        // GET-RESULT is answered with 401 only in state 2. Every other state, including no
        // context, gives 402.
        if (ctxt == null || ctxt.getState() != 2) {
            if (RAS.isL1()) {
                RAS.l1(id, CN, "getResult", "Invalid State: context=" + ctxt);
            }
            result.setStatusAndCompCause(402, "006 error");
        } else {
            synchronized (ctxt) {
                // double-check the state
                if (ctxt.getState() == 2) {
                    RAS.info(id, CN, "getResult", "CWVRB0005I", "GET-RESULT is not supported: " + ctxt);
                    result.setStatusAndCompCause(401, "006 error");
                } else {
                    if (RAS.isL1()) {
                        RAS.l1(id, CN, "getResult", "Invalid State: context=" + ctxt);
                    }
                    result.setStatusAndCompCause(402, "006 error");
                }
            }
        }
        RAS.exit(id, CN, "getResult");

        return result;
    }

    /**
     * End recognition for the in-progress recognize, if any.
     */
    public Result stop(ID id)
        throws Exception {
        String MN = "stop";
        boolean processStop = false;
        Result result = new Result();

        RecoContext ctxt = getContext(id, MN);
        RAS.enter(id, CN, "stop");

        if (ctxt == null) {
            result.setStatusCode(402);
        } else if (ctxt.getState() == 2 || ctxt.isRecognizing()) {
            // The state is rechecked inside the lock
            synchronized (ctxt) {
                // From state 2 the context simply returns to 0, and no processor is touched. From
                // recognizing, only the stopping flag is set under the lock, and the processors
                // are stopped after it is released.
                if (ctxt.getState() == 2) {
                    // Set back to active
                    ctxt.setState(id, (short) 0);
                } else if (ctxt.isRecognizing()) {
                    processStop = true;
                    ctxt.setStopping(true);
                }
            }
        }

        if (processStop) {
            RAS.l1(id, CN, "stop", "processing stop...");
            Pools pools = Pools.getInstance();
            // ASR is stopped before DTMF, and both outcomes accumulate in one result. A failure of
            // either one leaves 407.
            result = _stop(id, pools.hasASR(id), result);
            result = _stop(id, pools.hasDTMF(id), result);
            
            if (result.getStatusCode() == 200) {
                // Retrieve the Reco-Id from the ctxt and attach to Result
                ID reqID = ctxt.getRecognizeID();
                if (reqID != null) {
                    // The active request id is reported only when every stop succeeded.
                    result.addProperty("active-request-id-list", new Long(reqID.getRequest()));
                }
            }
            ctxt.setStopping(false);
            // The context returns to state 0 even if a processor failed to stop.
            ctxt.setState(id, (short) 0);

        }

        if (RAS.isL3()) {
            RAS.l3(id, CN, MN, result.toString());
        }
        RAS.exit(id, CN, "stop");
        return result;
    }

    private Result _stop(ID id, InputProcessor ip, Result result) {
        String MN = "_stop";
        if (ip != null && ip.getState() == 3) {
            RAS.l1(id, CN, "_stop", "Stopping processor: " + ip);
            try {
                ip.stop(id);
            } catch (ProcessorException e) {
                result.setStatusCode(407);
                RAS.error(id, CN, MN, "CWVRB0040E", "Error stopping processor: {0}: {1}", new Object[] { ip, e });
            }
        }
        return result;
    }

    /**
     * Check all references to all grammars to ensure that ALL indicated grammars are available for use in this turn.
     * Grammars not referenced by the session scheme are defined in the session.  Return a GrammarCached array or, if
     * unsuccessful, null with the failure set in the result.
     */
    private GrammarCached[] checkGrammars(ID id, Properties parms, Grammar[] grams, Result result, RecoContext context) {
        String MN = "checkGrammars";
        // The array is returned as null on any failure, with the cause already set in result.
        GrammarCached[] gCached = new GrammarCached[grams.length];
        RAS.enter(id, CN, "checkGrammars");

        final String SESS_SCHEME = "session";

        try {
            for (int i = 0; i < grams.length; i++) {
                grams[i].validate(id);
                String srcURI = grams[i].getSourceUriString();
                // Any source URI that begins with "session" is treated as a session reference. It
                // is looked up by its full string among the Content-Ids registered by
                // defineGrammar.
                if (srcURI != null && srcURI.startsWith(SESS_SCHEME)) {
                    // The source uri is using the session scheme grammar URI, lookup the grammar being referenced
                    gCached[i] = context.getSessionGrammar(srcURI);
                    if (gCached[i] == null) {
                        // Session scheme lookup failed, the Content-Id being referenced was not defined.
                        RAS.l1(id, CN, "checkGrammars", "definedGramamrs=" + context.getSessionGrammars());
                        RAS.error(id, CN, MN, "CWVRB0011E", "Grammar has not been defined: {0}", srcURI);
                        result.setStatusCode(407);
                        result.addProperty("completion-cause", "004 gram-load-failure");
                        result.addProperty("failed-uri", srcURI);
                        result.addProperty("failed-uri-cause", "not previously defined");
                        gCached = null;
                        break;
                    } else {
                    	// This was a session grammar so just set the weight that was input on this new grammar object
                    	// in case it has been changed.  Everything else is already known about this object.
                    	gCached[i].setWeight(grams[i].getWeight());
                    }
                } else {
                    grams[i].setProperties(parms);
                    GrammarMgrProxy gmgr = GrammarMgrProxyFactory.getInstance();
                    gCached[i] = gmgr.defineInSession(id, grams[i], result);
                    if (gCached[i] == null) {
                        // not able to define this grammar, the result has the reason
                        gCached = null;
                        break;
                    }
                    // Each newly defined grammar is recorded so that tearDown undefines it.
                    // Entries recorded before a later failure stay recorded.
                    context.addDefinedGrammar(gCached[i]);
                }
            }
        } catch (URISyntaxException e) {
            result = exception2result(id, MN, e, result);
            gCached = null;
        } catch (ConfigException ce) {
        	result = exception2result(id, MN, ce, result);
            gCached = null;
        }

        RAS.exit(id, CN, "checkGrammars");

        return gCached;
    }

    /**
     * With trans=false and a session-specific property set, the validated values are copied into
     * the stored session object itself, and that object is returned. This is how SET-PARAMS
     * persists. Otherwise the validated request values are chained in front of the session
     * defaults through setNext. Lookups then fall back to the defaults, and nothing is written to
     * the session store.
     */
    private Properties validateParms(ID id, String MN, Map supp, Properties properties, boolean trans, Result result, Map requireds) {
        try {
            Properties defaults = (Properties) Config.SDPget(id);
            properties = (Properties) Config.validate(id, supp, properties, defaults, requireds);
            if (!trans && defaults != Config.DEFAULTS) {
                defaults.putAll(properties);
                properties = defaults;
            } else {
                properties.setNext(defaults);
            }

        } catch (ConfigException e) {
        	result = exception2result(id, MN, e, result);
            properties = null;
        }
        return properties;
    }

    /**
     * The status code comes straight from the exception's MRCP reason. Only the log message
     * depends on whether it is 403, 406 or something else.
     */
    private Result exception2result(ID sid, String MN, ConfigException ce, Result result) {
        result.setStatusCode(ce.getMrcpReason());
        // Should return description as well but mrcpv2 headers must be in US-ASCII
        if (ce.getMrcpReason() == 403) {
            RAS.error(sid, CN, MN, "CWVRB0002E", "Unsupported parameter:{0}", ce.getName(), ce);
        } else if (ce.getMrcpReason() == 406) {
        	RAS.error(sid, CN, MN, "CWVRB0066E", "Required parameter missing {0}", ce.getName(), ce);
        } else {
            RAS.error(sid, CN, MN, "CWVRB0001E", "Illegal value for parameter {0}: {1}", new Object[]{ce.getName(), ce.getValue()}, ce);
        }
    	return result;
    }
    
    /**
     * The URI that failed to parse is reported as failed-uri, and the exception message as the
     * cause.
     */
    private Result exception2result(ID sid, String MN, URISyntaxException use, Result result) {
        RAS.error(sid, CN, MN, "CWVRB0028E", "URISyntaxException: {0}", use, use);
        result.setStatusCode(407);
        result.addProperty("completion-cause", "009 uri-failure");
        result.addProperty("failed-uri", use.getInput());
        // this does not support the general case, only the case in use causing the exception here (input=bad uri or null)
        result.addProperty("failed-uri-cause", use.getMessage());
    	return result;
    }
    
    /**
     * Enrollment API
     *
     * Enroll a voice-prompted phrase
     */
    public Result startPhraseEnrollment(ID id, Map params)
        throws Exception {
        String MN = "startPhraseEnrollment";
        RAS.enter(id, CN, MN);

        Result result = new Result();
        RecoContext ctxt = getContext(id, MN);
        
        if (ctxt == null || !ctxt.isNotProcessing()) {
        	// Requests are refused with 402 while a recognition is in progress or before setup.
        	RAS.error(id, CN, MN, "CWVRB0067E", "CWVRB0067E={0} is not allowed when Recognizer is in 'RECOGNIZING' state.", START);
            result.setStatusCode(402);
        } else {
            synchronized (ctxt) {
                // recheck the state
                if (ctxt.isNotProcessing()) {
                	// Must not already be in an enrollment session
                	VegManager enrollManager = VegManager.getVegManager();
                    
                    if (!enrollManager.isEnrollSession(ctxt)) {
                		// setupParms calls setParams, which synchronizes on the same ctxt. This is
                		// reentrant from this thread. It stores the three enrollment values into
                		// the session properties before START is validated.
                		result = setupParms(id, params);
                		
                		if (result.getStatusCode() == 200) {
                			// REQUIRED_VEG makes validation fail when a required enrollment
                			// parameter is missing.
                			Properties properties = (Properties) validateParms(id, MN, Config.SUPP_STARTPHRASEENROLL, new Properties(params), true, result, Config.REQUIRED_VEG);
                			
                			if (properties != null) {
                				result = enrollManager.start(id, ctxt, properties, result);
                			}
                		}
                	} else {
                		RAS.error(id, CN, MN, "CWVRB0068E", "CWVRB0068E={0} is not allowed when Recognizer is already in an enrollment session.", START);
            			result.setStatusCode(402);
                	}
                } else {
                	RAS.error(id, CN, MN, "CWVRB0067E", "CWVRB0067E={0} is not allowed when Recognizer is in 'RECOGNIZING' state.", START);
                    result.setStatusCode(402);
                }    
            }
        }

        if (RAS.isL3()) {
            RAS.l3(id, CN, MN, result.toString());
        }
        RAS.exit(id, CN, MN);

        return result;
    }
    
    private Result setupParms(ID id, Map params) throws Exception {
    	// Each enrollment threshold comes from the request when present, otherwise from the
    	// configured default.
    	Map properties = new HashMap(3);
    	String minimum = (String)params.get("num-min-consistent-pronunciations");
    	
    	if (minimum != null) {
        	properties.put("num-min-consistent-pronunciations", minimum);
    	} else {
        	properties.put("num-min-consistent-pronunciations", Config.getNumMinConsistentPronunciations());
    	}
    	
    	String threshold = (String)params.get("consistency-threshold");
    	
    	if (threshold != null) {
        	properties.put("consistency-threshold", threshold);
    	} else {
        	properties.put("consistency-threshold", Config.getConsistencyThreshold());
    	}
    	
    	threshold = (String)params.get("clash-threshold");
    	
    	if (threshold != null) {
        	properties.put("clash-threshold", threshold);
    	} else {
        	properties.put("clash-threshold", Config.getClashThreshold());
    	}
    	
    	return setParams(id, properties, null);
    }

    public Result endPhraseEnrollment(ID id, Map params)
        throws Exception {
        String MN = "endPhraseEnrollment";
        RAS.enter(id, CN, MN);

        Result result = new Result();
        RecoContext ctxt = getContext(id, MN);
        
        if (ctxt == null || !ctxt.isNotProcessing()) {
        	RAS.error(id, CN, MN, "CWVRB0067E", "CWVRB0067E={0} is not allowed when Recognizer is in 'RECOGNIZING' state.", END);
            result.setStatusCode(402);
        } else {
            synchronized (ctxt) {
                // recheck the state
                if (ctxt.isNotProcessing()) {
                    try {
                		VegManager enrollManager = VegManager.getVegManager();
                		
	                    if (enrollManager.isEnrollSession(ctxt)) {
	                        
                	        Properties enrollProps = ctxt.getVegSessionContext().getSessionProperties();
                	        // Request values are validated with the stored enrollment properties
                	        // as defaults, then chained in front of them.
                	        if (params != null) {
                	            Properties pNext = enrollProps;
                	            enrollProps = (Properties)Config.validate(id, Config.SUPP_ENDPHRASEENROLL, 
                	                new Properties(params), pNext, null);
                	            enrollProps.setNext(pNext);
                        	}
		                    result = enrollManager.end(id, ctxt, enrollProps, result);
	                    } else {
	                    	RAS.error(id, CN, MN, "CWVRB0069E", "CWVRB0069E={0} is not allowed when Recognizer is not in an enrollment session.", END);
	            			result.setStatusCode(402);
	                    }
                    } catch (ConfigException e) {
                    	result = exception2result(id, "endPhraseEnrollment", e, result);                    
                    }
                } else {
                	RAS.error(id, CN, MN, "CWVRB0067E", "CWVRB0067E={0} is not allowed when Recognizer is in 'RECOGNIZING' state.", END);
                    result.setStatusCode(402);
                }    
            }
        }

        if (RAS.isL3()) {
            RAS.l3(id, CN, MN, result.toString());
        }
        RAS.exit(id, CN, MN);

        return result;
    }

    public Result enrollmentRollback(ID id)
        throws Exception {
        String MN = "enrollmentRollback";
        RAS.enter(id, CN, MN);

        Result result = new Result();
        RecoContext ctxt = getContext(id, MN);
        
        if (ctxt == null || !ctxt.isNotProcessing()) {
        	RAS.error(id, CN, MN, "CWVRB0067E", "CWVRB0067E={0} is not allowed when Recognizer is in 'RECOGNIZING' state.", ROLLBACK);
            result.setStatusCode(402);
        } else {
            synchronized (ctxt) {
                // recheck the state
                if (ctxt.isNotProcessing()) {
                	VegManager enrollManager = VegManager.getVegManager();
                	
                    if (enrollManager.isEnrollSession(ctxt)) {
                    	result = enrollManager.rollbackPhrase(id, ctxt, result);
                    } else {
                    	RAS.error(id, CN, MN, "CWVRB0069E", "CWVRB0069E={0} is not allowed when Recognizer is not in an enrollment session.", ROLLBACK);
            			result.setStatusCode(402);
                    }
                } else {
                	RAS.error(id, CN, MN, "CWVRB0067E", "CWVRB0067E={0} is not allowed when Recognizer is in 'RECOGNIZING' state.", ROLLBACK);
                    result.setStatusCode(402);
                }
            }
        }

        if (RAS.isL3()) {
            RAS.l3(id, CN, MN, result.toString());
        }
        RAS.exit(id, CN, MN);

        return result;
    }

    /**
     * Enrollment API
     *
     */
    public Result modifyPhrase(ID id, Map params)
        throws Exception {
        String MN = "modifyPhrase";
        RAS.enter(id, CN, MN);

        Result result = new Result();
        RecoContext ctxt = getContext(id, MN);
        
        if (ctxt == null || !ctxt.isNotProcessing()) {
        	RAS.error(id, CN, MN, "CWVRB0067E", "CWVRB0067E={0} is not allowed when Recognizer is in 'RECOGNIZING' state.", MODIFY);
            result.setStatusCode(402);
        } else {
            synchronized (ctxt) {
                // recheck the state
                if (ctxt.isNotProcessing()) {
                	VegManager enrollManager = VegManager.getVegManager();
                	
                	// MODIFY and DELETE are allowed only outside an enrollment session. END and
                	// ROLLBACK are allowed only inside one.
                	if (!enrollManager.isEnrollSession(ctxt)) {
                		Properties properties = (Properties) validateParms(id, MN, Config.SUPP_MODIFYPHRASE, new Properties(params), true, result, Config.REQUIRED_VEG);
                		
                		if (properties != null) {
                			result = enrollManager.modifyPhrase(id, ctxt, properties, result);
                		}
                	} else {
                		RAS.error(id, CN, MN, "CWVRB0059E", "CWVRB0059E={0} is not allowed when Recognizer is in an enrollment session.", MODIFY);
            			result.setStatusCode(402);
                	}
                } else {
                	RAS.error(id, CN, MN, "CWVRB0067E", "CWVRB0067E={0} is not allowed when Recognizer is in 'RECOGNIZING' state.", MODIFY);
                    result.setStatusCode(402);
                }    
            }
        }

        if (RAS.isL3()) {
            RAS.l3(id, CN, MN, result.toString());
        }
        RAS.exit(id, CN, MN);

        return result;
    }

    public Result deletePhrase(ID id, Map params)
        throws Exception {
        String MN = "deletePhrase";
        RAS.enter(id, CN, MN);

        Result result = new Result();
        RecoContext ctxt = getContext(id, MN);
        
        if (ctxt == null || !ctxt.isNotProcessing()) {
        	RAS.error(id, CN, MN, "CWVRB0067E", "CWVRB0067E={0} is not allowed when Recognizer is in 'RECOGNIZING' state.", DELETE);
            result.setStatusCode(402);
        } else {
            synchronized (ctxt) {
                // recheck the state
                if (ctxt.isNotProcessing()) {
                	VegManager enrollManager = VegManager.getVegManager();
                	
                	if (!enrollManager.isEnrollSession(ctxt)) {
                		Properties properties = (Properties) validateParms(id, MN, Config.SUPP_DELETEPHRASE, new Properties(params), true, result, Config.REQUIRED_VEG);
                		
                		if (properties != null) {
                			result = enrollManager.deletePhrase(id, ctxt, properties, result);
                		}
                	} else {
                		RAS.error(id, CN, MN, "CWVRB0059E", "CWVRB0059E={0} is not allowed when Recognizer is in an enrollment session.", DELETE);
            			result.setStatusCode(402);
                	}
                } else {
                	RAS.error(id, CN, MN, "CWVRB0067E", "CWVRB0067E={0} is not allowed when Recognizer is in 'RECOGNIZING' state.", DELETE);
                    result.setStatusCode(402);
                }    
            }
        }

        if (RAS.isL3()) {
            RAS.l3(id, CN, MN, result.toString());
        }
        RAS.exit(id, CN, MN);

        return result;
    }
    
    private static class RecognizerException extends Exception {
        private static final long serialVersionUID = 1L;
        private Result result;

        /**
         * This constructor is used when result already carries the failure. It is returned as is.
         */
        RecognizerException(Result result) {
            this.result = result;
        }

        RecognizerException(Result result, ProcessorException cause) {
            super(cause);

            this.result = result;

            // decipher the cause and set status and completion code accordingly.
        	switch (cause.getReason()) {
        		case 0:
        		case 2:
        			result.setStatusCode(407);
        			result.addProperty("completion-cause", "006 error");
        			break;
        		case 1:
        			result.setStatusCode(402);
        			result.addProperty("completion-cause", "006 error");
        			break;
        		case 3:
        			result.setStatusCode(407);
        			result.addProperty("completion-cause", "005 gram-comp-failure");
        			break;
        		case 4:
        			result.setStatusCode(407);
        			result.addProperty("completion-cause", "004 gram-load-failure");
        			break;
        		case 5:
        			result.setStatusCode(407);
        			result.addProperty("completion-cause", "010 language-unsupported");
        			break;
        		case 6:
        			result.setStatusCode(407);
        			result.addProperty("completion-cause", "009 uri-failure");
        			break;
        		case 7:
        			result.setStatusCode(403);
        			result.addProperty("completion-cause", "006 error");
        			break;
        		case 8:
        			result.setStatusCode(404);
        			result.addProperty("completion-cause", "006 error");
        			break;
        		case 9:
        			result.setStatusCode(404);
        			result.addProperty("completion-cause", "006 error");
        			break;
        		default:
        			break;
        	}
        }

        Result getResult() {
            return result;
        }
    }

    /**
     * Reasons 0 and 2 fall to the default of 407, which matches the RecognizerException mapping.
     */
    private int processorExc2mrcpStatus(ProcessorException pe) {
        // Map the Proc Exceptions to MRCPv2 status codes
        switch(pe.getReason()) {
            case 1:
            return 402;
            case 3:
            return 407;
            case 4:
            return 407;
            case 5:
            return 407;
            case 6:
            return 407;
            case 7:
            return 403;
            case 8:
            return 404;
            case 9:
            return 404;
            default:
            return 407;
        }
    }
   
    /**
     * This is only valid while a live context exists, because getContext returns null before setup
     * and after tearDown.
     */
    int getState(ID id) {
		return getContext(id, "getState").getState();
    }

    /**
     * A distinct String instance is used as the marker, and every check compares it with ==. Only
     * this exact object counts as "torn down". A stored value that merely equals
     * "NULL_RecoContext" is not treated as the marker. After tearDown the slot holds this marker
     * rather than null, and getContext treats both the same.
     */
    private final static Object NULL_CONTEXT = new String("NULL_RecoContext");
    private final static String CN = "StatelessRecognizerImpl";
    private final static String START = "START-PHRASE-ENROLLMENT";
    private final static String END = "END-PHRASE-ENROLLMENT";
    private final static String MODIFY = "MODIFY-PHRASE";
    private final static String DELETE = "DELETE-PHRASE";
    private final static String ROLLBACK = "ENROLLMENT-ROLLBACK";

}
