/*
 * Allocates and releases per-session media resources for recognition, synthesis and verification,
 * and builds the SDP answers sent back to the client. Each setup method picks a codec from the
 * client SDP or the configured default. When no session id is given, it creates one: a numbered id
 * plus a UDP socket bound to a port taken from SessionManagerStatic. It then records the client
 * address, port, codec and a role flag in the shared SDP table under that id. Recognizer and
 * synthesizer setups also ask the media converter to prepare the session. Each teardown clears its
 * own role flag, and it closes the socket and drops the table entry only once no other role on the
 * session is still active.
 */
package com.ibm.voice.server.sesmgr.impl;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.SDP;
import com.ibm.voice.server.common.Version;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.mc.MediaConverter;
import com.ibm.voice.server.mc.MediaConverterFactory;
import com.ibm.voice.server.rtspbridge.RTSPRequestValidationException;
import com.ibm.voice.server.sesmgr.SessionManager;
import com.ibm.voice.server.sesmgr.SessionManagerException;
import com.ibm.voice.server.synth.ttsregistry.TTSRegistry22KHzVoiceInstallationFix;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * FUNCTION:	Processes the incoming setup and teardown requests and allocates
 *				the resources (media converter setup, RTP port) needed to serve these connections.
 */
public class SessionManagerBase implements SessionManager {

	public static final String GROUP_NAME = "IBM WVS";
	public static final String SHORT_NAME = "SesMgr";
	public static final String COMP_NAME = GROUP_NAME + ' ' + SHORT_NAME;

	private static final String CNAME  = "SessionManagerBase";
	
    /**
     * These are public because SessionManagerStatic also logs and traces under this component's
     * names.
     */
    public static final ITracer tracer = LogFactory.createTracer(GROUP_NAME, COMP_NAME);
    public static final ILogger logger = LogFactory.createLogger(GROUP_NAME, COMP_NAME, SHORT_NAME);

	/**
	 * One ID per instance. Each setup and teardown method resets it to the current session id,
	 * getCodec resets it as well, and it is passed to every trace and log call.
	 */
	private ID id = new ID();

	/**
	 * Used as the s= session-name line in every SDP this class builds.
	 */
	private static final String PROD_NAME = Version.RELEASE + '.' + Version.BUILD;

	

	/**
	 * Returns the session id (new or given), the local RTP server port and an answer SDP. The
	 * codec is chosen before any session or socket is created.
	 */
	public SetupResData setupRecognizer(String sid, String rtpClientPort, String RTPClientIP, byte[] sdp)
		throws SessionManagerException, Exception {
			id.setSession(sid);
			if (tracer.isLevel2()) {
				tracer.entry(id, CNAME, "setupRecognizer");
			}
			String codec = getCodec(sdp, sid);
			// Remembers whether this call created the session, so the failure path below
			// dismantles only a session it made itself; a caller-supplied session keeps its socket
			// and table entry.
			boolean newSid = (sid == null);
			// When sid is null, newSession allocates an id and a bound socket, and the new id is
			// assigned to sid inside the condition.
			if ((sid == null) && ((sid = newSession()) == null)) {
				throw new SessionManagerException("Error creating newSession");
			}

			SetupResData resData = new SetupResData();
			Hashtable thissdp = SDP.get(sid);

			// The teardown methods read this flag to decide whether the session may be removed.
			thissdp.put("reco-active", "true");
			// A null or empty client address, port or codec leaves any earlier value in the table
			// untouched, so a second setup on the same session keeps the first values.
			if ((RTPClientIP != null) && (!RTPClientIP.equals(""))) {
				thissdp.put("rtp-client-ip", RTPClientIP);
			}
			if ((rtpClientPort != null) && (!rtpClientPort.equals(""))) {
				thissdp.put("rtp-client-port", rtpClientPort);
			}
			if ((codec != null) && (!codec.equals(""))) {
				thissdp.put("input-codec", codec);
			}

			try {
				MediaConverter mediaconverter = MediaConverterFactory.getInstance();
				mediaconverter.setupRecognizer(sid);
			} catch (Exception e) {
				// Closing the socket before removing the entry frees its RTP port for later
				// sessions.
				if (newSid) {
					DatagramSocket ds = (DatagramSocket) thissdp.get("rtp-server-dgs");
					if (ds != null) {
						ds.close();
					}
					SDP.removeSession(sid);
				}
				// Only the message is carried over; the original exception type and stack trace
				// are not kept.
				throw new SessionManagerException(e.getMessage());
			}
			resData.sid = sid;

			// newSession stored this socket; its bound local port is the server RTP port reported
			// to the client and placed in the m= line.
			DatagramSocket s = (DatagramSocket) thissdp.get("rtp-server-dgs");
			resData.RTPServerPort = String.valueOf(s.getLocalPort());
			resData.SDP = buildSDP(RTPClientIP, resData.RTPServerPort, codec);

			if (tracer.isLevel2()) {
				tracer.exit(id, CNAME, "setupRecognizer", resData);
			}
			return resData;
	}

	/**
	 * Same flow as setupRecognizer, but it first checks whether 22 kHz voices are loaded and may
	 * reject the request before any session exists.
	 */
	public SetupResData setupSynthesizer(String sid, String rtpClientPort, String RTPClientIP, byte[] sdp)
		throws SessionManagerException, RTSPRequestValidationException, Exception {
			id.setSession(sid);

			if (tracer.isLevel2()) {
				tracer.entry(id, CNAME, "setupSynthesizer");
			}
			
            boolean is22KhzLoaded = false;
            try {
                // If the mode cannot be detected, the error is traced and the server is treated as
                // not in 22 kHz mode, so setup continues.
                is22KhzLoaded = TTSRegistry22KHzVoiceInstallationFix.is22KHzMode();
            } catch (Exception e) {
                if (tracer.isLevel1()) {
                    tracer.trace(id, 2048L, CNAME, "setupSynthesizer", "IOException while detecting 22Khz mode", e);
                }
                is22KhzLoaded = false;
            }
			if (tracer.isLevel3()) {
				tracer.trace(
					id,
					8192L,
					CNAME,
					"setupSynthesizer",
					"is22KhzLoade is " + is22KhzLoaded);
			}

			// clientAccepts22KHz returns true only for a null SDP, so in 22 kHz mode any request
			// that carries an SDP is rejected with status 415.
			if (is22KhzLoaded && (!clientAccepts22KHz(sdp))) {
				throw new RTSPRequestValidationException("Invalid media type: 22 Khz expected", 415);
			}

			String codec = getCodec(sdp, sid);
			boolean newSid = (sid == null);
			if ((sid == null) && ((sid = newSession()) == null)) {
				throw new SessionManagerException("Error creating newSession");
			}
			Hashtable thissdp = SDP.get(sid);
			thissdp.put("synth-active", "true");
			if ((RTPClientIP != null) && (!RTPClientIP.equals(""))) {
				thissdp.put("rtp-client-ip", RTPClientIP);
			}
			if ((rtpClientPort != null) && (!rtpClientPort.equals(""))) {
				thissdp.put("rtp-client-port", rtpClientPort);
			}
			if ((codec != null) && (!codec.equals(""))) {
				// The synthesizer stores output-codec while recognizer and verifier store
				// input-codec, so both directions can be recorded on one session.
				thissdp.put("output-codec", codec);
			}

			try {
				MediaConverter mediaconverter = MediaConverterFactory.getInstance();
				mediaconverter.setupSynthesizer(sid);
			} catch (Exception e) {
				if (newSid) {
					DatagramSocket ds = (DatagramSocket) thissdp.get("rtp-server-dgs");
					if (ds != null) {
						ds.close();
					}
					SDP.removeSession(sid);
				}
				throw new SessionManagerException(e.getMessage());
			}

			SetupResData resData = new SetupResData();
			resData.sid = sid;

			DatagramSocket s = (DatagramSocket) thissdp.get("rtp-server-dgs");
			resData.RTPServerPort = String.valueOf(s.getLocalPort());
			resData.SDP = buildSDP(RTPClientIP, resData.RTPServerPort, codec);

			if (tracer.isLevel2()) {
				tracer.exit(id, CNAME, "setupSynthesizer", resData);
			}
			return resData;
	}

	/**
	 * Does the same table bookkeeping as setupRecognizer under verifier-active and returns port
	 * and SDP the same way. It makes no media converter call, and it traces entry regardless of
	 * trace level.
	 */
	public SetupResData setupVerifier(String sid, String rtpClientPort, String rtpClientIP, byte[] sdp)
		throws SessionManagerException, Exception {
			final String MN = "setupVerifier";
			id.setSession(sid);
			tracer.entry(id, CNAME, MN);
			String codec = getCodec(sdp, sid);
			if ((sid == null) && ((sid = newSession()) == null)) {
				throw new SessionManagerException("Error creating newSession");
			}

			SetupResData resData = new SetupResData();
			Hashtable thissdp = SDP.get(sid);

			thissdp.put("verifier-active", "true");
			if ((rtpClientIP != null) && (!rtpClientIP.equals(""))) {
				thissdp.put("rtp-client-ip", rtpClientIP);
			}
			if ((rtpClientPort != null) && (!rtpClientPort.equals(""))) {
				thissdp.put("rtp-client-port", rtpClientPort);
			}
			if ((codec != null) && (!codec.equals(""))) {
				thissdp.put("input-codec", codec);
			}

			resData.sid = sid;
			DatagramSocket s = (DatagramSocket) thissdp.get("rtp-server-dgs");
			resData.RTPServerPort = String.valueOf(s.getLocalPort());
			resData.SDP = buildSDP(rtpClientIP, resData.RTPServerPort, codec);

			if (tracer.isLevel2()) {
				tracer.exit(id, CNAME, MN, resData);
			}

			return resData;
	}

	/**
	 * The converter teardown runs first. The finally block updates the table even when that call
	 * throws, and the converter error then reaches the caller as a SessionManagerException.
	 */
	public void tearDownSynthesizer(String sid) throws SessionManagerException, Exception {
		id.setSession(sid);
		if (tracer.isLevel2()) {
			tracer.entry(id, CNAME, "tearDownSynthesizer");
		}

		if (sid == null) {
			throw new SessionManagerException("Error: Input parameter is null!");
		}

		try {
			MediaConverter mediaconverter = MediaConverterFactory.getInstance();
			mediaconverter.tearDownSynthesizer(sid);
		} catch (Exception e) {
			throw new SessionManagerException(e.getMessage());
		} finally {
			Hashtable thissdp = SDP.get(sid);
			if (thissdp != null) {
				// The flag is stored as "false" rather than removed. The other teardowns treat
				// both a missing flag and a value starting with "false" as inactive.
				thissdp.put("synth-active", "false");

				//try removing the SDP if the ASR is also not active
				String recoActive = (String) thissdp.get("reco-active");
				String verifierActive = (String) thissdp.get("verifier-active");
				// Example: a session set up for recognition and synthesis keeps its socket after
				// tearDownSynthesizer, because reco-active is still "true"; the later
				// tearDownRecognizer sees synth-active "false" and removes the session.
				if ((recoActive == null || recoActive.startsWith("false"))
					&& (verifierActive == null || verifierActive.startsWith("false"))) {
					if (tracer.isLevel3()) {
						tracer.trace(id, 8192L, CNAME, "tearDownSynthesizer", "recoActive not true, removing SDP");
					}
					// Closing the socket releases its RTP port for later getDatagramSocket calls.
					DatagramSocket s = (DatagramSocket) SDP.get(sid).get("rtp-server-dgs");
					if (s != null) {
						s.close();
					}
					SDP.removeSession(sid);
				} else {
					if (tracer.isLevel3()) {
						tracer.trace(
							id,
							8192L,
							CNAME,
							"tearDownSynthesizer",
							"recoActive is true, NOT removing SDP");
					}
				}
			} else {
				if (tracer.isLevel3()) {
					tracer.trace(id, 8192L, CNAME, "tearDownSynthesizer", "SDP has already been removed");
				}
			}
		}
		if (tracer.isLevel2()) {
			tracer.exit(id, CNAME, "tearDownSynthesizer");
		}
	}

	/**
	 * Mirror of tearDownSynthesizer for the recognizer role: it clears reco-active and removes the
	 * session only when the synthesizer and verifier roles are inactive.
	 */
	public void tearDownRecognizer(String sid) throws SessionManagerException, Exception {
		id.setSession(sid);
		if (tracer.isLevel2()) {
			tracer.entry(id, CNAME, "tearDownRecognizer");
		}

		if (sid == null) {
			throw new SessionManagerException("Error: Input parameter is null!");
		}

		try {
			MediaConverter mediaconverter = MediaConverterFactory.getInstance();
			mediaconverter.tearDownRecognizer(sid);
		} catch (Exception e) {
			throw new SessionManagerException(e.getMessage());
		} finally {
			Hashtable thissdp = SDP.get(sid);
			if (thissdp != null) {
				thissdp.put("reco-active", "false");

				//try removing the SDP if the TTS is also not active
				String synthActive = (String) thissdp.get("synth-active");
				String verifierActive = (String) thissdp.get("verifier-active");
				if ((synthActive == null || synthActive.startsWith("false"))
					&& (verifierActive == null || verifierActive.startsWith("false"))) {
					if (tracer.isLevel3()) {
						tracer.trace(id, 8192L, CNAME, "tearDownRecognizer", "synthActive not true, removing SDP");
					}
					DatagramSocket s = (DatagramSocket) SDP.get(sid).get("rtp-server-dgs");
					if (s != null) {
						s.close();
					}
					SDP.removeSession(sid);
				} else {
					if (tracer.isLevel3()) {
						tracer.trace(
							id,
							8192L,
							CNAME,
							"tearDownRecognizer",
							"synthActive is true, NOT removing SDP");
					}
				}
			} else {
				if (tracer.isLevel3()) {
					tracer.trace(id, 8192L, CNAME, "tearDownRecognizer", "SDP has already been removed");
				}
			}
		}
		if (tracer.isLevel2()) {
			tracer.exit(id, CNAME, "tearDownRecognizer");
		}
	}

	/**
	 * Bookkeeping only, with no media converter call. An unknown or already removed session is
	 * just traced.
	 */
	public void tearDownVerifier(String sid) throws SessionManagerException, Exception {
		final String MN = "tearDownVerifier";
		id.setSession(sid);
		tracer.entry(id, CNAME, MN);

		if (sid == null) {
			throw new SessionManagerException("Error: Input parameter is null!");
		}

		Hashtable thissdp = SDP.get(sid);
		if (thissdp != null) {
			thissdp.put("verifier-active", "false".intern());

			//try removing the SDP if neither TTS nor ASR is still active
			String synthActive = (String) thissdp.get("synth-active");
			String recoActive = (String) thissdp.get("reco-active");
			if ((synthActive == null || synthActive.startsWith("false")) && (recoActive == null || recoActive.startsWith("false"))) {
				if (tracer.isLevel3()) {
					tracer.trace(id, 8192L, CNAME, MN, "synthActive && recoActive not true, removing SDP");
				}
				DatagramSocket s = (DatagramSocket) SDP.get(sid).get("rtp-server-dgs");
				if (s != null) {
					s.close();
				}
				SDP.removeSession(sid);
			} else {
				if (tracer.isLevel3()) {
					tracer.trace(id, 8192L, CNAME, MN, "synthActive || recogActive is true, NOT removing SDP");
				}
			}
		} else {
			if (tracer.isLevel3()) {
				tracer.trace(id, 8192L, CNAME, MN, "SDP has already been removed");
			}
		}
		tracer.exit(id, CNAME, MN);
	}

	//try if the conversion is needed for the client or not(in case of 22khz)
	private boolean clientAccepts22KHz(byte[] sdp) {
		if (sdp == null) {
			//no sdp is passed, so the client is assumed to accept the output
			return true;
		} else {
			//the sdp is not inspected for a 22khz rate
			return false;
		}
	}

	/**
	 *	Reads the mediadescription and sets the codec for synthesizer and recognizer
	 * to be used at the setup time.
	 * If sdp is null, the method returns the codec from the configuration.
	 */
	private String getCodec(byte[] sdp, String sid) {
		id.setSession(sid);
		String codec = SessionManagerStatic.CODEC;  //default value specified in the config properties
		if (sdp == null) {
			if (tracer.isLevel3()) {
				tracer.trace(
					id,
					8192L,
					CNAME,
					"setCodec",
					"Null sdp from MRCP Client, using default config param",
					codec);
			}
			return codec;
		}

		//creating a SessionDes from the sdp bytes
		SessionDescription sessionDes = SessionDescription.create(sdp);

		// Only the first media description is read. A value taken from it at position 3 is handed
		// to getDefaultMediaFormat, which picks the single format matched below.
		ArrayList mediaDescriptions = sessionDes.getMediaDescriptions();
		//list contains multiple arrays of strings. Need to look at only first item in the list. 
		String[] mediaDescription = (String[]) (String[]) mediaDescriptions.get(0);
		String fmt_list = sessionDes.getMediaDescriptionValue(mediaDescription[0], 3);
		String defaultMediaFormat = sessionDes.getDefaultMediaFormat(fmt_list);
		//match
		if (defaultMediaFormat.equals("0")) {
			codec = "G711ulaw";
		} else if (defaultMediaFormat.equals("8")) {
			codec = "G711alaw";
		} else if (defaultMediaFormat.equals("97")) {
			codec = "linear";
		}
		//else, it is same as the default..

		if (tracer.isLevel3()) {
			tracer.trace(id, 8192L, CNAME, "setCodec", "Setting codec to ", codec);
		}

		return codec;
	} //end of getCodec..

	/**
	 * Allocates no session and no socket, so sid and RTPServerPort in the result stay null.
	 */
	public SetupResData describe(String RTPClientIP) throws SessionManagerException, Exception {
		//TODO check which codecs (linear, alaw, ulaw are supported/configured)
		//return the result accordingly. 

		SetupResData resData = new SetupResData();
		//construct the sdp string
		resData.SDP = buildDescribeSDP(RTPClientIP);
		return resData;
	}

	/**
	 * Builds an id such as index 0 followed by ".IBM." and the local IP string. The table entry is
	 * stored only after a socket is bound, so a SocketException leaves no entry behind.
	 */
	private String newSession() throws SocketException {
		String sid = null;

		long sidindex = SessionManagerStatic.getNextAvailableSID();

		sid = String.valueOf(sidindex) + ".IBM.".intern() + SessionManagerStatic.getlocalIPString();

		Hashtable t = new Hashtable();
		t.put("rtp-server-dgs", getDatagramSocket());
		SDP.put(sid, t);
		return sid;
	}

	/**
	 * Only g711alaw (case-insensitive) is advertised as pcma with payload 8. Every other codec,
	 * including linear, is advertised as pcmu with payload 0.
	 */
	private byte[] buildSDP(String RTPClientIP, String newRTPServerPort, String codec) {
		String codecName = null;
		String codecPayload = null;
		if (codec.equalsIgnoreCase("g711alaw")) {
			codecName = "pcma";
			codecPayload = "8";
		} else {
			codecName = "pcmu";
			codecPayload = "0";
		}

		StringBuffer sdpString = new StringBuffer();
		// The o= line uses the client address and the current time in milliseconds, and c= gives
		// the local IP. The m= line offers the server port with the chosen payload plus payload
		// 101 for telephone events 0-15. The last line has no trailing CRLF.
		sdpString.append(
			"v=0\r\n"
				+ "o=IBM "
				+ String.valueOf(System.currentTimeMillis())
				+ " 0 "
				+ "IN IP4 "
				+ RTPClientIP
				+ "\r\n"
				+ "s="
				+ PROD_NAME
				+ "\r\n"
				+ "c=IN IP4 "
				+ SessionManagerStatic.getlocalIPString()
				+ "\r\n"
				+ "t=0 0\r\n"
				+ "m=audio "
				+ newRTPServerPort
				+ " RTP/AVP "
				+ codecPayload
				+ " 101\r\n"
				+ "a=rtpmap:"
				+ codecPayload
				+ " "
				+ codecName
				+ "/8000\r\n"
				+ "a=rtpmap:101 telephone-event/8000\r\n"
				+ "a=fmtp:101 0-15");

		// getBytes uses the platform default charset.
		byte[] sdp = sdpString.toString().getBytes();
		return sdp;
	}

	//does not set the servers port, uses 101 for events. 
	private byte[] buildDescribeSDP(String RTPClientIP) {
		// Unlike buildSDP, the m= line has port 0 and offers both PCMU (0) and PCMA (8) alongside
		// event payload 101.
		StringBuffer sdpString = new StringBuffer();
		sdpString.append(
			"v=0\r\n"
				+ "o=IBM "
				+ String.valueOf(System.currentTimeMillis())
				+ " 0 "
				+ "IN IP4 "
				+ RTPClientIP
				+ "\r\n"
				+ "s="
				+ PROD_NAME
				+ "\r\n"
				+ "c=IN IP4 "
				+ SessionManagerStatic.getlocalIPString()
				+ "\r\n"
				+ "t=0 0\r\n"
				+ "m=audio 0 RTP/AVP 0 8 101\r\n"
				+ "a=rtpmap:0 PCMU/8000\r\n"
				+ "a=rtpmap:8 PCMA/8000\r\n"
				+ "a=rtpmap:101 telephone-event/8000\r\n"
				+ "a=fmtp:101 0-15");

		byte[] sdp = sdpString.toString().getBytes();
		return sdp;
	}

	public String bytetoString(byte[] value) {
		StringBuffer name_buf = new StringBuffer();
		for (int i = 0; i < value.length; i++) {
			name_buf.append((char) value[i]);
		}
		String name_str = name_buf.toString();
		return name_str;
	}

	/**
	 * Resets the 22 kHz detection flag before loading the port range and codec, so the next
	 * synthesizer setup detects the mode afresh.
	 */
	public static void init() {
		//invoke the hack initalization
		TTSRegistry22KHzVoiceInstallationFix.reset22KhzFlag();
		SessionManagerStatic.init();
	}

	/**
	 * Returns the first socket that binds within 100 attempts, or logs CWVSM0004E and throws.
	 */
	private DatagramSocket getDatagramSocket() throws SocketException {
		//try max 100 attempts to create a socket. If failed to create a socket
		//will not retry. Throw a SocketException.
		final int RETRIES = 100;

		DatagramSocket s = null;
		int port = 0;
		int saveLastPort = 0;
		for (int i = 0; i < RETRIES; i++) {
			port = SessionManagerStatic.getNextAvailableRTPServerPort();
			try {
				s = new DatagramSocket(port);
			} catch (SocketException e) {
				// Skipping ahead by 8 means the next attempt is 10 ports higher. For example, if
				// 50002 is refused the counter becomes 50010 and the next call returns 50012.
				SessionManagerStatic.increaseNextAvailableRTPServerPort();
				saveLastPort = port;
				continue;
			}
			break; //s creation was OK, break out of for loop
		}

		// s stays null only if all 100 attempts failed. saveLastPort then holds the last refused
		// port for the log message.
		if (s == null) {
			logger.msg(id, 4L, CNAME, "run", "CWVSM0004E", new Integer(RETRIES), String.valueOf(saveLastPort));

			throw new SocketException("CWVSM0004E");
		}
		return s;
	}
}
