/*
 * Receives log and trace records as UDP datagrams, decodes each one from a big-endian binary
 * layout and forwards it to a per-component logger or tracer. start() spawns a thread that runs
 * run(). run() first fills logsenderlist through createLogSender(), then opens the socket and
 * passes each packet to readlog(). readlog() decodes the packet into one reused Message and picks
 * a WVSLogData by subcomponent or component name. Records at INFO level or above go to
 * logMessage(), lower ones go to traceMessage(), and both translate levels with cclog2jras().
 * stop() sets reqStop and closes the socket, which unblocks the receive loop.
 */
package com.ibm.voice.server.common.log;

import com.ibm.voice.server.common.config.ConfigComponentService;
import com.ibm.voice.server.common.config.ConfigConstants;
import com.ibm.voice.server.common.config.ConfigFactory;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class WVSLogService implements java.lang.Runnable, LogConstants, 
				ConfigConstants  {

	/**
	 * Incoming severity codes. readlog() sends INFO and higher to the logger and everything below
	 * INFO to the tracer.
	 */
	private static final int 
		CCG_LEVEL_FATAL  = 7000,
		CCG_LEVEL_ERROR  = 6000,
		CCG_LEVEL_WARN   = 5000,
		CCG_LEVEL_INFO   = 4000,
		CCG_LEVEL_DEBUG_MIN = 3000,
		CCG_LEVEL_DEBUG_MID = 2000,
		CCG_LEVEL_DEBUG_MAX = 1000;

	/**
	 * size of incoming buffer
	 */
	private static int PACKET_BUF_LEN = 3072;

	/**
	 * the size of the buffer queue in the socket in bytes, default is 1M
	 */
	private int recvBufSize = 1024 * 1024; 
	/**
	 * listening port for the messages transport, default 0, which causes auto port assign
	 */
	private int port = 0; // default
	/**
	 * the wvslogservice event processing delay to generate warning message,default 5000 ms	
	 */
	private int delay = 5000; //default
	/**
	 * Thread that executes run(), created by start().
	 */
	private Thread catcher;
	/**
	 * the thread stop flag
	 */
	private boolean reqStop = false;

	/**
	 * Maps lower-cased component names to WVSLogData. run() builds it on the catcher thread before
	 * the socket opens, and only that thread reads it.
	 */
	private Hashtable logsenderlist = null;


	/**
	 * Logger component name.
	 */
	protected static final String COMP = "LogTrace";
	/**
	 * This class name.
	 */
	private static final String CNAME = "WVSLogService";
	/**
	 * The tracer for this class.
	 */  
	protected static final ITracer tracer =
		LogFactory.createTracer("IBM WVS", "IBM WVS " + COMP);
	/**
	 * The text message logger for this class.
	 */
	protected static final ILogger logger =
		LogFactory.createTextLogger("IBM WVS", "IBM WVS " + COMP, COMP);

	/**
	 * Container names. When a record from ASRENGINE or SYNTHENGINE is below INFO, the first word
	 * of its text names the subcomponent that should receive it.
	 */
	private String ASR_LOG_NAME = "ASRENGINE";
	private String ASRCTRL_LOG_NAME = "ASRCTRL"; 
	private String TTS_LOG_NAME = "SYNTHENGINE";

	/**
	 * Closed by stop() so that a receive() blocked on the catcher thread throws and the loop ends.
	 */
	private DatagramSocket sock = null;

	/**
	 * Reads port, socket buffer size and maximum delay from configuration, in that order. If one
	 * value fails to parse, the values already read are kept and the rest keep their defaults. For
	 * example, if the port parses but the buffer size does not, the port is set while recvBufSize
	 * and delay stay at 1M and 5000.
	 */
	public WVSLogService()
	{
		final String MN = "<init>";
		try{
			ConfigComponentService config = ConfigFactory.getConfigComponent();
			port  = (new Integer(config.get("com.ibm.voice.server.common.log.logservice-udpport"))).intValue();
			recvBufSize  = (new Integer(config.get("com.ibm.voice.server.common.log.logservice-socketbuffersize"))).intValue();
			delay  = (new Integer(config.get("com.ibm.voice.server.common.log.maxlogdelay"))).intValue();
			if(tracer.isLevel2()) {
				tracer.trace( null, 
							  4L, 
							  CNAME, 
							  MN,
							  "WAS Log Catcher constructor: port=" + port + 	
							  " buffersize(K)=" +recvBufSize/1024 + " delay(msec)=" + delay);
			}
		} catch( Exception e) {
			logger.exception( null, 
							  4L, 
							  CNAME, 
							  MN,
							  e);
		}
	}
	/**
	 * Start the WVSLogService
	 */
	public void start()
	{
		catcher = new Thread(this);
		catcher.start();		
	}
	/**
	 * Ask the logservice thread, to stop
	 */	
	public void stop()
	{
		// The flag is set before the close, so the exception that close() raises inside run() is
		// treated as a normal shutdown and is not logged.
		reqStop = true;
		if( sock != null)
			sock.close();
	}
	public void run()
	{
		final String MN = "run";
		byte[] inbuf = new byte[PACKET_BUF_LEN];
		DatagramPacket ipkt = new DatagramPacket(inbuf,PACKET_BUF_LEN);
		Message msg = new Message();
		
		logsenderlist = new Hashtable();
		// The routing table is built before the socket opens, so the first packet that arrives
		// already has routes.
		createLogSender();
		
		try{
			sock = new DatagramSocket(port);
			changeRcvBufferSz(sock);
			while ( ! reqStop )
			{
				sock.receive(ipkt);				
				// Bad length fields make new String or readInt index past the buffer. Only that
				// packet is dropped, and the loop keeps running.
				try {
					readlog(inbuf,msg);
				} catch (IndexOutOfBoundsException e) {
					if ( tracer.isLevel1( ) )
						tracer.trace( null, 8L,
							  CNAME, MN, "malformed log message discarded: " + e);
				}
				
			}
		} catch(Exception e) {
			// Once stop() has been called, the exception comes from the closed socket and is
			// expected. Otherwise it is a real failure, such as the port being in use.
			if( !reqStop) { //cannot open the socket
				logger.exception( null, 
					4L, CNAME, MN, e);
			}
		} finally {
			// Marks the service as stopped on every exit path, including a failure to open the
			// socket.
			reqStop = true;
			if( sock != null)
			{
				try{ sock.close();}
				catch (Exception e)
				{}
				sock = null;
			}
		}
	}
	/**
	 * Change the receiving buffer for the DatagramSocket
	 * @param dsock DatagramSocket
	 * @throws SocketException
	 */
	private void changeRcvBufferSz(DatagramSocket dsock) throws SocketException{
		// Only ever enlarges the OS receive buffer. The size is read back after setting it because
		// the system may grant less than the requested recvBufSize.
		final String MN = "changeRcvBufferSz";
		int size = dsock.getReceiveBufferSize();		
		if(tracer.isLevel2()) {
			tracer.trace( null, 
							  4L, 
							  CNAME, 
							  MN,
							  "DatagramSocket default buffer size(K): " + size/1024);
			}
		if( size < recvBufSize ) {
			dsock.setReceiveBufferSize(recvBufSize);	
			size = dsock.getReceiveBufferSize();
			if(tracer.isLevel2()) {
				tracer.trace( null, 
								  4L, 
								  CNAME, 
								  MN,
								  "DatagramSocket buffer new size(K): " + size/1024);
				}			
		}		
	}
	/**
	 * Creates one WVSLogData per component in the ASR, TTS and WVS lists, plus one for each
	 * container name. Keys are lower-cased to match readlog(), which lower-cases the component it
	 * reads. If a name appears twice, the later entry replaces the earlier one.
	 */
	private void createLogSender()
	{
		WVSLogData wvslde = null;
		for( int i = 0; i < LogConstants.ASRcomplist.length; i++)
		{	
			//only the ASR control component ("ASRCTRL") is created with the first flag set to true
			if(LogConstants.ASRcomplist[i].equalsIgnoreCase(ASRCTRL_LOG_NAME))
				wvslde = new WVSLogData("IBM WVS ASR", "IBM WVS " + LogConstants.ASRcomplist[i], LogConstants.ASRcomplist[i], true, true);	
			else
				wvslde = new WVSLogData("IBM WVS ASR", "IBM WVS " + LogConstants.ASRcomplist[i],LogConstants.ASRcomplist[i],false, true);	
			if( wvslde != null)
				logsenderlist.put( LogConstants.ASRcomplist[i].toLowerCase(), wvslde);
			else
				tracer.trace( null, 8L,
							  CNAME, "createLogSender", "cannot create ASR logger/tracer" + 
							  " for " + LogConstants.ASRcomplist[i]);
		}
		
		//create extra WVSLogData for the ASR engine container, used for messages that are not routed to an ASR sub-component.
		wvslde = new WVSLogData("IBM WVS ASR", "IBM WVS " + ASR_LOG_NAME,ASR_LOG_NAME,true, false);	
		if( wvslde != null)
			logsenderlist.put( ASR_LOG_NAME.toLowerCase(), wvslde);
		else
			tracer.trace( null, 8L, 
				      CNAME, "createLogSender", "cannot create logger" + 
					  " for " + ASR_LOG_NAME);
		
		for( int i = 0; i < LogConstants.TTScomplist.length; i++)
		{
			wvslde = new WVSLogData("IBM WVS TTS", "IBM WVS " + LogConstants.TTScomplist[i],LogConstants.TTScomplist[i],false, true);
			if( wvslde != null)
				logsenderlist.put(LogConstants.TTScomplist[i].toLowerCase(), wvslde);
			else
				tracer.trace( null, 8L,
							  CNAME, "createLogSender", "cannot create TTS logger/tracer" +
							  " for " + LogConstants.TTScomplist[i]);
		}

		wvslde = new WVSLogData("IBM WVS TTS", "IBM WVS " + TTS_LOG_NAME,TTS_LOG_NAME,true, false);
		if( wvslde != null)
			logsenderlist.put( TTS_LOG_NAME.toLowerCase(), wvslde);
		else
			tracer.trace( null, 8L, 
				      CNAME, "createLogSender", "cannot create logger" + 
					  " for " + TTS_LOG_NAME);
		
		for( int i = 0; i < LogConstants.WVScomplist.length; i++)
		{
			wvslde = new WVSLogData("IBM WVS", "IBM WVS " + LogConstants.WVScomplist[i],LogConstants.WVScomplist[i],true, true);
			if( wvslde != null)
				logsenderlist.put( LogConstants.WVScomplist[i].toLowerCase(), wvslde);	
			else
				tracer.trace( null, 8L,
							  CNAME, "createLogSender", "cannot create WVS logger/tracer" + 
							  " for " + LogConstants.WVScomplist[i]);
		}
	}
	/**
	 * Layout: cmd int, level int, component length and bytes, a timestamp (4 bytes if cmd is 0,
	 * otherwise 8), message length and UTF-8 bytes, then optionally function, file name and line
	 * number. Example: with cmd 1 and component "ASRCTRL" (7 bytes), the name sits at 12..18, the
	 * timestamp at 19..26, the message length at 27 and the text from 31.
	 */
	private void readlog(byte[] buf,Message msg) throws UnsupportedEncodingException
	{
		final String MN = "readlog";
				
		int 
		    readlen = 0,
			strlen  = 0;
		msg.reset();
		msg.cmd = readInt(buf,readlen); 
		readlen +=4;
		msg.level = readInt(buf,readlen);
		readlen +=4;		
		strlen = readInt(buf,readlen);
		readlen +=4;
		msg.component = (new String(buf,readlen,strlen)).toLowerCase();
		readlen += strlen;
		if( msg.cmd == 0)
		{ // old message format
			msg.msec = readInt(buf, readlen);
			readlen += 4;
		}else
		{ // new message format 
			msg.msec = readLong(buf,readlen);
			readlen += 8;
		}
		strlen = readInt(buf,readlen); 
		readlen +=4;
		
		// If the stated length exceeds the remaining space, the text is cut to the space left
		// minus 10 bytes. With readlen 31, that gives 3072-31-10=3031. Truncated records skip the
		// function and file fields.
		if ( strlen > (PACKET_BUF_LEN - readlen) )  {
			if(tracer.isLevel1( ))
				tracer.trace( null, 8L,
					  CNAME, MN, "message truncated: original len = " + strlen);
			strlen = PACKET_BUF_LEN - readlen - 10; // leave some room at the end of the buffer
			msg.truncated = true;
		}

		msg.message.append( (new String(buf,readlen,strlen, "UTF-8") ).trim() );	
		readlen += strlen;
		// Subcomponent extraction applies only to trace-level records from the two containers. If
		// the text has no space, the subcomponent becomes null.
		if( msg.level < CCG_LEVEL_INFO )
		{
			if( msg.component.equalsIgnoreCase(ASR_LOG_NAME) || msg.component.equalsIgnoreCase(TTS_LOG_NAME)){
				msg.subcomponent = getSubCompName(msg);
			}
		}

		if ( msg.truncated )  {
			msg.message.append(" (truncated)");
		}
		else  {
			strlen = readInt(buf,readlen);
			readlen +=4;
			if( strlen > 0){
				msg.function = new String(buf,readlen,strlen);
				readlen += strlen; 
				strlen = readInt(buf,readlen);
				readlen += 4;
				if(strlen > 0){
					msg.filename = new String(buf, readlen, strlen);
					readlen += strlen;
					int numLine = readInt(buf, readlen);
					readlen += 4;
					// A positive line number is appended to the file name, giving for example
					// "engine.c:42".
					if(numLine > 0)
						msg.filename = msg.filename+":"+numLine;
				}
			}
		}
		
		// The subcomponent route wins when it resolves. Its leading word is stripped from the text
		// only in that case, so records that fall back to the container keep the prefix.
		WVSLogData wvsld = null;
		//if sub component name exists, it will be taken to look up for logger first
		if(msg.subcomponent != null){
			wvsld = (WVSLogData)logsenderlist.get(msg.subcomponent.toLowerCase());
			//remove the subcompname from the message and route the message with the logdata.
			if(wvsld != null){
				msg = removeSubCompName(msg);
			}
		}
		if( wvsld == null)		
			wvsld = (WVSLogData)logsenderlist.get(msg.component);
	
		if(wvsld == null)
		{
			logger.textMessage(null, 4L, CNAME, "readLog",
			"Can't find Logger: comp={0}, subcomp={1}, message={2}", new Object[] { msg.component, msg.subcomponent, msg.message });
		}
		else {
			if ( msg.level >= CCG_LEVEL_INFO) {
				logMessage(wvsld,msg);
			} else {
				traceMessage(wvsld,msg);
			}
		}
	}
	/**
	 * Big-endian 32-bit read. For example, bytes 00 00 01 02 give 258.
	 */
	private final int readInt(byte[] buffer, int offset) {
		return ((buffer[offset+0] & 0xff) << 24)
		+ ((buffer[offset+1] & 0xff) << 16)
		+ ((buffer[offset+2] & 0xff) << 8)
		+ (buffer[offset+3] & 0xff);
	}
	/**
	 * The low word is masked so that a negative int does not reduce the high word.
	 */
	private final long readLong(byte[] buffer,int offset) {
		return ( ((long)readInt(buffer,offset))<<32 ) 
		+ ( readInt(buffer, offset + 4) & 0xFFFFFFFFL );
	}	

	/**
	 * calcDelay() adds any delay note and the timestamp just before the text is sent.
	 */
	private void logMessage(WVSLogData ld,Message msg)
	{
		ILogger compLogger = null;
		if( ld != null && (compLogger = ld.getLogger()) != null )
		{
			msg = calcDelay(msg);
			compLogger.textMessage(
				null,
				cclog2jras(msg.level),
				null, //component
				null, //sub-component
				msg.message.toString()
			);
		}
		else
		{
			logger.textMessage(null, 4L, CNAME, "logMessage",
			"Can't find logger: comp={0}, subcomp={1}, message={2}", new Object[] { msg.component, msg.subcomponent, msg.message });
		}
	}
	private void traceMessage(WVSLogData ld,Message msg)
	{
		long jrasLevel = cclog2jras(msg.level);
		ITracer compTracer = null;

		// isLoggable is checked first, so records the tracer would drop skip the delay and
		// timestamp formatting.
		if( ld != null && (compTracer = ld.getTracer()) != null ) {

			if (compTracer.isLoggable(jrasLevel)) {
				 msg = calcDelay(msg);
				 compTracer.trace(
					null,
					jrasLevel,
					msg.filename, //methodClassName,
					msg.function, // methodName,
					msg.message.toString()
				);
			}

		}
		else {	if ( tracer.isLevel1( ) )
				tracer.trace( null, 8L,
					  CNAME, "traceMessage", "trace sent from: comp=" + msg.component + " subcompname = "+msg.subcomponent+
					" but no tracer is created. message = " + msg.message);
		}
	}
	
	/**
	 * Verifies if the log/trace event processing is delayed
	 * @param msg WVSLogService.Message
	 * @return true if the delay of the event processing exceeds the specified value
	 */
	private boolean isDelayed(Message msg)
	{
		// Old-format timestamps are milliseconds modulo 100000, so the current time is reduced the
		// same way before the two are compared. The absolute difference is used. For example, now
		// 12000 and msec 5000 with delay 5000 gives 7000, which is flagged.
		long lsec = System.currentTimeMillis();
		// old format: change system time milliseconds to old format.
		if( msg.cmd == 0)
			lsec %= 100000L;
		if( lsec > msg.msec)
			return (lsec - msg.msec) > delay;
		else
			return (msg.msec - lsec) > delay;
	}
	/**
	 * Returns the text before the first space, the same span that removeSubCompName() later
	 * deletes.
	 */
	private String getSubCompName(Message msg) {
		int end = msg.message.indexOf(" ");		
		
		if(end!=-1)
			return msg.message.substring(0,end);
		else
			return null;
	}
	/**
	 * Deletes the first word and the space after it.
	 */
	private Message removeSubCompName(Message msg){
		int end = msg.message.indexOf(" ");
		
		if(end!=-1)
			msg.message = msg.message.delete(0, end+1);
		return msg;
	}
		
	/**
	 * Exact codes only. FATAL and ERROR both map to 4L. An in-between value such as 4500 falls to
	 * the default case, which traces the value and returns 12L.
	 */
	private static final long cclog2jras(int ccgLevel) {

		switch (ccgLevel) {
			case CCG_LEVEL_FATAL: {
				return 4L;
			}
			case CCG_LEVEL_ERROR: {
				return 4L;
			}
			case CCG_LEVEL_WARN: {
				return 2L;
			}
			case CCG_LEVEL_DEBUG_MAX: {
				return 8192L;
			}
			case CCG_LEVEL_DEBUG_MID: {
				return 4096L;
			}
			case CCG_LEVEL_DEBUG_MIN: {
				return 2048L;
			}
			case CCG_LEVEL_INFO:
				return 1L;

			default: {
				
				if ( tracer.isLevel1( ) ) {
					tracer.trace( null, 2048L,
					    CNAME,"cclog2jras","Invalid cclog level:"
					    +ccgLevel);					  
				}
				
				return 12L;
			}
		}
	}

	/**
	 * Calculate event processing delay and attach the timestamp to the message
	 * @param msg WVSLogService.Message
	 * @return  WVSLogService.Message
	 */
	private Message calcDelay(Message msg) {
		// A delay of zero or less turns the check off. The timestamp is appended only for the new
		// format, because only that format carries a full epoch time.
		if (delay > 0 && isDelayed(msg)) {
			msg.message.append(" (log entry delay > ").append(delay).append("ms)");
		}

		if( msg.cmd != 0 ) {
			msg.message =
				timeFormat.format(
						  new Date(msg.msec),
						  msg.message,
						  new FieldPosition(msg.message.length()));
		}
		return msg;
		
	}
	/**
	 * Static inner class for standard CCG message fields
	 *
	 */
	private static class Message
	{
		int cmd;
		int level;
		String component;
		long msec;
		boolean truncated;
		StringBuffer message;
		String subcomponent;
		String filename;
		String function;
		/**
		 * The buffer is sized to the packet length, so appending a whole message does not need to
		 * grow it.
		 */
		Message()
		{
			message = new StringBuffer(PACKET_BUF_LEN);
			reset();
		}
		/**
		 * run() reuses one Message for every packet, so every field must be cleared here. The
		 * strings reset to "" rather than null.
		 */
		void reset() {
			cmd = 0;
			level = 0;
			msec  = 0;
			truncated = false;
			function = "";
			filename = "";
			subcomponent = "";
			component = "";
			message.setLength(0);
		}
	}
	/**
	 * Produces text such as " [t=12:03:04:005 UTC]", which calcDelay() appends. Only the catcher
	 * thread uses it.
	 */
	private SimpleDateFormat timeFormat =
			new SimpleDateFormat("' [t='HH:mm:ss:SSS z']'");
}
