/*
 * Holds process-wide state shared by all SessionManagerBase instances: the local host name and IP,
 * resolved once at class load, the RTP port range, the default codec, and two synchronized
 * counters that hand out session indexes and candidate RTP ports. init() overwrites the range and
 * codec from configuration. Any value that fails to load keeps its current setting and is logged
 * as a warning.
 */
package com.ibm.voice.server.sesmgr.impl;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.config.ConfigComponentService;
import com.ibm.voice.server.common.config.ConfigFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 *  Purpose: This class holds static variables that need to be 
 *           shared amongst multiple instances of SessionManagerBase
 */
public class SessionManagerStatic {
	private static final String CNAME = "SessionManagerStatic";

	public static int LOWEST_RTP_SERVER_PORT = 50000;
	public static int HIGHEST_RTP_SERVER_PORT = 60000;
	public static int ADJUST_PORTS_HIGHER = 8;

	private final static String DEFAULT_IP = "127.0.0.1";
	private static String HOST;
	private static String IP;
	static {
		try {
			HOST = InetAddress.getLocalHost().getHostName();
		} catch (java.net.UnknownHostException e) {
			HOST = "localhost";
		}
		try {
			IP = ConfigFactory.getConfigComponent().get("com.ibm.voice.server.sesmgr.localIP");
			if (IP == null || IP.equals("")) {
				IP = getDefaultIP();
			}
		} catch (Exception e) {
			IP = getDefaultIP();
			SessionManagerBase.logger.msg(
				null,
				2L,
				CNAME,
				"static block",
				"CWVSM0003W",
				"com.ibm.voice.server.sesmgr.localIP",
				String.valueOf(IP));
		} finally {
			// Runs whether or not the configuration lookup failed, so the resolved host and IP are
			// always traced at level 3.
			if (SessionManagerBase.tracer.isLevel3()) {
				StringBuilder sb = new StringBuilder(200);
				sb.append("Host = ").append(HOST);
				sb.append(" IP = ").append(IP);
				SessionManagerBase.tracer.trace(new ID(), 8192L, CNAME, "static block", sb.toString());
			}
		}
	}

	/**
	 * Util method to auto detect the default IP
	 */
	private static String getDefaultIP() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException ex) {
			return DEFAULT_IP;
		}
	}

	public static String CODEC = "G711ulaw";
	private static long NextAvailablesid = 0;
	private static int NextAvailableRTPServerPort = LOWEST_RTP_SERVER_PORT;

	public synchronized static long getNextAvailableSID() {
		// Post-increment, so the first call returns 0.
		return NextAvailablesid++;
	}

	public synchronized static int getNextAvailableRTPServerPort() {
		NextAvailableRTPServerPort += 2; //step by two so consecutive sessions do not share a port pair
		// Example: with the range 50000-60000 the first call returns 50002. Once the counter
		// passes 60000 it resets and returns 50000 itself, without the +2.
		if (NextAvailableRTPServerPort > HIGHEST_RTP_SERVER_PORT) {
			NextAvailableRTPServerPort = LOWEST_RTP_SERVER_PORT;
		}
		return NextAvailableRTPServerPort;
	}

	public synchronized static void increaseNextAvailableRTPServerPort() {
		// There is no bound check here; the next getNextAvailableRTPServerPort call wraps the
		// counter if it has overshot the highest port.
		NextAvailableRTPServerPort += ADJUST_PORTS_HIGHER;
	}

	public static String getlocalhostString() {
		return HOST;
	}

	public static String getlocalIPString() {
		return IP;
	}

	public static void init() {
		ConfigComponentService config = ConfigFactory.getConfigComponent();
		try {
			String lowestPort = config.get("com.ibm.voice.server.sesmgr.lowest-rtp-server-port");
			LOWEST_RTP_SERVER_PORT = Integer.parseInt(lowestPort);
			// The counter is reset only when the lowest port parses; a bad value leaves both the
			// counter and LOWEST_RTP_SERVER_PORT unchanged.
			synchronized (SessionManagerStatic.class) {
				NextAvailableRTPServerPort = LOWEST_RTP_SERVER_PORT;
			}

		} catch (Exception e) {
			SessionManagerBase.logger.msg(
				null,
				2L,
				CNAME,
				"init",
				"CWVSM0003W",
				"com.ibm.voice.server.sesmgr.lowest-rtp-server-port",
				String.valueOf(LOWEST_RTP_SERVER_PORT));
		}
		try {
			String highestport = config.get("com.ibm.voice.server.sesmgr.highest-rtp-server-port");
			HIGHEST_RTP_SERVER_PORT = Integer.parseInt(highestport);

		} catch (Exception e) {
			SessionManagerBase.logger.msg(
				null,
				2L,
				CNAME,
				"init",
				"CWVSM0003W",
				"com.ibm.voice.server.sesmgr.highest-rtp-server-port",
				String.valueOf(HIGHEST_RTP_SERVER_PORT));

		}
		try {
			String codec = config.get("com.ibm.voice.server.common.codec");
			if (codec == null) {
				// Throwing sends a missing codec through the same catch as other failures, so
				// CODEC keeps its value and the warning is logged.
				throw new IllegalStateException("com.ibm.voice.server.common.codec");
			}
			CODEC = codec;

		} catch (Exception e) {
			SessionManagerBase.logger.msg(null, 2L, CNAME, "init", "CWVSM0003W", "com.ibm.voice.server.common.codec", String.valueOf(CODEC));
		}
	}
}
