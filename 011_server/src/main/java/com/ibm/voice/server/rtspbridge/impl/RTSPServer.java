/*
 * Accepts RTSP connections on a listening socket and hands each one to an RTSPSessionObj scheduled
 * on the shared work manager. Settings such as the port, the timeouts and the media URL suffixes
 * are static fields, loaded once from configuration when the class initializes, with defaults used
 * for missing or bad values. RTSPRequest reads the suffixes and the version string from here.
 * Constructing a server binds the socket and starts the thread, whose loop runs until shutdown
 * sets the flag. An immediate shutdown closes the listening socket and every session socket in
 * RTSPSessionObj's lookup, then waits a bounded time for the sessions to go. The connection
 * counters and the active flag are static and shared by all instances.
 */
package com.ibm.voice.server.rtspbridge.impl;

import com.ibm.voice.server.common.WorkException;
import com.ibm.voice.server.common.WorkManagerFactory;
import com.ibm.voice.server.common.config.ConfigComponentService;
import com.ibm.voice.server.common.config.ConfigFactory;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.rtspbridge.RTSPServerException;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class RTSPServer extends Thread
{
    // Shutdown modes
    public final static int GRACEFUL  = 0;
    /**
     * Modes for shutdown; any other value only sets the stop flag.
     */
    public final static int IMMEDIATE = 1;

    // String Constants
    public final static String RTSP_1_0  = "RTSP/1.0";
    public final static String MRCP_MIME = "application/mrcp";
    public final static String SDP_MIME  = "application/sdp";  
    /**
     * Defaults used when configuration is missing or invalid. The timeouts are in seconds and are
     * multiplied by 1000 before they go to the sockets. A timeout of 0 means an accept or read
     * waits with no limit.
     */
    public final static int    DEF_RTSP_PORT = 554;
    public final static int    DEF_SERVER_TIMEOUT = 0;
    public final static int    DEF_SOCKET_TIMEOUT = 60;
    public final static String RECO_URL = "/media/recognizer";
    public final static String SYNTH_URL = "/media/synthesizer";
    public final static String VERIFIER_URL = "/media/speakverify";
    public final static boolean ONE_TEARDOWN = false;
    public final static boolean KEEP_ALIVE = false;

    //Settable Parameters
    static int     serverPort = DEF_RTSP_PORT;
    /**
     * Current settings, filled by the static initializer before any instance is constructed.
     */
    static int     serverTimeout = DEF_SERVER_TIMEOUT;
    static int     socketTimeout = DEF_SOCKET_TIMEOUT;
    static String  recoURL = RECO_URL;
    static String  synthURL = SYNTH_URL;
    static String  verifierURL = VERIFIER_URL;
    static boolean oneTeardown = ONE_TEARDOWN;
    static boolean keepAlive = KEEP_ALIVE;


    //Variable statistics
    private static int  connectionsServed = 0;
    /**
     * Plain static ints with no synchronization. The accept loop raises connectionsServed, and
     * cleanUp resets both counters to zero when a run ends.
     */
    private static int  droppedConnections = 0;

    //Running state
    private static boolean isActive = false;
    
    /**
     * Bound in the constructor; closed by an immediate shutdown or by cleanUp.
     */
    private ServerSocket rtspServerSocket = null;
    /**
     * volatile so the accept thread sees a stop requested from another thread.
     */
    private volatile boolean shutdown = false;

    private final static String CNAME = "RTSPServer";
    private final static ITracer tracer = LogFactory.createTracer("IBM WVS", "IBM WVS RTSPBridge");
    private final static ILogger logger = LogFactory.createLogger("IBM WVS", "IBM WVS RTSPBridge", "RTSPBridge");

    /**
     * Each setting is parsed in its own try block, so one bad value falls back to its default
     * without touching the others. A missing key makes Integer.parseInt throw, which also takes
     * the default; the default is then logged as a warning.
     */
    static
    {
        ConfigComponentService config = ConfigFactory.getConfigComponent();

        //Get serverPort, set to default if no value in config or something unreasonable
        try
        {
            serverPort = Integer.parseInt(config.get("com.ibm.voice.server.rtspbridge.port"));
            // A zero or negative port is replaced by 554, while both timeouts accept 0.
            if(serverPort <= 0)
                throw new Exception("Invalid port number");
        }
        catch(Exception e)
        {
            serverPort = DEF_RTSP_PORT;
            logger.msg(null, 2L, CNAME, "static_initializer", "CWVRT0001W", "com.ibm.voice.server.rtspbridge.port", String.valueOf(serverPort));
        }
        
        //Get serverTimeout, set to default if no value in config or something unreasonable
        try
        {
            serverTimeout = Integer.parseInt(config.get("com.ibm.voice.server.rtspbridge.servertimeout"));
            if(serverTimeout < 0)
                throw new Exception("Invalid timeout value");
        }
        catch(Exception e)
        {
            serverTimeout = DEF_SERVER_TIMEOUT;
            logger.msg(null, 2L, CNAME, "static_initializer", "CWVRT0002W", "com.ibm.voice.server.rtspbridge.servertimeout", String.valueOf(serverTimeout));
        }
        
        //Get socketTimeout, set to default if no value in config or something unreasonable
        try
        {
            socketTimeout = Integer.parseInt(config.get("com.ibm.voice.server.rtspbridge.sockettimeout"));
            if(socketTimeout < 0)
                throw new Exception("Invalid timeout value");
        }
        catch(Exception e)
        {
            socketTimeout = DEF_SOCKET_TIMEOUT;
            logger.msg(null, 2L, CNAME, "static_initializer", "CWVRT0003W", "com.ibm.voice.server.rtspbridge.sockettimeout", String.valueOf(socketTimeout));
        }
        
        //Get recoURL, set to default if no value in config or something unreasonable
        try
        {
            recoURL = config.get("com.ibm.voice.server.rtspbridge.recourl");
            if(recoURL == null)
                throw new Exception("String is null");
        }
        catch(Exception e)
        {
            recoURL = RECO_URL;
            logger.msg(null, 2L, CNAME, "static_initializer", "CWVRT0004W", "com.ibm.voice.server.rtspbridge.recourl", recoURL);
        }

        //Get synthURL, set to default if no value in config or something unreasonable
        try
        {
            synthURL = config.get("com.ibm.voice.server.rtspbridge.synthurl");
            if(synthURL == null)
                throw new Exception("String is null");
        }
        catch(Exception e)
        {
            synthURL = SYNTH_URL;
            logger.msg(null, 2L, CNAME, "static_initializer", "CWVRT0005W", "com.ibm.voice.server.rtspbridge.synthurl", synthURL);
        }

        //Get oneTeardown, set to default if no value in config or something unreasonable
        try
        {
            Boolean boolObj;
            String strBoolValue = config.get("com.ibm.voice.server.rtspbridge.oneteardown");
            // Only the exact lowercase strings "true" and "false" are accepted; "TRUE" or "yes"
            // falls back to the default false.
            if(strBoolValue == null)
                throw new Exception("String is null");
            else if(!strBoolValue.equals("true") && !strBoolValue.equals("false"))
                throw new Exception("Invalid boolean");
            
            boolObj = Boolean.valueOf(strBoolValue);
            oneTeardown = boolObj.booleanValue();
        }
        catch(Exception e)
        {
            oneTeardown = ONE_TEARDOWN;
            logger.msg(null, 2L, CNAME, "static_initializer", "CWVRT0012W", "com.ibm.voice.server.rtspbridge.oneteardown", Boolean.valueOf(oneTeardown));
        }

        //Get keepAlive, set to default if no value in config or something unreasonable
        try
        {
            Boolean boolObj;
            String strBoolValue = config.get("com.ibm.voice.server.rtspbridge.keepalive");
            if(strBoolValue == null)
                throw new Exception("String is null");
            else if(!strBoolValue.equals("true") && !strBoolValue.equals("false"))
                throw new Exception("Invalid boolean");
            
            boolObj = Boolean.valueOf(strBoolValue);
            keepAlive = boolObj.booleanValue();
        }
        catch(Exception e)
        {
            keepAlive = KEEP_ALIVE;
            logger.msg(null, 2L, CNAME, "static_initializer", "CWVRT0012W", "com.ibm.voice.server.rtspbridge.keepalive", Boolean.valueOf(keepAlive));
        }
    }

    public RTSPServer() throws RTSPServerException
    {
        this(serverPort);
    }

    /**
     * Binds the listening socket, sets the accept timeout from serverTimeout and starts the
     * thread, so run begins before the constructor returns. A bind failure, such as a port already
     * in use, surfaces as RTSPServerException and no thread is started.
     */
    private RTSPServer(int port) throws RTSPServerException
    {
        super();
        setName(CNAME + "(" + this.hashCode() + ")");
        if(tracer.isLevel2())
            tracer.entry(null, CNAME, "constructor", this, new Integer(port));

        try
        {
            rtspServerSocket = new ServerSocket(port);
            // With serverTimeout 5, accept gives up after 5000 ms so the loop can recheck the
            // shutdown flag. With 0 it blocks until a connection arrives or the socket is closed.
            rtspServerSocket.setSoTimeout(serverTimeout*1000);
            rtspServerSocket.setReuseAddress(true);
            start();
        }
        catch(IOException ioe)
        {
            throw new RTSPServerException(ioe);
        }

        if(tracer.isLevel2())
            tracer.exit(null, CNAME, "constructor", this);
    }
    
    /**
     * Each pass accepts one connection, counts it, sets its socket options, wraps it in an
     * RTSPSessionObj and schedules it. isActive is true for as long as this loop runs.
     */
    public void run()
    {
        if(tracer.isLevel2())
            tracer.entry(null, CNAME, "run", this);
        
        logger.msg(null, 1L, CNAME, "run", "CWVRT0006I");
        isActive = true;

        do
        {
            // Tells the catch blocks whether the error came from accept itself, which stops the
            // loop, or from handling a connection already accepted, where serving continues.
            boolean accepted = false;
            try
            {
                Socket rtspSession = null;
                
                //Get next available RTSP session request
                rtspSession = rtspServerSocket.accept();

                if(rtspSession != null)
                {
                    accepted = true;
                    setConnectionServed();
                    try
                    {
                        // Reads on each session socket are bounded by socketTimeout seconds, so 60
                        // gives 60000 ms, and TCP keep-alive is switched on.
                        rtspSession.setSoTimeout(socketTimeout*1000);
                        rtspSession.setKeepAlive(true);
                        RTSPSessionObj rtspSessionObj = new RTSPSessionObj(rtspSession);
                        WorkManagerFactory.getInstance().scheduleWork(rtspSessionObj);
                        // Ownership passes to the scheduled session. Clearing the local keeps the
                        // finally block from closing a socket that is now in use.
                        rtspSession = null;
                    }
                    finally
                    {
                        // A socket is still set here only when setting its options, creating the
                        // session object or scheduling failed, so the connection is closed rather
                        // than left open.
                        if(rtspSession != null)
                        {
                            try
                            {
                                rtspSession.close();
                            }
                            catch(IOException closeEx)
                            {
                                if(tracer.isLevel2())
                                    tracer.exception(null, CNAME, "run", closeEx);
                            }
                        }
                    }
                }
            }
            catch(SocketTimeoutException iioe)
            {
                //Do nothing, it's expected behavior
            }
            catch(SocketException se)
            {
                // After shutdown a SocketException is expected, because an immediate shutdown
                // closes the listening socket while accept waits. It is then not logged, and the
                // loop ends on the flag.
                if(!shutdown)
                {
                    if(tracer.isLevel2())
                        tracer.exception(null, CNAME, "run", se);

                    logger.exception(null, 4L, CNAME, "run", se);
                    // A failure in accept itself ends the loop even without shutdown; a failure
                    // after accept loses only that connection.
                    if(!accepted)
                        break;
                }
            }
            catch(IOException ioe)
            {
                if(tracer.isLevel2())
                    tracer.exception(null, CNAME, "run", ioe);

                logger.exception(null, 4L, CNAME, "run", ioe);
                if(!accepted)
                    break;
            }
            catch(WorkException we)
            {
                if(tracer.isLevel2())
                    tracer.exception(null, CNAME, "run", we);

                logger.exception(null, 4L, CNAME, "run", we);
                if(!accepted)
                    break;
            }
        }
        while(!shutdown);

        // After the loop the listening socket is closed and the counters reset, and only then does
        // isActive drop.
        cleanUp();
        logger.msg(null, 1L, CNAME, "run", "CWVRT0007I");
        isActive = false;
        
        if(tracer.isLevel2())
            tracer.exit(null, CNAME, "run", this);
    }

    /**
     * Sets the flag first so the run loop treats the socket errors that follow as expected.
     * GRACEFUL passes false to RTSPSessionObj.immediateShutdown and leaves the listening socket
     * open until the loop next wakes. IMMEDIATE closes the listening socket at once and also
     * forces every session socket closed.
     */
    public void shutdown(int type) throws RTSPServerException
    {
        shutdown = true;

        if(type == IMMEDIATE)
        {
            //Close the server socket
            try
            {
                rtspServerSocket.close();
            }
            catch(IOException ioe)
            {
                if(tracer.isLevel2())
                    tracer.exception(null, CNAME, "shutdown", ioe);

                logger.exception(null, 4L, CNAME, "shutdown", ioe);
            }

            RTSPSessionObj.immediateShutdown(true);

            //Close all of the sockets associated with the sessions
            Object[] arrayObjects = RTSPSessionObj.RTSP_SESSION_LOOKUP.values().toArray();
            // The lookup values are copied to an array first, so the loop works on a fixed
            // snapshot while sessions drop out of the map as their sockets close.
            if ( arrayObjects.length > 0 )
            {
                for (int i = 0; i < arrayObjects.length; ++i)
                {
                    try
                    {
                        ((RTSPSessionObj)arrayObjects[i]).immediateSocketClose();
                    }
                    catch (Exception ignored)
                    {
                        if(tracer.isLevel2())
                            tracer.exception(null, CNAME, "shutdown", ignored);
                    }
                }

                //Poll every 500 ms, a bounded number of times, for the sessions to go away
                int counter = RTSPSessionObj.RTSP_SESSION_LOOKUP.size()<10? 10 : RTSPSessionObj.RTSP_SESSION_LOOKUP.size();
                // The wait allows whichever is larger, 10 polls or one poll per remaining session.
                // So 3 sessions wait up to 10 × 500 ms = 5 s, and 40 sessions up to 20 s. An
                // interrupt ends the wait early.
                try
                {
                    while(RTSPSessionObj.RTSP_SESSION_LOOKUP.size() > 0 && counter > 0)
                    {
                        --counter;
                        Thread.sleep(500);
                    }
                }
                catch(InterruptedException ie)
                {
                    if(tracer.isLevel2())
                        tracer.exception(null, CNAME, "shutdown", ie);
                }

                // Sessions still in the lookup after the wait are reported with their count, and
                // nothing further is done to them.
                if(RTSPSessionObj.RTSP_SESSION_LOOKUP.size() > 0)
                {
                    logger.msg(null, 4L, CNAME, "shutdown", "CWVRT0022E", String.valueOf(RTSPSessionObj.RTSP_SESSION_LOOKUP.size()));
                }
            }
        }
        else if(type == GRACEFUL)
        {
            RTSPSessionObj.immediateShutdown(false);
        }
    }

    /**
     * Skips the close when an immediate shutdown has already closed the socket.
     */
    private void cleanUp()
    {
        //Close the rtsp server socket if necessary
        try
        {
            if(!rtspServerSocket.isClosed())
                rtspServerSocket.close();
        }
        catch(IOException ioe)
        {
            if(tracer.isLevel2())
                tracer.exception(null, CNAME, "cleanup", ioe);

            logger.exception(null, 4L, CNAME, "cleanup", ioe);
        }

        // The counters restart at zero, so getConnectionsServed reports only connections from the
        // current run.
        connectionsServed = 0;
        droppedConnections = 0;
    }
    
    ///////////////////////////////////////////////////
    ///////////////////Statistics//////////////////////
    ///////////////////////////////////////////////////
    public static long getConnectionsServed()
    {
        // Widened from the int counter and read without synchronization against the accept thread.
        return connectionsServed;
    }

    static void setConnectionServed()
    {
        connectionsServed++;
    }
    
    public static long getDroppedConnections()
    {
        return droppedConnections;
    }

    static void setDroppedConnection()
    {
        droppedConnections++;
    }

    ///////////////////////////////////////////////////
    ///////////////////Active State////////////////////
    ///////////////////////////////////////////////////

    public static boolean isActive()
    {
        // True from the start of run until its loop and cleanUp have finished.
        return isActive;
    }
}
