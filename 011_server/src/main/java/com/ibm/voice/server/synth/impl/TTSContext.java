package com.ibm.voice.server.synth.impl;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.Work;
import com.ibm.voice.server.common.WorkException;
import com.ibm.voice.server.common.WorkManagerFactory;
import com.ibm.voice.server.common.comm.Message;
import com.ibm.voice.server.common.comm.MessageException;
import com.ibm.voice.server.common.comm.SocketException;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.dispatcher.SpeechListenerMgrFactory;
import com.ibm.voice.server.synth.SynthesizerError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Synthesizer-TTS interface manager. This class handles the handshaking between the
 * Synthesizer and the TTS engine and interprets the responses.
 */
abstract class TTSContext extends TTSControl implements Work {

   TTSContext() throws IOException,WorkException {
      resetActiveId();
   }
   
   // Indicate completed initialization
   synchronized void initialized() {
      // Until this runs, only init, lexicon and shutdown messages are handled; type 8 is ignored.
      state = IDLE;
   }

   // Trigger correct transition based on message type and start handshaking process
   synchronized Object fire(CtrlMessage msg, Object op1, Object op2) throws SynthesizerError {
      // Validate transition
      validateState(msg.getType());

      // Trigger transitions based on current state
      return triggerTransition(TRANSITION[state][msg.getType()], msg, op1, op2);
   }
   
   // Convenience method without extra parameters
   Object fire(CtrlMessage msg) throws SynthesizerError {
      return fire(msg, null, null);
   }
   
   // Handle state transition and handshaking process
   private Object triggerTransition(int transition, CtrlMessage msg,
                                    Object op1, Object op2) throws SynthesizerError {

      // This stays null for NONE, HANDLE_LEXICON, HANDLE_SET_TRACE, HANDLE_SPEAK_COMPLETE and
      // HANDLE_SPEECH_MARKER.
      Object res = null;

      switch (transition) {

         // Actual error condition, unexpected state transition
         case INVALID_STATE:
            // The message type is not allowed in the current state, for example a SPEAK before
            // initialized().
            throw new SynthesizerError(SynthesizerError.METHOD_NOT_VALID,
                                         "Invalid state exception");

         // No action needed
         case NONE:
            break;

         // Initialize TTS
         case HANDLE_INIT:
            res = handleInit(msg);
            break;

         // Set lexicon
         case HANDLE_LEXICON:
            handleLexicon(msg);
            break;

         // Set new paramaters prior to session start
         case HANDLE_SET_PARAMS:
            res = handleSetParams(msg);
            break;

         // Get phoneme set for current voice
         case HANDLE_GET_PHONEMES:
            res = handleGetPhonemes(msg);
            break;

         // Handle trace indication
         case HANDLE_SET_TRACE:
            handleSetTrace(msg);
            break;

         // Process speak request
         case PROCESS_SPEAK:
            processSpeak(msg);
            // TRUE tells the caller the SPEAK was started now; FALSE from QUEUE_SPEAK means it
            // waits behind the active one.
            res = Boolean.TRUE;
            break;

         // Queue speak request
         case QUEUE_SPEAK:
            queueSpeak(msg);
            res = Boolean.FALSE;
            break;

         // Handle pause, resume and stop requests
         case HANDLE_STOP:
            // op1 holds active ids and op2 terminated ids. These are unchecked casts, so other
            // argument types fail here.
            res = handleStop(msg, (ArrayList)op1, (ArrayList)op2);
            break;

         // Handle speak completion
         case HANDLE_SPEAK_COMPLETE:
            handleSpeakComplete(msg);
            break;

         // Speech maker encountered
         case HANDLE_SPEECH_MARKER:
            handleSpeechMarker(msg);
            break;

         // Shut down TTS
         case HANDLE_SHUTDOWN:
            res = handleShutdown(msg);
            break;

         // All other transitions
         default:
            // This is reached only if a transition table holds a code with no case here.
            throw new SynthesizerError(SynthesizerError.UNKNOWN_ERROR,
                  "Invalid state transition.");
      }

      return res;
   }

   // Initialize connection
   CtrlMessage handleInit(CtrlMessage msg) throws SynthesizerError {

      String MN = "handleInit";
      ID id = msg.id;

      tracer.entry(id, CN, MN);

      InputMessage resp = (InputMessage)sendMessage(msg, Config.getTTSInitTimeout(), false);

      // Any non-200 reply to init is fatal for the caller.
      if (resp.rc != 200 ) {
         throw resp.getException();
      }

      tracer.exit(id, CN, MN);

      return resp;
   }

   // Send lexicon definition to TTS
   CtrlMessage handleLexicon(CtrlMessage msg) throws SynthesizerError {
      
      String MN = "handleLexicon";
      ID id = msg.id;

      tracer.entry(id, CN, MN);

      InputMessage resp = (InputMessage)sendMessage(msg, Config.getTTSLexiconTimeout(), false);
      int rc = resp.rc;
      HashMap rheaders = resp.headers;

      // Only continue if not accepted
      if (rc != 200) {
         // The header map may be null, in which case the log carries no URI list.
         String failedUris = (rheaders!=null)?(String)rheaders.get("uri-list"):null;
         String ekey = "CWVSB0023W";
         if (rc == 405) {
            ekey = "CWVSB0028W";
         } else if (rc == 499) {
            ekey = "CWVSB0029W";
         }
         // A non-200 lexicon reply is only logged, as a warning chosen by code (405, 499 or
         // other), and never thrown.
         logger.msg(id, 2L, CN, MN, ekey, failedUris);         
      }

      tracer.exit(id, CN, MN);

      return resp;
   }

   // Process incoming request to set default paramaters prior to starting session
   CtrlMessage handleSetParams(CtrlMessage msg) throws SynthesizerError {
      
      String MN = "handleSetParams";
      ID id = msg.id;

      tracer.entry(id, CN, MN);

      // Send request and collect response params
      InputMessage resp = (InputMessage)sendMessage(msg, Config.getTTSRequestTimeout(), true);

      // The response is returned whatever its rc, so the caller must check it.
      tracer.exit(id, CN, MN, resp.headers);

      return resp;
   }

   // Process incoming request to retrieve phoneme list
   CtrlMessage handleGetPhonemes(CtrlMessage msg) throws SynthesizerError {
      
      String MN = "handleGetPhonemes";
      ID id = msg.id;

      tracer.entry(id, CN, MN);

      // Send request and collect response params
      InputMessage resp = (InputMessage)sendMessage(msg, Config.getTTSRequestTimeout(), true);
      
      tracer.exit(id, CN, MN, resp.headers);

      return resp;
   }

   // Process incoming request to set target trace level
   CtrlMessage handleSetTrace(CtrlMessage msg) throws SynthesizerError {
      
      String MN = "handleSetTrace";
      ID id = msg.id;

      tracer.entry(id, CN, MN);

      InputMessage resp = (InputMessage)sendMessage(msg, Config.getTTSRequestTimeout(), true);
      if (resp.rc != 200 ) {
         throw resp.getException();
      }

      tracer.exit(id, CN, MN);

      return resp;
   }

   // Process speak request from the Synthesizer, not from the queue
   void processSpeak(CtrlMessage msg) throws SynthesizerError {
      
      String MN = "processSpeak";
      ID id = msg.id;

      tracer.entry(id, CN, MN);

      // Double check we have a valid request
      String sid = currentSession();
      // The SPEAK must belong to the session bound to this context. Code 450 marks the direct
      // path, and 451 marks the queued path.
      if ((sid == null) || !sid.equals(msg.getSID()) ) {
         throw new SynthesizerError(450, "Internal error processing SPEAK request");
      }

      // Add to queue for processing
      queue.clear();
      // A directly processed SPEAK is the only queue entry, so any earlier entries are discarded.
      queue.add(msg);

      // Change to SPEAKING state
      state = SPEAKING;

      try {

         // Actually process request
         sendSpeak(msg);

      } catch (SpeakRequestException sre) {

         try {
            // Schedule event thread to process completion
            int ccause = sre.getCompletionCause();
            String reason = sre.getReason();
            EventThread et = new EventThread(this, msg, ccause, reason);
            // The failure is reported later from a worker, so this call still returns normally and
            // the transition yields TRUE. State must already be SPEAKING, or the deferred
            // completion would be rejected.
            WorkManagerFactory.getInstance().scheduleWork(et);

         } catch (WorkException we) {

            queue.clear();
            state = IDLE;
            // No SPEAK-COMPLETE will follow, so the resource taken for this request is released
            // here and the context returns to IDLE.
            ResourcePool.getPool().releaseResource(msg.getSID());
            String _err = "Failed to launch thread to process request";
            throw new SynthesizerError(SynthesizerError.OPERATION_FAILED,
                                         "Failed to launch thread to process request");
         }
      }

      tracer.exit(id, CN, MN);
   }

   // Thread to process and wait for a speak request to complete. Only used if a synthesizer
   // error is encountered when setting parameters, selecting voice etc.
   class EventThread implements Work {

      private String reason;
      private int ccause;
      private ID id;
      private TTSContext ctx;
      private CtrlMessage msg;

      EventThread(TTSContext ctx, CtrlMessage msg, int ccause, String reason) {
         this.reason = reason;
         this.ccause = ccause;
         this.id = msg.getID();
         this.ctx = ctx;
         this.msg = msg;
      }

      public void run() {

         final String CN = "EventThread";
         final String MN = "run";

         tracer.entry(id, CN, MN);

         try {

            // EVENT_THREAD_TIMEOUT is 50 + 450 × the synth.ev-thread.delay system property: 500 ms
            // by default, 1400 ms with delay 3. If waitForStop returns true within that time, the
            // synthetic completion is never fired.
            boolean processEvent = !msg.waitForStop(EVENT_THREAD_TIMEOUT);

            if (processEvent) {
               InputMessage event = new InputMessage(id, ccause, reason);
               // fire is synchronized, so this blocks until the fire call that launched this
               // thread has returned. The completion then runs as an ordinary
               // HANDLE_SPEAK_COMPLETE transition in SPEAKING state.
               ctx.fire(event);
            }

         } catch (Exception e) {
            logger.exception(id, 4L, CN, MN, e);
         }

         tracer.exit(id, CN, MN);
      }
   }

   // Process speak request from the Synthesizer queue, not directly from the Synthesizer
   void queueSpeak(CtrlMessage msg) throws SynthesizerError {
      
      String MN = "queueSpeak";
      ID id = msg.id;

      tracer.entry(id, CN, MN);

      // Double-check we have a valid request
      String sid = currentSession();
      if ((sid == null) || !sid.equals(msg.getSID()) ) {
         throw new SynthesizerError(451, "Internal error processing SPEAK request");
      }

      // Add to queue for later processing
      queue.add(msg);

      tracer.exit(id, CN, MN);
   }

   // Send speak request for a queued request
   private CtrlMessage sendSpeak(CtrlMessage msg) throws SpeakRequestException {

      String MN = "sendSpeak";
      ID id = msg.id;

      tracer.entry(id, CN, MN);
      
      InputMessage resp = null;

      int _ccause;
      String _reason;
      SessionProperties sp = null;

      // Fetch properties for this session
      try {
         sp = SessionProperties.SDPget(id.getSession());
         
      } catch (SynthesizerError err) {
         _reason = err.getErrorCause();
         _ccause = SpeakRequestException.CAUSE_ERROR;
         throw new SpeakRequestException(_ccause, _reason);
      }

      // Validate language is supported
      SpeakOutputMessage srcMsg = (SpeakOutputMessage)msg;
      Config cfg = Config.getConfig();
      String speechlang = srcMsg.getSpeechLanguage();
      // The language is checked before any message reaches the engine, so an unsupported language
      // leaves engine settings untouched.
      if (!cfg.validateLanguage(speechlang)) {
         _reason = "Unsupported language "+speechlang;
         _ccause = SpeakRequestException.CAUSE_LANGUAGE_UNSUPPORTED;
         throw new SpeakRequestException(_ccause, _reason);
      }

      // Process incoming speak request
      try {

         // Send RESET message to TTS
         sendResetMessage(id);

         // Send any deltas to TTS
         applyDeltas(id, sp);

         // Set any non-default values
         String voice = sp.getDefaultVoice();
         // A null result means there are no non-default values; the session default voice is then
         // used.
         OutputMessage smsg = srcMsg.SETPARAMS(sp);
         if (smsg != null) {

            if (tracer.isLevel1()) {
               String tmsg = "Sending set-params for speak request";
               tracer.trace(id, 2048L, CN, MN, tmsg);
            }

            resp = (InputMessage)sendMessage(smsg, Config.getTTSRequestTimeout(), true);
            // The voice confirmed in the SETPARAMS response replaces the default for the SPEAK
            // that follows.
            voice = validateSetResponse(id, sp, resp);
         }

         // Send speak message
         smsg = srcMsg.SPEAK(voice, sp);
         resp = (InputMessage)sendMessage(smsg, Config.getTTSRequestTimeout(), true);
         
         // Only a 200 reply marks the request active. Every failure except an unsupported language
         // becomes CAUSE_ERROR.
         if (resp.rc != 200 ) {
            throw resp.getException();
         }

         // Set TTS ID of the active request
         setActiveId(srcMsg.getRID());

      } catch (SynthesizerError err) {
         _reason = err.getErrorCause();
         _ccause = SpeakRequestException.CAUSE_ERROR;
         throw new SpeakRequestException(_ccause, _reason);

      } catch (IOException e) {

         tracer.exception(id, CN, MN, e);
         logger.exception(id, 4L, CN, MN, e);

         // For example: "Failed to process speak request. Exc=java.io.EOFException".
         _reason = "Failed to process speak request. Exc="+e.getClass().getName();
         _ccause = SpeakRequestException.CAUSE_ERROR;
         throw new SpeakRequestException(_ccause, _reason);
      }

      tracer.exit(id, CN, MN);

      return resp;
   }

   // Validate response to SETPARAMS command
   private String validateSetResponse(ID id, SessionProperties sp,
                        InputMessage resp) throws SynthesizerError {

      String MN = "validateSetResponse";

      // Check for errors
      if (resp.rc != 200) {
         Integer rc = new Integer(resp.rc);
         logger.msg(id, 4L, CN, MN, "CWVSB0030E", rc);         
         throw resp.getException();
      }

      // Validate voice and update session if needed
      String voice = resp.resVoiceName;
      voice = sp.validateVoice(voice);
      if (voice == null) {
         String emsg = "Failed to validate target voice for SPEAK request. ID="+id;
         throw new SynthesizerError(SynthesizerError.ILLEGAL_PARAM_VALUE, emsg);
      }
      
      return voice;
   }

   // Process invidual PAUSE, RESUME or STOP request, not requests from the Synthesizer queue.
   CtrlMessage handleStop(CtrlMessage msg, ArrayList activeIds,
                           ArrayList terminatedIds) throws SynthesizerError {
         
      String MN = "handleStop";
      ID id = msg.id;

      tracer.entry(id, CN, MN);

      InputMessage resp = null;

      boolean sendReq = false;
      SynthesizerError sendErr = null;

      // Only bother to send to TTS if we have an active request
      // still being processed
      if ((activeIds != null) && (activeIds.size() > 0)) {
         // activeIds is matched with Long.equals, so entries must be Long; Integer ids never
         // match.
         Long _rid = new Long(activeRequestId);
         sendReq = activeIds.contains(_rid);
          
      } else {
         // With null or empty activeIds, any active request on the engine counts as a target.
         sendReq = (activeRequestId != -1);
      }

      // Send request to TTS engine
      if (sendReq) {
         // The finally always restores this flag, and clears the active id only when the engine
         // accepted the request without error.
         ignoreAsyncMsgs(true);

         try {
            resp = (InputMessage)sendMessage(msg, Config.getTTSRequestTimeout(), true);
            if (resp.rc != 200 ) {
               sendErr = resp.getException();
            }

         } catch (SynthesizerError e) {
            sendErr = e;

         } finally {
            if (sendErr == null) {
               resetActiveId();
            }
            ignoreAsyncMsgs(false);
         }
      }

      // Remove requests from Synthesizer queue. Active requests are only
      // removed if the request was sent to the TTS engine without an error
      if (sendErr == null) {
         // Active requests leave the queue only when the engine accepted the STOP. Terminated ones
         // are removed either way.
         queue.remove(activeIds, terminatedIds);
      } else {
         queue.removeAll(terminatedIds);
      }

      // Release one resource per terminated request
      for (int i=0; i<terminatedIds.size(); i++) {
         // terminatedIds must not be null, although activeIds may be. One resource is released per
         // terminated id, always against the current session.
         ResourcePool.getPool().releaseResource(currentSession());
      }

      // Check queue for further commands to process or flush
      if (activeRequestId == -1) {
         // The stop cleared the active request, so any remaining queued SPEAK is started on a
         // worker. State stays SPEAKING while the queue is non-empty and becomes IDLE once it is
         // empty.
         state = processQueue(true)?state:IDLE;

      } else if (queue.size() == 0) {
         state = IDLE;
      }

      // Throw exception if required
      if (sendErr != null) {
         // The error is thrown only after queue, resources and state have been brought up to date.
         throw sendErr;
      }

      tracer.exit(id, CN, MN);

      return resp;
   }

   // Process an incoming message indicating that a speak request has run to completion
   CtrlMessage handleSpeakComplete(CtrlMessage msg) {

      String MN = "handleSpeakComplete";
      ID id = msg.id;

      tracer.entry(id, CN, MN);

      InputMessage ev = (InputMessage)msg;
      int next = state;

      // The active id is cleared before processQueue, so a queued SPEAK can be started next.
      resetActiveId();

      // Remove request from Synthesizer queue and send SPEAK_COMPLETE event
      int idx = queue.indexOf(msg.getRID());
      if (idx != -1) {
         sendSpeakComplete((CtrlMessage)queue.remove(idx), ev.cause);
      }

      // Purge rest of queue for completion cause 1
      if (ev.cause == 1) {
         CtrlMessage qmsg = null;
         while (queue.size() > 0) {
            qmsg = (CtrlMessage)queue.remove(0);
            if (qmsg != null) {
               sendSpeakComplete(qmsg, ev.cause);
            }
         }
      }

      // Check to see if there are more speak commands to process
      state = processQueue(false)?state:IDLE;

      tracer.exit(id, CN, MN);

      return ev;
   }
   
   // Process an incoming message indicating that the TTS engine has encountered a marker
   CtrlMessage handleSpeechMarker(CtrlMessage msg) {
      
      String MN = "handleSpeechMarker";
      ID id = msg.id;

      tracer.entry(id, CN, MN);

      InputMessage ev = (InputMessage)msg;

      // Send SPEECH_MARKER event
      int idx = queue.indexOf(msg.getRID());
      // A marker is forwarded only for a request still in the queue, and the entry is left in
      // place.
      if (idx != -1) {
         sendSpeechMarker((CtrlMessage)queue.get(idx), ev.marker);
      }

      tracer.exit(id, CN, MN);

      return msg;
   }

   // Process shutdown request
   CtrlMessage handleShutdown(CtrlMessage msg) throws SynthesizerError {
         
      String MN = "handleShutdown";
      ID id = msg.id;

      tracer.entry(id, CN, MN);

      // A timeout of 0 is passed for shutdown, unlike every other request.
      CtrlMessage resp = sendMessage(msg, 0, false);

      // Wait for response before destroying engine
      try {
         // This is a fixed 200 ms pause; an interrupt cuts it short, but the engine is still
         // disconnected.
         Thread.sleep(200);
      } catch (InterruptedException e) { }

      disconnect(true);

      tracer.exit(id, CN, MN);

      return resp;
   }

   // Messages received from the TTS engine
   @Override
   protected void _process(ID id, Message msg)  {

      String MN = "_process";

      tracer.entry(id, CN, MN);

      try {
         // Engine messages have no caller to report to, so transition errors are only traced and
         // logged.
         fire((InputMessage)msg);

      } catch (Exception e) {
         tracer.exception(id, CN, MN, e);
         logger.exception(id, 4L, CN, MN, e);
      }

      tracer.exit(id, CN, MN);
   }

   // Validate that we have a valid state transition
   private void validateState(int transition) throws SynthesizerError {

      // Validate based on current state
      if ((state < 0) || (state > AVAILABLE_STATES)) {
         throw new SynthesizerError(SynthesizerError.UNKNOWN_ERROR,
                                      "Internal error: Invalid Synthesizer state.");

      // Validate requested transition
      } else if ((transition < 0) || (transition > AVAILABLE_TRANSITIONS)) {
         throw new SynthesizerError(SynthesizerError.UNKNOWN_ERROR,
                                      "Internal error: Invalid Synthesizer transition.");
      }
   }

   // Check to see if we need to process queue elements, launching a Work if needed.
   // This method is not synchronized.
   private boolean processQueue(boolean spawnThread) {

      String MN = "processQueue";
      ID id = null;

      tracer.entry(id, CN, MN);

      boolean res = false;
   
      // Process any queued speak commands
      if (queue.size() > 0) {
         // This returns true whenever the queue is non-empty, even with a request still active, so
         // callers keep the current state.
         if (activeRequestId == -1) {
            try {
               if (spawnThread) {
                  // This thread already holds the monitor, and run() synchronizes on this, so the
                  // scheduled run() cannot start sending until the current fire call returns.
                  WorkManagerFactory.getInstance().scheduleWork(this);
               } else {
                  synchronized (this) {
                     try {
                        // The wait releases this context's monitor, which the caller holds through
                        // fire, for up to 50 ms. That lets a pending STOP or other fire call run
                        // before run() sends the next queued SPEAK on this same thread.
                        this.wait(50);
                     } catch (Exception e) { }
                  }
                  run();
               }
             
            } catch (WorkException e) {
               tracer.exception(id, CN, MN, e);
               logger.exception(id, 4L, CN, MN, e);
            }
         }
         res = true;
      }

      tracer.exit(id, CN, MN, res);

      return res;
   }

   // Thread to process additional commands in the queue
   public void run() {

      String MN = "run";
      SpeakOutputMessage next;

      // Dequeue next element
      synchronized (this) {

         next = (SpeakOutputMessage)queue.next();
         ID id;

         // The loop stops as soon as a send succeeds, because sendSpeak sets activeRequestId. A
         // successfully sent entry stays queued until completion or STOP removes it.
         while ((next != null) && (activeRequestId == -1)) {

            id = next.id;
            SpeakRequestException sre = null;

            try {
               InputMessage resp = (InputMessage)sendSpeak(next);

            } catch (SpeakRequestException exc) {
               tracer.exception(id, CN, MN, exc);
               sre = exc;
            }

            // A failed send is removed, answered with SPEAK-COMPLETE, and the next queued entry is
            // tried.
            if (sre != null) {

               // Remove from queue and send SPEAK-COMPLETE
               queue.remove(id.getRequest());

               try {

                  if (tracer.isLevel3()) {
                     tracer.trace(id, 8192L, CN, MN, sre.getReason());
                  }

                  // This emits nothing unless state is SPEAKING.
                  sendSpeakComplete(next, sre.getCompletionCause());

               } catch (Exception e) {
                  String _msg = "Failed to send SPEAK-COMPLETE ID="+id;
                  tracer.exception(next.id, CN, MN, e);
                  logger.textMessage(next.id, 4L, CN, MN, _msg);
               }

               next = (SpeakOutputMessage)queue.next();
                  
            } else {
               // We are done once a request has been sent
               next = null;
            }
         }

         // Return to IDLE once the queue is empty
         if (queue.size() == 0) {
            state = IDLE;
         }
      }
   }

   // Send message to TTS engine and process response
   private CtrlMessage sendMessage(CtrlMessage msg, int timeout, boolean failover)
                                               throws SynthesizerError {

      String MN = "sendMessage";
      ID id = msg.id;

      // This is a blocking call until message is sent or fails.
      String err = null;
      CtrlMessage resp = null;
      StringBuffer _msg;
      
      try {
         resp = (CtrlMessage)request(msg.id, msg, timeout);

      } catch (MessageException me) {

         _msg = new StringBuffer("message parse exception");
         if (me.getMessage() != null) {
            _msg.append(", cause: "+me.getMessage());
         }
         if (msg.getRID() != -1) {
            _msg.append(", rid: ").append(msg.getRID());
         }
         err = _msg.toString();

      } catch (SocketException se) {

         tracer.exception(id, CN, MN, se);

         // Only callers passing true trigger failover: init, lexicon and shutdown pass false. The
         // error below is still thrown after failover, so the current request fails.
         if (failover) {
            String tmsg = "Socket error. Invoking TTS failover...";
            tracer.trace(id, 8L, CN, MN, tmsg);
            logger.msg(id, 4L, CN, MN, "CWVSB0005E");
            disconnect(false);
            failover();
         }

         _msg = new StringBuffer("socket error");
         if (se.getMessage() != null) {
            _msg.append(", cause: ").append(se.getMessage());
         }
         // For example: "socket error, cause: reset, rid: 7". The rid is omitted when it is -1.
         if (msg.getRID() != -1) {
            _msg.append(", rid: ").append(msg.getRID());
         }
         err = _msg.toString();
      }

      // Throw exception if failed to send message
      if (err != null) {
         throw new SynthesizerError(SynthesizerError.OPERATION_FAILED, err);
      }

      return resp;
   }

   // Send speak complete event if needed
   private void sendSpeakComplete(CtrlMessage qmsg, int cause) {

      // Events and resource release happen only in SPEAKING state; in other states this does
      // nothing.
      OutputMessage req = (OutputMessage)qmsg;
      String MN = "sendSpeakComplete";
      ID id = req.id;
      
      // Only send event when in SPEAKING state
      if (state == SPEAKING) {

         // Free speech engine
         ResourcePool.getPool().releaseResource(currentSession());

         // Send speak complete event
         try {
            // Listener failures are only logged, so purge and queue loops keep going.
            SpeechListenerMgrFactory.getInstance(req.id).speakComplete(id, cause);

         } catch (Exception e) {
            logger.exception(id, 4L, CN, MN, e);
         }
      } 
   }

   // Send speech marker if needed
   private void sendSpeechMarker(CtrlMessage qmsg, String marker) {
      
      OutputMessage req = (OutputMessage)qmsg;
      String MN = "sendSpeechMarker";
      ID id = req.id;

      if (state == SPEAKING) {
         try {
            SpeechListenerMgrFactory.getInstance(req.id).speechMarker(id, marker);

         } catch (Exception e) {
            logger.exception(id, 4L, CN, MN, e);
         }
      }
   }

   // Send TTS engine a RESET message to clear any active param settings        
   private void sendResetMessage(ID id) throws SynthesizerError, IOException {

      String MN = "sendResetMessage";

      tracer.entry(id, CN, MN);

      // Send RESET request to TTS
      OutputMessage msg = OutputMessage.RESET(id);
      // A non-200 RESET is only traced, and the speak continues.
      InputMessage resp = (InputMessage)sendMessage(msg, Config.getTTSRequestTimeout(), true);
      if (resp.rc != 200 ) {
         if (tracer.isLoggable(8L)) {
            String _tmsg = "Failed to apply delta";
            tracer.trace(id, 8L, CN, MN, _tmsg);
         }
      }

      tracer.exit(id, CN, MN);
   }
   
   // Send any non-default set-param values to the TTS engine. 
   private void applyDeltas(ID id, SessionProperties sp) throws SynthesizerError {

      String MN = "applyDeltas";

      tracer.entry(id, CN, MN);

      // A null array and null entries are skipped. A rejected delta is traced, but does not stop
      // the speak.
      OutputMessage[] msgs = sp.getUpdateMessages(id);
      if (msgs != null) {
         for(int i=0; i<msgs.length; i++) {
            if (msgs[i] != null) {

               if (tracer.isLevel1()) {
                  String _tmsg = "Applying delta for speak request";
                  tracer.trace(id, 2048L, CN, MN, _tmsg);
               }

               // Send message and trace if it was not accepted by the TTS engine
               InputMessage resp = (InputMessage)sendMessage(msgs[i], Config.getTTSRequestTimeout(), true);
               if (resp.rc != 200 ) {
                  if (tracer.isLoggable(8L)) {
                     String _tmsg = "Failed to apply delta";
                     tracer.trace(id, 8L, CN, MN, _tmsg);
                  }
               }
            }
         }
      }

      tracer.exit(id, CN, MN);
   }

   // Determine whether current request in the queue is barge-in enabled
   protected boolean isBargeinEnabled() {
      // This checks the head of the queue and returns false when the queue is empty.
      SpeakOutputMessage currMsg = (SpeakOutputMessage)queue.next();
      return (currMsg != null)?currMsg.bargeInEnabled():false;
   }

   private void resetActiveId() {
      activeRequestId = -1;
   }
   
   private void setActiveId(long activeRequestId) {
      this.activeRequestId = activeRequestId;
   }
   
   protected abstract void failover();
   /**
    * A null session makes every SPEAK fail validation.
    */
   protected abstract String currentSession();

   // Active state data
   int state = INIT;
   /**
    * -1 means no SPEAK is active on the TTS engine. handleStop, processQueue and run test for it.
    */
   long activeRequestId = -1;

   // Outstanding requests
   OutputQueue queue = new OutputQueue();

   // Context states
   private static final int INIT                    = 0;
   private static final int IDLE                    = 1;
   private static final int SPEAKING                = 2;
   private static final int AVAILABLE_STATES        = 3;

   /**
    * Transition codes select a branch of triggerTransition. TRANSITION maps state (row) and
    * message type (column 0 to 10) to one of them.
    */
   private static final int INVALID_STATE           = 0;
   private static final int NONE                    = 1;
   private static final int HANDLE_INIT             = 2;
   private static final int HANDLE_LEXICON          = 3;
   private static final int HANDLE_SET_PARAMS       = 4;  
   private static final int HANDLE_GET_PHONEMES     = 5;
   private static final int HANDLE_SET_TRACE        = 6;
   private static final int PROCESS_SPEAK           = 7;
   private static final int QUEUE_SPEAK             = 8;
   private static final int HANDLE_STOP             = 9;
   private static final int HANDLE_SPEAK_COMPLETE   = 10;
   private static final int HANDLE_SPEECH_MARKER    = 11;
   private static final int HANDLE_SHUTDOWN         = 12;  
   private static final int AVAILABLE_TRANSITIONS   = 13;

   // Initial state transitions, indexed by message type
   private static final int[] INIT_TRANSITIONS   = { HANDLE_INIT,
                                                     HANDLE_LEXICON,
                                                     INVALID_STATE,
                                                     INVALID_STATE,
                                                     INVALID_STATE,
                                                     INVALID_STATE,
                                                     INVALID_STATE,
                                                     HANDLE_SHUTDOWN,
                                                     NONE,
                                                     INVALID_STATE,
                                                     INVALID_STATE
                                                   };

   // Idle state transitions, indexed by message type
   private static final int[] IDLE_TRANSITIONS   = { INVALID_STATE,
                                                     INVALID_STATE,
                                                     HANDLE_SET_PARAMS,
                                                     HANDLE_GET_PHONEMES,
                                                     HANDLE_SET_TRACE,
                                                     PROCESS_SPEAK,
                                                     NONE,
                                                     HANDLE_SHUTDOWN,
                                                     NONE,
                                                     NONE,
                                                     NONE
                                                   };

   // Speaking state transitions, indexed by message type
   private static final int[] SPEAK_TRANSITIONS   = {   INVALID_STATE,
                                                        INVALID_STATE,
                                                        INVALID_STATE,
                                                        INVALID_STATE,
                                                        INVALID_STATE,
                                                        QUEUE_SPEAK,
                                                        HANDLE_STOP,
                                                        HANDLE_SHUTDOWN,
                                                        NONE,
                                                        HANDLE_SPEAK_COMPLETE,
                                                        HANDLE_SPEECH_MARKER
                                                   };

   //                      State transitions
   //
   //   INIT                 0                Initializing state
   //   IDLE                 1                Idle state
   //   SPEAK                2                Speaking state
   private static final int[][] TRANSITION = { INIT_TRANSITIONS,
                                               IDLE_TRANSITIONS,
                                               SPEAK_TRANSITIONS
                                             };

   // Event thread timeout - 500ms with the default delay factor
   private static final int EVENT_THREAD_TIMEOUT = 50 +
                       (450*Integer.getInteger("synth.ev-thread.delay",1).intValue());

   private static final String CN   = "TTSContext";

   private final static ITracer tracer =
      LogFactory.createTracer("IBM WVS", "IBM WVS Synth");

   private final static ILogger logger =
      LogFactory.createLogger("IBM WVS", "IBM WVS Synth", "Synth");
}
