/*
 * Receives UDP datagrams on a configured port and queues each one, as a ByteBuffer, in a shared
 * WVSDataService for a separate consumer thread. The constructor reads the port, socket receive
 * buffer size, packet block size and delay from configuration. start runs run on a new thread,
 * which opens the socket, tries to enlarge its receive buffer, then loops on receive, copy and
 * addData until stopped. stop sets the volatile flag and closes the socket from another thread,
 * which makes a blocked receive throw so the loop can see the flag and end.
 */
package com.ibm.voice.server.common.log;

import com.ibm.voice.server.common.config.ConfigComponentService;
import com.ibm.voice.server.common.config.ConfigConstants;
import com.ibm.voice.server.common.config.ConfigFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;

public class WVSReceiverService implements Runnable, LogConstants, ConfigConstants  {
	/**
	 * Static, so every instance shares it and each constructor overwrites it; it sizes the receive
	 * array, and DatagramPacket discards any datagram bytes beyond this length.
	 */
	private static int PACKET_BUF_LEN = 4 * 1024; // Default length
	private int recvBufSize = 1 * 1024 * 1024; // Default size
    private int port           = 0;
    private int delay          = 5000; // Maximum msec delay to write log messages
    private Thread catcherReceiver;
    /**
     * Volatile because stop writes it on the caller's thread while run reads it on the receiver
     * thread.
     */
    private volatile boolean reqStop     = false;
    // Define the socket variables
    private volatile DatagramSocket sock = null;
    public WVSDataService MessageData;
    
    protected final static String COMP = "LogTrace";
    private static final String CNAME = "WVSReceiverService";
    protected static final ITracer tracer = LogFactory.createTracer("IBM WVS", "IBM WVS LogTrace");
    protected static final ILogger logger = LogFactory.createTextLogger("IBM WVS", "IBM WVS LogTrace", "LogTrace");
    /**
     * Create a new WVSReceiverService. The port, buffer sizes and delay
     * are read from the configuration.
     *
     * @param dataservice the queue the received data blocks are added to
     * @param reqStop initial stop flag (not used)
     */
    public WVSReceiverService(WVSDataService dataservice, boolean reqStop)
    {
        
        final String MN = "<init>";
        
        try{
	        ConfigComponentService config = ConfigFactory.getConfigComponent();
	        // Any missing or non-numeric value throws NumberFormatException here, before the
	        // fields below are assigned, so one bad setting leaves all four fields at their
	        // defaults.
	        Integer IPort = new Integer(config.get("com.ibm.voice.server.common.log.logservice-udpport"));
	        Integer IRecvBufSize = new Integer(config.get("com.ibm.voice.server.common.log.logservice-socketbuffersize"));
	        Integer IPacketBlockSize = new Integer(config.get("com.ibm.voice.server.common.log.logservice-packetblocksize"));
	        Integer IDelay =new Integer(config.get("com.ibm.voice.server.common.log.maxlogdelay"));
	        port = IPort.intValue();
	        recvBufSize = IRecvBufSize.intValue();
	        delay = IDelay.intValue();
	        PACKET_BUF_LEN = IPacketBlockSize.intValue();
	        IPort = null;
	        IRecvBufSize = null;
	        IPacketBlockSize = null;
	        IDelay = null;
	        // Out-of-range block sizes fall back to 6 KB, e.g. a configured 20000 becomes 6144,
	        // while 1024 and 10240 are kept.
	        if(PACKET_BUF_LEN < 1024 || PACKET_BUF_LEN>10240)
	        {
	        	PACKET_BUF_LEN = 6*1024;
	        }
	        if(tracer.isLevel2())
                tracer.trace(null,4L,CNAME,"<init>",
                                "WAS Receiver Catcher constructor: "+
                                "port="+port+
                                " buffersize(K)="+(recvBufSize/1024)+
                                " delay(msec)="+delay);
        } catch (Exception e) {
        	logger.exception(null, 4L, CNAME, MN, e);
        }
        
        MessageData = dataservice;
       
    } // WVSReceiverService()
    
    /**
     * Starts this catcher service task.
     *
     */
    public void start()
    {
        final String MN = "start";
        
        catcherReceiver = new Thread(this);
        
        try {
            catcherReceiver.start();
        } catch (IllegalThreadStateException e) {
            logger.exception(null, 4L, CNAME, MN, e);
        }
    } // start

    /**
     * Stops the catcher service task.
     *
     */
    public void stop() {
        String MN = "stop";
        reqStop = true;
        
        // Closing the socket is what wakes a receive call that is blocked waiting for data; the
        // flag alone would not.
        if (sock != null)
        {
            try {
                sock.close();
            } catch (Exception ex)
            {
                logger.exception(null, 4L, CNAME, MN, ex);
            }
            sock = null;
        }
        catcherReceiver = null;
    } // stop

    /**
     * The implemented 'run' method. This will be called by Threads.
     *
     */
    public void run() {
        String MN = "run";
        ByteBuffer byteBufferBlock=null;
        // One receive array and packet are reused for every datagram, so each datagram must be
        // copied out before the next receive.
        byte[] inbuf = new byte[PACKET_BUF_LEN];
        DatagramPacket ipkt = new DatagramPacket(inbuf, PACKET_BUF_LEN);

        try {
            sock = new DatagramSocket(port);
            changeRcvBufferSz(sock);

            while (!reqStop) {

                try {
                    // receive() shrinks the packet length to the last datagram, so reset it
                    ipkt.setLength(PACKET_BUF_LEN);
                    sock.receive(ipkt);
                    // A fresh full-size array per datagram keeps queued data from being
                    // overwritten; bytes past getLength stay zero, and the wrapped buffer's limit
                    // is PACKET_BUF_LEN rather than the datagram length.
                    byte[] tmpinbuf = new byte[PACKET_BUF_LEN];
                    System.arraycopy (inbuf,0,tmpinbuf,0,ipkt.getLength());
                    byteBufferBlock= ByteBuffer.wrap(tmpinbuf);
                    MessageData.addData(byteBufferBlock);
                }catch (Exception e)
                {
                    // When stop closed the socket, receive throws as expected, so the exception is
                    // only logged if no stop was requested.
                    if (reqStop == false)
                    {
                        logger.exception(null, 4L, CNAME, MN, e);
                    }
                }
            } // while
            
            
            
        } catch (Exception e) {
        	// Reached when the socket cannot be opened, for example when the port is already
        	// bound.
        	logger.exception(null, 4L, CNAME, MN, e);
            
            if (sock != null)
            {
                try {
                    sock.close();
                } catch (Exception ex) {
                    logger.exception(null, 4L, CNAME, MN, ex);
                }
                sock = null;
            }
        } finally {
            // Marks the service stopped on every exit path, including a failure to open the
            // socket.
            reqStop = true;
            
            if (sock != null) {
                try {
                    sock.close();
                    sock = null;
                } catch (Exception ex) {
                    sock = null;
                }
            }
        }
        inbuf = null;
        ipkt = null;
    }

    /**
     * Only grows the buffer: e.g. a 64 KB default below the 1 MB setting triggers a request, and
     * the size is re-read because the operating system may grant a different amount.
     */
    private void changeRcvBufferSz(DatagramSocket dsock) throws SocketException {
        String MN = "changeRcvBufferSz";
        int size = 0;
        try {
            size = dsock.getReceiveBufferSize();
            if(tracer.isLevel2())
                tracer.trace(null,4L,"test","Tracertest","DatagramSocket default buffer size(K): "+(size/1024));
            if (size < recvBufSize) {

                try {
                    dsock.setReceiveBufferSize(recvBufSize);

                    size = dsock.getReceiveBufferSize();
                } catch (Exception e) {
                	logger.exception(null, 4L, CNAME, MN, e);
                }
                if(tracer.isLevel2())
                    tracer.trace(null,4L,"test","Tracertest","DatagramSocket buffer new size(K): "+(size/1024));
            }
        } catch (SocketException e) {
        	logger.exception(null, 4L, CNAME, MN, e);
        }
    }

        
        
} // WVSReceiverService
