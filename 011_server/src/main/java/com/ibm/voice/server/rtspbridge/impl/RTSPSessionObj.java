/*
 * Serves one accepted TCP connection that carries RTSP with MRCP bodies. run reads one parsed
 * message at a time and validates each request. processRequest turns DESCRIBE, SETUP, ANNOUNCE and
 * TEARDOWN into calls on the shared bridge, and run writes the reply back. The first SETUP
 * registers this object under its session id in RTSP_SESSION_LOOKUP, so getSessionObj can find it
 * and handleEvent can push server-originated ANNOUNCE messages on the same socket. Any failure is
 * answered with an error status through sessionInitiatedTearDown, which releases outstanding
 * resources. After that, cleanUp drops the lookup entry and closes the socket.
 */
package com.ibm.voice.server.rtspbridge.impl;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.Work;
import com.ibm.voice.server.common.config.ConfigFactory;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.common.message.Event;
import com.ibm.voice.server.common.message.Message;
import com.ibm.voice.server.common.message.MessageException;
import com.ibm.voice.server.common.message.MessageFactory;
import com.ibm.voice.server.common.message.MessageFilter;
import com.ibm.voice.server.common.message.ParseException;
import com.ibm.voice.server.common.message.Request;
import com.ibm.voice.server.rtspbridge.RTSPBridge;
import com.ibm.voice.server.rtspbridge.RTSPBridgeException;
import com.ibm.voice.server.rtspbridge.RTSPNoDataException;
import com.ibm.voice.server.rtspbridge.RTSPRequestValidationException;
import com.ibm.voice.server.sesmgr.impl.SetupResData;
import com.ibm.voice.server.utils.DateConverter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Hashtable;

class RTSPSessionObj implements Work {
    /**
     * Maps a session id string to the RTSPSessionObj that owns it, shared by every connection.
     * Entries are added on a first SETUP and removed on keep-alive reset and in cleanUp.
     */
    static Hashtable RTSP_SESSION_LOOKUP = new Hashtable();
    private static final String CNAME = "RTSPSessionObj";
    private static final ITracer tracer = LogFactory.createTracer("IBM WVS", "IBM WVS RTSPBridge");
    private static final ILogger logger = LogFactory.createLogger("IBM WVS", "IBM WVS RTSPBridge", "RTSPBridge");
    /**
     * Class-wide flag set through immediateShutdown(boolean). Once set, a valid request is no
     * longer processed, each loop exits after its current message, and teardown runs without
     * sending a response.
     */
    static boolean immediateShutdown = false;
    /**
     * One bridge instance shared by every session; getRTSPBridge returns it.
     */
    private static final RTSPBridgeImpl bridge = new RTSPBridgeImpl();
    private static final String EQUALS = "=";
    private static final String SEMI_COLON = ";";
    private static final String DASH = "-";
    private Socket rtspSocketSession = null;
    private BufferedInputStream bufInputStream = null;
    private BufferedOutputStream bufOutputStream = null;
    /**
     * Host address of the peer; it is the fallback RTP destination when the SETUP transport header
     * names none.
     */
    private String clientIPAddress = null;
    private int clientPort;
    /**
     * Built from the peer's address and port and used to identify the client in log messages.
     */
    private String mrcpClientURI = null;
    /**
     * CSeq of the latest request. It is echoed in the normal response and in any error response.
     * It is null if a failure happens before any request was read.
     */
    private String currentSeqNum = null;
    /**
     * Holds the placeholder session "null" until the first SETUP; processRequest treats that
     * string as "no session yet".
     */
    private ID sessionId = null;
    private String recoUrl = null;
    private String synthUrl = null;
    private String verifierUrl = null;
    // Suffix appended to the CSeq of server-originated requests
    private String seqId = "99999";
    /**
     * Passed to the parser and used to tell a connection that closed before sending anything from
     * one that stopped mid-session.
     */
    private boolean isFirstMessageParse = true;
    /**
     * Only the SETUP that sees this flag true assigns the session id, registers the lookup entry
     * and returns an SDP body.
     */
    private boolean isFirstSetup = true;
    /**
     * Each needTearDown flag is true from a successful SETUP of that resource until it is torn
     * down. While any is true the connection stays open, and sessionInitiatedTearDown releases
     * whatever is still flagged.
     */
    private boolean needTearDownForReco = false;
    private boolean needTearDownForSynth = false;
    private boolean needTearDownForVerifier = false;
    private boolean continueConnection = true;
    /**
     * Set once sessionInitiatedTearDown has run, so the shutdown path after the loop does not tear
     * down a second time.
     */
    private boolean sessionTearDownCalled = false;
    /**
     * Set when a TEARDOWN is processed, so a later IOException (the client closing) is not logged
     * as a warning.
     */
    private boolean isBeingTornDown = false;
    /**
     * Counter for the CSeq of outgoing ANNOUNCE events. The first event gets "1" + seqId =
     * "199999" and the next "299999".
     */
    private int eventSeq = 1;
    private MessageFilter messageFilter = null;
    /**
     * Filter class name read from configuration. USE_FILTER is true only for a non-blank name, and
     * each session then creates its own filter instance.
     */
    static String FILTER_CNAME = null;
    static boolean USE_FILTER = false;

    static {
        try {
            FILTER_CNAME = ConfigFactory.getConfigComponent().get("com.ibm.voice.server.common.message.filter");
        } catch (Exception e) {
            logger.textMessage(null, 2, CNAME, "static", "unable to load message filter");
        }
        USE_FILTER = FILTER_CNAME != null && FILTER_CNAME.trim().length() != 0;
    }

    RTSPSessionObj(Socket session) {
        this.rtspSocketSession = session;
        if (tracer.isLevel2()) {
            tracer.entry(null, CNAME, "constructor", this, this.rtspSocketSession);
        }
        // Placeholder id; its session string is replaced in place on the first SETUP.
        this.sessionId = new ID("null");
        this.clientIPAddress = this.rtspSocketSession.getInetAddress().getHostAddress();
        this.clientPort = this.rtspSocketSession.getPort();
        this.mrcpClientURI = "tcp://" + this.clientIPAddress + ":" + this.clientPort;
        try {
            this.bufInputStream = new BufferedInputStream(this.rtspSocketSession.getInputStream());
            this.bufOutputStream = new BufferedOutputStream(this.rtspSocketSession.getOutputStream());
        } catch (IOException ioe) {
            this.logger.msg(null, 4, CNAME, "constructor", "CWVRT0011E", this.mrcpClientURI, ioe);
            this.logger.exception(null, 4, CNAME, "constructor", ioe);
        }
        if (USE_FILTER) {
            try {
                // The filter is created by reflection through its no-arg constructor. If that
                // fails, messageFilter stays null, and every use checks for null, so this session
                // runs unfiltered.
                this.messageFilter = (MessageFilter) Class.forName(FILTER_CNAME).newInstance();
            } catch (Exception e) {
                this.logger.exception(null, 4, CNAME, "constructor", e);
            }
        }
        if (this.tracer.isLevel2()) {
            this.tracer.exit(null, CNAME, "constructor", this);
        }
    }

    /**
     * Main loop for the connection: parse, filter, validate, process, reply, repeated until an
     * error, a close decision or shutdown. Every catch branch below answers with a status code and
     * sets continueConnection false, so any failure ends the connection.
     */
    public void run() {
        if (this.tracer.isLevel2()) {
            this.tracer.entry(null, CNAME, "run", this);
        }
        do {
            try {
                // Blocks until a complete message arrives or the stream fails.
                Message message = RTSPGenericMessage.parseMessage(this.bufInputStream, this.isFirstMessageParse);
                if (this.isFirstMessageParse) {
                    this.isFirstMessageParse = false;
                }
                if (this.tracer.isLevel3()) {
                    this.tracer.trace(getSessionId(), 16, CNAME, "run", message.toStringRaw());
                }
                // Inbound filtering happens after the raw trace, so the trace shows the message as
                // received.
                if (USE_FILTER && this.messageFilter != null) {
                    message = this.messageFilter.filterInboundMessage(message);
                }
                String responseSeqNum;
                RTSPRequest request;
                int returnCode;
                RTSPResponse sendResponse;
                // Type 1 is handled as a reply to one of our ANNOUNCE events. Such replies are
                // only checked and logged, never answered. A CSeq without the seqId suffix, or a
                // reply that fails validation, produces a warning.
                if (message.getType() == 1) {
                    RTSPResponse response = (RTSPResponse) message;
                    responseSeqNum = response.getHeader("cseq");
                    if (!responseSeqNum.endsWith(this.seqId)) {
                        this.logger.msg(getSessionId(), 2, CNAME, "run", "CWVRT0020W", responseSeqNum, this.mrcpClientURI);
                    } else if (!response.validate()) {
                        this.logger.msg(getSessionId(), 2, CNAME, "run", "CWVRT0021W", String.valueOf(response.getStatusCode()), this.mrcpClientURI);
                    }
                } else {
                    request = (RTSPRequest) message;
                    // CSeq is captured before validation so that validation errors below are
                    // answered with this request's sequence number.
                    this.currentSeqNum = request.getHeader("cseq");
                    returnCode = request.validate(getSessionId());
                    // Validation codes map to RTSP statuses: -1 gives 405, -3 gives 400, -4 gives
                    // 505, -2 gives 454 and -5 gives 415. The thrown exception is caught below and
                    // its code is sent back.
                    if (returnCode == -1) {
                        throw new RTSPRequestValidationException("Invalid method: " + request.toString(), 405);
                    } else if (returnCode == -3) {
                        throw new RTSPRequestValidationException("Invalid media url: " + request.toString(), 400);
                    } else if (returnCode == -4) {
                        throw new RTSPRequestValidationException("Invalid rtsp version: " + request.toString(), 505);
                    } else if (returnCode == -2) {
                        throw new RTSPRequestValidationException("Invalid session: " + request.toString(), 454);
                    } else if (returnCode == -5) {
                        throw new RTSPRequestValidationException("Invalid media type: " + request.toString(), 415);
                    } else if (returnCode == 0 && !immediateShutdown) {
                        sendResponse = processRequest(request);
                        writeToOutputStream(sendResponse, this.bufOutputStream);
                        // Once every resource is torn down, either reset the session for reuse or close the connection
                        if (request.getMethod().equals("DESCRIBE") || this.needTearDownForSynth || this.needTearDownForReco || this.needTearDownForVerifier) {
                            // In a do-while, continue jumps to the loop condition, so the
                            // connection stays open while resources remain or after DESCRIBE.
                            continue;
                        } else if (RTSPServer.keepAlive) {
                            // Keep-alive reuses the socket: the old session leaves the lookup, the
                            // id returns to the placeholder, and the next SETUP starts a new
                            // session.
                            RTSP_SESSION_LOOKUP.remove(this.sessionId.getSession());
                            this.sessionId = new ID("null");
                            this.isFirstSetup = true;
                        } else {
                            this.continueConnection = false;
                        }
                    }
                }
            } catch (RTSPNoDataException rnde) {
                if (this.isFirstMessageParse) {
                    RTSPServer.setDroppedConnection();
                    if (this.tracer.isLevel3()) {
                        this.tracer.trace(getSessionId(), 16, CNAME, "run", rnde.toString());
                    }
                } else {
                    if (this.tracer.isLevel3()) {
                        this.tracer.trace(getSessionId(), 16, CNAME, "run", rnde.toString());
                    }
                    try {
                        sessionInitiatedTearDown(410, getSessionId(), this.currentSeqNum, this.bufOutputStream, rnde);
                    } catch (Exception e) {
                        this.logger.exception(getSessionId(), 4, CNAME, "run", e);
                    }
                }
                this.continueConnection = false;
            } catch (SocketTimeoutException ste) {
                this.logger.msg(getSessionId(), 2, CNAME, "run", "CWVRT0013W", this.mrcpClientURI, ste.toString());
                if (this.tracer.isLevel3()) {
                    this.tracer.exception(getSessionId(), CNAME, "run", ste);
                }
                try {
                    sessionInitiatedTearDown(408, getSessionId(), this.currentSeqNum, this.bufOutputStream, ste);
                } catch (Exception e2) {
                    this.logger.exception(getSessionId(), 4, CNAME, "run", e2);
                }
                this.continueConnection = false;
            } catch (IOException ioe) {
                if (!this.isBeingTornDown) {
                    this.logger.msg(getSessionId(), 2, CNAME, "run", "CWVRT0014W", this.mrcpClientURI, ioe.toString());
                }
                if (this.tracer.isLevel3()) {
                    this.tracer.exception(getSessionId(), CNAME, "run", ioe);
                }
                try {
                    sessionInitiatedTearDown(500, getSessionId(), this.currentSeqNum, this.bufOutputStream, ioe);
                } catch (Exception e22) {
                    this.logger.exception(getSessionId(), 4, CNAME, "run", e22);
                }
                this.continueConnection = false;
            } catch (ParseException pe) {
                this.logger.msg(getSessionId(), 2, CNAME, "run", "CWVRT0015W", this.mrcpClientURI, pe.toString());
                if (this.tracer.isLevel3()) {
                    this.tracer.exception(getSessionId(), CNAME, "run", pe);
                }
                try {
                    sessionInitiatedTearDown(400, getSessionId(), this.currentSeqNum, this.bufOutputStream, pe);
                } catch (Exception e222) {
                    this.logger.exception(getSessionId(), 4, CNAME, "run", e222);
                }
                this.continueConnection = false;
            } catch (RTSPRequestValidationException rve) {
                String exceptionStr = rve.toString().toLowerCase();
                // Load balancer health probes are not logged
                if (!(exceptionStr.indexOf("ibm_load_balancer_http_advisor") != -1 || exceptionStr.indexOf("ibm_network_dispatcher_http_advisor") != -1)) {
                    this.logger.msg(getSessionId(), 2, CNAME, "run", "CWVRT0016W", this.mrcpClientURI, rve.toString());
                    if (this.tracer.isLevel3()) {
                        this.tracer.exception(getSessionId(), CNAME, "run", rve);
                    }
                }
                try {
                    sessionInitiatedTearDown(rve.errorCode, getSessionId(), this.currentSeqNum, this.bufOutputStream, rve);
                } catch (Exception e2222) {
                    this.logger.exception(getSessionId(), 4, CNAME, "run", e2222);
                }
                this.continueConnection = false;
            } catch (RTSPBridgeException rbe) {
                this.logger.msg(getSessionId(), 4, CNAME, "run", "CWVRT0017E", this.mrcpClientURI, rbe.toString());
                if (this.tracer.isLevel3()) {
                    this.tracer.exception(getSessionId(), CNAME, "run", rbe);
                }
                try {
                    sessionInitiatedTearDown(500, getSessionId(), this.currentSeqNum, this.bufOutputStream, rbe);
                } catch (Exception e22222) {
                    this.logger.exception(getSessionId(), 4, CNAME, "run", e22222);
                }
                this.continueConnection = false;
            } catch (Exception e) {
                this.logger.msg(getSessionId(), 2, CNAME, "run", "CWVRT0018W", this.mrcpClientURI, e.toString());
                if (this.tracer.isLevel3()) {
                    this.tracer.exception(getSessionId(), CNAME, "run", e);
                }
                try {
                    sessionInitiatedTearDown(500, getSessionId(), this.currentSeqNum, this.bufOutputStream, e);
                } catch (Exception e222222) {
                    this.logger.exception(getSessionId(), 4, CNAME, "run", e222222);
                }
                this.continueConnection = false;
            }
        } while (this.continueConnection && !immediateShutdown);
        // Shutdown ended the loop without a teardown. Reason -1 makes sessionInitiatedTearDown
        // skip the reply and only release resources.
        if (immediateShutdown && !this.sessionTearDownCalled) {
            try {
                sessionInitiatedTearDown(-1, getSessionId(), this.currentSeqNum, this.bufOutputStream, null);
            } catch (Exception e2222222) {
                this.logger.exception(getSessionId(), 4, CNAME, "run", e2222222);
            }
        }
        try {
            // Runs on every exit path of the loop, so the lookup entry is removed and the socket
            // closed once the session ends.
            cleanUp(getSessionId());
        } catch (IOException e) {
            // closing failed; the session is finished anyway
        }
        if (this.tracer.isLevel2()) {
            this.tracer.exit(null, CNAME, "run", this);
        }
    }

    /**
     * Sends an MRCP event to the client as an ANNOUNCE on the URL that set up the matching
     * resource: type 1 uses the synthesizer URL, 0 the recognizer URL and 2 the verifier URL. The
     * CSeq ends in seqId so run can recognise the client's reply. eventSeq advances only after a
     * successful write, so a failed send reuses its number.
     */
    void handleEvent(Event msg) throws MessageException, IOException, RTSPBridgeException {
        String mediaUrl = null;
        if (msg.getResourceType() == 1) {
            mediaUrl = this.synthUrl;
        } else if (msg.getResourceType() == 0) {
            mediaUrl = this.recoUrl;
        } else if (msg.getResourceType() == 2) {
            mediaUrl = this.verifierUrl;
        }
        RTSPRequest request = RTSPRequest.createRequest("ANNOUNCE", mediaUrl, String.valueOf(this.eventSeq) + this.seqId, getSessionId().getSession());
        request.setHeader("content-type", "application/mrcp");
        byte[] msgBytes = msg.getBytes();
        // The content length is the byte count of the MRCP body. For example, a 120-byte event
        // gives "120".
        request.setHeader("content-length", String.valueOf(msgBytes.length));
        request.setBody(msgBytes);
        writeToOutputStream(request, this.bufOutputStream);
        this.eventSeq++;
    }

    ID getSessionId() {
        return this.sessionId;
    }

    /**
     * Returns null when no session is registered under sid, including after cleanUp or a
     * keep-alive reset.
     */
    static RTSPSessionObj getSessionObj(String sid) {
        RTSPSessionObj sessionObj = null;
        Object o = RTSP_SESSION_LOOKUP.get(sid);
        if (o != null) {
            sessionObj = (RTSPSessionObj) o;
        }
        return sessionObj;
    }

    /**
     * Affects every session, but each loop sees it only after its current blocking parse returns.
     */
    static void immediateShutdown(boolean flag) {
        immediateShutdown = flag;
    }

    /**
     * Builds a 200 response carrying the current CSeq. The session header is included only once a
     * real session id exists, because the placeholder "null" maps to null. The response is then
     * filled according to the method. Request types 50, 51 and 52 select the synthesizer, the
     * recognizer and the verifier respectively.
     */
    private RTSPResponse processRequest(RTSPRequest rtspRequest) throws RTSPRequestValidationException, RTSPBridgeException, Exception {
        if (this.tracer.isLevel2()) {
            this.tracer.entry(getSessionId(), CNAME, "processRequest", rtspRequest.toString());
        }
        String setupSessionId = null;
        if (!getSessionId().getSession().equals("null")) {
            setupSessionId = getSessionId().getSession();
        }
        RTSPResponse rtspResponse = RTSPResponse.createResponse(200, this.currentSeqNum, setupSessionId);
        RTSPBridge rtspBridge = getRTSPBridge();
        String rtspReqMethod = rtspRequest.getMethod();
        if (rtspReqMethod.equals("DESCRIBE")) {
            // DESCRIBE returns SDP from the bridge for the client address and changes no session
            // state.
            SetupResData setupResData = rtspBridge.describeSDP(this.clientIPAddress);
            byte[] sdp = setupResData.getSDP();
            rtspResponse.setHeader("content-type", "application/sdp");
            rtspResponse.setHeader("content-length", String.valueOf(sdp.length));
            rtspResponse.setBody(sdp);
        } else if (rtspReqMethod.equals("SETUP")) {
            String transportHeader = rtspRequest.getHeader("transport");
            StringBuffer transportBuff = null;
            if (transportHeader != null) {
                transportBuff = new StringBuffer(transportHeader);
            } else {
                // SETUP without a Transport header is rejected with 400 before any resource is
                // touched.
                throw new RTSPRequestValidationException("Transport header does not exist", 400);
            }
            // The client's destination attribute is taken out of the echoed transport and replaced
            // below by the server's own destination. Without one, the RTP peer is the socket's
            // peer address.
            String rtpClientIP = getAndRemoveRTPClientIP(transportBuff);
            if (rtpClientIP == null) {
                rtpClientIP = this.clientIPAddress;
            }
            String rtpClientPort = getRTPClientPort(transportBuff);
            SetupResData setupResData = null;
            if (rtspRequest.getRTSPRequestType() == 50) {
                // setupSessionId is null on the first SETUP and the existing id afterwards, so
                // later resources join the same session.
                setupResData = rtspBridge.setupSynthesizer(setupSessionId, rtpClientPort, rtpClientIP, rtspRequest.getBody());
                this.synthUrl = rtspRequest.getRequestURI();
                this.needTearDownForSynth = true;
            } else if (rtspRequest.getRTSPRequestType() == 51) {
                setupResData = rtspBridge.setupRecognizer(setupSessionId, rtpClientPort, rtpClientIP, rtspRequest.getBody());
                this.recoUrl = rtspRequest.getRequestURI();
                this.needTearDownForReco = true;
            } else if (rtspRequest.getRTSPRequestType() == 52) {
                setupResData = rtspBridge.setupVerifier(setupSessionId, rtpClientPort, rtpClientIP, rtspRequest.getBody());
                this.verifierUrl = rtspRequest.getRequestURI();
                this.needTearDownForVerifier = true;
            }
            if (this.isFirstSetup) {
                // The bridge's session id is written into the shared ID object, so getSessionId
                // callers see it from here on.
                this.sessionId.setSession(setupResData.getsid());
                rtspResponse.setHeader("session", getSessionId().getSession());
                RTSP_SESSION_LOOKUP.put(this.sessionId.getSession(), this);
                rtspResponse.setHeader("content-type", "application/sdp");
                byte[] sdp = setupResData.getSDP();
                rtspResponse.setHeader("content-length", String.valueOf(sdp.length));
                rtspResponse.setBody(sdp);
                this.isFirstSetup = false;
            }
            // The echoed transport is the client's transport minus its destination, plus the
            // server RTP port and the server host address.
            transportBuff.append(RTSPResponse.createHeaderAttribute("server_port", setupResData.getRTPServerPort(), true));
            transportBuff.append(RTSPResponse.createHeaderAttribute("destination", RTSPBridgeImpl.COMMON_HOSTADDRESS, true));
            String transportHeaderWithServerPort = transportBuff.toString();
            rtspResponse.setHeader("transport", transportHeaderWithServerPort);
        } else if (rtspReqMethod.equals("ANNOUNCE")) {
            // The ANNOUNCE body is parsed as an MRCP request and routed by resource type. The MRCP
            // response bytes become the RTSP response body.
            Request mrcpRequest = MessageFactory.createRequest(rtspRequest.getBody());
            Message mrcpResponse = null;
            if (rtspRequest.getRTSPRequestType() == 50) {
                mrcpResponse = rtspBridge.processSynthesizerMRCPRequest(getSessionId().getSession(), mrcpRequest);
            } else if (rtspRequest.getRTSPRequestType() == 51) {
                mrcpResponse = rtspBridge.processRecognizerMRCPRequest(getSessionId().getSession(), mrcpRequest);
            } else if (rtspRequest.getRTSPRequestType() == 52) {
                mrcpResponse = rtspBridge.processVerifierMRCPRequest(getSessionId().getSession(), mrcpRequest);
            }
            byte[] mrcpResponseBytes = mrcpResponse.getBytes();
            rtspResponse.setHeader("content-type", "application/mrcp");
            rtspResponse.setHeader("content-length", String.valueOf(mrcpResponseBytes.length));
            rtspResponse.setBody(mrcpResponseBytes);
        } else if (rtspReqMethod.equals("TEARDOWN")) {
            // Set before releasing resources, so an I/O error as the client closes afterwards is
            // not logged as a warning.
            this.isBeingTornDown = true;
            // In single-teardown mode one TEARDOWN releases every outstanding resource whatever
            // its URL. Otherwise only the resource named by the request's type is released, and
            // only if it is still set up.
            if (RTSPServer.oneTeardown) {
                if (this.needTearDownForSynth) {
                    rtspBridge.tearDownSynthesizer(getSessionId().getSession());
                    this.needTearDownForSynth = false;
                }
                if (this.needTearDownForReco) {
                    rtspBridge.tearDownRecognizer(getSessionId().getSession());
                    this.needTearDownForReco = false;
                }
                if (this.needTearDownForVerifier) {
                    rtspBridge.tearDownVerifier(getSessionId().getSession());
                    this.needTearDownForVerifier = false;
                }
            } else if (this.needTearDownForSynth && rtspRequest.getRTSPRequestType() == 50) {
                rtspBridge.tearDownSynthesizer(getSessionId().getSession());
                this.needTearDownForSynth = false;
            } else if (this.needTearDownForReco && rtspRequest.getRTSPRequestType() == 51) {
                rtspBridge.tearDownRecognizer(getSessionId().getSession());
                this.needTearDownForReco = false;
            } else if (this.needTearDownForVerifier && rtspRequest.getRTSPRequestType() == 52) {
                rtspBridge.tearDownVerifier(getSessionId().getSession());
                this.needTearDownForVerifier = false;
            } else {
                // A TEARDOWN for a resource that was never set up, or is already released, is
                // answered with 400.
                throw new RTSPRequestValidationException("Invalid teardown: " + rtspRequest.toString(), 400);
            }
            HashMap headers = rtspResponse.getHeaders();
            // The session header is removed from the teardown response's header map.
            headers.remove("session");
        }
        if (this.tracer.isLevel2()) {
            this.tracer.exit(getSessionId(), CNAME, "processRequest");
        }
        return rtspResponse;
    }

    /**
     * Extracts and removes the destination attribute from the transport value. For
     * "RTP/AVP;destination=H;client_port=4000-4001" it returns "H" and leaves
     * "RTP/AVP;client_port=4000-4001". When the attribute is last, the preceding ";" is deleted
     * with it. Returns null and leaves the buffer unchanged when there is no destination.
     */
    private String getAndRemoveRTPClientIP(StringBuffer transHeaderValue) {
        int startIndex = transHeaderValue.indexOf("destination=");
        if (startIndex != -1) {
            int destinationLength = "destination".length();
            int eqLength = "=".length();
            String subString = transHeaderValue.substring((startIndex + destinationLength) + eqLength).trim();
            String destinationIP = null;
            int ipAddressLength = subString.indexOf(";");
            if (ipAddressLength != -1) {
                destinationIP = subString.substring(0, ipAddressLength);
                transHeaderValue.delete(startIndex, ((startIndex + destinationLength) + eqLength) + ipAddressLength + ";".length());
            } else {
                destinationIP = subString;
                transHeaderValue.delete(startIndex - ";".length(), transHeaderValue.length());
            }
            return destinationIP;
        }
        return null;
    }

    /**
     * Returns the first port of client_port without changing the buffer.
     * "client_port=4000-4001;mode=play" gives range "4000-4001" and then "4000". A value without a
     * dash is returned whole. A missing attribute is rejected with 400.
     */
    private String getRTPClientPort(StringBuffer transHeaderValue) throws RTSPRequestValidationException {
        int subStringIndex = transHeaderValue.indexOf("client_port=");
        if (subStringIndex != -1) {
            int portLength = "client_port".length();
            int eqLength = "=".length();
            String subString = transHeaderValue.substring((subStringIndex + portLength) + eqLength).trim();
            String clientPortRange = null;
            int semiColonIndex = subString.indexOf(";");
            if (semiColonIndex != -1) {
                clientPortRange = subString.substring(0, semiColonIndex);
            } else {
                clientPortRange = subString;
            }
            String clientPort = null;
            int dashIndex = clientPortRange.indexOf("-");
            if (dashIndex != -1) {
                // The dash index was found in clientPortRange, which is a prefix of subString, so
                // cutting subString at that index gives the same text.
                clientPort = subString.substring(0, dashIndex);
            } else {
                clientPort = clientPortRange;
            }
            return clientPort;
        }
        throw new RTSPRequestValidationException("Client port does not exist in transport header.", 400);
    }

    /**
     * Synchronized on this session, so ANNOUNCE events from handleEvent and responses from run are
     * written one whole message at a time even from different threads. The Date header is stamped
     * before the outbound filter runs, so the filter sees it. A serialization failure is rethrown
     * as RTSPBridgeException.
     */
    private synchronized void writeToOutputStream(Message msg, BufferedOutputStream bos) throws IOException, RTSPBridgeException {
        msg.setHeader("date", DateConverter.getDateTimeString(System.currentTimeMillis()));
        if (USE_FILTER && this.messageFilter != null) {
            msg = this.messageFilter.filterOutboundMessage(msg);
        }
        if (this.tracer.isLevel3()) {
            this.tracer.trace(getSessionId(), 16, CNAME, "writeToOutPutStream", msg.toString());
        }
        try {
            byte[] bytes = msg.getBytes();
            bos.write(bytes, 0, bytes.length);
            bos.flush();
        } catch (MessageException me) {
            throw new RTSPBridgeException(me);
        }
    }

    /**
     * Ends a session from the server side. A reason other than -1 first sends an error response
     * with that status, carrying the exception text in an "exception" header. Afterwards every
     * resource still flagged is released.
     */
    private void sessionInitiatedTearDown(int reasonCode, ID sid, String cseq, BufferedOutputStream bos, Exception e) throws Exception {
        if (this.tracer.isLevel2()) {
            this.tracer.entry(sid, CNAME, "serverInitiatedTearDown", cseq, e);
        }
        if (reasonCode != -1) {
            RTSPResponse rtspResponse = RTSPResponse.createResponse(reasonCode, cseq, sid.getSession());
            if (e != null) {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    // Colons and line breaks are replaced so the text fits in one header value.
                    // For example, "bad: x\r\n" becomes "bad; x__".
                    errorMessage = errorMessage.replaceAll(":", ";");
                    errorMessage = errorMessage.replace('\r', '_');
                    errorMessage = errorMessage.replace('\n', '_');
                }
                rtspResponse.setHeader("exception", errorMessage);
            }
            try {
                writeToOutputStream(rtspResponse, bos);
            } catch (SocketException se) {
                if (this.tracer.isLevel3()) {
                    this.tracer.trace(getSessionId(), 16, CNAME, "sessionInitiatedTearDown", "Could not write to output stream: " + se.toString());
                }
            }
        }
        RTSPBridge rtspBridge = getRTSPBridge();
        if (this.needTearDownForSynth) {
            // Each release failure is only traced and the flag is cleared anyway, so one failing
            // resource does not stop the others.
            try {
                rtspBridge.tearDownSynthesizer(sid.getSession());
            } catch (Exception ex) {
                this.tracer.exception(getSessionId(), CNAME, "sessionInitiatedTearDown", ex);
            }
            this.needTearDownForSynth = false;
        }
        if (this.needTearDownForReco) {
            try {
                rtspBridge.tearDownRecognizer(sid.getSession());
            } catch (Exception ex2) {
                this.tracer.exception(getSessionId(), CNAME, "sessionInitiatedTearDown", ex2);
            }
            this.needTearDownForReco = false;
        }
        if (this.needTearDownForVerifier) {
            try {
                rtspBridge.tearDownVerifier(sid.getSession());
            } catch (Exception ex3) {
                this.tracer.exception(getSessionId(), CNAME, "sessionInitiatedTearDown", ex3);
            }
            this.needTearDownForVerifier = false;
        }
        // Marks the teardown as done so run's shutdown path does not repeat it.
        this.sessionTearDownCalled = true;
        if (this.tracer.isLevel2()) {
            this.tracer.exit(sid, CNAME, "serverInitiatedTearDown");
        }
    }

    /**
     * Removes the session's lookup entry and closes the socket if it is still open.
     */
    private void cleanUp(ID sid) throws IOException {
        if (sid != null) {
            RTSP_SESSION_LOOKUP.remove(sid.getSession());
        }
        if (!this.rtspSocketSession.isClosed()) {
            this.rtspSocketSession.close();
        }
    }

    private RTSPBridge getRTSPBridge() throws RTSPBridgeException {
        return bridge;
    }

    /**
     * Closes the socket from outside the session thread. A read blocked in run then fails with an
     * IOException, which run handles as a 500 teardown before exiting.
     */
    void immediateSocketClose() throws IOException {
        if (!this.rtspSocketSession.isClosed()) {
            this.rtspSocketSession.close();
        }
    }
}
