package com.ibm.voice.server.asrbean;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.sysmgmt.DataCollectorException;
import com.ibm.voice.server.ip.CacheListener;
import com.ibm.voice.server.ip.Grammar;
import com.ibm.voice.server.ip.IPEvent;
import com.ibm.voice.server.ip.InputProcessorListener;
import com.ibm.voice.server.ip.ProcessorException;
import com.ibm.voice.server.ip.ProcessorStateException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 *  ASRBean is the class that implements the desktop mode for the asr. Its parent provides
 *	the request, callback and transport mechanism. 
 */
public class ASRBean extends ASRContext {
	//
	// Member Variables
	//

	private Locale[] locales;							// languages for ASR server
	private LoadedGrammars loadedGrammars;				// LRU grammar pool of loaded grammars
	// parameter cache: the params field of ASRContext
	private CacheListener cacheListener;				// param cache listener
	private Map adaptedAMs;								// adapted acoustic models by locale
	private static final String CN = "ASRBean";			// classname

	//
	// Constructor
	//

	/**
	 *  Sole constructor
	 *
	 *@param  locales	array of locales for ASR server
	 *@param  resId		resource id of the ASR resource
	 *@param  adaptedAMs	adapted acoustic models by locale, or null
	 *@exception  IOException  Description of the Exception
	 */
	public ASRBean(Locale[] locales, int resId, Map adaptedAMs)
		throws IOException {
		super(resId);
		this.locales = locales;
		this.adaptedAMs = adaptedAMs;
		params = new HashMap();
		// The pool capacity comes from configuration, and loadGrammar unloads whatever the pool
		// evicts beyond it.
		loadedGrammars = new LoadedGrammars(Config.getMaxGrammarsLoaded());
		cacheListener = null;
	}

	//
	// Public Methods
	//

	/**
	 *  Preapres the ASR resource for sessions.
	 *
	 *@exception  ProcessorException  Description of the Exception
	 */
	public void allocate()
		throws ProcessorException {
		ID id = new ID("ASRBean.allocate");
		String MN = "allocate";
		RAS.enter(id, CN, MN);
		synchronized (stateLock) {
			// prevent multiple attempts simultaneously (2 = deallocated)
			if (getState() == 2) {
				try {
					// build and send request
					Map nCfg = Config.getNativeConfigParms(locales, adaptedAMs);
					nCfg.put((Object) "asr-resource-id", String.valueOf(getResourceId()));
					connect(id, nCfg);
					setState(1);	// available
				}
				catch (ProcessorException e) {
					RAS.error(id, CN, MN, "CWVAB0001E",
						"ASR allocation failed: {0}", e.getMessage(), e);
					throw e;
				}
			}
		}
		RAS.exit(id, CN, MN);
	}

	/**
	 *  Deallocates map resources to the domain.
	 */
	public void deallocate() {
		// default disconnect method
		deallocate(true);
	}

	/**
	 * deallocates ASR resources
	 * @param nice true for niceclose, false for force close
	 */
	protected void deallocate(boolean nice) {
		String MN = "deallocate";
		ID id = null;
		RAS.enter(id, CN, MN);
		// 2 = deallocated
		if (getState() != 2) {
			synchronized (stateLock) {
				// prevent multiple attempts simultaneousl
				if (getState() != 2) {
					if (nice) {
						// SHUTDOWN failures are ignored so that disconnect and the resets below
						// always run.
						try {
							// build and send request
							ControlMsg cm = ControlMsg.createRequest("SHUTDOWN", id);
							request(null, cm, 10000);
						}
						catch (Exception e) { /* ignore */
						}
					}
					disconnect(nice);
					// The caches describe the connection just closed, so a later allocate starts
					// with no cached params and an empty grammar pool.
					params.clear();
					loadedGrammars.clear();
					trcSettings.reset();
					setState(2);
				}
			}
		}
		RAS.exit(id, CN, MN);
	}

	/**
	 *  Agent gets asr parameter value
	 *
	 *@param  sid					session id
	 *@param  name					parameter name
	 *@return						an Object as the parameter
	 *@exception  ProcessorException	if this operation is not allowed in the
	 *	current state 
	 */
	public Object getParam(ID sid, String name)
		throws ProcessorException {
		String MN = "getParam";
		RAS.enter(sid, CN, MN, name);
		Object value = null;

		// check state (1 = available)
		checkState(1);

		if (params.containsKey(name)) {
			// use returned values from last getParms request with name
			value = params.get(name);
			if (RAS.isL1())
				RAS.l1(sid, CN, MN, name + "=" + value + " (cached)");
		} else {

			// request current values from server if this is first time
			try {
				ControlMsg cm = ControlMsg.createRequest("GET-PARAMS", sid);
				cm.addHeader(name, null);
				cm = request(sid, cm, 10000);
				// The context block result is not cached, so each call asks the server again. If
				// the reply has no body, value stays null.
				if (name.equals("recognizer-context-block")) {
					// special return type ASRContextBlock
					// val on Header has content-id of block
					String cid = (String) cm.getHeaders().get("recognizer-context-block");
					byte[] cbl = new byte[cm.getBodyLength()];
					if ((cm.getBody() != null) && (cbl != null)) {
						System.arraycopy(cm.getBody(), 0, cbl, 0, cm.getBodyLength());
						value = (Object) (new ASRContextBlock(cid, cbl));
					}
				} else {
					// all others are strings
					value = cm.getHeaders().get(name);
					// set parms cache with returned hashmap
					params.put(name, value);
				}
				if (RAS.isL1())
					RAS.l1(sid, CN, MN, name + "=" + value + " (update)");
			}
			catch (ProcessorException e) {
				// catch and throw only
				RAS.error(sid, CN, MN, "CWVAB0003E", "Exception", e.getMessage(), e);
				throw e;
			}
		}

		RAS.exit(sid, CN, MN, name);
		return value;
	}

	/**
	 *  Agent sets recognizer parameter value. The codec parameter is mapped to
	 *  the server's codec name, recognizer-context-block expects an ASRContextBlock.
	 *
	 *@param  sid		session id
	 *@param  name		parameter name
	 *@param  value		parameter value
	 *@exception  ProcessorException, ASRBeanException
	 */
	public void setParam(ID sid, String name, Object value)
		throws ProcessorException, ASRBeanException, ProcessorStateException {
		String MN = "setParam";
		RAS.enter(sid, CN, MN, name);

		// check state (1 = available)
		checkState(1);

		try {
			// send set request to the server for changed parms.
			// cache the parms that are successfully set.

			synchronized (params) {

				// Unchanged values skip the server round trip.
				if (isParamChanged(name, value)) {
					ControlMsg cm = ControlMsg.createRequest("SET-PARAMS", sid);
					// params never holds the context block, so isParamChanged always reports it as
					// changed and every block is sent to the server. The block is not cached
					// afterwards.
					if (name.equals("recognizer-context-block")) {
						// special response version exposes asrBean mapping from name
						// to blockId
						ASRContextBlock ctxt = (ASRContextBlock) value;
						cm.addHeader(name, ctxt.getContentId());
						cm.setBody(ctxt.getContextBlock());
						cm = request(sid, cm, 10000);
					} else {
						// if param is codec, use smartmap to set
						// asr server value for codec name.
						if (name.equals("codec"))
							cm.addHeader(name, Config.getCodec((String) value));
						else
							cm.addHeader(name, value);
						cm = request(sid, cm, 10000);
						// set successful, update parms cache - use the AppFw version
						// of value
						params.put(name, value);
					}
					if (RAS.isL1()) {
						RAS.l1(sid, CN, MN, name + "=" + value + " (update)");
					}
				} else {
					if (RAS.isL1())
						RAS.l1(sid, CN, MN, name + "=" + value + " (cached)");
				}

			}

		}
		catch (ProcessorException e) {
			RAS.error(sid, CN, MN, "CWVAB0004E", "{0}", e.toString());
			throw e;
		}
		RAS.exit(sid, CN, MN, value);

	}

	/**
	 * Gets all up-to-date system parameters.  Assumes asr params were
	 * cached at session startup
	 *
	 * @return Map
	 */
	public Map getParams(ID sid)
		throws ProcessorException {
		RAS.enter(sid, CN, "getParams");

		// check state (1 = available)
		checkState(1);

		// assert:  params contains all current asr params
		Map rc = params;
		ControlMsg cmGetParams = null;

		// build getParams request message, reduced by cached parms
		for (int i = 0; i < Config.GETPARAMS.length; i++) {
			String name = Config.GETPARAMS[i];
			if (!params.containsKey(name)) {
				// don't want to side effect local map, until we have
				// complete results!
				if (name.equals("recognizer-context-block")) {
					// handle (get operation) for this special type
					rc = new HashMap(params);
					rc.put("recognizer-context-block", getParam(sid, "recognizer-context-block"));
				} else {
					if (cmGetParams == null) {
						cmGetParams = ControlMsg.createRequest("GET-PARAMS", sid);
					}
					cmGetParams.addHeader(name, null);
				}
			}
		}

		if (cmGetParams != null) {
			try {
				// send request to server.  All numeric params come back as Strings.
				// recognizer-context-block is the special case handled above
				cmGetParams = request(sid, cmGetParams, 10000);
				rc.putAll(cmGetParams.getHeaders());
				// When rc is a copy, the fetched headers still have to reach the cache. When rc is
				// params, the putAll above has already put them there.
				if (rc != params) {
					// add to params if rc not point to params;
					params.putAll( cmGetParams.getHeaders());

				}
			}
			catch (ASRBeanException abe) {
				RAS.error(sid, CN, "getParams", "CWVAB0005E", "{0}", abe.toString());
				throw abe;
			}
		}

		if (RAS.isL3()) {
			RAS.l3(sid, CN, "getParams", params.toString());
		}

		RAS.exit(sid, CN, "getParams");
		return rc;
	}

	/**
	 * Set all system parameteres.
	 */

	public void setParams(ID id, Map newParams)
		throws ProcessorException, ASRBeanException, ProcessorStateException {
		String MN = "setParams";
		RAS.enter(id, CN, MN);

		// check state (1 = available)
		checkState(1);

		// an enrollment turn recognizes in two passes, the second with the ABS grammar alone
		if (vegTurnContext == null && "true".equals(String.valueOf(newParams.get(P_ENROLL_UTTERANCE)))) {
			vegTurnContext = new VegTurnContext();
			vegTurnContext.setABSGrammarUriString(id, newParams);
		}

		ControlMsg cmSetParams = null;

		// lock the parms cache
		synchronized (params) {

			// issue setparms request for changed cached values
			for (int i = 0; i < Config.SETPARAMS.length; i++) {
				String key = Config.SETPARAMS[i];
				// get parm value - could be anything according to type of key!
				if (newParams.containsKey(key)) {
					Object value = newParams.get(key);
					// set params not allowed - use setParam override for these.
					if (key.equals("recognizer-context-block"))
						setParam(id, key, value);
					else {
						if (isParamChanged(key, value)) {
							// add key to set parms list if not already created
							if (cmSetParams == null) {
								cmSetParams = ControlMsg.createRequest("SET-PARAMS", id);
							}

							// if key is codec, use asr val for hashmap value
							if (key.equals("codec"))
								cmSetParams.addHeader(key, Config.getCodec((String) value));
							else
								cmSetParams.addHeader(key, value);

							if (RAS.isL3()) {
								RAS.l3(id, CN, MN, key + "=" + value + " (to be updated)");
							}

						} else {
							if (RAS.isL3())
								RAS.l3(id, CN, MN, key + "=" + value + " (not changed)");
						}
					}
				}
			}

			if (cmSetParams != null) {

				// request has constructed cmSetParms
				Map headers = cmSetParams.getHeaders();
				try {
					// run the request agains the server
					cmSetParams = request(id, cmSetParams, 10000);

					// update parms cache with set parms, keeping the AppFw version of codec
					params.putAll(headers);
					if (headers.containsKey("codec"))
						params.put("codec", newParams.get("codec"));
				}
				catch (ProcessorStateException e) {
					// Dropping the sent keys makes isParamChanged report them as changed next
					// time, so they are sent again rather than served from the cache. Only
					// ProcessorStateException clears them; any other ProcessorException leaves the
					// cache as it was before this call.
					Object[] keys = headers.keySet().toArray(new Object[headers.size()]);
					for (int i = 0; i < keys.length; i++)
						params.remove(keys[i]);
					RAS.error(id, CN, MN, "CWVAB0006E", "ASR setParams failed {0}: cache cleared", e.getMessage(), e);
					throw e;
				}

			}
		}

		RAS.exit(id, CN, MN);
	}

	/**
	 *  method to load voice grammars into the ASR engine
	 *
	 *@param  gds					Grammar objects containing grammar metadata
	 *@exception  ProcessorException	if load fails
	 */
	public void loadGrammars(ID id, Grammar[] gds)
		throws ProcessorException, ASRBeanException, ProcessorStateException {
		String MN = "loadGrammars";
		RAS.enter(id, CN, MN);

		try {
			// only one load grammars or recognize at a time
			synchronized (stateLock) {
				checkState(1);
				for (int i = 0; i < gds.length; i++)
					loadGrammar(id, gds[i]);
			}
		}
		catch (ProcessorException e) {
			RAS.error(id, CN, MN, "CWVAB0007E", "ASR loadGrammars failed: {0}", e, e);
			throw e;
		}

		RAS.exit(id, CN, MN);
	}

	/**
	 *  Unpublished internal version of loadGrammar method
	 *
	 *@param  id			session id	
	 *@param  gramObj    	Grammar object
	 *@exception  ProcessorException, ASRBeanException  if an error occurs
	 */
	private void loadGrammar(ID id, Grammar gramObj)
		throws ProcessorException, ASRBeanException {
		String MN = "loadGrammar";
		RAS.enter(id, CN, MN);
		
		// grammar name is defined by a static method to format a nat name from contentid
		String iname = ASRResult.gramName2Nat(gramObj);

		if (loadedGrammars.isLoaded(gramObj)) {
			// fast path return
			if (RAS.isL1()) {
				RAS.l1(id, CN, MN, "Grammar already loaded:" + gramObj);
			}
		} else {
			// check the LRU cache to see if previous grammar should be unloaded
			Grammar unload = loadedGrammars.load(gramObj);
			boolean sent = false;
			try {

			if (unload != null) {
				unloadGrammar(id, unload);
			}

			if (RAS.isL1()) {
				RAS.l1(id, CN, MN, "Grammar to load:" + gramObj + "(name=" + iname + ")");
			}
			
			ControlMsg reqMsg = ControlMsg.createRequest("LOAD-GRAMMAR", id);
			reqMsg.addHeader("grammar-name", iname);
			// ipp requires compiled grammar
			reqMsg.addHeader("grammar-reference", getGrammarReference(gramObj));
			request(id, reqMsg, 10000);
			sent = true;
			}
			finally {
				if (!sent)
					loadedGrammars.unload(gramObj);
			}

			// notify grammar cache listener 
			if (cacheListener != null) {
				cacheListener.grammarAdded(id, gramObj);
			}
		}

		RAS.exit(id, CN, MN);
	}

	/**
	 * Unloads grammars the grammar cache no longer holds, if this resource has them loaded.
	 * @param id		session id
	 * @param gds		the grammars (ip.Grammar)
	 */
	public void unloadGrammars(ID id, ArrayList gds) {
		synchronized (stateLock) {
			for (int i = 0; i < gds.size(); i++) {
				Grammar g = (Grammar) gds.get(i);
				if (loadedGrammars.unload(g))
					unloadGrammar(id, g);
			}
		}
	}

	/**
	 * Ends a recognition whose result came from elsewhere (DTMF during a voice recognition):
	 * the engine is stopped and the resource made available, with no event to the listener.
	 * @param id		session id
	 */
	public void endRecognition(ID id) {
		synchronized (stateLock) {
			if (getState() == 3) {
				try {
					request(id, ControlMsg.createRequest("STOP", id), 10000);
				}
				catch (ProcessorException e) {
					RAS.l1(id, CN, "endRecognition", "STOP failed, ignored: " + e);
				}
				finally {
					recoID = null;
					gdsList = null;
					ipList = null;
					setState(1);
				}
			}
		}
	}

	/**
	 * private method to unload grammar
	 * @param gramObj
	 * @param id		session id
	 */
	private void unloadGrammar(ID id, Grammar gramObj) {
		final String MN = "unloadGrammar";
		// grammar name is defined by a static method to format a natname from  contentid
		String iName = ASRResult.gramName2Nat(gramObj);

		if (RAS.isL3()) {
			RAS.l3(id, CN, MN, "will unload:" + iName + ":" + gramObj);
		}

		ControlMsg reqMsg = ControlMsg.createRequest("UNLOAD-GRAMMAR", id);
		reqMsg.addHeader("grammar-name", iName);
		// ipp requires compiled grammar
		reqMsg.addHeader("grammar-reference", getGrammarReference(gramObj));
		try {
			if (RAS.isL1()) {
				RAS.l1(id, CN, MN, "Grammar to unload:" + gramObj);
			}
			request(id, reqMsg, 10000);
			// notify grammar cache listener 
			if (cacheListener != null) {
				cacheListener.grammarRemoved(id, gramObj);
			}

		}
		catch (ProcessorException e) {
			// only reason 2 (protocol error) is passed on, other errors are ignored
			if (e.getReason() == 2) {
				RAS.error(
					id,
					CN,
					MN,
					"CWVAB0027E",
					"Error unloading {0}:{1}:{2}:{3}",
					new Object[] { gramObj.getContentID(), iName, gramObj.getCompiledURI(), e },
					e);
				throw e;
			} else {
				// swallow the unload exception
				RAS.error(
					id,
					CN,
					MN,
					"CWVAB0027E",
					"Error unloading {0}:{1}:{2}:{3}",
					new Object[] { gramObj.getContentID(), iName, gramObj.getCompiledURI(), e },
					e);
			}
		}

	}

	/**
	 *  start a recognition.  Return immediately
	 *
	 *@param  gds	Array of grammar objects to activate
	 *@param  rl		Implementation of asr InputProcesor interface
	 *@exception  ProcessorException
	 */
	public void recognize(ID id, Grammar[] gds, InputProcessorListener rl)
		throws ProcessorException, ASRBeanException, ProcessorStateException {
		String MN = "recognizer";
		RAS.enter(id, CN, MN);
		// make sure we don't change grammars or call recognize during a request
		// in progress
		synchronized (stateLock) {
			checkState(1);
			if (vegTurnContext != null && vegTurnContext.isNewTurn(id)) {
				gds = vegTurnContext.firstPassGrammars(id, gds);
			}

			// if this is a continuous recognition ASRBean, pd 
			// may be set to record utterances
			pd.PD_recognize(id, params, gds);

			// load the grammars - load both inline and external to recognition 
			// resource.  The loadGrammars routine optimizes for multiple use
			// considerations of inline grammars as well.
			loadGrammars(id, gds);

			String parentTag = "Parent";
			String parmTag = "Parm";
			String ruleTag = "Rule";
			String parmSeparator = "&";
			String gramParm;

			// The body has one line per grammar, then an empty line. For one grammar with all
			// three properties it is "g1&Parm=x&Rule=r&Parent=g0\r\n\r\n", where g1 and g0 are the
			// gramName2Nat names.
			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < gds.length; i++) {

				// 1.) into raw grammars are identified by contentid that 
				// were assigned by the server when loaded
				// 2.) internal refs to grammars that had previously been loaded
				// to the ims are identified by resource id set on the nataltalgram
				// mgr when the grammar was loaded.  This id is set on the gd attributes as well. 
				// Both cases are redefined to file name before recognition using
				// ASRResult.gramName2Nat
				sb.append(ASRResult.gramName2Nat(gds[i]));

				// add parm if present
				Map gramProps = gds[i].getIBMWVSProps();
				if (gramProps != null) {

					gramParm = (String) gramProps.get(parmTag);
					if (gramParm != null) {
						sb.append(parmSeparator + parmTag + "=" + gramParm);
					}

					// for non top level templates, add the named parent to the request
					gramParm = (String) gramProps.get(ruleTag);
					String parent = (String) gramProps.get(parentTag);
					// Rule and Parent are only written as a pair. A grammar with just one of them
					// gets neither.
					if (gramParm != null && parent != null) {

						sb.append(parmSeparator + ruleTag + "=" + gramParm);
						String parentVocabName = null;
						RAS.l1(id, CN, MN, " parent=" + parent);

						for (int j = 0; j < gds.length; j++) {
							RAS.l1(
								id,
								CN,
								MN,
								"testing j=" + j + "; gds[j].getContentID()=" + gds[j].getContentID() + "; gds[j].getContentURI()=" + gds[j].getContentURI());
							// A parent may be named by the content id or the content URI of any
							// grammar in the same request. If several grammars match, the last one
							// wins.
							if ((parent.equals(gds[j].getContentID()) || parent.equals(gds[j].getContentURI()))) {
								RAS.l1(
									id,
									CN,
									MN,
									"match j="
										+ j
										+ "; gds[j].getContentID()="
										+ gds[j].getContentID()
										+ "; gds[j].getContentURI()="
										+ gds[j].getContentURI());
								parentVocabName = ASRResult.gramName2Nat(gds[j]);
							}
						}
						if (parentVocabName == null) {
							ProcessorException pe =
								new ProcessorException(
									"Parent parameter: ["
										+ parentTag
										+ "="
										+ parent
										+ "] on recognize request does not conatain a valid grammar reference.");
							RAS.error(id, CN, MN, "CWVAB0008E", "ASR recognize request failed: {0}", pe.getMessage(), pe);
							throw pe;
						}
						sb.append(parmSeparator + parentTag + "=" + parentVocabName);
					}
				}
				sb.append("\r\n");
			}
			sb.append("\r\n");

			// build the body of the recognition parms
			String body = sb.toString();
			RAS.l1(id, CN, MN, "requesting recognize");

			try {
				// build and send request
				ControlMsg cm = ControlMsg.createRequest("RECOGNIZE", id);
				cm.setBody(body.getBytes());
				// these locals are NOT used by postRecognition, which
				// uses eventbuffer lists only
				ipList = rl;
				gdsList = gds;
				request(id, cm, 10000);
				// set state (3 = recognizing) before processEvents returns in case they
				// call this method
				setState(3);
			}
			catch (ProcessorException e) {
				RAS.error(id, CN, MN, "CWVAB0008E", "ASR recognize request failed: {0}", e.getMessage(), e);
				throw e;
			}
		}
		RAS.exit(id, CN, MN);
	}


	/**
	 * Starts the recognition timers while a recognition is in progress.
	 * Otherwise, this method is a no-op.
	 *
	 * @param id  session id
	 */
	public void startRecognitionTimer(ID id)
		throws ProcessorException {
		String MN = "startRecognitionTimer";
		RAS.enter(id, CN, MN);
		// Outside state 3 this method sends nothing and returns normally.
		if (getState() == 3) {
			// only send start timers request if in correct state
			try {
				ControlMsg msg =
					ControlMsg.createRequest("RECOGNITION-START-TIMERS", id);
				request(id, msg, 10000);
			}
			catch (ProcessorException e) {
				// Same rule as in stop: reason 1 is rethrown, and other reasons are logged and
				// ignored.
				if (e.getReason() == 1) {
					RAS.error(id, CN, MN, "CWVAB0009E", "request failed: {0}", e.getMessage(), e);
					throw e;
				} else {
					RAS.l1(id, CN, MN, "request failed with INVALID_STATE code. ignored.");
				}
			}
		}
		RAS.exit(id, CN, MN);
	}

	/**
	 *  stop recognition from processing
	 *
	 *@param  id	session id
	 *@exception  ProcessorException  if the stop request fails
	 */
	public void stop(ID id)
		throws ASRBeanException {
		final String MN = "stop";
		RAS.enter(id, CN, MN);
		// make sure we don't change grammars or call recognize during a request
		// in progress

		synchronized (stateLock) {
			// check asr state (3 = recognizing)
			if (getState() == 3) {
				try {
					stopping = true;
					// build and send request
					ControlMsg msg = ControlMsg.createRequest("STOP", id);
					request(id, msg, 10000);
				}
				catch (ProcessorException e) {
					// Only reason 1 is passed on. Any other reason is logged and ignored, and the
					// finally block still resets the state.
					if (e.getReason() == 1) {
						RAS.error(id, CN, MN, "CWVAB0026E", "Stop request failed {0}", e);
						throw e;
					} else {
						RAS.l1(id, CN, MN, "request failed with INVALID_STATE code. ignored.");
					}
				}
				finally  {
					// The finally block runs even when the STOP request fails and the exception is
					// rethrown. The state goes back to 1 and the listener still receives
					// EV_HALTED. recoID is cleared first, so the event carries a null recoID.
					recoID = null;
					gdsList = null;
					stopping = false;
					setState(1);
					// call postProcessEvent directly to set recoID before caller calls
					// getData()
					if (ipList != null) {
						ipList.processEvent(IPEvent.EV_HALTED, recoID, this);
					}
				}
			}
		}
		RAS.exit(id, CN, MN);
	}

	/** 
	 * return method mode (2 = desktop)
	 * @return int
	 */
	public final int getMode() {
		return (2);
	}

	/////////////////////////////////////////////////////////////////////////////////
	//// The following methods are only in the desktop version of the ASRBean 
	//// They are excluded in the UnifiedASRBean

	/**
	 * Returns status of this ASRBean concerning grammars. This method
	 * may only be invoked on a DESKTOP ASR bean instance.
	 *
	 * @param filter
	 *            used to filter contents of returned HashMap
	 * @return HashMap containing available status information about this ASRBean
	 * 
	 *  @exception DataCollectorException
	 */
	public HashMap getData(int filter)
		throws DataCollectorException {
		// LinkedHashMap keeps the keys in insertion order. Filter 3 adds the port, the grammar
		// list and the pool details.
		HashMap data = new LinkedHashMap();
		String stateStr = null;

		switch (state) {
			case 1 :
				stateStr = "available";
				break;
			case 2 :
				stateStr = "deallocated";
				break;
			case 3 :
				stateStr = "in use";
				break;
			default :
				stateStr = "invalid";
				break;
		}

		data.put("asr.bean.state", stateStr);
		data.put("asr.bean.langs", Arrays.toString(locales));
		data.put("asr.bean.resid", String.valueOf(getResourceId()));
		data.put("asr.bean.sid", (recoID == null) ? "" : recoID.toString());

		if (filter == 3) {
			data.put("asr.bean.port", String.valueOf(getChannelPort()));

			if (gdsList == null || gdsList.length == 0) {
				data.put("asr.bean.grammars", "");
			} else {
				data.put("asr.bean.grammars", Arrays.asList(gdsList));
			}

			// add LoadedGrammarPool info
			data.put("asr.bean.grammars.memory", loadedGrammars.getData(10));
		}

		return data;
	}

	/**
	 * set cache listener
	 */
	public void setCacheListener(CacheListener listener) {
		cacheListener = listener;
	}

	/**
	 * test whether new value is the same as cached
	 * @param value
	 */
	private boolean isParamChanged(Object name, Object value) {
		// value must not be null, since equals is called on it. A name missing from the cache
		// compares against null and so counts as changed.
		return !value.equals(params.get(name));

	}

	/**
	 * !!!NOTE:  This workaround is used to correct IPP behavior about existence of
	 * 		an inline VS external grammar reference.  Till inline grammars are fully
	 * 		supported, this routine throws the ASRBeanException when
	 * 		gd.getCompiledURI() doesn't return a URL that can be
	 * 		interpreted as a valid URI.
	 */
	private String getGrammarReference(Grammar gd)
		throws ASRBeanException {

		// assert: for compiled grammars, gd.getCompiledURI is
		// also the uri of the grammar as loaded by the server
		// IPP expects grammarReference to point directly at the grammar file
		URI compiledRef = gd.getCompiledURI();
		try {
			// assert: can convert compiledRef to file because
			// it points to the actual file loaded in IPP.
			// this is a URI conversion exception if the Grammar
			// has URI not compatible with File constructor.
			return (new File(compiledRef)).getAbsolutePath();
		}
		catch (RuntimeException re) {
			throw new ASRBeanException(
				re.getMessage() + ":" + compiledRef.toString(),
				re);
		}

	}

	/* (non-Javadoc)
	 * @see com.ibm.voice.server.ip.InputProcessor#sessionAssigned(com.ibm.voice.server.common.ID)
	 */
	public void sessionAssigned(ID sid) {
	}

	/* (non-Javadoc)
	 * @see com.ibm.voice.server.ip.InputProcessor#sessionReleased(com.ibm.voice.server.common.ID)
	 */
	public void sessionReleased(ID sid) {
		// implement this via call to loadetGrammars
		List rmGrammars = loadedGrammars.compact();
		// compact returns the grammars the pool dropped, and each one is unloaded on the server.
		if ((rmGrammars != null) && (rmGrammars.size()>0)) {
			Iterator i = rmGrammars.iterator();
			while (i.hasNext()) 
				unloadGrammar(sid, (Grammar) i.next());
			rmGrammars.clear();
		}
	}
	public String toString() {
		StringBuffer sb = new StringBuffer("ASRBean@");
		sb.append(Integer.toHexString(hashCode())).append(" (resId=").append(getResourceId());
		// Each locale adds its own group. For example, two locales give "(resId=5) (locale=en_US)
		// (locale=fr_FR) (state=...)".
		for (int i=0; i<locales.length; i++)
			sb.append(") (locale=").append(locales[i]);
		sb.append(") (state=").append(getStateString()).append(") (recoID=").append(recoID).append(')');
		return sb.toString();
	}
	////// The following methods are intended for Junits only
	boolean isCached(Object param) { return params.containsKey(param); }
}
