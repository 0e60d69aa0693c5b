/*
 * Binds an input processor to a remote ASR engine through one control channel listener shared by
 * all instances. init and destroy set up the engine settings and that listener; connect sends
 * ALLOCATE and the initial trace settings; request sends later commands and turns error status
 * codes into exceptions. Engine events arrive in _process, become IPEvents and go to processEvent,
 * which under stateLock feeds the dictation or pronunciation-generation context, updates state and
 * forwards to the registered listener. state uses 1 for allocated, 2 for deallocated and 3 for
 * processing, as the checkState messages show.
 */
package com.ibm.voice.server.asrbean;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.WorkException;
import com.ibm.voice.server.common.comm.CommException;
import com.ibm.voice.server.common.comm.ControlChannelListener;
import com.ibm.voice.server.common.comm.Message;
import com.ibm.voice.server.ip.Grammar;
import com.ibm.voice.server.ip.IPEvent;
import com.ibm.voice.server.ip.IPEventError;
import com.ibm.voice.server.ip.IPEventResults;
import com.ibm.voice.server.ip.IPEventWords;
import com.ibm.voice.server.ip.InputProcessor;
import com.ibm.voice.server.ip.InputProcessorListener;
import com.ibm.voice.server.ip.ProcessorException;
import com.ibm.voice.server.ip.ProcessorStateException;
import com.ibm.voice.server.ip.WaveformURI;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 State and communication context shared between a recognition request and the corresponding recognition-complete.
 */
abstract class ASRContext extends Control implements InputProcessor, DictationCtx.EvListener, Constants {


    /**
     * Must run before connect, which passes the shared listener. A repeated call keeps the
     * existing listener because of the second null check inside the class lock.
     */
    public static void init() throws IOException, WorkException {
        final String MN = "init";
        RAS.enter(null, CN, MN);
        // the engine settings, which the ASR beans read
        Config.init();
        // Control channel listener
        if (ctrlChannelList == null) {
            synchronized (ASRContext.class) {
                if (ctrlChannelList == null) {
                    ctrlChannelList = new ControlChannelListener();
                }
            }
        }
        RAS.exit(null, CN, MN);
    }

    /**
     * Config is torn down on every call; the listener is destroyed and cleared so a later init
     * creates a fresh one.
     */
    public static void destroy() {
        Config.destroy();
        if (ctrlChannelList != null) {
            synchronized (ASRContext.class) {
                if (ctrlChannelList != null) {
                    ctrlChannelList.destroy();
                    ctrlChannelList = null;
                }
            }
        }
    }


    protected ASRContext(int resourceId) {
        super(resourceId);
        // A new context starts deallocated until connect and allocation succeed.
        state = 2; // deallocated
        dictCtx = null; // DictationCtx
    }

    /**
     Connect input and output channels to the asr engine.
     
     @throws ProcessorException if communication cannot be set up
     */
    protected void connect(ID sessionID, Map headers) throws ProcessorException, ASRBeanException {
        final String MN = "connect";
        RAS.enter(sessionID, CN, MN);
        try {
            // Any failure in this block, including a non-200 ALLOCATE reply, leaves through the
            // catch below as a ProcessorException with reason 2.
            super.connect(10000, ctrlChannelList);
         
            // Allocate the engine
            ControlMsg cm = ControlMsg.createRequest("ALLOCATE", sessionID);
            cm.addHeaders(headers);
            // super.request is used directly, so this reply skips this class's status conversion
            // and trace check.
            ControlMsg responseMsg = (ControlMsg) super.request(sessionID, cm, 10000);
            if (responseMsg.getStatusCode() != 200) {
                Exception e = new Exception( responseMsg.toString());
                throw new ProcessorException( e, 2);
            }
        } catch (Exception e) {
            throw new ProcessorException(e, 2);
        }
        // initialize=true sends every trace setting, so the engine starts in step with the current
        // params.
        checkTrace(sessionID, true);
        RAS.exit(sessionID, CN, MN);
    }

    protected abstract void deallocate(boolean onErr);

    /**
     Send request to ASR server.
     Just forwards to superclass, plus
     * Send logging/trace controls whenever the trace level changes
     * checks for error return code from ASR server.
     
     In the event of a communication error, the engine is deallocated.
     */
    protected ControlMsg request(ID sessionID, ControlMsg reqMsg, int timeoutMS) throws ASRBeanException, ProcessorException {
        final String MN = "request";
        // Trace changes are pushed only while allocated. checkTrace sends SET-TRACE through
        // super.request, so this does not recurse.
        if (state == 1) checkTrace(sessionID, false);
        try {
            ControlMsg rspMsg = (ControlMsg) super.request(sessionID, reqMsg, timeoutMS);
            // Throws ASRBeanException for any status other than 200 or 201. The engine stays
            // allocated in that case, unlike the communication failure below.
            checkStatusCode(sessionID, reqMsg, rspMsg);
            return rspMsg;
        } catch (CommException e) {
            logReqErr(sessionID, MN, reqMsg, e);
            // A CommException means the channel failed, so the engine is released before the
            // caller sees reason 2.
            deallocate(false);
            throw new ProcessorException(e, 2);
        }
    }

    /**
     Unsolicited event from asr server as opposed to an event generated as the indirect result of a request.
     */
    protected void _process(ID sessionID, Message event) {
        boolean isL1 = RAS.isL1();
        final String MN = "_process";
        RAS.enter(sessionID, CN, MN);
        ControlMsg evMsg = (ControlMsg) event;
        String evstr = null;
        if (isL1) {
            evstr = evMsg.toShortString();
            RAS.l1(sessionID, CN, MN, "event:" + evstr + ", " + toString());
        }
        IPEvent ev = null;
        // Methods other than the three below produce no event and are only logged at level 1.
        String evMethod = evMsg.getMethod();
        if (evMethod.equals("START-OF-SPEECH")) {
            ev = IPEvent.EV_INPUT_STARTED;
        } else if (evMethod.equals("RECOGNITION-COMPLETE")) {
            ev = parseRecoComplete(sessionID, evMsg);
        } else if (evMethod.equals("RECOGNIZED-WORDS")) {
            ev = parseRecoWords(sessionID, evMsg);
        } else if (isL1) {
            RAS.l1(sessionID, CN, MN, "Unknown ev:" + evstr);
        }
        if (ev != null) processEvent(sessionID, ev);

        RAS.exit(sessionID, CN, MN);
    }

    /**
     Dispatch event to listener.
     Events which arrive while the ASR is not started, and not about to be started (i.e. in stopping state) are ignored.
     
     Pronunciation-generation may cause recognition to be invoked again.
     */
    protected void processEvent(ID sessionID, IPEvent ev) {
        boolean fwdListener = false;
        // Events are generated in other threads - need to check the state
        // whilst holding the lock to prevent timing hole
        synchronized (stateLock) {
            // Only state 3 without a pending stop accepts events, so a late completion after a
            // stop or deallocation is dropped.
            if (state != 3 || stopping) {
                if (RAS.isL1())
                    RAS.l1(sessionID, CN, "processEvent", "Ignored:" + ev + " [stopping=" + stopping + "][state=" + getStateString() + "]");
            } else {

                switch ( ev.getEvType() ) {
                case 0: // input started
                    //behaves differently when pronunciation-generation is active
                    if ( vegTurnContext == null || vegTurnContext.isNewTurn(sessionID) ) {
                        pd.PD_startOfSpeech();
                        fwdListener = true;
                    }
                    break;
                // Partial dictation words go only to the dictation context; they never reach the
                // listener and leave state unchanged.
                case 13: // recognized words
                    if (dictCtx != null) {
                        dictCtx.recognizedWords(sessionID, ((IPEventWords) ev).getWords());
                    }
                    break;
                // Any other event ends recognition. A dictation context is discarded; otherwise
                // the pronunciation context judges the result.
                default:
                    if (dictCtx != null) {
                        dictCtx.destroy(sessionID);
                        dictCtx = null;
                    }
                    else if ( vegTurnContext != null ) {
                        ev = vegTurnContext.processResult( sessionID, ev );
                        // A null from processResult asks for another pass. generatePronunciations
                        // restarts recognition and returns null on success, so nothing is
                        // forwarded until a later completion.
                        if ( ev == null ) {
                            ev = generatePronunciations( sessionID, ipList );
                        }
                        if ( ev != null ) {
                            vegTurnContext.destroy(sessionID);
                            vegTurnContext = null;
                        }
                    }
                    // A final event returns the bean to allocated (1) and clears per-turn data
                    // before the listener hears about it.
                    if ( ev != null ) {
                        recoID = null; // no longer correct
                        gdsList = null; // no longer needed
                        state = 1;
                        stopping = false;
                        pd.PD_recoComplete(ev);
                        fwdListener = true;
                    }
                break;
                }
            }
        }
        // Here the listener is called after the lock is released, so it may call back into this
        // bean.
        if (fwdListener && ipList != null) ipList.processEvent(ev, sessionID, this);
        pd.PD_report();
    }
    
    /**
     * Runs while processEvent holds stateLock. On success it returns null, having raised the turn
     * id by one and started recognition with the last-pass headers and grammars. On a
     * ProcessorException it returns an IPEventError of type 7.
     */
    private IPEvent generatePronunciations ( ID sessionID, InputProcessorListener rl ) {
        final String MN = "generatePronunciations";
        RAS.enter(sessionID,CN,MN);
        IPEvent errorResult = null;
        try {
            state = 1; //backend allocated state
            // assign a new turn id
            sessionID.setTurnId(sessionID.getTurnId() + 1);
            Map newParams = vegTurnContext.lastPassHeaders( sessionID, params );
            setParams( sessionID, newParams );
            Grammar[] gds = vegTurnContext.lastPassGrammar( sessionID );
            recognize( sessionID, gds, rl );
        } catch ( ProcessorException pe ) {
            RAS.error(sessionID, CN, MN, "CWVAB0029E", "Error parsing results: {0}", pe.getMessage(), pe);
            errorResult = new IPEventError( 7, pe );
        }
        RAS.exit(sessionID,CN,MN);
        return errorResult;
    }
    
    
    /**
     Exception processing thread encountered an exception whilst processing
     Would normally be generated at engine's initiative. For example EOF on socket.
     */
    protected void _error(ID sessionID, Exception exception) {
        final String MN = "_error";
        if (RAS.isL1()) RAS.l1(sessionID, CN, MN, "Exception:" + exception.toString());

        // Only an IOException releases the engine; other exception types are logged at level 1 and
        // otherwise ignored.
        if (exception instanceof IOException) {
            RAS.error(sessionID, CN, MN, "CWVAB0014E", "Disconnecting {0}", exception.toString());
            deallocate(false);
        }
    }

    /**
     Convert unplanned response codes into asr-bean exceptions.
     
     Log unplanned exceptions at level 1.  
     Log request/response at level 3.
     */
    private void checkStatusCode(ID sessionID, ControlMsg req, ControlMsg resp) throws ASRBeanException {
        final String MN = "checkStatusCode";
        int c = resp.getStatusCode();
        // 201 counts as success as well as 200.
        if (c != 200 && c != 201) {
            StringBuffer msgBuffer = new StringBuffer(128);

            logReqErr(sessionID, MN, req, resp);

            if (RAS.isL3()) {
                msgBuffer.append("\nFailed request\n").append(req);
                msgBuffer.append("\nresponse\n").append(resp);
                if (RAS.isL3())  RAS.l3(sessionID, CN, MN, msgBuffer.toString());
                msgBuffer.setLength(0);
            }
            // Convert ASR Status-code into a more meaningful reason-code
            int reason = 0;
            // The message is the method plus the code, for example "STOP failed:404".
            msgBuffer.append(req.getMethod()).append(" failed");
            if (resp != null) {
                msgBuffer.append(':').append(resp.getStatusCode());

                // 401 and 402 give reason 1, 403 gives 7, 404 and 409 give 8, 405 gives 6 and 406
                // gives 9; all other codes keep 0.
                switch (resp.getStatusCode()) {
                case 401:
                case 402:
                    reason = 1;
                    break;
                case 405:
                    reason = 6;
                    break;
                case 403:
                    reason = 7;
                    break;
                case 404:
                case 409:
                    reason = 8;
                    break;
                case 406:
                    reason = 9;
                    break;
                case 407:
                    // Without completion cause 4, a 407 falls through to default and keeps reason
                    // 0.
                    if ( resp.getCompletionCause() == 4 ) {
                        reason = 4;
                    }
                default:
                    break;
                }
            }
            throw new ASRBeanException(msgBuffer.toString(), reason);
        } else {
            // Elapsed time is the local currentTimeMillis minus the timestamp header, which is
            // parsed as a long.
            if (RAS.isL3() && resp.getHeaders().containsKey("timestamp")) {
                long now = System.currentTimeMillis();
                long rcv = Long.parseLong((String) resp.getHeaders().get("timestamp"));
                long diff = now - rcv;
                if (RAS.isL3())
                    RAS.l3( null, CN, MN, "message processed elapsed:" + diff );
            }
        }
    }

    /**
     * Each result event carries the waveform location, size and duration, plus any parsed audit
     * data.
     */
    private IPEvent parseRecoComplete(ID sessionID, ControlMsg evMsg) {
        WaveformURI audioUri = null;
        Map audit = null;
        if (evMsg.getHeaders() != null) {
            audioUri = new WaveformURI((String) evMsg.getHeaders().get("waveform-url"),
                    (String) evMsg.getHeaders().get("waveform-size"),
                    (String) evMsg.getHeaders().get("waveform-duration"));
            String auditInfo = (String) evMsg.getHeaders().get("audit-data");
            if (auditInfo != null) 
            	audit = ASRAuditFile.audit(sessionID, auditInfo); 
        }

        ASRResult[] results;
        // Completion causes 0, 1, 3, 7 and 8 map to result types 1, 2, 4, 8 and 9 with parsed
        // results. Cause 2 means no input and carries no results, 9 is a failed URI fetch, and
        // every other cause becomes error type 7.
        switch (evMsg.getCompletionCause()) {
        case 0:
            results = parseResults(sessionID, evMsg);
            return new IPEventResults(1, audioUri, results, audit);

        case 1:
            results = parseResults(sessionID, evMsg);
            return new IPEventResults(2, audioUri, results, audit);

        case 2:
            return IPEvent.EV_NO_INPUT;

        case 3:
            results = parseResults(sessionID, evMsg);
            return new IPEventResults(4, audioUri, results, audit);

        case 7:
            results = parseResults(sessionID, evMsg);
            return new IPEventResults(8, audioUri, results, audit);

        case 8:
            results = parseResults(sessionID, evMsg);
            return new IPEventResults(9, audioUri, results, audit);

        case 9:
            Map hdrs = evMsg.getHeaders();
            // The URISyntaxException constructor rejects null arguments, so missing headers are
            // replaced by empty strings.
            String failedUri = (hdrs != null && hdrs.get("failed-uri") != null) ? (String) hdrs.get("failed-uri") : "";
            String failedUriCause = (hdrs != null && hdrs.get("failed-uri-cause") != null) ? (String) hdrs.get("failed-uri-cause") : "";

            return new IPEventError( 10, 
                      new URISyntaxException( failedUri, failedUriCause ) );
            
   
        default:
            return new IPEventError(7, null);
        }
    }

    private IPEvent parseRecoWords(ID sessionID, ControlMsg evMsg) throws ASRBeanException {
        Map headers = evMsg.getHeaders();

        // Extract character set
        String charset = null;
        // For "text/plain; charset=UTF-8" the match on "charset=" plus its 8 characters leaves
        // "UTF-8".
        String ctype = (String) headers.get("content-type");
        if (!ctype.startsWith("text/plain")) throw new ASRBeanException("Content-Type must be text/plain", null);
        int idx = ctype.indexOf("charset=");
        if (idx > -1) charset = ctype.substring(idx + 8).trim();

        // if ASR-codepage was supplied it takes precedence over character set
        String asrCodepage = (String) headers.get("asr-codepage");
        // An asr-codepage header overrides the charset taken from content-type.
        if (asrCodepage != null) charset = Config.getCharset(sessionID, asrCodepage);

        if (charset == null) throw new ASRBeanException("charset/codepage not provided", null);
        try {
            // Only the first getBodyLength bytes of the body are decoded.
            return new IPEventWords(new String(evMsg.getBody(), 0, evMsg.getBodyLength(), charset));
        } catch (UnsupportedEncodingException e) {
            throw new ASRBeanException("Unsupported charset: " + charset, e);
        }
    }

    /**
     * Uses the grammars of the current turn kept in gdsList. If there are none, or parsing fails,
     * it returns null and the event carries no results instead of failing.
     */
    private ASRResult[] parseResults(ID sessionID, ControlMsg evMsg) {
        // Get the gds corresponding to this turn from the base class
        Grammar[] grammarList = gdsList;
        if (grammarList == null) {
            if (RAS.isL1()) RAS.l1(sessionID, CN, "parseResults", "emptygrammarlist:" + toString());
            return null;
        }

        try {
            String charset = getCharset(sessionID, evMsg);
            // The finally block returns each borrowed parser to the pool whether or not parse
            // throws.
            ResultParser parser = ResultParserPool.getParser();
            try {
                return parser.parse(sessionID, charset, evMsg.getBody(), 0, evMsg.getBodyLength(), grammarList);
            } finally {
                ResultParserPool.returnParser(parser);
            }
        } catch (Exception e) {
            RAS.error(sessionID, CN, "parseResults", "CWVAB0002E", "Error parsing results: {0}", e.getMessage(), e);
            return null;
        }
    }

    private String getCharset(ID sessionID, ControlMsg evMsg) {
        return Config.getCharset(sessionID, (String) evMsg.getHeaders().get("asr-codepage"));
    }

    /** Tracks logging/tracing settings sent to Engines. */
    protected TrcSettings trcSettings = new TrcSettings();


    /**
     Check trace settings and send SET-TRACE control message to Engines if trace settings have changed.
     */
    private void checkTrace(ID sessionID, boolean initialize) {
        final String MN = "checkTrace";
        RAS.enter(sessionID, CN, MN);
        // Check tracing/logging settings
        Map settings = initialize ? trcSettings.queryAllSettings(params) : trcSettings.queryChanges(params);
        if (settings != null && settings.size() > 0) {

            ControlMsg cmSet = ControlMsg.createRequest("SET-TRACE", sessionID);
            cmSet.addHeaders(settings);
            try {
                // super.request bypasses this class's status conversion and deallocation, so a
                // failed SET-TRACE is only logged.
                ControlMsg cmSetResp = (ControlMsg) super.request(sessionID, cmSet, 10000);
                if (cmSetResp != null && cmSetResp.getStatusCode() == 200) {
                    if (RAS.isL3())
                        RAS.l3(sessionID, CN, MN, "tracing levels chg: " + settings);
                } else {
                    // failure of SET-TRACE is of no consequence for ASR-bean
                    //       maybe the engine does not support that method
                    logReqErr(sessionID, MN, cmSet, cmSetResp);
                }
            } catch (CommException e) {
                // failure of SET-TRACE is of no consequence for ASR-bean
                //       maybe the engine does not support that method
                logReqErr(sessionID, MN, cmSet, e);
            }
        }
        RAS.exit(sessionID, CN, MN);
    }

    /**
     Report a request that failed with an exception
     */
    private void logReqErr(ID sessionID, String meth, ControlMsg req, Exception e) {
        RAS.error( sessionID, CN, meth, "CWVAB0015E", "Internal Request failed: {0}, reason={1}, beanInfo={2}", 
                 new Object[] { req.getMethod(), e, toString() });
    }

    /**
     Report a request that got no response or an error response
     */
    private void logReqErr(ID sessionID, String meth, ControlMsg req, ControlMsg resp) {
        // A missing response is logged as an error; an error response is logged only at trace
        // level 1.
        if (resp == null) {
            Object [] parms = { req.getMethod(), toString() };
            RAS.error( sessionID, CN, meth, "CWVAB0023E", "Internal Request failed: {0}, beanInfo={1}", parms );
            } else {
            if (RAS.isL1()) {
                String msg = new StringBuffer("Internal error: resp=[").append(resp.toString()).
                      append("] beanInfo=[").append(toString()).append(']').toString();
                RAS.l1(sessionID, CN, meth, msg);
            }
        }
    }


    /**
     Verify that the state of the ASR bean is as expected
     */
    final void checkState(int check) throws ProcessorStateException {
        // Only expected values 1, 2 and 3 can throw; any other value passes silently even when
        // state differs.
        if (state == check) return;

        switch (check) {
        case 1:
            RAS.l1(null, CN, "checkState", toString());
            throw new ProcessorStateException("ASR State must be ALLOCATED");
        case 2:
            throw new ProcessorStateException("ASR State must be DEALLOCATED");
        case 3:
            throw new ProcessorStateException("ASR State must be PROCESSING");
        default:
        }
    }

    public final int getState() {
        return state;
    }
    final String getStateString() {
        // state indexes STATE_MSG directly, so it must stay within that array's bounds.
        return InputProcessor.STATE_MSG[state];
    }
    void setState(int state) {
        this.state = state;
    }

    // State related fields protected by lock
    protected Object stateLock = new Object();
    /**
     * Changed under stateLock in processEvent and dictFetchFinished.
     */
    protected int state; // Allocated, started | Processing

    // protected by lock
    protected PD pd = new PD();
    protected ID recoID = null;
    protected Grammar[] gdsList = null;
    protected InputProcessorListener ipList = null;
    /**
     * processEvent ignores events while this is true and clears it when a final event is
     * delivered.
     */
    protected boolean stopping = false;
    protected DictationCtx dictCtx = null;
    protected VegTurnContext vegTurnContext = null;

    /** Multi-plexes all Engine output from a single control channel to recipients. */
    private static ControlChannelListener ctrlChannelList = null;
    private static final String CN = "ASRContext";

    protected HashMap params;

    /**
     * A fetch result other than 200 during processing stops the engine, then reports an error
     * event of type 10 naming the URI. The error is sent in finally, so the listener hears it even
     * if STOP fails. processEvent takes stateLock again, which Java allows because monitors are
     * reentrant; on this path the listener runs with the lock held.
     */
    public void dictFetchFinished(ID sessionID, String uri, int result) {
        final String MN = "dictFetchFinished";
        if ( RAS.isL1())
            RAS.l1(sessionID, CN, MN, "[uri=" + uri + "][result=" + result + "]");
        if (result != 200) {
            synchronized (stateLock) {
                if (state == 3 && !stopping) {
                    try {
                        _stop(sessionID);
                    } catch (Exception e) {
                        RAS.log.exception(sessionID, 4L, CN, MN, e);
                    } finally {
                        IPEventError ipEv = new IPEventError(10, new Exception(uri));
                        processEvent(sessionID, ipEv);
                    }
                }
            }
        }
    }

    protected void _stop(ID sessionID) throws ProcessorException {
        //no state modifications in here
        final String MN = "_stop";
        RAS.enter(sessionID, CN, MN);
        try {
            ControlMsg msg = ControlMsg.createRequest("STOP", sessionID);
            // Going through request means a communication error releases the engine. Reason 1,
            // which checkStatusCode gives for 401 and 402, is ignored, so a STOP rejected that way
            // does not fail the caller.
            request(sessionID, msg, 10000);
        } catch (ProcessorException e) {
            if (e.getReason() != 1)
                throw e;
        }
        RAS.exit(sessionID, CN, MN);
    }

}
