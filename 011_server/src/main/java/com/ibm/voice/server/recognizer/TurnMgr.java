package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.asrbean.ASRBean;
import com.ibm.voice.server.asrbean.ASRContextBlock;
import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.dispatcher.SpeechListenerMgrFactory;
import com.ibm.voice.server.ip.IPEvent;
import com.ibm.voice.server.ip.IPEventError;
import com.ibm.voice.server.ip.IPEventResults;
import com.ibm.voice.server.ip.InputProcessor;
import com.ibm.voice.server.ip.InputProcessorListener;
import com.ibm.voice.server.ip.InputResult;
import com.ibm.voice.server.ip.NLSMLGenerator;
import com.ibm.voice.server.ip.ProcessorException;
import com.ibm.voice.server.ip.VegInputResult;

import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * A helper class for the Recognizer class to manage a recognition turn.  Responsible for
 * turning all events from the input processors into a Result.  Also, responsible for making
 * sure input processors are all stopped when the Result object is generated.
 */

final class TurnMgr implements InputProcessorListener, Constants
{

  void setContext(RecoContext context)
  {
    this.context = context;
  }

  /**
   * With context cleared, processEvent drops all later events until setContext is called again.
   */
  void reset()
  {
    context = null;
    inputStartedSrc = null;
  }

  //-------------------------------------------------------------------------------
  /**
   * the main processEvent method.
   * @param  ipEvent  An event from an input processor
   * @param  id  An ID to tag all trace and logging statements.
   * @param  source  Source of the event (the ASR or DTMF InputProcessor)
   */
  public void processEvent(IPEvent ipEvent, ID id, InputProcessor source)
  {
    final String MN = "processEvent";
    RAS.enter(id, CN, MN, ipEvent);
    // A local copy, so a concurrent reset cannot null the context part way through handling this
    // event.
    RecoContext locContext = context;
    if (locContext == null)
    {
      if (RAS.isL1())
        RAS.l1(id, CN, MN, "Event ignored:no context:" + ipEvent);
    }
    else
    {
      if (RAS.isL1())
      {
        StringBuffer msg = new StringBuffer("ev=").append(ipEvent.toString());
        msg.append(";src=").append(source.toString());
        RAS.l1(id, CN, MN, msg.toString());
      }
      // Type 0 starts input, type 3 is no-input and type 12 is dropped. Every other type ends the
      // turn.
      switch (ipEvent.getEvType())
      {
        case 0:
          inputStarted(id, locContext, source);
          break;
        case 3:
          // A NO-INPUT from the same kind of processor that already reported input start still
          // ends the turn. Otherwise the context decides whether NO-INPUT counts.
          if (inputStartedSrc != null && (inputStartedSrc.getMode() == source.getMode()))
          {
            RAS.warn(id, CN, MN, "CWVRB0050W",
              "WARNING: Received NO-INPUT after INPUT-STARTED!");
            recoComplete(id, locContext, ipEvent, source);
          }
          else if (locContext.noinputEvent())
          {
            recoComplete(id, locContext, ipEvent, source);
          }
          else
          {
            if (RAS.isL1())
              RAS.l1(id, CN, MN, "NO-INPUT event was ignored, ctxt="+locContext);
          }
          break;
        case 12 :
          // this event type is ignored
          break;
        default:
          recoComplete(id, locContext, ipEvent, source);
          break;
      }
    }
    RAS.exit(id, CN, MN);
  }

  //-------------------------------------------------------------------------------
  /**
   * Inform the recognizer bean that speech has started.
   *
   * @param   sid   An ID to tag all trace and logging statements
   * @param   ctxt  Current recognition context information
   * @param   source  the input processor that sent the event
   */
  private void inputStarted(ID sid, RecoContext ctxt, InputProcessor source)
  {
    final String MN = "inputStarted";
    RAS.enter(sid, CN, MN, source);
    boolean process = true;
    // Mode 1 is DTMF. In dictation recognition mode, a DTMF input start is ignored.
    if (source.getMode() == 1)
    {
      String recomode = (String)ctxt.getProperty("recognition-mode");
      if (recomode != null && recomode.equals("dictation"))
      {
        process = false;
        RAS.l1(sid, CN, MN, "dtmf event ignored:recognition-mode=dictation");
      }
    }
    if (process)
    {
      // Only when the context accepts the start is the source recorded and START-OF-SPEECH sent. A
      // failure to send it is logged and does not stop the turn.
      process = ctxt.inputStartedEvent();
      if (process)
      {
        inputStartedSrc = source;
        try
        {
          SpeechListenerMgrFactory.getInstance(sid).startOfSpeech(sid);
        } catch (Exception e) {
            RAS.error(sid, CN, MN, "CWVRB0024E", "Error sending START-OF-SPEECH event to SLM: {0} .", e.toString(), e);
        }
        // DTMF has begun, so the ASR processor is stopped and only DTMF goes on to complete the
        // turn.
        if (source.getMode() == 1)
        {
          // DTMF input has started, so stop the ASR processor
          stopProcessor(sid, Pools.getInstance().hasASR(sid), ctxt);
        }
      }
    }
    RAS.exit(sid, CN, MN, source);
  }

  //-------------------------------------------------------------------------------
  /**
   * Deal with the processor event.
   *
   * @param  id  An ID to tag all trace and logging statements.
   * @param  ipEvent  An event from an input processor
   * @param  ctxt  Current recognition context information
   * @param  source  the input processor that sent the event
   */
  private void recoComplete(ID id, RecoContext ctxt, IPEvent ipEvent, InputProcessor source)
  {
    final String MN = "recoComplete";
    RAS.enter(id, CN, MN);
    String recomode = (String)ctxt.getProperty("recognition-mode");
    if (RAS.isL1())
    {
      StringBuffer msg = new StringBuffer("recomode=").append(recomode);
      msg.append(":inputmode=").append(((source.getMode() == 1) ? "dtmf" : "voice"));
      msg.append(":ipEvent=").append(ipEvent.toString());
      RAS.l1(id, CN, MN, msg.toString());
    }
    Result result = null;
    boolean dtmfDictation = false;
    boolean processEvent = false;
    // Checked again under the context's lock, and the context is marked stopping in that same
    // block, so this decision and the stopping flag change together.
    if (ctxt.isRecognizing())
    {
      synchronized (ctxt)
      {
        if (ctxt.isRecognizing())
        {
          // A DTMF event in dictation mode does not end the turn here. The ASR bean is told to end
          // recognition, and a Result is built only if that call throws.
          if (source.getMode() == 1 && "dictation".equals(recomode))
          {
            dtmfDictation = true;
          }
          else
          {
            processEvent = true;
            ctxt.setStopping(true);
          }
        }
      }
    }
    if (processEvent)
    {
      result = buildResult(id, ctxt, ipEvent);
    }
    else if (dtmfDictation)
    {
      try
      {
        // If hasASR returns null, the NullPointerException is caught below, and event type 7 then
        // maps to "006 error".
        ASRBean asr = (ASRBean)Pools.getInstance().hasASR(id);
        asr.endRecognition(id);
      }
      catch (RuntimeException e)
      {
        result = buildResult(id, ctxt, new IPEventError(7, e));
      }
    }
    else
    {
      RAS.l1(id, CN, MN, "Event ignored.");
    }
    // Processors are stopped before the state changes and the listener is told. reset comes last,
    // so later events for this turn are dropped.
    if (result != null)
    {
      stopProcessors(id, ctxt);
      ctxt.setStopping(false);
      ctxt.setState(id, (short) 2);
      try
      {
        // A failure to deliver the result is logged. The statistics and reset below still run.
        SpeechListenerMgrFactory.getInstance(id).recoComplete(id, result);
      } catch (Exception e) {
        RAS.error(id, CN, MN, "CWVRB0013E", "Error sending RECOGNITION-COMPLETE to EJB: {0}.", e.toString(), e);
      }
      // Counted by the event that arrived, not by the event type 7 error built in the dictation
      // branch.
      Stats.getInstance().recoComplete(id, ipEvent);
      RAS.l1(id, CN, MN, "RecoComplete - reset TurnMgr");
      reset();
    }
    RAS.exit(id, CN, MN);
  }

  //-------------------------------------------------------------------------------
  /**
   * Generate an IVR Result object from an IPEvent.
   *
   * @param  id  An ID to tag all trace and logging statements.
   * @param  ctxt  Current recognition context information
   * @param  ipEvent  the event that completed the recognition
   */
  private Result buildResult(ID id, RecoContext ctxt, IPEvent ipEvent)
  {
    final String MN = "buildResult";
    Result result = null;
    Map map = new HashMap(3);
    // The NLSML builders write their own audit record, so only the map-only results, including the
    // exception fallback, are audited here.
    boolean logAudit = true;
    try
    {
      switch (ipEvent.getEvType())
      {
        case 1:
        {
          map.put("completion-cause", "000 success");
          VegSessionContext vegCtxt  = ctxt.getVegSessionContext();
          if (vegCtxt != null) {
            // The cast requires an IPEventResults. Any other event class throws, which the catch
            // below turns into "006 error".
            result = buildNLSMLVeg(id, ctxt, map, (IPEventResults)ipEvent);
          } else { 
            result = buildNLSML(id, ctxt, map, (IPEventResults)ipEvent);
          }
          logAudit = false;
          break;
        }
        case 2:
        {
          map.put("completion-cause", "001 no-match");
          result = buildNLSML(id, ctxt, map, (IPEventResults)ipEvent);
          logAudit = false;
          break;
        }
        case 3:
        {
          map.put("completion-cause", "002 no-input-timeout");
          result = buildNLSMLNoInput(id, ctxt, map, ipEvent);
          logAudit = false;
          break;
        }
        case 4:
        {
          map.put("completion-cause", "003 recognition-timeout");
          result = buildNLSML(id, ctxt, map, (IPEventResults)ipEvent);
          logAudit = false;
          break;
        }
        case 5:
        {
          map.put("completion-cause", "004 gram-load-failure");
          result = new Result(map);
          break;
        }
        case 6:
        {
          map.put("completion-cause", "005 gram-comp-failure");
          result = new Result(map);
          break;
        }
        case 8:
        {
          map.put("completion-cause", "007 speech-too-early");
          result = buildNLSML(id, ctxt, map, (IPEventResults)ipEvent);
          logAudit = false;
          break;
        }
        case 9:
        {
          map.put("completion-cause", "008 too-much-speech-timeout");
          result = buildNLSML(id, ctxt, map, (IPEventResults)ipEvent);
          logAudit = false;
          break;
        }
        case 10:
        {
          IPEventError error = (IPEventError)ipEvent;
          map.put("completion-cause", "009 uri-failure");
          // Requires the wrapped exception to be a URISyntaxException. getInput is the URI text
          // that failed to parse.
          map.put("failed-uri", ((URISyntaxException)error.getException()).getInput());
          map.put("failed-uri-cause", error.getException().getMessage());
          result = new Result(map);
          break;
        }
        case 11:
        {
          map.put("completion-cause", "010 language-unsupported");
          result = new Result(map);
          break;
        }
        default:
        {
          map.put("completion-cause", "006 error");
          result = new Result(map);
          break;
        }
      }
    } catch (Exception e) {
      // The map may already hold entries such as waveform-url from before the failure, and these
      // stay in the error Result.
      RAS.error(id, CN, MN, "CWVRB0035E", "Error processing recognition results: {0}: IPEvent={1}", new Object[]{e.toString(), ipEvent.toString()}, e);
      map.put("completion-cause", "006 error");
      result = new Result(map);
    }
    if (logAudit)
      AuditRecoLog.audit(id, ctxt, result);
    return result;
  }

  //-------------------------------------------------------------------
  /**
   * Build a Result object for vocabulary collection
   */
  private Result buildVegResult(ID id, RecoContext ctxt, IPEventResults vegEvent, PhoneticAnalyser pa)
    throws Exception
  {
    final String MN = "buildVegResult";
    RAS.enter(id, CN, MN);
    // Passed to Result by reference, so the completion-cause put after setData still appears in
    // the Result.
    Map map = new HashMap(6);
    Result result = new Result(map);
    VegSessionContext vegCtxt  = ctxt.getVegSessionContext();

    VegInputResult vnr = new VegInputResult(vegCtxt, vegEvent, pa);
    setAudioURI(id, vegEvent, ctxt, map);     
    String charset = ctxt.getAcceptCharset();
    ByteBuffer buffer = NLSMLGenerator.getNLSMLGenerator().generateNLSML(id, vnr, charset);
    // With charset "UTF-8" this gives "application/x-nlsml; charset=UTF-8", which Result.toString
    // uses to decode the data.
    StringBuffer ctype = new StringBuffer("application/x-nlsml; charset=");
    ctype.append(charset);
    result.setData(ctype.toString(), buffer);
    map.put("completion-cause", "000 success");

    if (RAS.isL3())
      RAS.l3(id, CN, MN, "Result is"+result.toString());
    RAS.exit(id, CN, MN);

    return result;

  }
  //-------------------------------------------------------------------------------
  /*
   * Perform some NLSML generation
   *
   * @param  id  An ID to tag all trace and logging statements.
   * @param  ctxt  Current recognition context information
   * @param  ipEvent  the object containing the results of the recognition
   * @param  map  A map object containing the completion-cause.
   */
  private Result buildNLSML(ID id, RecoContext ctxt, Map map, IPEventResults ipEvent)
  {
    final String MN = "buildNLSML";
    RAS.enter(id, CN, MN);
    setAudioURI(id, ipEvent, ctxt, map);     
    String charset = ctxt.getAcceptCharset();
    // Get the NLSMLModelType from the "vendor-specific-parameters"
    String nlsmlModelType = null;
    // NLSMLModelType is optional and stays null when no vendor-specific parameters are set.
    Map vendorSpecific = (Map)ctxt.getProperty("vendor-specific-parameters");
    if (vendorSpecific != null) {
      nlsmlModelType = (String)vendorSpecific.get("NLSMLModelType");
      RAS.l1(id, CN, MN, "NLSMLModelType = " + nlsmlModelType);
    }
    // The flag is true only for event type 1.
    ByteBuffer buffer = NLSMLGenerator.getNLSMLGenerator().generateNLSML(id, ipEvent.getResults(),
        charset, ipEvent.getEvType() == 1, nlsmlModelType);
    StringBuffer ctype = new StringBuffer("application/x-nlsml; charset=");
    ctype.append(charset);
    Result result = new Result(map);
    result.setData(ctype.toString(), buffer);

    AuditRecoLog.audit(id, ctxt, ipEvent, buffer);
    RAS.exit(id, CN, MN);
    return result;
  }

  //-------------------------------------------------------------------------------
  /**
   * Deal with the VEG post processing for a VEG session.
   *
   * @param  id  An ID to tag all trace and logging statements.
   * @param  ctxt  Current recognition context information
   * @param  ipEvent  the object containing the results of the recognition
   * @param  map  A map object containing the completion-cause.
   */
  private Result buildNLSMLVeg(ID id, RecoContext ctxt, Map map, IPEventResults ipEvent)
    throws Exception
  {

    final String MN = "buildNLSMLVeg";
    RAS.enter(id, CN, MN);
    if (RAS.isL3())
      RAS.l3(id, CN, MN, "IPEvent:"+ipEvent);
    VegSessionContext vegCtxt = ctxt.getVegSessionContext();
    String confPhraUri = (String)ctxt.getProperty("confusable-phrases-uri");
    String absUri = (String)ctxt.getProperty("abs-grammar-uri");

    // Collect all results that match the application threshold level
    InputResult[] inputResults = ipEvent.getResults();
    InputResult[] appMatches = null;
    // At most max(1, n-best length) results are kept. For example, with an n-best length of 2, the
    // third result that passes stops the loop.
    for (int i=0; inputResults != null && i < inputResults.length; i++)
    {
        // skip results from the confusable phrases, personal and absolute grammars
        String sourceURI = inputResults[i].getSourceURI();
        if (sourceURI.equals(confPhraUri) || sourceURI.equals("session:ibmpersonalgrammar") || sourceURI.equals(absUri))
          continue;

        // The score is scaled to a percentage before the comparison, e.g. 0.72 becomes 72 against
        // a threshold of 70.
        if ((inputResults[i].getConfidenceScore()*100) >= vegCtxt.getConfidenceThreshold())
        {
          if (appMatches == null)
          {
            appMatches = new InputResult[] { inputResults[i] };
          }
          else if (appMatches.length < vegCtxt.getNBestListLength())
          {
            InputResult[] newarray = new InputResult[appMatches.length + 1];
            System.arraycopy(appMatches, 0, newarray, 0, appMatches.length);
            newarray[appMatches.length] = inputResults[i];
            appMatches = newarray;
            continue;
          }
          else
          {
            // already got results matching threshold level and we have
            // hit the requested nbest-length limit...
            break;
          }
        }
    }

    // If any of the results match the application requirements just generate some NLSML.
    Result result = null;
    if (appMatches != null) {
      // The accepted results are reissued as a success event, keeping the original waveform URI
      // and audit.
      result = buildNLSML(id, ctxt, map,
              new IPEventResults(1, ipEvent.getWaveformURI(),
              appMatches, ipEvent.getAudit()));
    } else {  // No results match the application requirements
              // Perform the VEG collection post processing

      PhoneticAnalyser pa = new PhoneticAnalyser();
      // The analysis must run first, because both completeTurnResults and buildVegResult use its
      // outcome.
      pa.analyse(id, ctxt, vegCtxt, ipEvent, confPhraUri);

      VegManager vMgr = VegManager.getVegManager();
      vMgr.completeTurnResults(id, vegCtxt, ipEvent, pa.getConsistencyStatus() != "INCONSISTENT" ? true : false);
      result = buildVegResult(id, ctxt, ipEvent, pa);  // Build NLSML for the vocabulary collection

    }
    RAS.exit(id, CN, MN);
    return result;
  }

  //-------------------------------------------------------------------------------
  /**
   * Generate the NLSML Results doc for no-input.
   *
   * @param   id    An ID to tag all trace and logging statements.
   * @param   ctxt  RecoContext.
   * @param   ipEvent  the object containing the results of the recognition.
   * @param   map  A map object containing the completion-cause.
   * @return  A Result object for the recognition.
   */
  private Result buildNLSMLNoInput(ID id, RecoContext ctxt, Map map, IPEvent ipEvent)
  {
    String charset = ctxt.getAcceptCharset();
    ByteBuffer buffer = NLSMLGenerator.getNLSMLGenerator().generateNLSML(id, charset);
    StringBuffer ctype = new StringBuffer("application/x-nlsml; charset=");
    ctype.append(charset);
    Result result = new Result(map);
    result.setData(ctype.toString(), buffer);
    // The audit gets a made-up type 3 event with no waveform and no results.
    AuditRecoLog.audit(id, ctxt, new IPEventResults(3, null, null), buffer);
    return result;
  }

  //-------------------------------------------------------------------------------
  /**
   * Stop the dtmf and or the asr IP and release back to pools when recognition
   * has completed.
   * <p>If either of the IPs is still recognizing, stop it.</p>
   * <p>Depending on the allocation mode, release IPs back to the pools.</p>
   *
   * @param  id  An ID to tag all trace and logging statements.
   * @param  ctxt  RecoContext.
   */
  void stopProcessors(ID id, RecoContext ctxt)
  {
    // The ASR processor is stopped before the DTMF one. A processor that is absent is skipped.
    Pools pools = Pools.getInstance();
    stopProcessor(id, pools.hasASR(id), ctxt);
    stopProcessor(id, pools.hasDTMF(id), ctxt);
  }

  //-------------------------------------------------------------------------------
  /**
   * Stop an individual inputProcessor.
   * <p>If the IP is still recognizing, stop it.</p>
   * <p>Depending on the allocation mode, release the IP back to the pool.</p>
   *
   * @param  id  An ID to tag all trace and logging statements.
   * @param  ip  the IP
   * @param  ctxt  RecoContext.
   */
  void stopProcessor(ID id, InputProcessor ip, RecoContext ctxt)
  {
    final String MN = "stopProcessor";
    if (ip != null)
    {
      RAS.enter(id, CN, MN, ip);
      try
      {
        // Only a processor in state 3 is stopped. In any other state it is released without a stop
        // call.
        if (ip.getState() == 3)
          ip.stop(id);
        // Processors go back to the pools here only in allocation mode 2. In other modes they stay
        // allocated.
        if (ctxt.getAllocationMode() == 2)
        {
          if (ip.getMode() == 2)
          {
            // The ASR context block is saved into the context before the processor is returned to
            // its pool.
            Object cblock = ip.getParam(id, "recognizer-context-block");
            if (cblock != null)
            {
              if (RAS.isL3())
                RAS.l3(id, CN, MN, "ASR-Context-Block: " + cblock);
              ctxt.setContextBlock((ASRContextBlock)cblock);
            }
            Pools.getInstance().returnAsr(id);
          }
          else
          {
            Pools.getInstance().returnDtmf(id);
          }
        }
      }
      catch (ProcessorException e)
      {
        // After a ProcessorException the processor is returned to its pool whatever the allocation
        // mode.
        if (ip.getMode() == 2)
        {
          Pools.getInstance().returnAsr(id);
        }
        else
        {
          Pools.getInstance().returnDtmf(id);
        }
        RAS.error(id, CN, MN, "CWVRB0036E",
          "InputProcessor error: {0}: {1}", new Object[] {ip,e});
      }
      RAS.exit(id, CN, MN);
    }
  }

  //-------------------------------------------------------------------------------
  /**
   * utility method to place the location of the audio sent into the output param map.
   * <p>The audio is only sent if the save-waveform parameter is true.
   *
   * @params id    recognition ID.
   * @params ipEvent  the IP event.
   * @params ctxt  current recognition context.
   * @params map   the output properties map.
   */
  private static void setAudioURI(ID id, IPEventResults ipEvent, RecoContext ctxt, Map map)
  {
    if (ipEvent.getWaveformURI() != null)
    {
      Boolean save = (Boolean)ctxt.getProperty("save-waveform");
      // waveform-url is added only when the event has a waveform URI and save-waveform holds
      // Boolean.TRUE itself.
      if (save == Boolean.TRUE)
        map.put("waveform-url", ipEvent.getWaveformURI().toUrlString());
    }
  }
    
  private RecoContext context      = null;
  /**
   * Set when an input start is accepted, and cleared by reset.
   */
  private InputProcessor inputStartedSrc = null;

  private static final String CN = "TurnMgr";

}
