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

public class WVSLoggerService implements Runnable, LogConstants, ConfigConstants{
    // Define the mapping component logger level to Java logger level
    private static final int CCG_LEVEL_FATAL = 7000;
    private static final int CCG_LEVEL_ERROR = 6000;
    private static final int CCG_LEVEL_WARN = 5000;
    private static final int CCG_LEVEL_INFO = 4000;
    private static final int CCG_LEVEL_DEBUG_MIN = 3000;
    private static final int CCG_LEVEL_DEBUG_MID = 2000;
    private static final int CCG_LEVEL_DEBUG_MAX = 1000;
    private Thread catcherLogger;
    private volatile boolean reqStop     = false;
    //Define Loggers/Tracers
    private Hashtable logsenderlist = null;
    // Define the log parameters to import from configuration
    private static int PACKET_BUF_LEN = 4 * 1024; // Default length
    private int delay = 5000; // Maximum msec delay to write log messages
    
    protected final static String COMP = "LogTrace";
    private static final String CNAME = "WVSLoggerService";
    protected static final ITracer tracer = LogFactory.createTracer("IBM WVS", "IBM WVS LogTrace");
    protected static final ILogger logger = LogFactory.createTextLogger("IBM WVS", "IBM WVS LogTrace", "LogTrace");
    private String ASR_LOG_NAME = "ASRENGINE";
    private String ASRCTRL_LOG_NAME = "ASRCTRL";
    private String TTS_LOG_NAME = "SYNTHENGINE";
    private SimpleDateFormat timeFormat = null;
    private WVSDataService MessageData;

    private static int msgCounter = 0;
    private static int nMaxMessageSize = 0;
    
    /**
     * Creates a new WVSLoggerService.
     *
     * @param dataservice the queue the log data blocks are taken from
     * @param reqStop initial stop flag
     */
    public WVSLoggerService(WVSDataService dataservice, boolean reqStop)
    {
        final String MN = "<init>";
        
        try {
	        ConfigComponentService config = ConfigFactory.getConfigComponent();
	        
	        Integer IPacketBlockSize =new Integer(config.get("com.ibm.voice.server.common.log.logservice-packetblocksize"));
	        PACKET_BUF_LEN = IPacketBlockSize.intValue();
	        IPacketBlockSize = null;
	        if(PACKET_BUF_LEN < 1024 || PACKET_BUF_LEN>10240)
	        {
	        	PACKET_BUF_LEN = 6*1024;
	        }
        } catch (Exception e) {
        	logger.exception(null, 4L, CNAME, MN, e);
        }
        MessageData = dataservice;
        // Request stop flag
        this.reqStop = reqStop;
        timeFormat = new SimpleDateFormat("' [t='HH:mm:ss:SSS z']'");
    } // WVSLoggerService -- created, initialized
    
    /**
     * Starts this catcher service task.
     * 
     */
    public void start()
    {
        final String MN = "start";
        
        catcherLogger = new Thread(this);
        
        try {
            catcherLogger.start();
        } catch (IllegalThreadStateException e) {
            logger.exception(null, 4L, CNAME, MN, e);
        }
    } // start

    /**
     * Stops the catcher service task.
     *
     */
    public void stop() {
        reqStop = true;
        catcherLogger = null;
        logsenderlist = null;
        timeFormat = null;
    } // stop

    /**
     * The implemented 'run' method. This will be called by Threads.
     *
     */
    public void run()
    {
        final String MN = "run";
        Message msg = new Message();
        ByteBuffer byteBufferBlock=null;
		int nIndexSeqBegin=0;
		int nMsgLength=0;
		int nRemainingBufLen=PACKET_BUF_LEN;
		//create loggers/tracers
        logsenderlist = new Hashtable();
        createLogSender();
        
        
        while(!reqStop)
        {
        	byteBufferBlock = MessageData.removeData();
        	nRemainingBufLen=PACKET_BUF_LEN;
        	if (byteBufferBlock!=null && !byteBufferBlock.equals(""))
        	{
        		do
        		{
					try{
		                // Get the length of each LOG message from ByteBuffer first
						byte[] byteSingleMsgLength = new byte[4];
						byteBufferBlock.get(byteSingleMsgLength,nIndexSeqBegin,4);
						nMsgLength = readInt(byteSingleMsgLength,nIndexSeqBegin);
						nRemainingBufLen=byteBufferBlock.remaining();
						// A length beyond the remaining data ends this block
						if(nMsgLength-4>nRemainingBufLen || nMsgLength<4)
						{
							nMsgLength=0;
						}
						if (nMsgLength > 0 && nIndexSeqBegin + nMsgLength - 4 <= nRemainingBufLen)
						{
							byte[] byteSingleMsg = new byte[nMsgLength-4];
				        	byteBufferBlock.get(byteSingleMsg,nIndexSeqBegin,nMsgLength-4);
				        	if(tracer.isLevel3())
				        	{
				        		msgCounter++;
				        		maxQueueSize(msgCounter,30000,tracer);
				        	} 
				        	try {
				                writelog(byteSingleMsg, msg,nMsgLength-4);
				            } catch (Exception e) {
				                logger.exception(null, 4L, CNAME, MN, e);
				            }
				        	byteSingleMsg = null;
						}
						byteSingleMsgLength = null;
					}catch(Exception e)
		            {
		                logger.exception(null, 4L, CNAME, MN, e);
		            }
		        }while(nMsgLength>0 && nIndexSeqBegin + nMsgLength < nRemainingBufLen);
        	byteBufferBlock = null;
        	}// end: if (byteBufferBlock!=null && !byteBufferBlock.equals(""))
        } // while
        msg.message = null;
        msg = null;
    }
    
    private void createLogSender() {
        WVSLogData wvslde = null;
        //ASR component-subcomponent pairs
        for(int i = 0; i< LogConstants.ASRcomplist.length; i++){
    	    if(LogConstants.ASRcomplist[i].equalsIgnoreCase(ASRCTRL_LOG_NAME))
    	    {
    	    	wvslde = new WVSLogData("IBM WVS ASR", "IBM WVS "+LogConstants.ASRcomplist[i], LogConstants.ASRcomplist[i], true, true);
    	    }
    	    else
    	    {
    	    	wvslde = new WVSLogData("IBM WVS ASR", "IBM WVS "+LogConstants.ASRcomplist[i], LogConstants.ASRcomplist[i], false, true);
    	    }
    	    
    	    if(wvslde != null)
    	        logsenderlist.put(LogConstants.ASRcomplist[i].toLowerCase(),wvslde);
    	    else
    	        tracer.trace(null,8L,CNAME,"createLogSender","cannot create ASR logger/tracer for "+LogConstants.ASRcomplist[i]);
    	    
            wvslde = null;
        }
        //ASR engine
    	wvslde = new WVSLogData("IBM WVS ASR", "IBM WVS "+ASR_LOG_NAME, ASR_LOG_NAME, true, false);
    	if(wvslde != null)
    	    logsenderlist.put(ASR_LOG_NAME.toLowerCase(),wvslde);
    	else
    	    tracer.trace(null,8L,CNAME,"createLogSender","cannot create logger for "+ASR_LOG_NAME);
    	wvslde = null;
        //for TTS
        for(int i = 0; i< LogConstants.TTScomplist.length; i++){
            wvslde = new WVSLogData("IBM WVS TTS", "IBM WVS "+LogConstants.TTScomplist[i], LogConstants.TTScomplist[i], false, true);
    	    if(wvslde != null)
    	        logsenderlist.put(LogConstants.TTScomplist[i].toLowerCase(),wvslde);
    	    else
    	        tracer.trace(null,8L,CNAME,"createLogSender","cannot create TTS logger/tracer for "+LogConstants.TTScomplist[i]);
            wvslde = null;
        }
        //TTS engine
    	wvslde = new WVSLogData("IBM WVS TTS", "IBM WVS "+TTS_LOG_NAME, TTS_LOG_NAME, true, false);
    	if(wvslde != null)
    	    logsenderlist.put(TTS_LOG_NAME.toLowerCase(),wvslde);
    	else
    	    tracer.trace(null,8L,CNAME,"createLogSender","cannot create logger for "+TTS_LOG_NAME);
    	wvslde = null;
    	
    	//WVS component-subcomponent pairs
        for(int i = 0; i< LogConstants.WVScomplist.length; i++){
            wvslde = new WVSLogData("IBM WVS", "IBM WVS "+LogConstants.WVScomplist[i], LogConstants.WVScomplist[i], true, true);
    	    if(wvslde != null)
    	        logsenderlist.put(LogConstants.WVScomplist[i].toLowerCase(),wvslde);
    	    else
    	        tracer.trace(null,8L,CNAME,"createLogSender","cannot create WVS logger/tracer for "+LogConstants.WVScomplist[i]);
            wvslde = null;
        }
        
    }
    
    /**
     * Parses a single log message from the buffer and passes it to the
     * matching component logger or tracer.
     *
     * Message format in the log data stream:
     * cmd - int (0 selects a 4 byte time field, otherwise an 8 byte time field)
     * level - int (1000 - debug1, 2000 - debug2, 3000 - debug3, 4000 - info, 5000 - warning, 6000 - ERROR, 7000 - fatal)
     * comp len - int
     * component name - string
     * time - int if cmd is 0, int64 otherwise (milliseconds)
     * msg len - int
     * message - string (UTF-8)
     * -- following are read if the message is not truncated
     * function len - int (0 if no value to supply)
     *   if (function len > 0) {
     * function name - string
     * file len - int
     *     if (file len > 0) {
     * filename - string
     * linenumber - int
     *     }
     *   }
     *
     * ASR/TTS components have "subcomponent" sent inside "message" string associated with the engine message.
     */
    private void writelog(byte[] buf,Message msg,int nMsgLength)  throws UnsupportedEncodingException
    {
        int offset  = 0;
        int strlen  = 0;
        int numLine = 0;
        String strComponent = "";
        String strMsg = "";
        WVSLogData wvsld = null;
        
        msg.reset();
        // Extract the command field (selects the time field format)
        msg.cmd = readInt(buf,offset);
        offset += 4;
        // Extract the log level
        msg.level = readInt(buf,offset);
        offset += 4;
        // Extract the length of the component name
        strlen = readInt(buf,offset);
        offset += 4;
        //Check if the value is correct or not
        if(strlen < 0 || strlen > nMsgLength - offset)
        {
        	return;
        }
        // Extract the component name
        strComponent = new String(buf,offset,strlen);
        msg.component = strComponent.toLowerCase();
        strComponent = null;
        
        // Extract the message time in milliseconds
        offset += strlen;
        if(msg.cmd==0)
        {
        	msg.msec = readInt(buf,offset);
        	offset += 4;
        }else
        {
        	msg.msec = readLong(buf,offset);
        	offset += 8;
        }
        // Extract the length of the message
        strlen = readInt(buf,offset);
        offset += 4;
        if(strlen > PACKET_BUF_LEN - offset)
        {
        	if (tracer.isLevel1())
            {
                tracer.trace(null, 8L, CNAME, "readlog", "message truncated: original len = " + strlen);
            }
            // keep space for " (truncated)" message
            strlen = PACKET_BUF_LEN - offset  - 10;
            msg.truncated = true;
        }
        //Check if the value is correct or not
        if(strlen < 0 || strlen > nMsgLength - offset)
        {
        	return;
        }
        // Extract log message string
        strMsg = new String(buf, offset, strlen,"UTF-8").trim();
        msg.message.append(strMsg);
        strMsg = null;
        offset += strlen;

        // For ASR/TTS messages below info level the subcomponent name is the first word of the message
        if(msg.level<CCG_LEVEL_INFO && (msg.component.equalsIgnoreCase(ASR_LOG_NAME) || msg.component.equalsIgnoreCase(TTS_LOG_NAME)))
        {
        	msg.subcomponent = getSubCompName(msg);
        }
        
        
        if(msg.truncated)
        {
            msg.message.append(" (truncated)");
        }
        else {
            // Extract the length of the function name
            strlen = readInt(buf,offset);
            offset += 4;
            //Check if the value is correct or not
            if(strlen < 0 || strlen > nMsgLength - offset)
            {
            	return;
            }
            if(strlen > 0)
            {
                // Extract the function name
                String strFunction = new String(buf,offset,strlen);
                msg.function = strFunction;
                strFunction = null;
                offset += strlen;

                // Extract the length of the filename
                strlen = readInt(buf,offset);
                offset += 4;
                //Check if the value is correct or not
                if(strlen < 0 || strlen > nMsgLength - offset)
                {
                	return;
                }
                if(strlen > 0)
                {
                    // Extract the filename
                    String strFilename = new String(buf,offset,strlen);
                    msg.filename = strFilename;
                    strFilename = null;
                    offset += strlen;

                    // Extract the line number
                    numLine = readInt(buf,offset);
                    offset += 4;
                    
                    if(numLine > 0)
                    {
                        msg.filename = new StringBuffer().append(msg.filename).append(":").append(numLine).toString();
                    }
                }
            }
        }
        
        // check if message is a trace from ASR/TTS
        if (msg.subcomponent!=null && !msg.subcomponent.equals("") && logsenderlist !=null)
        {
        	Object tmp = logsenderlist.get(msg.subcomponent.toLowerCase());
        	if (tmp != null)
        		wvsld = (WVSLogData)tmp;
        	if (wvsld != null)
            
        	// Remove subcomp name from log message, so that it is not duplicated in logs...
        	{
        		msg = removeSubCompName(msg);
        		
        	}
        }
                
        if(wvsld == null && logsenderlist !=null){
        	Object tmp = logsenderlist.get(msg.component);
        	if (tmp != null)
        		wvsld = (WVSLogData)tmp;
        }
        
        if(wvsld == null){
            //log but don't annoy other parties
            Object[] msgObj = {msg.component,msg.subcomponent,msg.message};
            logger.textMessage(null, 4L, CNAME, "readLog", "Can't find Logger: comp={0}, subcomp={1}, message={2}", msgObj); //$NON-NLS-1$
            msgObj = null;
        }else{
            if (msg.level >= CCG_LEVEL_INFO)
            {
            	// WAS logging
                logMessage(wvsld, msg);
            }
            else
            {
            	traceMessage(wvsld, msg);
            }
        }
    }

    private final int readInt(byte[] buffer, int offset) {
        return ((buffer[offset+0] & 0xFF) << 24) | ((buffer[offset+1] & 0xFF) << 16) |
               ((buffer[offset+2] & 0xFF) << 8)  | ((buffer[offset+3] & 0xFF));
    }

    private final long readLong(byte[] buffer, int offset) {
        return (((long)readInt(buffer,offset)) << 32) + (((long)readInt(buffer,offset+4)) & 0xFFFFFFFFL);
    }

    /**
     * Writes the message to the component logger.
     */
    private void logMessage(WVSLogData ld, Message msg) {
        ILogger compLogger = null;
    	
        if(ld == null || (compLogger = ld.getLogger())==null){
            Object[] msgObj = {msg.component,msg.subcomponent,msg.message};
            logger.textMessage(null, 4L, CNAME, "logMessage", "Can't find logger: comp={0}, subcomp={1}, message={2}", msgObj); //$NON-NLS-1$
            msgObj = null;
            return;
        }
        if(msg!=null)
        {
        	msg= calcDelay(msg);
        }
        compLogger.textMessage(null, cclog2jras(msg.level), null, null, msg.message.toString());
        compLogger = null;
    }

    /**
     * The WVS trace.
     */
    private void traceMessage(WVSLogData ld, Message msg) {
        long jrasLevel = cclog2jras(msg.level);
        ITracer compTracer = null;
        
        if(ld == null || (compTracer = ld.getTracer())==null){
            if(tracer.isLevel1())
                tracer.trace(null,8L,CNAME,"traceMessage","trace sent from: comp="+msg.component +" subcompname = " +msg.subcomponent+" but no tracer is created. message = "+msg.message);
            
            return;
        }
        
        if(compTracer.isLoggable(jrasLevel)){
            if(msg!=null)
            {
            	msg= calcDelay(msg);
            }
            
            compTracer.trace(null, jrasLevel, msg.filename, msg.function, msg.message.toString());
        }
        compTracer = null;
    }

    private boolean isDelayed(Message msg)
    {
        long lsec = System.currentTimeMillis();
        if(msg.cmd==0)
        {
            lsec = lsec%100000;
        }
    	if (lsec > msg.msec) return (lsec - msg.msec) > delay;
        return (msg.msec - lsec) > delay;
    }
    
    private Message calcDelay(Message msg)
    {
    	FieldPosition fieldPosition = null;
    	SimpleDateFormat format = timeFormat;
    	if (delay > 0 && isDelayed(msg)) {
    		msg.message.append(" (log entry delay > ");
    		msg.message.append(delay);
    		msg.message.append("ms)");
    	}
        Date msgDate = new Date(msg.msec);
        if (msgDate!=null && !msgDate.equals(""))
        {
	        fieldPosition = new FieldPosition(msg.message.length());
	        if (fieldPosition!=null && !fieldPosition.equals("") && (msg.message!=null) && (!msg.equals(""))&& msg.cmd!=0 && format!=null)
	        {
	        	msg.message = format.format(msgDate,msg.message, fieldPosition);
	        }
        }
        msgDate = null;
        fieldPosition = null;
    	return msg;
    }
    
    /**
     * This method will retrieve the subcomponent name from the
     * log message and return it back. If subcompname not found, it 
     * returns null
     * 
     * @param msg Message
     * @return subcompname String
     */
    private String getSubCompName(Message msg)
    {
        int end = msg.message.indexOf(" ");
        if (end != -1)
        {
            return msg.message.substring(0,end);
        } 
        return null;
    }
    
    /**
     * This method will retrieve and remove the subcomponent name from the
     * log message and return it back. If subcompname not found, the same 
     * message object is returned back.
     * 
     * @param msg Message
     * @return Message object with subcomp name removed (if found)
     */
    private Message removeSubCompName(Message msg)
    {
        int end = msg.message.indexOf(" ");
        if (end != -1)
        {
            msg.message =  msg.message.delete(0,end+1);                
        }       
        return msg;
    }

    private static final long cclog2jras(int level) {
        switch(level) {
            case CCG_LEVEL_DEBUG_MAX: return 8192L;
            case CCG_LEVEL_DEBUG_MID: return 4096L;
            case CCG_LEVEL_DEBUG_MIN: return 2048L;
            case CCG_LEVEL_INFO:      return 1L;
            case CCG_LEVEL_WARN:      return 2L;
            case CCG_LEVEL_ERROR:     return 4L;
            case CCG_LEVEL_FATAL:     return 4L;
            default:
                if (tracer.isLevel1()) {
                    tracer.trace(null, 2048L, CNAME, "cclog2jras","Invalid cclog level:" + level);
                }
                return 12L;
        }
    }
    
    /**
     * This method will used to find the maximum length of the queue in certain period.
     * @param msgNum
     * @param loopNum
     * @param itracer
     * return void
     */
    public void maxQueueSize(int msgNum, int loopNum, ITracer itracer)
    {
	    int nMessageSize = 0;
	    Vector list = MessageData.dataList;
	    if ( list != null )
	    {
	    	nMessageSize = MessageData.dataList.size();
	    	if(nMessageSize >= nMaxMessageSize)
	    	{
	    		nMaxMessageSize = nMessageSize;
	    	}
	    	if(msgNum%loopNum==0)
	    	{
	    		itracer.trace(null, 8192L, CNAME, "run", "The max queue element is "+ nMaxMessageSize);
	    		nMaxMessageSize=0;
	    	}
	    }
	    else
	    {
	    	nMaxMessageSize = 0;
	    }
    }
    
    private static class Message
    {
        int cmd;
        int level;
        String component;
        long msec;
        boolean truncated;
        StringBuffer message = new StringBuffer(PACKET_BUF_LEN);
        String subcomponent;
        String filename;
        String function;
        
        Message() {
            reset();
        }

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
}
