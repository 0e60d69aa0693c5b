package com.ibm.voice.server.mc.impl;

import com.ibm.voice.server.common.SDP;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Packs TTS audio into fixed-size RTP packets and queues them for the RTPTask, which the shared
 * pacer sends at a fixed rate.
 */
class TTSMediaStreamThread extends MediaSocket implements TTSControlListener, ASRtoTTSEventListener
{
	private static final String CNAME = "TTSMediaStreamThread";
	private LinkedList queue = new LinkedList();						
	private TTSControlSenderListener listener = null;					//receives TTS control notifications
	private TTStoASREventListener ttsToASREventListener = null;		    //a listener for events sent downstream to ASR
	private final Object speakReady = new Object();        				//used by speakEvent,stopTurn,and waitForSpeak
	private boolean isSpeak = false;           							//used by speakEvent,stopTurn, and waitForSpeak
	private long speakts = 0;
	public static final int RTP_PACKET_HEADER_LEN=12; 
	//RTP header is an array of 12 bytes
	//0-1: V=2, Padding=false, extension=false, CSRC count=0, Marker=false, PT=8(g711-alaw) or 0(g711-ulaw)
	//2-3: rtp frame sequence
	//4-7: time stamp
	//8-11 ssrc
	private byte []RTPHEADER=new byte[RTP_PACKET_HEADER_LEN];
	/**
	 * Advances by the payload bytes of each packet, i.e. one tick per G.711 sample. For example,
	 * with 160-byte packets the timestamps run 4800, 4960, 5120.
	 */
	private long iTimeStamp = 4800; // starting RTP timestamp
	private byte PAYLOAD_TYPE=0; /*G711uLaw*/

	private RTPTask task;
	/**
	 * Static, so one pacer drives the RTP tasks of every stream instance.
	 */
	private static final RTPPacer pacer = new RTPPacer(MediaConverterBase.RTP_PACER_SLEEP, MediaConverterBase.TTS_NUM_ENGINES); //creates new pacer object

	private AudioFile file = null;   //audio file for debugging

	public static final int RTP_SEND_SIZE = MediaConverterBase.RTP_SEND_SIZE;
	private boolean startPacer = true;
	/**
	 * Filled with 0xFF, the G.711 u-law silence byte. Used to pad the final short packet of a
	 * prompt.
	 */
	private static byte[] silenceData  = new byte[RTP_SEND_SIZE];
	private byte[] remainingData = null;

	static{
		for(int i = 0; i < RTP_SEND_SIZE; i++ )
			silenceData[i] = (byte) ((byte)0xff); 
	}

	TTSMediaStreamThread(String sessionID, int port) throws IOException
	{
		super(sessionID, "tts-media-uri", port);
		if(tracer.isLevel2())
		{
			Object[] objs = { sessionID, new Integer(port) };
			tracer.entry(id,CNAME,"constructor",objs);
		}

		Hashtable sdp = SDP.get(sessionID);
		task = new RTPTask( id, queue, Integer.parseInt((String)sdp.get("rtp-client-port")), InetAddress.getByName((String)sdp.get("rtp-client-ip")),this);

		file = new AudioFile(); // Instantiate file for debugging

		String codec = (String)sdp.get("output-codec");
		// Any codec not containing g711alaw keeps payload type 0 (u-law).
		if((codec.toLowerCase().indexOf("g711alaw")!=-1))   PAYLOAD_TYPE = 8;
		RTPHeaderSetup();
		if(tracer.isLevel2()) tracer.exit(id,CNAME,"constructor");
	}

	void processMedia(byte[] buf, int bytesRead) throws IOException
	{ 
		if(tracer.isLevel2()) tracer.entry(id,CNAME,"processMedia", new Integer(bytesRead));

		// Blocks until speakEvent sets isSpeak; throws IOException if no speak arrives.
		waitForSpeak(); //handshake with speakEvent and stopTurn

		//Send time to first packet from tts response
		if(speakts!=0){
			long ts = System.currentTimeMillis()-speakts;
			if(ts>MediaConverterBase.TTS_1STPKT_THRESHOLD) logger.msg(id,2L,CNAME,"processMedia","CWVMC0023W", ""+ts);
			speakts = 0;
		}

		listener.sendTTSSegmentComplete();
		//Add remaining data from previous response
		if ( remainingData != null) {
			// Prepends the previous call's leftover bytes so every packet stays full size. For
			// example, with size 160: 40 left plus 300 read gives 340, so two packets are sent and
			// 20 bytes are kept.
			int remainingDataLen = remainingData.length;
			if(tracer.isLevel2()) tracer.trace(id,4096L,CNAME,"processMedia", "remainingDataLen="+remainingDataLen);
			byte[] buffer = new byte[remainingDataLen + bytesRead];
			System.arraycopy(remainingData, 0, buffer, 0, remainingDataLen);
			System.arraycopy(buf, 0, buffer, remainingDataLen, bytesRead);
			buf = buffer;
			bytesRead +=remainingDataLen;
			remainingData = null;
		}
		int copiedCount = 0;            //amount of bytes copied
		while (bytesRead>=RTP_SEND_SIZE){ //always send full packets
			byte[] paceBuf = new byte[RTP_SEND_SIZE + RTP_PACKET_HEADER_LEN];
			//insert RTP header 
			addRTPHeader(paceBuf, RTP_SEND_SIZE);
			//Copy packets        
			System.arraycopy(buf, copiedCount, paceBuf, RTP_PACKET_HEADER_LEN, RTP_SEND_SIZE);
			synchronized(queue) { queue.add(paceBuf); }
			bytesRead -=RTP_SEND_SIZE;
			copiedCount += RTP_SEND_SIZE;
		}
		//Padding and save the last packet data
		if (bytesRead>0) {
			// With no more audio expected (after speakEndEvent), the tail is sent padded with
			// silence. Otherwise it is held for the next buffer. The silence is copied first, and
			// the tail then overwrites the front.
			if(!task.isMore()){// pad silence for the very last packet
				byte[] paceBuf = new byte[RTP_SEND_SIZE + RTP_PACKET_HEADER_LEN];
				//Insert silence padding in RTP packets 
				System.arraycopy(silenceData, 0, paceBuf, RTP_PACKET_HEADER_LEN, RTP_SEND_SIZE);
				addRTPHeader(paceBuf, RTP_SEND_SIZE);
				System.arraycopy(buf, copiedCount, paceBuf, RTP_PACKET_HEADER_LEN, bytesRead);
				synchronized(queue) { queue.add(paceBuf); }
			} else { // save last packet data until next tts response
				remainingData = new byte[bytesRead];
				System.arraycopy(buf, copiedCount, remainingData, 0, bytesRead);
			}       
		}
		// Scheduled once per turn; stopTurn sets startPacer back to true.
		if (startPacer) {
			pacer.scheduleAtFixedRate(task);
			startPacer = false;
		}
		if (tracer.isLevel1()){
			try {
				// Writes only the bytes placed in full packets; a silence-padded tail is not
				// written.
				file.write(buf, 0, copiedCount);
			}catch(IOException e) { 
				logger.msg(id,2L,CNAME,"processMedia","CWVMC0006W", AudioFile.buildName(id,"tts")+" exception="+e.getMessage()); // audio file write failed
				tracer.exception(id,CNAME,"processMedia",e); 
			}
		}
		if(tracer.isLevel2()) tracer.exit(id,CNAME,"processMedia", "# in q="+queue.size());
	}


	public void teardown()
	{
		if(tracer.isLevel2()) tracer.entry(id,CNAME,"teardown","running="+running);

		super.teardown();

		ttsToASREventListener = null;
		file = null;

		// Works on a local copy because task can be set to null during teardown.
		RTPTask t = task;

		if ( t != null )
		{
			t.teardown();
			task = null;
		}

		if(tracer.isLevel2()) tracer.exit(id,CNAME,"teardown");
	}

	/**
	 * Ends the current turn; synchronized so only one caller ends it at a time.
	 */
	public synchronized void stopTurn()
	{
		if(tracer.isLevel2()) tracer.entry(id,CNAME,"stopTurn","running="+running+" turnDone="+turnDone);

		// Only the first call while turnDone is false does the work.
		if ( !turnDone)
		{
			RTPTask t = task;

			if ( t != null) {
				if (remainingData != null){ // log remaining data copied to temp cache
					if(tracer.isLevel2()) tracer.trace(id,4096L,CNAME,"stopTurn", "remainingDataLen="+remainingData.length);
				}
				// Stops tail buffering and marks the task for removal from the pacer.
				t.setMore(false);
				t.remove = true; //abort the pacer task
			}

			super.stopTurn();

			if (ttsToASREventListener!=null)
				ttsToASREventListener.endOfPromptEvent();  //clean up a possible barge-in wait condition

			try
			{
				if(listener!=null) listener.sendTTSSpeakComplete();  
			} catch (IOException e1){
				if(running)
					if(tracer.isLevel1()) tracer.trace(id,2048L,CNAME,"stopTurn","CWVMC0005W");      
			}

			reportTaskErrors();

			// Cleanup from previous turn that may have gotten left behind
			synchronized(queue) { queue.clear(); }

			// Resets isSpeak so the next processMedia waits for a new speakEvent.
			synchronized(speakReady)
			{
				speakts = 0;
				isSpeak = false;
				speakReady.notify();
			}
			startPacer = true;
			//This is to ensure that only one audio output is written for an uterrance / dialog. 
			if(tracer.isLevel1()) file.close();
		}
		if(tracer.isLevel2()) tracer.exit(id,CNAME,"stopTurn");
	}

	public final void speakEvent(long turnId, boolean isBargeinEnabled)
	{
		if(tracer.isLevel2()) tracer.entry(id,CNAME,"speakEvent", new Object[] {new Long(turnId), new Boolean(isBargeinEnabled)});

		id.setTurnId(turnId);         // Update id with current turn id
		// Set before isSpeak is raised, so processMedia holds the tail instead of padding it.
		if(task != null) task.setMore(true);
		// FILE IO
		if(tracer.isLevel1()){
			try {
				file.open( id,AudioFile.buildName(id,"tts"));
			} catch(FileNotFoundException e){ 
				logger.msg(id,2L,CNAME,"speakEvent","CWVMC0004W",AudioFile.buildName(id,"tts")+" exception="+e.getMessage()); // audio file doesn't open
				tracer.exception(id,CNAME,"processMedia",e); 
			}

		}       
		synchronized(speakReady)                       //Wakes waitForSpeak
		{
			speakts = System.currentTimeMillis(); //for measuring 1st hop from tts    
			isSpeak = true;
			speakReady.notify();		
		}

		//notify the ASR side that the prompt started
		if (ttsToASREventListener!=null)
			ttsToASREventListener.startOfPromptEvent(isBargeinEnabled);

		if(tracer.isLevel2()) tracer.exit(id,CNAME,"speakEvent");
	}

	public final void speakEndEvent()
	{
		if(tracer.isLevel2()) tracer.entry(id,CNAME,"speakEndEvent");

		// After this, the next processMedia pads its tail with silence and queues it.
		if(task != null) task.setMore(false);

		if(tracer.isLevel2()) tracer.exit(id,CNAME,"speakEndEvent");

	}

	public final void stopEvent()
	{
		if(tracer.isLevel2()) tracer.entry(id,CNAME,"stopEvent");
		stopTurn();
		if(tracer.isLevel2()) tracer.exit(id,CNAME,"stopEvent");
	}

	public final void bargeInDetectedEvent()
	{
		if(tracer.isLevel2()) tracer.entry(id,CNAME,"bargeInDetectedEvent");
		try
		{
			// Barge-in is reported before the turn is stopped.
			if(listener != null) listener.sendBargeInDetected();
		}catch (IOException e){
			if(running&&tracer.isLevel3()) tracer.trace(id,2L,CNAME,"bargeInDetectedEvent","CWVMC0021W",e);
		}
		stopTurn();
		if(tracer.isLevel2()) tracer.exit(id,CNAME,"bargeInDetectedEvent");
	}

	public void addListener(TTSControlSenderListener listener)
	{
		this.listener = listener;
	}

	public TTStoASREventListener getTTStoASREventListener()
	{
		return ttsToASREventListener;
	}

	public void setTTStoASREventListener(TTStoASREventListener listener)
	{
		ttsToASREventListener = listener;
	}


	/**
	 * Waits up to 10 seconds, returning early when notified.
	 */
	private final void waitForSpeak() throws IOException
	{
		if(tracer.isLevel2()) tracer.entry(id,CNAME,"waitForSpeak");
		long start = System.currentTimeMillis();
		synchronized(speakReady) //Notified by speakEvent
		{
			try
			{
				if(!isSpeak) speakReady.wait(10000); //Water mark 10 sec to wait for speak
			} catch (InterruptedException e) {
				throw new IOException("Timeout of 10 sec elapsed waiting for speak from TTSMCL. Failing turn!");
			}
		}
		long elapsed = System.currentTimeMillis() - start;
		if(tracer.isLevel3()) tracer.trace(id,8192L,CNAME,"waitForSpeak","waited "+elapsed+"ms for speak to start processing media.");
		if(!isSpeak) throw new IOException("Woke from speak, but speak still false!");
		if(tracer.isLevel2()) tracer.exit(id,CNAME,"waitForSpeak");
	}


	private final void RTPHeaderSetup()
	{
		int ssrc = 74565;   // fixed ssrc 
		// 0x80 is version 2 with no padding, extension or CSRC. The marker bit stays 0 in byte 1.
		RTPHEADER[0] = (byte)(0x80);
		RTPHEADER[0+1] = PAYLOAD_TYPE;
		RTPHEADER[2+0] = 0;
		RTPHEADER[2+1] = 0;
		// SSRC bytes 00 01 23 45, i.e. 0x12345 = 74565.
		RTPHEADER[8+0] = 0;
		RTPHEADER[8+1] = 1;
		RTPHEADER[8+2] = 0x23;
		RTPHEADER[8+3] = 0x45;  
	}

	private final void addRTPHeader(byte[] paceBuf, int bytesToSend)
	{       
		// 16-bit big-endian sequence number. The high byte is bumped when the low byte wraps to 0.
		// The first packet carries sequence 1.
		RTPHEADER[2+1]++; // add sequence number
		if(RTPHEADER[2+1]==0) RTPHEADER[2]++;

		// Only the low 32 bits are written, so the timestamp wraps modulo 2^32.
		RTPHEADER[4+0] = (byte)((iTimeStamp >> 24) & 0xFF);
		RTPHEADER[4+1] = (byte)((iTimeStamp >> 16) & 0xFF);
		RTPHEADER[4+2] = (byte)((iTimeStamp >> 8) & 0xFF);
		RTPHEADER[4+3] = (byte)((iTimeStamp & 0xFF));
		iTimeStamp   +=  bytesToSend ;

		System.arraycopy (RTPHEADER, 0, paceBuf, 0, RTP_PACKET_HEADER_LEN);
	}

	/**
	 * Catches every Throwable, since teardown may dispose of the task concurrently.
	 */
	private final void reportTaskErrors()
	{
		try
		{
			RTPTask t = task;

			if ( t == null ) return;

			MediaConverterDataCollector.updateStats(t.getStats(), t.getUnderrun());

			if ( t.getSendException()!=null && !turnDone)
			{
				tracer.trace(id,8L,CNAME,"reportTaskErrors","Exception="+t.getSendException().getMessage());
				logger.msg(id,4L,CNAME,"reportTaskErrors","CWVMC0002E",t.getMcrpClientIPAddress(),new Integer(t.getMrcpClientPort()));
			}

			if ( t.getUnderrun()>0 )
			{
				Object[] arr = { new Integer(t.getUnderrun()), new Integer(sport), new Integer(port) };
				logger.msg(id,2L,CNAME,"reportTaskErrors","CWVMC0003W",arr);
			}
		} catch ( Throwable e ) {
			if (tracer.isLevel3()) tracer.trace(id,8192L,CNAME,"reportTaskErrors","Exception while checking RTPTask. Expected if concurrent teardown. Msg="+e.getMessage());
		}
	}
}
