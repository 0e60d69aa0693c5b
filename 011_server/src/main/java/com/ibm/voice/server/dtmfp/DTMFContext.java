package com.ibm.voice.server.dtmfp;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.Work;
import com.ibm.voice.server.common.WorkException;
import com.ibm.voice.server.common.WorkManagerFactory;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.common.message.MessageException;
import com.ibm.voice.server.common.message.ParseException;
import com.ibm.voice.server.ip.CacheListener;
import com.ibm.voice.server.ip.Grammar;
import com.ibm.voice.server.ip.IPEvent;
import com.ibm.voice.server.ip.IPEventError;
import com.ibm.voice.server.ip.IPEventResults;
import com.ibm.voice.server.ip.InputProcessor;
import com.ibm.voice.server.ip.InputProcessorListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs one DTMF recognition over a socket to the MC. Selector, timer and worker threads all act on
 * it, and stateLock serialises their state changes.
 */
abstract class DTMFContext implements InputProcessor, SelectionListener, TimerListener {

   private static final String CNAME = "DTMFContext";

   private static final ITracer tracer = LogFactory.createTracer("IBM WVS", "IBM WVS DTMFBean");
   private static final ILogger logger = LogFactory.createTextLogger("IBM WVS", "IBM WVS DTMFBean", "DTMFBean");

   // Constants indicating active dtmf states
   static final int ERROR               = -4;
   /**
    * Input is accepted only in READY, IN_PROGRESS and IN_PROGRESS_TIMEOUT. The other states end
    * recognition.
    */
   static final int HALTED              = -3;
   static final int NOINPUT             = -2;
   static final int NOMATCH             = -1;
   static final int READY               = 0;
   static final int IN_PROGRESS         = 1;
   static final int IN_PROGRESS_TIMEOUT = 2;
   static final int MATCH               = 3;

   // DTMFSelector for selecting all channels for all threads
   static DTMFSelector DTMF_SELECTOR = null;

   // Single timer shared by all threads for implementing max and interdigit timeouts
   // on a per dtmfProcessor basis
   static Timer TIMER = null;

   // ByteBuffer for reading from the channel
   private ByteBuffer buffer = ByteBuffer.allocate(204);

   // Lock guarding changes of dtmfState
   Object stateLock  = new Object();
   // This is the lock used by channelSelected and ProcessDTMFKey to ensure DTMFMsg's
   // arrive and are processed in the correct order
   Object threadLock = new Object();

   // When set, no further timers are scheduled
   static boolean destroyed = false;

   // Current DTMF processing state and bean state
   int dtmfState, beanState;

   // Timer tasks
   NoInputTimer currentNoInputTimer = null;
   DTMFTimer    lastDTMFTimer       = null;

   // CacheListener
   CacheListener cacheListener = null;

   // Session
   ID contextID          = null;

   // DTMFProcessor instance
   DTMFProcessor dtmfProcessor = null;

   // SocketChannel and associated SelectionKey
   SocketChannel channel = null;
   SelectionKey  key     = null;

   // InputProcessorListener instance
   InputProcessorListener inputProcessorListener = null;

   String recoMode = null;

   void createDTMFProcessor(Grammar[] grammars) throws VVGPException
   {
      dtmfProcessor = new DTMFProcessor(contextID, grammars, cacheListener);
   }

   /**
    * Creates SocketChannel which blocks on connect until pipeport is accepting
    * The call to configureBlocking must occur after connect
    */
  void createSocketChannel(int pipeport) throws Exception
  {
     InetSocketAddress sa = new InetSocketAddress("localhost", pipeport);
     // open(address) connects in blocking mode, so this returns only once pipeport accepts.
     // DTMF_SELECTOR must be set before this call.
     channel = SocketChannel.open(sa);
     // A new connection starts with an empty buffer, not with a cut message of the last one.
     buffer.clear();

     // Must follow connect and precede register(), because a selector accepts only non-blocking
     // channels. The context is attached to the key so selections reach this object.
     channel.configureBlocking(false);

     // Register channel with DTMFSelector
     key     = channel.register(DTMF_SELECTOR.getSelector(), SelectionKey.OP_READ, this);
  }

  void setSessionID(ID sid) { contextID = sid; }

  // Methods used to set the beanState
  void setBeanState(int state)                               { beanState = state; }

  // Method used to set dtmfState
  void setDTMFState(int state)                               { dtmfState = state; }

  // Sets InputProcessorListener so result can get passed back to DTMFBean
  void setInputProcessorListener(InputProcessorListener ipl) { inputProcessorListener = ipl; }

  void setRecoMode(String mode) {
      recoMode = mode;

      if (tracer.isLevel3()) tracer.trace(contextID, 16L,
                                          CNAME, "setRecoMode", "DTMFBean recognition mode is: " + mode);
  }

  /**
   * beanState is used as an index into STATE_MSG and must lie within its bounds.
   */
  final String getStateString()  { return STATE_MSG[beanState]; }

  /**
   * Each row of headers is a name/value pair.
   */
  void sendRequest(String[][] headers) throws IOException, MessageException
  {
     // Send message to MC
     DTMFMsg dtmfmsg = DTMFMsg.createRequest();

     // Headers
     for ( int i = 0; i < headers.length; i++ )
         dtmfmsg.setHeader(headers[i][0], headers[i][1]);

     channel.write(ByteBuffer.wrap(dtmfmsg.getBytes()));

     if (tracer.isLevel3()) tracer.trace(contextID, 16L, CNAME,
                                         "sendRequest", "The request sent to mc: " + dtmfmsg.toString());
  }

  byte[] readChannel() throws IOException {
     // Read incoming text from the channel
     int numRead = channel.read(buffer);
     // End of stream with nothing buffered raises IOException. A zero-byte read returns an empty
     // array.
     buffer.flip();

     // If we get an end of stream, raise exception
     if (numRead == -1 && !buffer.hasRemaining()) throw new IOException("end of stream");

     // Only whole messages, up to the last blank line, go on; a message not yet complete stays
     // buffered for the next read (all goes on at end of stream or when the buffer is full)
     int end = buffer.limit();
     while (end >= 4 && !(buffer.get(end - 4) == '\r' && buffer.get(end - 3) == '\n'
                          && buffer.get(end - 2) == '\r' && buffer.get(end - 1) == '\n')) end--;
     if (end < 4) end = (numRead == -1 || buffer.limit() == buffer.capacity()) ? buffer.limit() : 0;

     // Convert buffer to byte array data types for DTMFMsg
     byte data[] = new byte[end];
     buffer.get(data);
     // The rest moves to the front of the 204-byte buffer for the next read.
     buffer.compact();

     return data;
  }

  Object[] getResponses(byte[] data) throws ParseException
  {
     // Get responses
     Object[] responses = null;

     responses = DTMFMsg.parseResponses(data);
     if (tracer.isLevel3()) tracer.trace(contextID, 16L, CNAME,
           "getResponse", "The response sent from mc: ", responses);

     return responses;
  }

  void startNoInputTimer(long sessionAsWait)
  {
     // Start a NoInput timer only if there's no input in progress
     if ( dtmfState == DTMFContext.READY )
        synchronized (stateLock)
        {
           if ( dtmfState == DTMFContext.READY )
           {
              NoInputTimer to = new NoInputTimer(this);
              // destroyed is static, so once it is set no context schedules timers.
              // currentNoInputTimer then keeps its previous value.
              if ( !destroyed )
              {
                 currentNoInputTimer = to;
                 TIMER.schedule(to, sessionAsWait);
              }

              if (tracer.isLevel3()) tracer.trace(contextID, 16L, CNAME,
                                                  "startNoInputTimer", "The noinput timer is started: " + String.valueOf(sessionAsWait));
           }
        }
  }

  void startDTMFTimer(long duration)
  {
     // Cancel any existing DTMFTimers - ideally there should only be 0 or 1
     if (lastDTMFTimer != null) lastDTMFTimer.cancel();
     
     // Cancelling the previous task keeps only the newest timer live. lastDTMFTimer is updated
     // even when destroyed blocks scheduling.
     DTMFTimer to = new DTMFTimer(this);
     lastDTMFTimer = to;
     if (!destroyed) TIMER.schedule(to, duration);

     if (tracer.isLevel3()) tracer.trace(contextID, 16L, CNAME,
                                         "startDTMFTimer", "The dtmf timer is started: " + String.valueOf(duration));
   }

  /**
   * Called with stateLock held, only while input is in progress. Returns null while recognition
   * goes on: after a hotword reset, after starting the inter-digit timer, or for an exception type
   * not handled below.
   */
  IPEvent processKey(String key)
  {
        if (tracer.isLevel2()) tracer.entry(contextID, CNAME, "processKey", key);
        IPEvent event = null;

        try
        {
           // Process the key
           CompiledGram gram = dtmfProcessor.processKey(key);

           // Get the content that this gram came from, so we can send
           // that back up to the DTMFBean
           Grammar grammarInfo = gram.getGrammarInfo();

           DTMFResult[] results = new DTMFResult[1];
           results[0] = new DTMFResult();
           results[0].setSourceURI(grammarInfo.getContentID());
           results[0].setInterpretation(gram.getSIScript());
           results[0].setInput(dtmfProcessor.getKeysPressed());

           // Set status to MATCH
           event =  endDueToMatch(results);
        }
        catch (DTMFProcException dtmfpe)
        {
           switch(dtmfpe.getType())
           {
           case 3:
              event = endDueToError("processKey", 7, dtmfpe);
              break;
           case 2:
              // Any mode other than "normal" is handled as hotword: the keys are cleared and
              // listening continues. recoMode must be set before keys arrive.
              if (recoMode.equals("normal")) event = endDueToNoMatch();
              else
              {
                 if (tracer.isLevel3()) tracer.trace(contextID, 16L, CNAME,
                                                     "processKey", "DTMFBean in hotword mode; clearing the following keys: " + dtmfProcessor.getKeysPressed());
                 dtmfProcessor.clearKeysAndSetGrammars();
                 setDTMFState(IN_PROGRESS);
              }
              break;
           // The timer duration comes from the exception. Either the next key or the timer decides
           // the result.
           case 1:
              // Set state to IN_PROGRESS_TIMEOUT and get ready for a timeout event
              startDTMFTimer(dtmfpe.getTimeout());
              setDTMFState(IN_PROGRESS_TIMEOUT);
              break;
           }
        }
        catch (VVGPException vvgpe)
        {
           event = endDueToError("processKey", 5, vvgpe);
        }

        if (tracer.isLevel2()) tracer.exit(contextID, CNAME, "processKey");
        return event;
  }

  IPEvent processTimeout()
  {
     if (tracer.isLevel2()) tracer.entry(contextID, CNAME, "processTimeout");
     IPEvent event = null;

     try
     {
        // Process the timeout
        CompiledGram gram = dtmfProcessor.processTimeout();

        // Get the content that this gram came from, so we can send
        // that back up to the DTMFBean
        Grammar grammarInfo = gram.getGrammarInfo();

     DTMFResult[] results = new DTMFResult[1];
     results[0] = new DTMFResult();
     results[0].setSourceURI(grammarInfo.getContentID());
     results[0].setInterpretation(gram.getSIScript());
     results[0].setInput(dtmfProcessor.getKeysPressed());

     // Return match
     event =  endDueToMatch(results);
     }
     catch(DTMFProcException dtmfpe)
     {
        switch(dtmfpe.getType())
        {
        case 3:
           event = endDueToError("processTimeout", 7, dtmfpe);
           break;
        case 2:
           if (recoMode.equals("normal")) event = endDueToNoMatch();
           else
           {
              if (tracer.isLevel3()) tracer.trace(contextID, 16L, CNAME,
                                                  "processTimeout", "DTMFBean in hotword mode; clearing the following keys: " + dtmfProcessor.getKeysPressed());
              dtmfProcessor.clearKeysAndSetGrammars();
              setDTMFState(IN_PROGRESS);
           }
           break;
        // Unlike processKey, no further timer is started, and recognition ends with an error.
        case 1:
           // A further timeout is treated as an error
           event = endDueToError("processTimeout", 7, dtmfpe);
           break;
        }
     }
     catch (VVGPException vvgpe)
     {
        event = endDueToError("processTimeout", 5, vvgpe);
     }

     if (tracer.isLevel2()) tracer.exit(contextID, CNAME, "processTimeout");
     return event;
  }

  // Ends the recognition with an error event and stops the MC
  IPEvent endDueToError(String   method,
                        int      errcode,
                        Exception e)
  {
     // Set first so that other threads rechecking under stateLock stop treating this recognition
     // as active.
     setDTMFState(ERROR);
     logger.exception(contextID, 4L, CNAME, method, e);

     if (tracer.isLevel2()) tracer.entry(contextID, CNAME, "endDueToError", e);

     try
     {
    	 // send stop to MC on error
    	 String[][] headers = new String[1][2];
    	 headers[0][0] = "command";
    	 headers[0][1] = "stop";
    	 sendRequest(headers);
     }
     catch (Exception ioe)
     {
        logger.exception(contextID, 4L, CNAME, "endDueToError", ioe);
     }

     // A failed stop request is only logged, and the error event is still built and returned.
     IPEventError eobj = new IPEventError(errcode, e);

     cleanUp();


     if (tracer.isLevel2()) tracer.exit(contextID, CNAME, "endDueToError");
     return eobj;
  }

  IPEvent endDueToNoMatch()
  {
     setDTMFState(NOMATCH);

     if (tracer.isLevel2()) tracer.entry(contextID, CNAME, "endDueToNoMatch");

     try
     {
    	 // send stop to MC on no-match
    	 String[][] headers = new String[1][2];
    	 headers[0][0] = "command";
    	 headers[0][1] = "stop";
    	 sendRequest(headers);
     }
     catch (Exception e)
     {
        logger.exception(contextID, 4L, CNAME, "endDueToNoMatch", e);
     }

     // The keys are read here, before cleanUp() nulls dtmfProcessor. A no-match result carries the
     // input but no source URI or interpretation.
     DTMFResult[] results = new DTMFResult[1];
     results[0] = new DTMFResult();
     results[0].setInput(dtmfProcessor.getKeysPressed());

     IPEventResults eobj = new IPEventResults(2, null, results);

     cleanUp();

     if (tracer.isLevel2()) tracer.exit(contextID, CNAME, "endDueToNoMatch");

     return eobj;
  }

  IPEvent endDueToNoInput()
  {
     setDTMFState(NOINPUT);

     if (tracer.isLevel2()) tracer.entry(contextID, CNAME, "endDueToNoInput");

     try
     {
    	 // send stop to MC on no-input
    	 String[][] headers = new String[1][2];
    	 headers[0][0] = "command";
    	 headers[0][1] = "stop";
    	 sendRequest(headers);
     }
     catch (Exception e)
     {
        logger.exception(contextID, 4L, CNAME, "endDueToNoInput", e);
     }

     IPEvent eobj = IPEvent.EV_NO_INPUT;

     cleanUp();

     if (tracer.isLevel2()) tracer.exit(contextID, CNAME, "endDueToNoInput");

     return eobj;
  }

  IPEvent endDueToMatch(DTMFResult[] results)
  {
     setDTMFState(MATCH);

     if (tracer.isLevel2()) tracer.entry(contextID, CNAME, "endDueToMatch");
     try
     {
    	 // send recognition-match to MC on match
    	 String[][] headers = new String[1][2];
    	 headers[0][0] = "command";
    	 headers[0][1] = "recognition-match";
    	 sendRequest(headers);
     }
     catch (Exception e)
     {
        logger.exception(contextID, 4L, CNAME, "endDueToMatch", e);
     }

     IPEventResults eobj = new IPEventResults(1, null, results);

     cleanUp();

     if (tracer.isLevel2()) tracer.exit(contextID, CNAME, "endDueToMatch");

     return eobj;
  }

  /**
   * Called once per recognition by the end methods. Afterwards contextID, channel, key,
   * dtmfProcessor and inputProcessorListener are null, so callers must already hold copies of what
   * they still need.
   */
  void cleanUp()
  {
     // Unregister the key and close the channel; a failure to close is only logged
     if (key != null) key.cancel();
     try { if (channel != null) channel.close(); } catch (IOException ioe) { logger.exception(contextID, 4L, CNAME, "cleanUp", ioe); }

     try { if (dtmfProcessor != null) dtmfProcessor.removeAll(cacheListener); }
     catch (VVGPException vvgpe) { logger.exception(contextID, 4L, CNAME, "cleanUp", vvgpe); }

     setBeanState(1);
     lastDTMFTimer            = null;
     contextID                = null;
     dtmfProcessor            = null;
     channel                  = null;
     key                      = null;
     inputProcessorListener   = null;
  }

  // Reads DTMF messages from the MC channel and processes each key pressed
  public boolean channelSelected(SelectionKey key)
  {
     byte[] data;

     IPEvent event                           = null;
     // Copied before any end method runs, because cleanUp() nulls contextID and
     // inputProcessorListener. Events are delivered with these copies after stateLock is released.
     ID ID                                   = contextID;
     InputProcessorListener inputProcessorListener = this.inputProcessorListener;

     if (tracer.isLevel2()) tracer.entry(ID,  CNAME, "channelSelected");

     // Read data from channel
     try
     {
        data = readChannel();

        if (tracer.isLevel3()) tracer.trace(ID,  16L, CNAME, "channelSelected", "data on channel: " +
                                            (data == null ? "null" : new String(data)));
     }
     catch (Exception ioe)
     {
        event = null;
        // Checked without the lock, then rechecked under stateLock. The selector thread, timer
        // tasks and key workers can all try to end the same recognition, and only one that still
        // sees an active state calls an end method. That method switches to a terminal state, so
        // cleanUp() runs once.
        if (dtmfState == READY ||  dtmfState == IN_PROGRESS || dtmfState == IN_PROGRESS_TIMEOUT)
           synchronized (stateLock)
           {
              if (dtmfState == READY ||  dtmfState == IN_PROGRESS || dtmfState == IN_PROGRESS_TIMEOUT)
              {
                 event = endDueToError("channelSelected", 7, ioe);
              }
           }
        // Delivered outside stateLock using the copied listener. A null event means another path
        // already ended recognition, and the exception is only traced.
        if (event != null) inputProcessorListener.processEvent(event, ID, this);
        else if (tracer.isLevel3()) tracer.exception(ID, CNAME, "channelSelected", ioe);

        if (tracer.isLevel2()) tracer.exit(ID,  CNAME, "channelSelected");
        return false;
     }

     boolean noInputStarted = false;

     Object[] responses = null;

     // If input is still expected
     if (dtmfState == READY ||  dtmfState == IN_PROGRESS || dtmfState == IN_PROGRESS_TIMEOUT)
     {
        synchronized(stateLock)
        {
           if (dtmfState == READY ||  dtmfState == IN_PROGRESS || dtmfState == IN_PROGRESS_TIMEOUT)
           {
              // This is the first data for this recognition, so the no-input timer is cancelled
              // and EV_INPUT_STARTED is sent below, outside the lock. Any read that does not throw
              // counts, even one that returns no bytes.
              if (dtmfState == READY)
              {
                 // Input has been seen - first cancel any existing NoInput timer
                 if (currentNoInputTimer != null)
                 {
                    currentNoInputTimer.cancel();
                    currentNoInputTimer = null;
                 }
                 // We entered state READY above - set a flag so appropriate events
                 // can be sent below
                 noInputStarted = true;
              }
              // This also moves IN_PROGRESS_TIMEOUT back to IN_PROGRESS, so a pending DTMFTimer
              // that fires now finds another state and does nothing.
              setDTMFState(IN_PROGRESS);
           }
        }
     }

     // If recognition already ended on another thread, the data is dropped and true is still
     // returned.
     if (dtmfState == IN_PROGRESS || dtmfState == IN_PROGRESS_TIMEOUT)
     {
        // Send events if necessary
        if (noInputStarted) inputProcessorListener.processEvent(IPEvent.EV_INPUT_STARTED, ID, this);

        // Get the responses from the MC
        try { responses = getResponses(data); }
        catch (Exception pe)
        {
           event = null;
           if (dtmfState == IN_PROGRESS || dtmfState == IN_PROGRESS_TIMEOUT)
              synchronized (stateLock)
              {
                 if (dtmfState == IN_PROGRESS || dtmfState == IN_PROGRESS_TIMEOUT)
                 {
                    // end due to error
                    event = endDueToError("channelSelected", 7, pe);
                 }
              }
           if (event != null) inputProcessorListener.processEvent(event, ID, this);
           else if (tracer.isLevel3()) tracer.exception(ID,  CNAME, "channelSelected", pe);

           if (tracer.isLevel2()) tracer.exit(ID,  CNAME, "channelSelected");
           return false;
        }

        for ( int i = 0; i < responses.length; i++ )
        {
           DTMFMsg incomingMessage = (DTMFMsg)responses[i];

           // Get the command value from the incoming message
           String command = incomingMessage.getValue("command");

           // Check for master teardown
           if (command.equalsIgnoreCase("teardown"))
           {
              if (tracer.isLevel3()) tracer.trace(ID,  16L, CNAME, "channelSelected",
                                               "Teardown has been issued by MC");
              // A teardown stops processing of this read. Later responses in the same batch are
              // ignored.
              break;
           }           

           // Get the key pressed from the incoming message
           String key2Process = incomingMessage.getValue("digit");

           // A scheduling failure or an interrupt ends recognition with an error if it is still
           // active, and no further responses are handled.
           try
           {
              // Holding threadLock while scheduling means the worker's notify() cannot run before
              // wait() releases the lock. wait() returns only after the worker leaves its
              // synchronized block, so keys from one read are processed one at a time and in
              // arrival order.
              synchronized (threadLock)
              {
                 // Get a new thread from the WorkManager and process the key
                 WorkManagerFactory.getInstance().scheduleWork(new ProcessDTMFKey(key2Process, this));
                 // Wait for the thread to be launched and lock acquired
                 // before proceeding with execution
                 threadLock.wait();
              }
           }
           catch (WorkException wex2)
           {
              event = null;
              if (dtmfState == IN_PROGRESS || dtmfState == IN_PROGRESS_TIMEOUT)
                 synchronized (stateLock)
                 {
                    if (dtmfState == IN_PROGRESS || dtmfState == IN_PROGRESS_TIMEOUT)
                    {
                       // end due to error
                       event = endDueToError("channelSelected", 7, wex2);
                    }
                 }
              if (event != null) inputProcessorListener.processEvent(event, ID, this);
              else if (tracer.isLevel3()) tracer.exception(ID, CNAME, "channelSelected", wex2);

              if (tracer.isLevel2()) tracer.exit(ID, CNAME, "channelSelected");
              return false;               
           }
           catch (InterruptedException iex)
           {
              event = null;
              if (dtmfState == IN_PROGRESS || dtmfState == IN_PROGRESS_TIMEOUT)
                 synchronized (stateLock)
                 {
                    if (dtmfState == IN_PROGRESS || dtmfState == IN_PROGRESS_TIMEOUT)
                    {
                       // end due to error
                       event = endDueToError("channelSelected", 7, iex);
                    }
                 }
              if (event != null) inputProcessorListener.processEvent(event, ID, this);
              else if (tracer.isLevel3()) tracer.exception(ID, CNAME, "channelSelected", iex);

              if (tracer.isLevel2()) tracer.exit(ID, CNAME, "channelSelected");
              return false;               
           }
        }

     }

     if (tracer.isLevel2()) tracer.exit(ID,  CNAME, "channelSelected");

     return true;
  }

  public void noInputTimerFired()
  {
     IPEvent event                           = null;
     InputProcessorListener inputProcessorListener = this.inputProcessorListener;
     ID ID                                   = contextID;

     // Ends only while still READY. Once input has started, this timer does nothing.
     if (dtmfState == READY)
     {
        synchronized (stateLock)
        {
           if (dtmfState == READY)
           {
              if (tracer.isLevel2()) tracer.entry(ID, CNAME, "noInputTimerFired");
              event = endDueToNoInput();
              if (tracer.isLevel2()) tracer.exit(ID, CNAME, "noInputTimerFired");
           }
        }
     }

     if (event != null) inputProcessorListener.processEvent(event, ID, this);
  }

  public void dtmfTimerFired()
  {
     IPEvent event                           = null;
     InputProcessorListener inputProcessorListener = this.inputProcessorListener;
     ID ID                                   = contextID;

     if (dtmfState == IN_PROGRESS_TIMEOUT)
     {
        synchronized (stateLock)
        {
           // Rechecked under the lock so a timer that fires after the state has left
           // IN_PROGRESS_TIMEOUT does nothing.
           if (dtmfState == IN_PROGRESS_TIMEOUT)
           {
              if (tracer.isLevel2()) tracer.entry(ID, CNAME, "dtmfTimerFired");
              event = processTimeout();
              if (tracer.isLevel2()) tracer.exit(ID, CNAME, "dtmfTimerFired");
           }
        }
     }

     if (event != null) inputProcessorListener.processEvent(event, ID, this);
  }

  /* Processes a key received on the MC channel */
  class ProcessDTMFKey implements Work
  {
     DTMFContext   dtmfContext = null;
     String        key         = null;

     ProcessDTMFKey(String dtmfkey, DTMFContext dc)
     {
        dtmfContext = dc;
        key         = dtmfkey;
     }

     public void run()
     {
        IPEvent event                                 = null;
        // Read before locking, since processKey() may end recognition and cleanUp() then nulls
        // these fields.
        InputProcessorListener inputProcessorListener = dtmfContext.inputProcessorListener;
        ID contextID                                  = dtmfContext.contextID;
        
        // Holding threadLock for the whole of processKey keeps the selector thread from scheduling
        // the next key until this one is done. The notify() only wakes it once this block exits.
        synchronized(dtmfContext.threadLock)
        {
           // Notify the parent thread that the lock will be acquired
           dtmfContext.threadLock.notify();

           if (dtmfContext.dtmfState == IN_PROGRESS || dtmfContext.dtmfState == IN_PROGRESS_TIMEOUT)
              synchronized(dtmfContext.stateLock)
              {
                 if (dtmfContext.dtmfState == IN_PROGRESS || dtmfContext.dtmfState == IN_PROGRESS_TIMEOUT)
                 {
                    event = dtmfContext.processKey(key);
                 }
              }
        }

        if (event != null)
           inputProcessorListener.processEvent(event, contextID, dtmfContext);
     }
  }

  class NoInputTimer extends TimerTask
  {
     TimerListener timerListener = null;
     NoInputTimer(TimerListener tl) { timerListener = tl; }

     public void run()
     {
        // Exceptions are caught here because an uncaught one would end the shared Timer thread and
        // stop the timers of every context.
        try { timerListener.noInputTimerFired(); }
        catch (Exception e) { logger.exception(contextID, 4L, CNAME + ":NoInputTimer", "run", e);  }
     }
  }

  class DTMFTimer extends TimerTask
  {
     TimerListener timerListener = null;
     DTMFTimer(TimerListener tl) { timerListener = tl; }

     public void run()
     {
        // Caught for the same reason as in NoInputTimer, since both tasks share TIMER.
        try { timerListener.dtmfTimerFired(); }
        catch (Exception e) { logger.exception(contextID, 4L, CNAME + ":DTMFTimer", "run", e);  }
     }
  }

}
