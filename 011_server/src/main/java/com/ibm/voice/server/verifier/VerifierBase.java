package com.ibm.voice.server.verifier;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.WorkManagerFactory;
import com.ibm.voice.server.common.message.mrcp.MRCPConstants;
import com.ibm.voice.server.common.sysmgmt.RuntimeStatus;
import com.ibm.voice.server.siv.SivAdapterFactory;
import com.ibm.voice.server.siv.SivConnection;
import com.ibm.voice.server.siv.SivResult;
import com.ibm.voice.server.siv.SivStateException;

import java.util.Map;

/**
 * Base class that implements the Verifier interface. This code provides the method implementations for each speaker
 * verification request. It converts messages in the form of maps into descriptor objects and calls the underlying
 * speaker verification connection. Exceptions are converted into Result objects.
 */
public class VerifierBase implements Verifier, MRCPConstants {
	/**
	 * Starts at 3, which is neither 0 nor 4, so the first init() call is allowed. The value also
	 * indexes RuntimeStatus.STATUS when the state is logged.
	 */
	private static int VERIFIER_STATE = 3;

	/**
	 * Initialize the speaker verification resource. If the resource is enabled then the underlying speaker
	 * verification adapter is initialized.
	 * 
	 * @throws Exception
	 */
	public static void init() throws Exception {
		final String MN = "init";
		String id = "";
		// Only states 0 and 4 block a repeat init. destroy() sets 1 and the disabled path sets 2,
		// so init() can run again after either of them.
		if (VERIFIER_STATE == 0 || VERIFIER_STATE == 4) {
			// initialization has already occurred; throw exception
			String msg = "Verifier has already been initialized";
			throw new IllegalStateException(msg);
		}
		// The configuration is reloaded on every init, so the enabled flag read next reflects the
		// current settings.
		Config Cfg = Config.getCfg();
		Cfg.load();
		if (Cfg.isVerifierEnabled()) {
			RAS.info(id, CN, MN, "CWVVE0001I");
			Map aprops = Cfg.getAdapterProperties();
			// init the underlying ASR technology
            SivConnection conn = SivAdapterFactory.getConnection(id);
            // If no connection is available, adapter initialization is skipped, but the state
            // below still becomes 0.
            if (conn != null) {
            	conn.init(aprops);
            }
            // The connection taken under the empty id is released straight away, whether or not it
            // was null. Per-session connections are obtained later by session id.
            SivAdapterFactory.releaseConnection(id);
			setOverallState(0);
			// This runs after setOverallState so the logged status is the new state.
			RAS.info(id, CN, MN, "CWVVE0002I", RuntimeStatus.STATUS[VERIFIER_STATE]);
		} else {
			// do not throw exception: just report the fact that it is disabled
			setOverallState(2);
		}
	}

	/**
	 * Destroys the speaker verification resource.
	 * 
	 * @throws Exception
	 */
	public static void destroy() throws Exception {
		final String MN = "destroy";
		String id = null;
		// destroy() checks the current configuration, not VERIFIER_STATE. When the verifier is
		// disabled, it leaves the state unchanged.
		if (Config.getCfg().isVerifierEnabled()) {
			RAS.info(id, CN, MN, "CWVVE0003I");
			setOverallState(1);
			// nothing very much to do here
			RAS.info(id, CN, MN, "CWVVE0004I");
		}
	}

	/**
	 * Set up the speaker verification resource for the specified session. Performs the following operations: - Creates
	 * a SessionProperties object for the specified session and stores it in a static hashtable
	 * 
	 * @param id
	 *            Session ID
	 * @throws Exception
	 */
	public void setup(ID id) throws Exception {
		final String MN = "setup";
		RAS.enter(id, CN, MN);
		// Every request method except startBuffering and endBuffering starts here. A disabled
		// verifier throws VerifierException before any session data or connection is touched.
		enableCheck();
		String sid = id.getSession();
		// create and save a SessionProperties object in a hashtable
		SessionProperties sp = new SessionProperties(sid);
		// Later calls for this session look up these properties by the same session id. setup must
		// therefore run before getParams, setParams, startSession, endSession and verify.
		SessionProperties.SDPput(sid, sp);
		RAS.exit(id, CN, MN);
	}

	/**
	 * Cleans up the speaker verification resource for the specified session. Performs the following operations: -
	 * Releases the underlying connection for the specified session
	 * 
	 * @param id
	 *            Session ID
	 * @throws Exception
	 */
	public void tearDown(ID id) throws Exception {
		final String MN = "tearDown";
		RAS.enter(id, CN, MN);
		enableCheck();
		// close the underlying ASR client
		SivAdapterFactory.releaseConnection(id.getSession());
		RAS.exit(id, CN, MN);
	}

	/**
	 * The GET-PARAMS method retrieves values of the requested speaker verification resource parameters for a session.
	 * Performs the following operations for each Accessible parameter in the request: - retrieves parameter values from
	 * SessionProperties hashtable
	 * 
	 * @param id
	 *            Session ID
	 * @param args
	 *            Parameters to be retrieved
	 * @throws Exception
	 */
	public VerifierResult getParams(ID id, Map args) throws Exception {
		final String MN = "getParams";
		RAS.enter(id, CN, MN);
		enableCheck();
		String sid = id.getSession();
		SessionProperties sp = SessionProperties.SDPget(sid);
		// sp is used without a null check, so a session without setup cannot reach this line
		// normally.
		VerifierResult result = sp.get(args);
		// setChannel reads args directly, so args must not be null. Only channel-identifier is
		// echoed back.
		result.setChannel(args);
		RAS.exit(id, CN, MN);
		return result;
	}

	/**
	 * The SET-PARAMS method sets values of the requested speaker verification resource parameters. Performs the
	 * following operations for each Accessible parameter in the request: - stores parameter values in the Session
	 * Properties hashtable.
	 * 
	 * @param id
	 *            Session ID
	 * @param args
	 *            Parameters to be set
	 * @throws Exception
	 */
	public VerifierResult setParams(ID id, Map args) throws Exception {
		final String MN = "setParams";
		RAS.enter(id, CN, MN);
		enableCheck();
		String sid = id.getSession();
		SessionProperties sp = SessionProperties.SDPget(sid);
		VerifierResult result = sp.set(args);
		SessionProperties.SDPput(sid, sp);
		result.setChannel(args);
		RAS.exit(id, CN, MN);
		return result;
	}

	/**
	 * Extracts the specified verification parameters and makes a call to the underlying ASR interface. The ID object is
	 * passed through to allow the native library to pass back session and request IDs
	 * 
	 * @param id
	 *            Request ID
	 * @param args
	 *            Verification parameters
	 * @throws Exception
	 */
	public VerifierResult startSession(ID id, Map args) throws Exception {
		final String MN = "startSession";
		RAS.enter(id, CN, MN);
		enableCheck();
		Map sp = SessionProperties.SDPget(id.getSession());
		// step 1: build a start session descriptor from input arguments
		VerifierResult result = new VerifierResult(200);
		result.setChannel(args);
		try {
			// The descriptor combines the request arguments with the session's stored properties.
			StartSessionDescriptor desc = new StartSessionDescriptor(args, sp);
            SivConnection conn = SivAdapterFactory.getConnection(id.getSession());
			conn.startSession(id, desc.hashtable());
		} catch (VerifierArgumentException vae) {
			result.setStatusCode(vae.getStatusCode());
			result.setHeaders(vae.getHeaders());
		} catch (SivStateException sse) {
			// session specified is bad or is in wrong state
			result.setStatusCode(402);
		}
		// Any exception other than the two caught above propagates to the caller, unlike verify(),
		// which turns it into 407.
		RAS.exit(id, CN, MN);
		return result;
	}

	/**
	 * Extracts the specified verification parameters and makes a call to the underlying utterance verifier.
	 * 
	 * @param id
	 *            Request ID
	 * @param args
	 *            Verification parameters
	 * @throws Exception
	 */
	public VerifierResult endSession(ID id, Map args) throws Exception {
		final String MN = "endSession";
		RAS.enter(id, CN, MN);
		enableCheck();
		Map sp = SessionProperties.SDPget(id.getSession());
		// step 1: build a end session descriptor from input arguments
		VerifierResult result = new VerifierResult(200);
		result.setChannel(args);
		// The finally block releases the session's connection even when building the descriptor or
		// endSession fails. Any uncaught exception still propagates after the release.
		try {
			EndSessionDescriptor desc = new EndSessionDescriptor(args, sp);
            SivConnection conn = SivAdapterFactory.getConnection(id.getSession());
			conn.endSession(id, desc.hashtable());
		} catch (VerifierArgumentException vae) {
			result.setStatusCode(vae.getStatusCode());
			result.setHeaders(vae.getHeaders());
		} finally {
			// whatever happens, release the connection for the session
			SivAdapterFactory.releaseConnection(id.getSession());
		}
		RAS.exit(id, CN, MN);
		return result;
	}

	/**
	 * The verify method causes the underlying ASR interface to start the verify operation.
	 * 
	 * @param id
	 *            Request ID.
	 * @param args
	 *            Properties
	 * @throws Exception
	 */
	public VerifierResult verify(ID id, Map args) throws Exception {
		final String MN = "verify";
		RAS.enter(id, CN, MN);
		enableCheck();
		Map sp = SessionProperties.SDPget(id.getSession());

		// step 1: build a verify descriptor from input arguments
		VerifierResult result = new VerifierResult(200);
		result.setChannel(args);
		try {
			String sid = id.getSession();
			VerifyDescriptor desc = new VerifyDescriptor(args, sp);
            SivConnection conn = SivAdapterFactory.getConnection(sid);
			conn.verify(id, desc.hashtable());
			// create a worker thread to return the results
			EventThread evt = new EventThread(id);
			WorkManagerFactory.getInstance().scheduleWork(evt);
		} catch (SivStateException sse) {
			// session specified is bad or is in wrong state
			result.setCompletionCause(6);
		} catch (VerifierArgumentException vae) {
		    // validation failure of SDP properties relating to speaker verification
			result.setStatusCode(vae.getStatusCode());
			result.setHeaders(vae.getHeaders());
		} catch (Exception e) {
			RAS.exc(id, CN, MN, e);
			result.setStatusCode(407);
		}
		RAS.exit(id, CN, MN);
		return result;
	}

	/**
	 * STOP method from client. Stop the Verification and return any results accumulated.
	 * 
	 * @param id
	 *            Request ID.
	 * @param args
	 *            Properties
	 * @throws Exception
	 */
	public VerifierResult stop(ID id, Map args) throws Exception {
		final String MN = "stop";
		RAS.enter(id, CN, MN);
		enableCheck();
		VerifierResult result = new VerifierResult(200);
		result.setChannel(args);
		try {
			StopDescriptor desc = new StopDescriptor(args);
            SivConnection conn = SivAdapterFactory.getConnection(id.getSession());
			SivResult res = conn.stop(id, desc.hashtable());
			// A null SivResult leaves only the status and the channel header in the reply.
			if (res != null) {
				result.setData(res.getData());
				ID rid = (ID) res.getID();
				// The request number of the ID carried by the SivResult is reported as the active
				// request.
				result.setHeader("active-request-id-list", "" + rid.getRequest());

			}
		} catch (VerifierArgumentException vae) {
			// A new result is built here, so the channel-identifier header set above is not in the
			// reply.
			result = new VerifierResult(vae.getStatusCode());
			result.setHeaders(vae.getHeaders());
		}
		RAS.exit(id, CN, MN);
		return result;
	}

	/**
	 * Call the speaker verification interface to check for voice print presence.
	 * 
	 * @param id
	 *            Session ID
	 * @param args
	 *            Command parameters
	 * @throws Exception
	 */
	public VerifierResult queryVoicePrint(ID id, Map args) throws Exception {
		final String MN = "queryVoicePrint";
		RAS.enter(id, CN, MN);
		enableCheck();
		// create a query VP request from args
		VerifierResult result = new VerifierResult(200);
		result.setChannel(args);
		try {
			QueryVPDescriptor desc = new QueryVPDescriptor(args);
            SivConnection conn = SivAdapterFactory.getConnection(id.getSession());
            boolean exists = conn.queryVoicePrint(id, desc.hashtable());
			// set return headers
			result.setHeaders(args);
			result.setHeader("voiceprint-exists", Boolean.toString(exists));
		} catch (VerifierArgumentException vae) {
			result.setStatusCode(vae.getStatusCode());
			result.setHeaders(vae.getHeaders());
		} catch (SivStateException sse) {
			// session specified is bad or is in wrong state
			result.setStatusCode(402);
		}
		// return results
		RAS.exit(id, CN, MN);
		return result;
	}

	/**
	 * Call the speaker verification interface to delete the voice print.
	 * 
	 * @param id
	 *            Session ID
	 * @param args
	 *            Command parameters
	 * @throws Exception
	 */
	public VerifierResult deleteVoicePrint(ID id, Map args) throws Exception {
		final String MN = "deleteVoicePrint";
		RAS.enter(id, CN, MN);
		enableCheck();
		VerifierResult result = new VerifierResult(200);
		result.setChannel(args);
		try {
			DeleteVPDescriptor desc = new DeleteVPDescriptor(args);
            SivConnection conn = SivAdapterFactory.getConnection(id.getSession());
			conn.deleteVoicePrint(id, desc.hashtable());
		} catch (VerifierArgumentException vae) {
			result.setStatusCode(vae.getStatusCode());
			result.setHeaders(vae.getHeaders());
		} catch (SivStateException sse) {
			// session specified is bad or is in wrong state
			result.setStatusCode(402);
		} catch (Exception e) {
			RAS.exc(id, CN, MN, e);
			result.setStatusCode(407);
		}
		RAS.exit(id, CN, MN);
		return result;
	}

	/**
	 * The verify-from-buffer method causes the underlying ASR engine to start the verify-from-buffer operation.
	 * 
	 * @param id
	 *            Request ID.
	 * @param args
	 *            Properties
	 * @throws Exception
	 */
	public VerifierResult verifyFromBuffer(ID id, Map args) throws Exception {
		final String MN = "verifyFromBuffer";
		RAS.enter(id, CN, MN);
		enableCheck();
		VerifierResult result = new VerifierResult(200);
		result.setChannel(args);
		try {
			String sid = id.getSession();
            SivConnection conn = SivAdapterFactory.getConnection(sid);
			// No descriptor is built. args is used only for the channel header.
			conn.verifyFromBuffer(id);
			// create a worker thread to return the results
			EventThread evt = new EventThread(id);
			WorkManagerFactory.getInstance().scheduleWork(evt);
		} catch (SivStateException sse) {
			// session specified is bad or is in wrong state
			result.setCompletionCause(6);
		} catch (VerifierArgumentException vae) {
			result.setStatusCode(vae.getStatusCode());
			result.setHeaders(vae.getHeaders());
		} catch (Exception e) {
			RAS.exc(id, CN, MN, e);
			result.setStatusCode(407);
		}
		RAS.exit(id, CN, MN);
		return result;
	}

	/**
	 * Tell underlying ASR Engine to roll back the last utterance.
	 * 
	 * @param id
	 *            Request ID
	 * @param args
	 *            Parameters
	 * @throws Exception
	 */
	public VerifierResult verifyRollBack(ID id, Map args) throws Exception {
		final String MN = "verifyRollBack";
		RAS.enter(id, CN, MN);
		enableCheck();
		VerifierResult result = new VerifierResult(200);
		result.setChannel(args);
		try {
            SivConnection conn = SivAdapterFactory.getConnection(id.getSession());
			conn.verifyRollBack(id);
		} catch (SivStateException sse) {
			result.setStatusCode(402);
		} catch (Exception e) {
			RAS.exc(id, CN, MN, e);
			result.setStatusCode(407);
		}
		RAS.exit(id, CN, MN);
		return result;
	}

	/**
	 * Tell underlying ASR engine to start speech input timers.
	 * 
	 * @param id
	 *            Session ID.
	 * @param args
	 *            Command parameters.
	 * @throws Exception
	 */
	public VerifierResult startInputTimers(ID id, Map args) throws Exception {
		final String MN = "startInputTimers";
		RAS.enter(id, CN, MN);
		enableCheck();
		VerifierResult result = new VerifierResult(200);
		result.setChannel(args);
		try {
            SivConnection conn = SivAdapterFactory.getConnection(id.getSession());
			conn.startInputTimers(id);
		} catch (SivStateException sse) {
			// session specified is bad or is in wrong state
			result.setStatusCode(402);
		} catch (Exception e) {
			RAS.exc(id, CN, MN, e);
			result.setStatusCode(407);
		}
		RAS.exit(id, CN, MN);
		return result;
	}

	/**
	 * Tell underlying ASR Engine to clear the voice buffer.
	 * 
	 * @param id
	 *            Request ID
	 * @param args
	 *            Parameters
	 * @throws Exception
	 */
	public VerifierResult clearBuffer(ID id, Map args) throws Exception {
		final String MN = "clearBuffer";
		RAS.enter(id, CN, MN);
		enableCheck();
		VerifierResult result = new VerifierResult(200);
		result.setChannel(args);
		try {
			ClearBufferDescriptor desc = new ClearBufferDescriptor(args);
            SivConnection conn = SivAdapterFactory.getConnection(id.getSession());
			conn.clearBuffer(id, desc.hashtable());
		} catch (VerifierArgumentException vae) {
			result.setStatusCode(vae.getStatusCode());
			result.setHeaders(vae.getHeaders());
		} catch (SivStateException sse) {
			// session specified is bad or is in wrong state
			result.setStatusCode(402);
		} catch (Exception e) {
			RAS.exc(id, CN, MN, e);
			result.setStatusCode(407);
		}
		RAS.exit(id, CN, MN);
		return result;
	}

	/**
	 * Get any data which has been collected so far by the underlying ASR engine.
	 * 
	 * @param id
	 *            Request ID.
	 * @param args
	 *            Properties
	 * @throws Exception
	 */
	public VerifierResult getIntermediateResult(ID id, Map args) throws Exception {
		final String MN = "getIntermediateResult";
		RAS.enter(id, CN, MN);
		enableCheck();
		VerifierResult result = new VerifierResult(200);
		result.setChannel(args);
		try {
            SivConnection conn = SivAdapterFactory.getConnection(id.getSession());
			// retrieve data (if any)
			SivResult res = conn.getResult(id);
			if (res != null) {
				result.setData(res.getData());
			}
		} catch (SivStateException sse) {
			// session specified is bad or is in wrong state
			result.setStatusCode(402);
		} catch (Exception e) {
			RAS.exc(id, CN, MN, e);
			result.setStatusCode(407);
		}
		// The exit trace, which includes the result, is written only at trace level L2.
		if (RAS.isL2()) {
			RAS.exit(id, CN, MN, result);
		}
		return result;
	}
	
	/**
	 * Not implemented
	 * 
	 * @param id
	 *            Session ID
	 * @throws Exception
	 */
	public VerifierResult startBuffering(ID id) throws Exception {
		final String MN = "startBuffering";
		RAS.enter(id, CN, MN);
		// Returns 402 without calling enableCheck or any connection.
		VerifierResult result = new VerifierResult(402);
		// return results
		RAS.exit(id, CN, MN);
		return result;
	}

	/**
	 * Not implemented
	 * 
	 * @param id
	 *            Session ID
	 * @throws Exception
	 */
	public VerifierResult endBuffering(ID id) throws Exception {
		final String MN = "endBuffering";
		RAS.enter(id, CN, MN);
		VerifierResult result = new VerifierResult(402);
		// return results
		RAS.exit(id, CN, MN);
		return result;
	}

	/**
	 * Set the verifier state.
	 * 
	 * @param status 
	 */
	private static void setOverallState(int status) {
		// Writes take the class lock, which serialises concurrent init and destroy updates.
		synchronized (VerifierBase.class) {
			VERIFIER_STATE = status;
		}
	}

	/**
	 * Is the verifier enabled or not? Throw an exception if not.
	 * 
	 * @throws VerifierException
	 */
	private final void enableCheck() throws VerifierException {
		// The configuration is read on every call, so a change to the enabled flag affects
		// requests without reinitialising.
		if (!Config.getCfg().isVerifierEnabled()) { // not enabled so throw
			String emsg = "Verifier resource is not enabled";
			throw new VerifierException(emsg);
		}
	}

	/**
	 * This is the class name passed to every RAS trace call in this class.
	 */
	private static final String CN = "SpeakerVerifierBase";
}
