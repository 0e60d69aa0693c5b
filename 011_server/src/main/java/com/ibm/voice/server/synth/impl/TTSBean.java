package com.ibm.voice.server.synth.impl;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.WorkException;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.common.message.mrcp.MRCPConstants;
import com.ibm.voice.server.common.sysmgmt.DataCollector;
import com.ibm.voice.server.common.sysmgmt.DataCollectorException;
import com.ibm.voice.server.synth.SpeechData;
import com.ibm.voice.server.synth.SynthesizerError;
import com.ibm.voice.server.synth.SynthesizerException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 *
 * TTSBean is a concrete specialization of TTSContext&#32;contains simple
 * TTS-related logic.
 *
 */
class TTSBean extends TTSContext implements DataCollector, MRCPConstants,
		Constants {
	/**
	 * Constructor
	 * 
	 * @throws IOException
	 * @throws WorkException
	 */

	TTSBean() throws IOException, WorkException {
		super();
	}

	/**
	 * Initialize TTSContext
	 * 
	 * @throws SynthesizerException
	 */
	void init() throws SynthesizerException {
		final String MN = "init";
		Object id = null;
		tracer.entry(id, CN, MN);

		Config cfg = Config.getConfig();
		SessionProperties defaultProperties = cfg.getConfigAsProperties();
		OutputMessage msg = null;

		String voices[] = cfg.getVoices();

		for (int i = 0; i < voices.length; i++) {
			String voice = voices[i];

			try {
				// If there is a problem with the voice we want to load, make
				// sure we shutdown the engine.
				msg = OutputMessage.INIT(voice, defaultProperties);
				// Voices are initialized one at a time in config order. The first SynthesizerError
				// shuts the engine down and aborts init, so no later voice is loaded.
				fire(msg);
			} catch (SynthesizerError err) {
				// Any failure while shutting down is swallowed, so the voice-load error is the one
				// that gets reported.
				try {
					msg = OutputMessage.SHUTDOWN();
					fire(msg);
				} catch (Throwable omIgnored) {
					// ignore -- engine might be unusable
				}
				String eMsg = "Failed to load TTS voice " + voice
						+ " due to " + err.getMessage();

				throw new SynthesizerException(eMsg);
			} catch (IOException ioe) {
				// An IOException aborts init without sending SHUTDOWN, unlike the SynthesizerError
				// path.
				tracer.exception(id, CN, MN, ioe);

				final String emsg = "Failed to send initialize request to the TTS Engine";

				throw new SynthesizerException(emsg);
			}
		}

		// load pre-defined pronunciation lexicon files (global setting)
		loadLexicons(cfg.getLexiconUris());

		// This is reached only after every voice has loaded. Lexicon failures never block it,
		// because loadLexicons catches everything.
		super.initialized();

		tracer.exit(id, CN, MN);
	}

	/**
	 * Shutdown TTSContext
	 */
	void destroy() {
		final String MN = "destroy";
		Object id = null;
		tracer.entry(id, CN, MN);

		OutputMessage msg = null;

		try {
			msg = OutputMessage.SHUTDOWN();
			fire(msg);
		} catch (Exception e) {
			String reason = (e.getMessage() != null) ? e.getMessage() : "none";
			String emsg = "Failed to free this resource. Reason: " + reason;
			tracer.trace(id, 2048L, CN, MN, emsg);
			logger.msg(id, 2L, CN, MN, "CWVSB0002E", reason);
		}

		tracer.exit(id, CN, MN);
	}

	void setup(ID id) throws SynthesizerException {
		final String MN = "setup";
		tracer.entry(id, CN, MN);

		tracer.exit(id, CN, MN);
	}

	void tearDown(ID id) throws SynthesizerException {
		final String MN = "tearDown";
		tracer.entry(id, CN, MN);

		/**
		 * Mark we released the session parameters. Cannot delete them since
		 * they might be part of a failover operation
		 */
		SessionProperties sp = null;
		try {
			// If SDPget throws, sp stays null and the segment-info file below is not deleted.
			sp = SessionProperties.SDPget(id.getSession());
			sp.setSessionAllocation(false);
		} catch (Exception ignored) {
			;
		}

		/**
		 * Stop the current synthesis, if any.
		 */
		try {
			// METHOD_NOT_VALID from stop is tolerated. Any other status becomes a
			// SynthesizerException, but the finally block still removes the segment-info file
			// first.
			stop(id, null);
		} catch (SynthesizerError err) {
			// Ignore SynthesizerError.METHOD_NOT_VALID
			if (err.getStatus() != SynthesizerError.METHOD_NOT_VALID)
				throw new SynthesizerException(err.getMessage());
		} finally {
			/**
			 * Delete temporary segment info file once stopping is done.
			 */
			if (sp != null) {
				// This is the path stored by _saveSegmentInfo under "segment-info".
				String sif = (String) sp.get("segment-info");
				if (sif != null)
					deleteSegmentInfoFile(id, sif);
			}
		}

		tracer.exit(id, CN, MN);
	}

	/**
	 * Set speech synthesis parameters
	 * 
	 * @param id
	 *            SoftUUID
	 * @param params
	 *            Speech parameters for the engine
	 * @param failed
	 *            Unsupported parameters
	 * @return HTTP status code
	 * @throws SynthesizerError
	 */
	int setParams(ID id, HashMap params, HashMap failed) throws SynthesizerError {
		final String MN = "setParams";

		try {
			// Only one branch runs per call. A word spelling takes priority over a segment-info
			// request, and plain parameters are handled only when neither is present.
			String word = VendorSpecificProperties.getWordSpelling(params);
			if (word != null)
				return _getPhonemes(id, params, word);
			else {
				boolean sinfo = VendorSpecificProperties
						.getSaveSegmentInfo(params);
				if (sinfo)
					return _saveSegmentInfo(id);
				else
					return _setParams(id, params, failed);
			}
		} catch (IOException ioe) {
			tracer.exception(id, CN, MN, ioe);
			logger.exception(id, 4L, CN, MN, ioe);
			throw new SynthesizerError(SynthesizerError.OPERATION_FAILED,
					"Encoding exception");
		}
	}

	/**
	 * Set synthesis parameters.
	 * 
	 * @param id
	 *            SoftUUID
	 * @param params
	 *            Synthesis parameters
	 * @param failed
	 *            Collection of unsupported parameters
	 * @return Status code
	 * @throws SynthesizerError
	 *             Invalid parameter
	 */
	private int _setParams(ID id, HashMap params, HashMap failed)
			throws SynthesizerError, CharacterCodingException,
			UnsupportedEncodingException {
		final String MN = "_setParams";
		tracer.entry(id, CN, MN, params);

		// use session properties at this level
		SessionProperties sp = SessionProperties.SDPget(id.getSession());
		// Validation must run first, because it removes voice-name and engine-rejected keys from
		// params before the session update sees them.
		int rc = validateParameters(id, sp, params, failed);
		int urc = updateSessionParameters(id, sp, params, failed);

		// A non-200 result from validation wins. The update result is used only when validation
		// returned 200.
		if (rc == 200)
			rc = urc;

		/**
		 * Save a copy of session parameters with the set-params delta so it
		 * is available for recovery on failover.
		 */

		sp.saveDelta(params);
		// The delta is saved before SDPput so the stored copy already includes it for failover
		// recovery.
		SessionProperties.SDPput(id.getSession(), sp);

		if (tracer.isLevel1())
			tracer.trace(id, 2048L, CN, MN, sp.toString());

		tracer.exit(id, CN, MN, rc);

		return rc;
	}

	/**
	 * Validate speech synthesis parameters with the TTS server.
	 */
	private int validateParameters(ID id, SessionProperties sp, HashMap params,
			HashMap failed) throws UnsupportedEncodingException,
			CharacterCodingException, SynthesizerError {
		final String MN = "validateParameters";
		tracer.entry(id, CN, MN, params);

		OutputMessage msg = OutputMessage
				.SETPARAMS(id, sp.getDefaultVoice(), sp, params);

		int rc = 200;
		if (msg != null) {
			InputMessage resp = (InputMessage) fire(msg, params, failed);
			rc = resp.rc;

			String defv = sp.setDefaultVoice(resp.resVoiceName);
			if (defv == null) {
				String emsg = "Failed to validate parameters";
				throw new SynthesizerError(SynthesizerError.OPERATION_FAILED,
						"Failed to validate parameters");
			}
			// The voice was already applied through setDefaultVoice, so it is kept out of the
			// generic session update.
			params.remove("voice-name");

			// Every key named in the response headers moves from params to failed, and is then
			// skipped by updateSessionParameters.
			Iterator it = resp.headers.keySet().iterator();
			while (it != null && it.hasNext()) {
				String key = (String) it.next();
				failed.put(key, "".intern());
				params.remove(key);
			}
		}

		tracer.exit(id, CN, MN, rc);

		return rc;
	}

	/**
	 * Update speech synthesis parameters with non WVS-specific ones.
	 */
	private int updateSessionParameters(ID id, SessionProperties sp,
			HashMap params, HashMap failed) {
		int rc = 200;
		Iterator it = params.keySet().iterator();

		while (it.hasNext()) {
			String key = (String) it.next();
			String value = (String) params.get(key);

			// A null return from put counts as a rejected key.
			if (sp.put(key, value) == null) {
				// Only the first rejected key decides rc: 404 if HeaderValidation.validSetParam
				// accepts the key, else 403. Every rejected key is still added to failed.
				if (rc == 200)
					rc = (HeaderValidation.validSetParam(key)) ? 404 : 403;
				failed.put(key, "".intern());
			}
		}

		return rc;
	}

	/**
	 * Retrieves phonemes for 'word' and set the Vendor-Specific-Parameters.
	 */
	private int _getPhonemes(ID id, HashMap params, String word)
			throws SynthesizerError, CharacterCodingException,
			UnsupportedEncodingException {
		final String MN = "_getPhonemes";
		tracer.entry(id, CN, MN, params);

		SessionProperties sp = SessionProperties.SDPget(id.getSession());

		OutputMessage msg = OutputMessage.GETPHONEMES(id, sp, params, word);
		InputMessage resp = (InputMessage) fire(msg);

		// A non-200 reply is turned into the exception built from the response.
		if (resp.rc != 200) {
			throw resp.getException();
		}

		String phonemes = (resp.headers != null) ? (String) resp.headers
				.get("phonemes") : null;
		if (phonemes == null) {
			final String reason = "Failed to retrieve phonemes from TTS engine";
			// A reply that is 200 but has no "phonemes" header is reported as status 407.
			throw new SynthesizerError(407, reason);
		}

		if (tracer.isLevel1())
			tracer.trace(id, 2048L, CN, MN, "Phonemes: "
					+ phonemes);

		String vspProp = VendorSpecificProperties
				.createWordPronunciation(phonemes);

		// update session properties
		sp.put("vendor-specific-parameters", vspProp);
		SessionProperties.SDPput(id.getSession(), sp);

		tracer.exit(id, CN, MN, resp.rc);

		return resp.rc;
	}

	/**
	 * Generate special URI and path in association with segment info request.
	 */
	private int _saveSegmentInfo(ID id) throws SynthesizerError {
		int rc = 200;
		final String MN = "_saveSegmentInfo";
		tracer.entry(id, CN, MN);

		Config cfg = Config.getConfig();

		String httpsb = cfg.getHttpServerBase().trim();
		// The URI always gets '/', while the file path below uses the platform separator.
		if (!httpsb.endsWith("/".intern()))
			httpsb += '/'; // NOTE: URLs always use Unix delimiter

		String httpsd = cfg.getHttpServerDir().trim();
		if (!httpsd.endsWith(java.io.File.separator))
			httpsd += java.io.File.separatorChar;

		// For session "abc" with base "srv", the file name is "tts_abc.clab", the URI is
		// "srv/tts_abc.clab", and the path is the HTTP server dir plus "tts_abc.clab".
		String clabfn = CLAB_PREFIX + id.getSession() + CLAB_EXT;
		String claburi = httpsb + clabfn;
		String clabpath = httpsd + clabfn;

		// get session-specific properties
		SessionProperties sp = SessionProperties.SDPget(id.getSession());

		// update Vendor-Specific-Parameters (CLAB only)
		String vsprop = VendorSpecificProperties.createSegmentInfoUri(claburi);

		tracer.trace(id, 8192L, CN, MN, vsprop);
		tracer.trace(id, 8192L, CN, MN, clabpath);

		sp.put("vendor-specific-parameters", vsprop);

		// add segment-info property
		sp.store("segment-info", clabpath);

		// mark we allocated the session parameters -- to use in tearDown
		sp.setSessionAllocation(true);

		// save session-specific properties
		SessionProperties.SDPput(id.getSession(), sp);

		tracer.exit(id, CN, MN, rc);

		return rc;
	}

	/**
	 * Instruct the server to start speech synthesis.
	 * 
	 * @param id
	 *            SoftUUID
	 * @param params
	 *            Request headers
	 * @param data
	 *            Speech data to given to the engine
	 * @return result of the speak request
	 * @throws SynthesizerError
	 *             Invalid parameter
	 */
	boolean speak(ID id, HashMap params, SpeechData[] data)
			throws SynthesizerError {
		final String MN = "speak";
		tracer.entry(id, CN, MN);

		// data must not be null, since its length is read below.
		SessionProperties sp = SessionProperties.SDPget(id.getSession());

		// Assign turn id here
		id.setTurnId(sp.nextTurnId());

		// speak request
		HeaderValidation.validateSpeakParams(params);

		// validate contained speech data
		for (int i = 0; i < data.length; i++) {
			// Each data item's headers are checked the same way as the request headers, before the
			// SPEAK message is built.
			HeaderValidation.validateSpeakParams(data[i].getParams());
		}

		OutputMessage msg = SpeakOutputMessage.SPEAK(id, params, data);
		// fire returns a Boolean for SPEAK. A null result would fail on unboxing.
		Boolean res = (Boolean) fire(msg);

		tracer.exit(id, CN, MN, res.booleanValue());

		return res.booleanValue();
	}

	/**
	 * Instruct the server to stop speech synthesis.
	 */
	synchronized ArrayList stop(ID id, ArrayList activeReqIds)
			throws SynthesizerError {
		final String MN = "stop";
		tracer.entry(id, CN, MN, activeReqIds);

		// fire fills result with the request ids reported as stopped.
		ArrayList result = new ArrayList();

		try {
			OutputMessage msg = OutputMessage.STOP(id);
			fire(msg, activeReqIds, result);
		} catch (IOException ioe) {
			tracer.exception(id, CN, MN, ioe);
			logger.exception(id, 4L, CN, MN, ioe);
			throw new SynthesizerError(SynthesizerError.OPERATION_FAILED,
					"Encoding exception");
		}

		tracer.exit(id, CN, MN, result);

		return result;
	}

	/**
	 * Instruct this channel's TTS server to stop the current TTS operations
	 * when barge-in occurs.
	 * 
	 * @param id
	 *            SoftUUID
	 */
	ArrayList bargeInOccurred(ID id) throws SynthesizerError {
		final String MN = "bargeInOccurred";
		tracer.entry(id, CN, MN);

		ArrayList activeReqIds;

		// Don't allow stop if barge-in is disabled.  Else
		// stop the current TTS operations.
		activeReqIds = (isBargeinEnabled())
			? stop(id, null)
			: new ArrayList();

		tracer.exit(id, CN, MN, activeReqIds);
		return activeReqIds;
	}

	/**
	 * Currently not supported.
	 */
	long pause(ID id) throws SynthesizerError {
		return 0;
	}

	/**
	 * Currently not supported.
	 */
	long resume(ID id) throws SynthesizerError {
		return 0;
	}

	/**
	 * Collect data for data collector.
	 */
	public HashMap getData(int filter) throws DataCollectorException {
		final String MN = "getData";
		Object id = null;

		tracer.entry(id, CN, MN);

		// LinkedHashMap keeps the output order: state, sid, port, then the set headers in
		// MRCP_GET_SET_HEADERS order. Unset headers are left out.
		HashMap res = new LinkedHashMap();
		res.put("tts.bean.state", (allocated) ? "in use".intern()
				: "available".intern());
		res.put("tts.bean.sid", (sessionId != null) ? sessionId : "none"
				.intern());
		res.put("tts.bean.port", new Integer(getChannelPort()));

		try {
			if (sessionId != null) {
				SessionProperties sp = SessionProperties.SDPget(sessionId);

				if (sp != null) {
					String prop = null;
					Object val = null;

					ArrayList attrs = HeaderValidation.MRCP_GET_SET_HEADERS;

					for (int i = 0; i < attrs.size(); i++) {
						prop = (String) attrs.get(i);
						val = sp.get(prop);

						if (val != null) {
							res.put(prop, val.toString());
						}
					}
				}
			}
		} catch (SynthesizerError ignored) {
			/* nothing to worry about here */;
		}

		tracer.exit(id, CN, MN);
		return res;
	}

	synchronized void allocate(String sid) {
		allocated = true;
		sessionId = sid;
		// The TRACE message is sent only when ntrace.update() returns true. A failure is logged as
		// a warning and allocation still completes.
		sendTraceMessage(sid);
	}

	synchronized void deallocate() {
		allocated = false;
		sessionId = null;
	}

	private void sendTraceMessage(String sid) {
		final String MN = "sendTraceMessage";
		tracer.entry(sid, CN, MN);

		try {
			if (ntrace.update())
				fire(OutputMessage.TRACE());
		} catch (SynthesizerError err) {
			logger.msg(sid, 2L, CN, MN, "CWVSB0026W");
		}

		tracer.exit(sid, CN, MN);
	}

	/**
	 * Load pre-defined pronunciation lexicons from a list of URIs.
	 * 
	 * @param uris
	 *            list of URIs
	 */
	private void loadLexicons(String uris) {
		final String MN = "loadLexicons";
		Object id = null;

		tracer.entry(id, CN, MN, uris);

		OutputMessage msg = null;

		// A null or empty list sends nothing. A load failure is only logged, so init continues.
		if (uris != null && uris.length() > 0) {
			try {
				msg = OutputMessage.LOADLEXICON(uris);
				fire(msg);
			} catch (Exception e) {
				tracer.exception(id, CN, MN, e);
				logger.msg(id, 2L, CN, MN, "CWVSB0023W", uris);
			}
		}

		tracer.exit(id, CN, MN);
	}

	private void deleteSegmentInfoFile(ID id, String sif) {
		final String MN = "deleteSegmentInfoFile";
		tracer.entry(id, CN, MN, sif);

		try {
			// Setting the system property tts.keep.clabfile to true keeps segment-info files. It
			// is read once, when the class loads.
			if (!KEEP_CLAB_FILE) {
				java.io.File file = new java.io.File(sif);
				if (file.exists()) {
					file.delete();
				}

				if (tracer.isLevel3())
					tracer.trace(id, 8192L, CN, MN, sif
							+ " has been deleted.");
			}
		} catch (Exception e) {
			tracer.exception(id, CN, MN, e);
			logger.msg(id, 2L, CN, MN, "CWVSB0031W");
		}

		tracer.exit(id, CN, MN);
	}

	@Override
	protected void failover() {
		// The pool is handed the session this bean currently holds, which is null after
		// deallocate.
		ResourcePool.getPool().failover(sessionId);
	}

	@Override
	protected String currentSession() {
		return sessionId;
	}

	private boolean allocated;
	private String sessionId;
	private NativeTrace ntrace = new NativeTrace();

	private static final String CLAB_PREFIX = "tts_";
	private static final String CLAB_EXT = ".clab";

	private static boolean KEEP_CLAB_FILE = Boolean
			.getBoolean("tts.keep.clabfile");

	private static final String CN = "TTSBean";
	private static final ITracer tracer = LogFactory.createTracer("IBM WVS",
			"IBM WVS Synth");
	private static final ILogger logger = LogFactory.createLogger("IBM WVS",
			"IBM WVS Synth", "Synth");
};
