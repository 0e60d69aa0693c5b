package com.ibm.voice.server.mc.impl;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.SDP;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.LinkedList;

/**
 * This task handles an outbound RTP stream. Its send method is called periodically by the RTP pacer.
 * 
 */
public class RTPTask {
	private static final ITracer tracer = LogFactory.createTracer("IBM WVS",
			"IBM WVS MediaConv");
	private static final ILogger logger = LogFactory.createLogger("IBM WVS",
			"IBM WVS MediaConv", "MediaConv");
	private static final String CNAME = "RTPTask";
	private ID id = null;
    private long last;
    private long firstPacketTime; // first packet sent time
    private static final int FIXED_RATE_MODE = 0;   		// regular fixed rate mode sender. First packet is sent at fixed rate.
    private static final int FAST_RATE_MODE = 1;	 			// Set while sending packets at fast rate, immediate mode
    private static final int DELAY_COMPENSATION_MODE = 2;   // RTP has sent NUM_FAST_PACKETS and speeds up when not far enough ahead
    // The mode in which E-TTS/RTP is operating. Could be FIXED_RATE, FAST_RATE, or DELAY_COMPENSATION modes.
    private int sendMode = 0;
    private int packetsSent;        		// Count of messages sent down this turn
    private boolean sendNextPacketFaster;	// Set if we need to send the next packet fast
    private LinkedList queue;
    private InetAddress mcrpClientIPAddress;
    private int mrcpClientPort;
    private MediaSocket listener;
    private DatagramSocket rtpSocket = null;
    private DatagramPacket rtpPacket = null;
    
    public boolean remove = false;
    private boolean more = true;
    
    // Send Threshold - minimum ms between packets outside the fast modes
	private static final int SEND_THRESHOLD = MediaConverterBase.RTP_SEND_THRESHOLD;	
	
	// Number of packets to send at FAST_RATE_INTERVAL
	private static final int NUM_FAST_PACKETS = MediaConverterBase.RTP_NUM_FAST_PACKETS;
	
	// Interval in ms used while sending fast
	private static final int FAST_RATE_INTERVAL = MediaConverterBase.RTP_FAST_RATE_INTERVAL;
	
	// packet duration in ms (For 8000 hz * 8 bits/sec)
    private static final int PACKET_DURATION  = MediaConverterBase.RTP_SEND_SIZE / 8; 
    
    // AHEAD_TIME in ms
    private static final int AHEAD_TIME_THRESHOLD = PACKET_DURATION * (NUM_FAST_PACKETS - 1); 

    // Stats Array
    private static final int MAX_STATS = 500;	
    private long stats[] = new long[MAX_STATS+1];
    
    // Number of times the queue was empty while more data was expected
    private int underrun = 0;
    
    // Any Exceptions on send
    private Throwable sendException = null;

	/**
	 * Uses the session's datagram socket stored under "rtp-server-dgs" in SDP; this task neither
	 * creates nor closes it.
	 */
	public RTPTask(ID id, LinkedList queue, int mrcpClientPort,
			InetAddress mcrpClientIPAddress, MediaSocket listener) throws SocketException {
		if (tracer.isLevel2()) {
			tracer.entry(id, CNAME, "constructor", new Object[] { id, queue,
					new Integer(mrcpClientPort), mcrpClientIPAddress, listener });
		}
		this.id = id;
		this.queue = queue;
		this.mrcpClientPort = mrcpClientPort;
		this.mcrpClientIPAddress = mcrpClientIPAddress;
		this.listener = listener;		
		RTPSetup(id.getSession());
		if (tracer.isLevel2()) {
			tracer.exit(this.id, CNAME, "constructor");
		}
	}
	
	/**
	 * Called once per pacer cycle; sends at most one queued packet.
	 */
	public void send() {
	    long now = RTCsleep.timeStampMillis();	    
	    // last is 0 until the first packet of the turn, so the first packet is never skipped.
	    int elapsedTimeMS = (int)(now - last);
	    int sendThreshold;
	    if(sendMode == FAST_RATE_MODE || sendNextPacketFaster) {
	      // One ms below the fast interval, so a cycle landing one ms early still sends. For
	      // example, an interval of 20 gives a threshold of 19, and a gap of 19 ms sends.
	      sendThreshold = (FAST_RATE_INTERVAL - 1);
	    }
	    else {
	      sendThreshold = SEND_THRESHOLD;
	    }
	    if(last > 0 && elapsedTimeMS < sendThreshold) {
	      // Skip the packet. Media is streaming too fast.
	      return;
	    }
	    if (!queue.isEmpty()) {
	        try {
	          byte[] srcbuf = (byte[]) queue.removeFirst();
	          // A null entry is consumed without sending and without updating last.
	          if(srcbuf != null) {
	            rtpPacket.setData(srcbuf);
	            rtpPacket.setLength(srcbuf.length);
	            rtpSocket.send(rtpPacket);
	            if(last > 0) {
	              // Histogram of gaps between packets in ms, clamped at MAX_STATS: a 20 ms gap
	              // counts in stats[20], a 700 ms gap in stats[500].
	              stats[elapsedTimeMS<MAX_STATS?elapsedTimeMS:MAX_STATS]++;
	            }
	            last = now;
	            
	            if(firstPacketTime == 0) {
	              firstPacketTime = now;
	            }
	            ++packetsSent;
	            // If we have just finished a set of NUM_FAST_PACKETS then go into delay compensation mode
	            if(sendMode == FAST_RATE_MODE && packetsSent == NUM_FAST_PACKETS) {
	              sendMode = DELAY_COMPENSATION_MODE;
	            }
	            if(sendMode == DELAY_COMPENSATION_MODE) {              
                // For example, with 20 ms packets and NUM_FAST_PACKETS of 4, the threshold is 60
                // ms. Ten packets sent in 150 ms are 200 - 150 = 50 ms ahead, so the next packet
                // goes fast.
                long actualElapsedTimeMS = now - firstPacketTime;
                long timeToProduceAudioMS = PACKET_DURATION * packetsSent;
                long aheadTimeMS = timeToProduceAudioMS - actualElapsedTimeMS;
                sendNextPacketFaster = aheadTimeMS < AHEAD_TIME_THRESHOLD;
              }
	          }		          
	        }
	        catch (Throwable t) {		          
	          // Any send failure is kept for getSendException. The task is marked for removal and
	          // the listener's client is closed to end the turn.
	          this.sendException = t;
	          remove = true;
	          more = false;
	          listener.close();
	        }
	    }
	    else {	    	
	    	// Queue drained and no more data expected: the turn is finished, and the pacer removes
	    	// the task next cycle.
	    	if (!more) {
	    		 remove = true;	    		
	    		 listener.close();
	    	}
	    	else {
	    		// More data is expected, so this is an underrun
	    		if (last>0) {
	    			underrun++;	    			
	    			// A threshold of 0 or less disables the limit. Passing it ends the turn the
	    			// same way as running out of data.
	    			if (MediaConverterBase.TTS_UNDERRUN_THRESHOLD > 0 && underrun>MediaConverterBase.TTS_UNDERRUN_THRESHOLD) {
	    				if (tracer.isLevel3()) {
	    					tracer.entry(id, CNAME, "send", "hit underrun threshold");
	    				}
	    				remove = true;
	    				more = false;
	    				underrun  =0;
	    				listener.close();
	    			}
	    		}
	    	}	    	
	    }
	}

	/**
	 * Called by scheduleAtFixedRate before each turn. The queue, stats and more are not cleared
	 * here.
	 */
	public final void reset() {
		last = 0;
		remove = false;		
		underrun = 0;
		sendException = null;		
		firstPacketTime = 0;
    packetsSent = 0;
    sendNextPacketFaster = false;
    // If we are only doing immediate amounts then just switch fixed rate
    sendMode = (NUM_FAST_PACKETS == 0 ? FIXED_RATE_MODE : FAST_RATE_MODE);
	}
		
	public final void teardown() {
	}

	private final void RTPSetup(String sid) throws SocketException {
		if (tracer.isLevel2()) {
			tracer.entry(id, CNAME, "RTPSetup", sid);
		}		
		rtpSocket = (DatagramSocket) SDP.get(sid).get("rtp-server-dgs");
		rtpPacket = new DatagramPacket(new byte[0], 0, mcrpClientIPAddress, mrcpClientPort);
		if (tracer.isLevel2()) {
			tracer.exit(this.id, CNAME, "RTPSetup", "port=" + mrcpClientPort
					+ " ip=" + mcrpClientIPAddress + " rtpsocket="+rtpSocket);
		}
	}

	/**
	 * Returns the live array, which send keeps updating.
	 */
	public final long[] getStats() {
		return stats;
	}

	/**
	 * If true, more media data is available for this task
	 */
	public void setMore(boolean b) {
	   if (tracer.isLevel2()) {
			  tracer.entry(id, CNAME, "setMore", new Boolean(b));
       }
	   more = b;
	   if (tracer.isLevel2()) {
			  tracer.exit(id, CNAME, "setMore");
     }
	}
	
	public void setRemove(boolean b) {		
		if (tracer.isLevel2()) {
			  tracer.entry(id, CNAME, "seRemove", new Boolean(b));
       }
		remove = b;
		if (tracer.isLevel2()) {
			  tracer.exit(id, CNAME, "setRemove");
      }
	}

	/**
	 * If a throwable occurs during send, it is saved in this variable
	 */
	public Throwable getSendException() {
		return sendException;
	}

	public int getUnderrun() {
		return underrun;
	}

	public InetAddress getMcrpClientIPAddress() {
		return mcrpClientIPAddress;
	}

	public int getMrcpClientPort() {
		return mrcpClientPort;
	}

	/**
	 * This method is true if this RTP task expects more data to become available at a later time
	 */
	public boolean isMore() {
		return more;
	}


}
