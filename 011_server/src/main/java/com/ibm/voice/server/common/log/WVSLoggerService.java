/*
 * Runs a background thread that takes byte blocks from a WVSDataService queue, splits each block
 * into length-prefixed packets, decodes each packet into a reused Message and hands it to a
 * per-component logger or tracer. The routing table is built once, at the start of run(), from the
 * ASR, TTS and WVS component lists, keyed by lower-case name. Levels of 4000 and above go to the
 * component's logger; lower levels go to its tracer after mapping to a jras level. ASRENGINE and
 * SYNTHENGINE debug messages may instead be routed by a sub-component name taken from the first
 * word of the body. Construct the service, then call start(); stop() only raises a flag that the
 * loop checks between blocks.
 */
package com.ibm.voice.server.common.log;

import com.ibm.voice.server.common.config.ConfigComponentService;
import com.ibm.voice.server.common.config.ConfigConstants;
import com.ibm.voice.server.common.config.ConfigFactory;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Logger service that decodes queued log packets and forwards each message
 * to the cclogger-style logger or tracer of its component.
 */
public class WVSLoggerService implements Runnable, LogConstants, ConfigConstants {
	/**
	 * cclogger levels, where a higher number is more severe. Anything below CCG_LEVEL_INFO is
	 * treated as trace output, and only these exact values are recognised by cclog2jras.
	 */
	private static final int CCG_LEVEL_FATAL = 7000;

	private static final int CCG_LEVEL_ERROR = 6000;

	private static final int CCG_LEVEL_WARN = 5000;

	private static final int CCG_LEVEL_INFO = 4000;

	private static final int CCG_LEVEL_DEBUG_MIN = 3000;

	private static final int CCG_LEVEL_DEBUG_MID = 2000;

	private static final int CCG_LEVEL_DEBUG_MAX = 1000;

	private Thread catcherLogger;

	/**
	 * Written by stop() and read by the run thread, so volatile makes the write visible; the loop
	 * tests it only between blocks.
	 */
	private volatile boolean reqStop = false;

	/**
	 * Maps lower-cased component or sub-component names to WVSLogData. run() creates it and sets
	 * it back to null when the loop ends, which is why writelog checks for null.
	 */
	private Hashtable logsenderlist = null;

	/**
	 * Milliseconds between a message's time stamp and now beyond which calcDelay tags the entry; 0
	 * or less turns the tag off.
	 */
	private int delay = 5000;

	protected final static String COMP = "LogTrace";

	private final static String CNAME = "WVSLoggerService";

	protected final static ITracer tracer = LogFactory.createTracer("IBM WVS",
			"IBM WVS " + COMP);

	protected final static ILogger logger = LogFactory.createTextLogger("IBM WVS",
			"IBM WVS " + COMP, COMP);

	private String ASR_LOG_NAME = "ASRENGINE";

	private String ASRCTRL_LOG_NAME = "ASRCTRL";

	private String TTS_LOG_NAME = "SYNTHENGINE";

	/**
	 * Static, so every constructor call overwrites it for all instances; writelog also uses it as
	 * the ceiling for a message body.
	 */
	private static int PACKET_BUF_LEN = 4096;

	/**
	 * Yields a suffix such as " [t=14:03:07:250 UTC]"; the quoted parts are literal text.
	 */
	private SimpleDateFormat timeFormat = null;

	private WVSDataService MessageData;

	/**
	 * Incremented only in run(), and only while level-3 tracing is on; drives the periodic
	 * queue-size report.
	 */
	private static int msgCounter = 0;

	/**
	 * Largest queue size seen since the last report from maxQueueSize.
	 */
	private static int nMaxMessageSize = 0;

	/* cclogger message */
	private static class Message {
		/**
		 * A cmd of 0 means the packet carries a 4-byte time that is compared against the current
		 * time modulo 100000 ms; any other value means an 8-byte time that is also printed as a
		 * suffix.
		 */
		int cmd; // Log/trace command code

		int level; // Msg/Trace level

		long msec; // time of msg

		String subcomponent;

		String component; // component for the msg

		String function; // function that issued msg

		StringBuffer message;

		String filename;

		/**
		 * When set, function and filename are not read and " (truncated)" is appended to the body.
		 */
		boolean truncated;

		/**
		 * run() creates a single Message, and writelog resets and refills it for every packet, so
		 * its contents are only valid for one call.
		 */
		Message() {
			message = new StringBuffer(PACKET_BUF_LEN);

			reset();
		}

		/**
		 * Clears every field but keeps the StringBuffer, so its capacity is reused from packet to
		 * packet.
		 */
		void reset() {
			cmd = 0;
			level = 0;
			msec = 0;
			truncated = false;
			function = "";
			filename = "";
			subcomponent = "";
			component = "";

			message.setLength(0);
		}
	}

	/**
	 * Reads the packet block size from configuration. A value outside 1024..10240 becomes 6144
	 * (e.g. 20000 gives 6144). If reading or parsing throws, the exception is logged and the
	 * previous static size stays, which is 4096 on first use.
	 */
	public WVSLoggerService(WVSDataService dataservice, boolean reqStop1) {
		final String MN = "<init>";
		try {
			ConfigComponentService config = null;
			config = ConfigFactory.getConfigComponent();

			Integer IPacketBlockSize = new Integer(config.get("com.ibm.voice.server.common.log.logservice-packetblocksize"));
			PACKET_BUF_LEN = IPacketBlockSize.intValue();

			IPacketBlockSize = null;

			if ((PACKET_BUF_LEN < (1024 * 1))
					|| (PACKET_BUF_LEN > (1024 * 10)))
				PACKET_BUF_LEN = (1024 * 6);
		} catch (Exception e) {
			logger.exception(null, 4L, CNAME, MN, e);
		}

		MessageData = dataservice;
		reqStop = reqStop1;

		timeFormat = new SimpleDateFormat("' [t='HH:mm:ss:SSS z']'");
	}

	/**
	 * Runs run() on a new thread. run() reads MessageData at once, so the data service must be
	 * supplied through the constructor beforehand.
	 */
	public void start() {
		final String MN = "start";

		catcherLogger = new Thread(this);
		try {
			catcherLogger.start();
		} catch (IllegalThreadStateException e) {
			logger.exception(null, 4L, CNAME, MN, e);
		}
	}

	/**
	 * The thread is neither interrupted nor joined: it finishes the block it is on and exits at
	 * the next loop test.
	 */
	public void stop() {
		reqStop = true;
		catcherLogger = null;
	}

	/**
	 * A block holds a sequence of packets. Each packet is a 4-byte big-endian length that counts
	 * its own four bytes, followed by length - 4 bytes of payload.
	 */
	public void run() {
		final String MN = "run";

		Message msg = new Message();
		ByteBuffer byteBufferBlock = null;

		// An offset into the destination arrays, not into the block. It stays 0; the relative get
		// calls advance the buffer's position instead.
		int nIndexSeqBegin = 0;
		int nMsgLength = 0;
		int nRemainingBufLen = PACKET_BUF_LEN;

		// Filled on this thread before the first packet is decoded, so writelog never sees a
		// partly built table.
		logsenderlist = new Hashtable();

		createLogSender();

		while (!reqStop) {
			byteBufferBlock = MessageData.removeData();

			nRemainingBufLen = PACKET_BUF_LEN;

			if (byteBufferBlock != null && (!byteBufferBlock.equals(""))) {
				do {
					try {
						byte[] byteSingleMsgLength = new byte[4];
						byteBufferBlock.get(byteSingleMsgLength,
								nIndexSeqBegin, 4);
						// Example: prefix bytes 00 00 00 2C give 44, so a 40-byte payload follows.
						nMsgLength = readInt(byteSingleMsgLength,
								nIndexSeqBegin);
						// Measured after the prefix has been consumed, so it counts this payload
						// plus any later packets.
						nRemainingBufLen = byteBufferBlock.remaining();

						// Sanity check
						if (nMsgLength - 4 > nRemainingBufLen)
							nMsgLength = 0;

						// The length prefix counts its own four bytes, so the payload is
						// nMsgLength - 4. A payload larger than what remains in the block was
						// already forced to 0, which ends the loop.
						if (nMsgLength > 0
								&& (nIndexSeqBegin + nMsgLength - 4 <= nRemainingBufLen)) {
							byte[] byteSingleMsg = new byte[nMsgLength
									- 4];
							byteBufferBlock.get(byteSingleMsg,
									nIndexSeqBegin,
									nMsgLength - 4);

							//below is for debugging log
							if (tracer.isLevel3()) {
								// Counted only at trace level 3, so the queue-size report every
								// 30000 packets appears only at that level.
								msgCounter++;

								// Check the max queue's number of element over loops
								this.maxQueueSize(msgCounter, 30000, tracer);
								
							}

							try {
								// The payload length is passed so writelog can reject string
								// lengths larger than the packet. An exception here drops only
								// this packet, because the buffer position has already moved past
								// it.
								writelog(byteSingleMsg, msg, nMsgLength
										- 4);
							} catch (Exception e) {
								logger.exception(null, 4L, CNAME, MN,
										e);
							}

							byteSingleMsg = null;
						}
						byteSingleMsgLength = null;
					} catch (Exception e) {
						logger.exception(null, 4L, CNAME, MN, e);
					}
				} while (nMsgLength > 0
						&& (nIndexSeqBegin + nMsgLength < nRemainingBufLen));
				// The loop above goes on while the last length was positive and smaller than the
				// bytes left after its prefix. For example, with 100 bytes left and a length of
				// 44, 60 bytes remain and another packet is read. Trailing bytes are discarded
				// with the block.
				byteBufferBlock = null;
			}
		}// end of the outmost while loop

		// Reached only after stop(). Clears the table, so any later lookup in writelog finds
		// nothing.
		msg.message = null;
		msg = null;

		// destroy the hashtable
		logsenderlist = null;

		timeFormat = null;
	}

	/**
	 * Registers one WVSLogData for each ASR, TTS and WVS component, plus the ASRENGINE and
	 * SYNTHENGINE entries, keyed in lower case to match the lower-cased component in writelog. The
	 * two flags vary: ASRCTRL and the WVS components get true, true; other ASR and TTS components
	 * get false, true; the two engine entries get true, false. A WVS name equal to an earlier ASR
	 * or TTS name replaces that entry, because puts with the same key overwrite.
	 */
	private void createLogSender() {
		WVSLogData wvslde = null;
		for (int i = 0; i < LogConstants.ASRcomplist.length; i++) {
			if (LogConstants.ASRcomplist[i]
					.equalsIgnoreCase(ASRCTRL_LOG_NAME))
				wvslde = new WVSLogData("IBM WVS ASR", "IBM WVS "
						+ LogConstants.ASRcomplist[i],
						LogConstants.ASRcomplist[i], true, true);
			else
				wvslde = new WVSLogData("IBM WVS ASR", "IBM WVS "
						+ LogConstants.ASRcomplist[i],
						LogConstants.ASRcomplist[i], false, true);
			if (wvslde != null)
				logsenderlist.put(LogConstants.ASRcomplist[i].toLowerCase(),
						wvslde);
			else
				tracer.trace(null, 8L, CNAME, "createLogSender",
						"cannot create ASR logger/tracer for "
								+ LogConstants.ASRcomplist[i]);
			wvslde = null;
		}

		wvslde = new WVSLogData("IBM WVS ASR", "IBM WVS " + ASR_LOG_NAME,
				ASR_LOG_NAME, true, false);
		if (wvslde != null)
			logsenderlist.put(ASR_LOG_NAME.toLowerCase(), wvslde);
		else
			tracer.trace(null, 8L, CNAME, "createLogSender",
					"cannot create logger for " + ASR_LOG_NAME);
		wvslde = null;

		for (int i = 0; i < LogConstants.TTScomplist.length; i++) {
			wvslde = new WVSLogData("IBM WVS TTS", "IBM WVS "
					+ LogConstants.TTScomplist[i], LogConstants.TTScomplist[i],
					false, true);
			if (wvslde != null)
				logsenderlist.put(LogConstants.TTScomplist[i].toLowerCase(),
						wvslde);
			else
				tracer.trace(null, 8L, CNAME, "createLogSender",
						"cannot create TTS logger/tracer for "
								+ LogConstants.TTScomplist[i]);
			wvslde = null;
		}

		wvslde = new WVSLogData("IBM WVS TTS", "IBM WVS " + TTS_LOG_NAME,
				TTS_LOG_NAME, true, false);
		if (wvslde != null)
			logsenderlist.put(TTS_LOG_NAME.toLowerCase(), wvslde);
		else
			tracer.trace(null, 8L, CNAME, "createLogSender",
					"cannot create logger for " + TTS_LOG_NAME);
		wvslde = null;

		for (int i = 0; i < LogConstants.WVScomplist.length; i++) {
			wvslde = new WVSLogData("IBM WVS", "IBM WVS "
					+ LogConstants.WVScomplist[i], LogConstants.WVScomplist[i],
					true, true);
			if (wvslde != null)
				logsenderlist
						.put(LogConstants.WVScomplist[i].toLowerCase(), wvslde);
			else
				tracer.trace(null, 8L, CNAME, "createLogSender",
						"cannot create WVS logger/tracer for "
								+ LogConstants.WVScomplist[i]);
			wvslde = null;
		}
	}

	/**
	 * Payload layout, integers big-endian: cmd(4), level(4), component length(4) and bytes, time
	 * (4 bytes if cmd is 0, else 8), body length(4) and UTF-8 bytes. If the body was not
	 * truncated, these follow: function length(4) and bytes; then, only if that length is
	 * positive, filename length(4) and bytes; then, if the filename is non-empty, the line
	 * number(4).
	 */
	private void writelog(byte[] buf, Message msg, int nMsgLength)
			throws UnsupportedEncodingException {
		int offset = 0;
		int strlen = 0;
		int numLine = 0;
		String strComponent = "";
		String strMsg = "";
		WVSLogData wvsld = null;

		// Needed because the Message is shared: a sub-component left over from the previous packet
		// would otherwise misroute this one.
		msg.reset();

		msg.cmd = readInt(buf, offset);
		offset += 4;

		msg.level = readInt(buf, offset);
		offset += 4;

		strlen = readInt(buf, offset);
		offset += 4;

		//Checking for the sanity of string length to avoid unneccesary copying
		if(strlen > nMsgLength)
		{	
			// The packet is dropped without any log entry.
			return;
		}
				
		// Decoded with the platform default charset, unlike the UTF-8 body, and lower-cased so it
		// matches the table keys.
		strComponent = new String(buf, offset, strlen).toLowerCase();
		msg.component = strComponent;
		strComponent = null;

		offset += strlen;

		if (msg.cmd == 0) {
			msg.msec = readInt(buf, offset);
			offset += 4;
		} else {
			msg.msec = readLong(buf, offset);
			offset += 8;
		}

		// get message
		strlen = readInt(buf, offset);
		offset += 4;

		// A body that would run past PACKET_BUF_LEN is cut 10 bytes short of that limit. For
		// example, with 4096, offset 40 and length 5000, 4046 bytes are kept.
		if (strlen > PACKET_BUF_LEN - offset) {
			if (tracer.isLevel1())
				tracer
						.trace(
								null,
								8L,
								CNAME,
								"readlog",
								"message truncated: original len = "
										+ strlen);
			strlen = PACKET_BUF_LEN - offset - 10;
			msg.truncated = true;
		}

		//Checking for the sanity of string length to avoid unneccesary copying
		if (strlen > nMsgLength) {
			return;
		}

		strMsg = new String(buf, offset, strlen, "UTF-8").trim();
		msg.message.append(strMsg);
		strMsg = null;

		offset += strlen;

		// if it's an ASR or TTS message and it's a debug level,
		// we need to get the sub-component name
		if (msg.level < CCG_LEVEL_INFO
				&& (msg.component.equalsIgnoreCase(ASR_LOG_NAME) || msg.component
						.equalsIgnoreCase(TTS_LOG_NAME))) {
			// The first word of the body, or null if the body has no space; it is used only if a
			// table entry by that name exists.
			msg.subcomponent = getSubCompName(msg);
		}

		// The function and filename fields are not read at all for a truncated body.
		if (msg.truncated) {
			msg.message.append(" (truncated)");
		} else {
			// function, then filename and line number

			strlen = readInt(buf, offset);
			offset += 4;

			//Checking for the sanity of string length to avoid unneccesary copying
			if (strlen > nMsgLength) {
				return;
			}

			if (strlen > 0) {
				String strFunction = new String(buf, offset, strlen);
				msg.function = strFunction;
				strFunction = null;
				offset += strlen;

				strlen = readInt(buf, offset);
				offset += 4;

				//Checking for the sanity of string length to avoid unneccesary copying
				if (strlen > nMsgLength) {
					return;
				}

				if (strlen > 0) {
					String strFilename = new String(buf, offset, strlen);
					msg.filename = strFilename;
					strFilename = null;
					offset += strlen;

					numLine = readInt(buf, offset);
					offset += 4;
					if (numLine > 0) {
						msg.filename = msg.filename + ":" + numLine;
					}
				}
			}
		}// end of else

		// Here I find the logger/tracer
		if (msg.subcomponent != null && (!msg.subcomponent.equals(""))
				&& logsenderlist != null) {
			// The sub-component is tried first, and the first word is stripped only on a match.
			// For example, the body "abc started" routed to entry "abc" becomes "started".
			Object tmp = logsenderlist.get(msg.subcomponent.toLowerCase());
			if (tmp != null) {
				wvsld = (WVSLogData) tmp;
				// after getting the logger/tracer, remove the sub-component
				// name
				if (wvsld != null)
					msg = removeSubCompName(msg);
			}
		}

		if (wvsld == null && logsenderlist != null) {
			// Falls back to the component, which is already lower case.
			Object tmp = logsenderlist.get(msg.component);
			if (tmp != null)
				wvsld = (WVSLogData) tmp;
		}

		if (wvsld == null) {
			// While stopping, an unroutable message is dropped without a report.
			if (!reqStop) {
				Object[] msgObj = { msg.component, msg.subcomponent,
						msg.message };
				logger.textMessage(null, 4L, CNAME, "readLog",
						"Can't find Logger: comp={0}, subcomp={1}, message={2}",
						msgObj);
				msgObj = null;
			}
		} else {
			if (msg.level >= CCG_LEVEL_INFO)
				logMessage(wvsld, msg);
			else
				traceMessage(wvsld, msg);
		}
	}

	private final int readInt(byte[] buffer, int offset) {
		// Big-endian; e.g. bytes 00 00 01 02 give 258.
		return (((buffer[offset + 0] & 0xff) << 24)
				| ((buffer[offset + 1] & 0xff) << 16)
				| ((buffer[offset + 2] & 0xff) << 8) | ((buffer[offset + 3] & 0xff) << 0));
	}

	private final long readLong(byte[] buffer, int offset) {
		// The low word is masked so its sign bit is not extended. Without the mask, a low word of
		// -1 would subtract 1 instead of adding 0xFFFFFFFF.
		return ((long) readInt(buffer, offset) << 32)
				+ (readInt(buffer, offset + 4) & 0xFFFFFFFFl);
	}

	// Send the message to jras logger
	private void logMessage(WVSLogData ld, Message msg) {
		// The level passed is the cclog2jras mapping. calcDelay runs first, so the delay note and
		// any time suffix reach the log text; no class or method name is passed.
		ILogger compLogger = null;

		if (ld != null && (compLogger = ld.getLogger()) != null) {
			if (msg != null)
				msg = calcDelay(msg);

			compLogger.textMessage(null, cclog2jras(msg.level), null, null,
					msg.message.toString());
		} else {
			if (!reqStop) {
				Object[] msgObj = { msg.component, msg.subcomponent,
						msg.message };
				logger.textMessage(null, 4L, CNAME, "logMessage",
						"Can't find logger: comp={0}, subcomp={1}, message={2}",
						msgObj);
				msgObj = null;
			}
		}
	}

	private void traceMessage(WVSLogData ld, Message msg) {
		// calcDelay runs only when the level is loggable, so discarded traces are never formatted.
		// The filename (with line) and the function go in the positions where this class's own
		// trace calls pass class and method names.
		long jrasLevel = cclog2jras(msg.level);
		ITracer compTracer = null;

		if (ld != null && (compTracer = ld.getTracer()) != null) {
			if (compTracer.isLoggable(jrasLevel)) {
				if (msg != null)
					msg = calcDelay(msg);

				compTracer.trace(null, jrasLevel, msg.filename,
						msg.function, msg.message.toString());
			}
		} else {
			if (tracer.isLevel1()) {
				tracer.trace(null, 8L, CNAME, "traceMessage",
						"trace sent from: comp=" + msg.component
								+ " subcompname = " + msg.subcomponent + " but"
								+ " no tracer is created. message = "
								+ msg.message);
			}
		}
	}

	private boolean isDelayed(Message msg) {
		// For cmd 0, both sides are reduced to a 100000 ms window. Example: now ending in 123456
		// gives 23456; a msec of 17000 is 6456 apart, which exceeds 5000, so the entry counts as
		// delayed.
		long lsec = System.currentTimeMillis();

		if (msg.cmd == 0)
			lsec = lsec % 100000L;

		if (lsec > msg.msec)
			return ((lsec - msg.msec) > delay);
		else
			return ((msg.msec - lsec) > delay);
	}

	/**
	 * Appends the delay note when it applies. For cmd other than 0, it then appends the formatted
	 * time to the same buffer via SimpleDateFormat.format(Date, StringBuffer, FieldPosition),
	 * which returns the buffer it was given.
	 */
	private Message calcDelay(Message msg) {
		Date msgDate = null;
		FieldPosition FieldPosition1 = null;

		if (delay > 0 && isDelayed(msg)) {
			msg.message.append(" (log entry delay > ").append(delay).append(
					"ms)");
		}

		msgDate = new Date(msg.msec);

		if ((msgDate != null && (!msgDate.equals("")))) {
			FieldPosition1 = new FieldPosition(msg.message.length());
			if ((FieldPosition1 != null) && (!FieldPosition1.equals(""))
					&& (msg.message != null)) {
				if (!msg.equals("")) {
					if (msg.cmd != 0)
						msg.message = timeFormat.format(msgDate, msg.message,
								FieldPosition1);
				}
			}
		}
		msgDate = null;
		FieldPosition1 = null;
		return msg;
	}

	private String getSubCompName(Message msg) {
		// Returns null for a body with no space, such as a single word, and the table lookup is
		// then skipped.
		int end = msg.message.indexOf(" ");

		if (end != -1) {
			return (msg.message.substring(0, end));
		}

		return null;
	}

	private Message removeSubCompName(Message msg) {
		// Deletes the first word together with the space after it.
		int end = msg.message.indexOf(" ");

		if (end != -1) {
			msg.message = msg.message.delete(0, end + 1);
		}

		return msg;
	}

	// Maps a cclog level to the jras level
	private final static long cclog2jras(int level) {
		// Only exact values match. An unlisted level such as 4500 is traced as invalid and maps to
		// 12.
		switch (level) {
		case CCG_LEVEL_INFO:
			return 1L;
		case CCG_LEVEL_WARN:
			return 2L;
		case CCG_LEVEL_ERROR:
		case CCG_LEVEL_FATAL:
			return 4L;
		case CCG_LEVEL_DEBUG_MIN:
			return 2048L;
		case CCG_LEVEL_DEBUG_MID:
			return 4096L;
		case CCG_LEVEL_DEBUG_MAX:
			return 8192L;
		default: {
			if (tracer.isLevel1()) {
				tracer.trace(null, 2048L, CNAME, "cclog2jras",
						"Invalid cclog level:" + level);
			}
		}
			return 12L;
		}
	}	
	
	// -- This method checks the max queue's number of element over some loops
	public void maxQueueSize(int msgNum, int loopNum, ITracer itracer) {		
		// Tracks the largest dataList size seen. When msgNum is a multiple of loopNum (e.g. 30000,
		// 60000 with loopNum 30000), it traces that maximum at level 8192 and starts over.
		int nMessageSize = 0;
		
		Vector list = MessageData.dataList;

		if (list != null) {
			
			// check the max element number of the Message Vector
			nMessageSize = MessageData.dataList.size();

			if(nMessageSize >= nMaxMessageSize){
				nMaxMessageSize = nMessageSize;
			}

			if (msgNum % loopNum == 0) {
				itracer.trace(null, 8192L, CNAME,
						"run", "The max queue element is "
								+ nMaxMessageSize);
				nMaxMessageSize = 0;

			}
				
		} else {
			// With no queue there is nothing to measure, so the running maximum restarts from 0.
			nMaxMessageSize = 0;

		}
	}
}
