/*
 * Routes incoming MRCP requests to recognizer, synthesizer and verifier back ends and turns each
 * back-end result into an MRCP/1.0 response message. Every public entry point builds an ID from
 * the session id plus a properties kind, and for requests also the request id and logging tag,
 * then fetches the back end from its factory. The setup and teardown methods wrap any failure in
 * an initialization or teardown exception after tracing and logging it. The request methods switch
 * on the numeric method code, copy the result's status code, properties, headers or body into the
 * response, and set a request state. Private helpers parse grammar bodies and request-id lists for
 * the recognizer and synthesizer paths.
 */
package com.ibm.voice.server.dispatcher.impl;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.common.message.Message;
import com.ibm.voice.server.common.message.MessageException;
import com.ibm.voice.server.common.message.MessageFactory;
import com.ibm.voice.server.common.message.ParseException;
import com.ibm.voice.server.common.message.Request;
import com.ibm.voice.server.common.message.Response;
import com.ibm.voice.server.common.message.mrcp.MRCPConstants;
import com.ibm.voice.server.dispatcher.MRCPDispatcher;
import com.ibm.voice.server.dispatcher.MRCPInitializationException;
import com.ibm.voice.server.dispatcher.MRCPRequestException;
import com.ibm.voice.server.dispatcher.MRCPTearDownException;
import com.ibm.voice.server.recognizer.Grammar;
import com.ibm.voice.server.recognizer.Recognizer;
import com.ibm.voice.server.recognizer.RecognizerFactory;
import com.ibm.voice.server.recognizer.Result;
import com.ibm.voice.server.synth.SpeechData;
import com.ibm.voice.server.synth.Synthesizer;
import com.ibm.voice.server.synth.SynthesizerError;
import com.ibm.voice.server.synth.SynthesizerFactory;
import com.ibm.voice.server.verifier.Verifier;
import com.ibm.voice.server.verifier.VerifierFactory;
import com.ibm.voice.server.verifier.VerifierResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Holds no instance fields, so all per-call state lives in locals and in the shared static tracer
 * and logger.
 */
public class MRCPDispatcherImpl
  implements MRCPDispatcher, MRCPConstants
{
  /**
   * Marker that separates a grammar name from its quoted weight inside a grammar reference token.
   */
  private static final String WEIGHT = ";weight=\"";
  
  /**
   * Class name passed to every tracer and logger call; it is assigned in the static block at the
   * end of the class.
   */
  private static final String CN;
  private static final ITracer tracer;
  private static final ILogger logger;
  
  /**
   * Prepares the recognizer back end for a session; entry tracing happens only at tracer level 2,
   * but exit tracing is unconditional.
   */
  public void setupRecognizer(String sid)
    throws MRCPInitializationException
  {
    String MN = "setupRecognizer";
    // Scopes this ID to recognizer properties; the recognizer factory also takes the ID to choose
    // its instance, unlike the synthesizer and verifier factories.
    ID id = ID.getID(sid, "recognizer-properties");
    if (tracer.isLevel2()) {
      tracer.entry(id, CN, "setupRecognizer");
    }
    try
    {
      RecognizerFactory.getInstance(id).setup(id);
    }
    catch (Exception e)
    {
      tracer.exception(id, CN, "setupRecognizer", e);
      
      // Substitutes "none" so that the logged reason is never null when the exception has no
      // message.
      String reason = e.getMessage() != null ? e.getMessage() : "none";
      logger.msg(id, 4L, CN, "setupRecognizer", "CWVMD0001E", 
        reason);
      throw new MRCPInitializationException("Failed to setup recognizer.", e);
    }
    tracer.exit(id, CN, "setupRecognizer");
  }
  
  /**
   * Prepares the synthesizer back end for a session, wrapping any failure so callers see only
   * MRCPInitializationException.
   */
  public void setupSynthesizer(String sid)
    throws MRCPInitializationException
  {
    String MN = "setupSynthesizer";
    ID id = ID.getID(sid, "synthesizer-properties");
    tracer.entry(id, CN, "setupSynthesizer");
    try
    {
      // The synthesizer factory takes no ID, so setup receives the session scope through the setup
      // argument alone.
      SynthesizerFactory.getInstance().setup(id);
    }
    catch (Exception e)
    {
      tracer.exception(id, CN, "setupSynthesizer", e);
      
      String reason = e.getMessage() != null ? e.getMessage() : "none";
      logger.msg(id, 4L, CN, "setupSynthesizer", "CWVMD0002E", 
        reason);
      throw new MRCPInitializationException("Failed to setup synthesizer.", e);
    }
    tracer.exit(id, CN, "setupSynthesizer");
  }
  
  /**
   * Prepares the verifier back end with the same trace, log and wrap pattern as the other setup
   * methods, using its own log message code.
   */
  public void setupVerifier(String sid)
    throws MRCPInitializationException, Exception
  {
    String MN = "setupVerifier";
    ID id = ID.getID(sid, "verifier-properties");
    tracer.entry(id, CN, "setupVerifier");
    try
    {
      VerifierFactory.getInstance().setup(id);
    }
    catch (Exception e)
    {
      tracer.exception(id, CN, "setupVerifier", e);
      
      String reason = e.getMessage() != null ? e.getMessage() : "none";
      logger.msg(id, 4L, CN, "setupVerifier", "CWVMD0011E", 
        reason);
      throw new MRCPInitializationException("Failed to setup verifier.", e);
    }
    tracer.exit(id, CN, "setupVerifier");
  }
  
  /**
   * Releases the recognizer back end for a session; a failure is logged and rethrown wrapped, so
   * teardown does not fail silently.
   */
  public void tearDownRecognizer(String sid)
    throws MRCPTearDownException
  {
    String MN = "tearDownRecognizer";
    ID id = ID.getID(sid, "recognizer-properties");
    tracer.entry(id, CN, "tearDownRecognizer");
    try
    {
      RecognizerFactory.getInstance(id).tearDown(id);
    }
    catch (Exception e)
    {
      tracer.exception(id, CN, "tearDownRecognizer", e);
      
      String reason = e.getMessage() != null ? e.getMessage() : "none";
      logger.msg(id, 4L, CN, "tearDownRecognizer", 
        "CWVMD0006E", reason);
      throw new MRCPTearDownException("Failed to teardown recognizer.", e);
    }
    tracer.exit(id, CN, "tearDownRecognizer");
  }
  
  /**
   * Releases the synthesizer back end for a session, with any failure wrapped in
   * MRCPTearDownException.
   */
  public void tearDownSynthesizer(String sid)
    throws MRCPTearDownException
  {
    String MN = "tearDownSynthesizer";
    ID id = ID.getID(sid, "synthesizer-properties");
    tracer.entry(id, CN, "tearDownSynthesizer");
    try
    {
      SynthesizerFactory.getInstance().tearDown(id);
    }
    catch (Exception e)
    {
      tracer.exception(id, CN, "tearDownSynthesizer", e);
      
      String reason = e.getMessage() != null ? e.getMessage() : "none";
      logger.msg(id, 4L, CN, "tearDownSynthesizer", 
        "CWVMD0007E", reason);
      throw new MRCPTearDownException("Failed to teardown synthesizer.", e);
    }
    tracer.exit(id, CN, "tearDownSynthesizer");
  }
  
  /**
   * Releases the verifier back end for a session, with any failure wrapped in
   * MRCPTearDownException.
   */
  public void tearDownVerifier(String sid)
    throws MRCPTearDownException, Exception
  {
    String MN = "tearDownVerifier";
    ID id = ID.getID(sid, "verifier-properties");
    tracer.entry(id, CN, "tearDownVerifier");
    try
    {
      VerifierFactory.getInstance().tearDown(id);
    }
    catch (Exception e)
    {
      tracer.exception(id, CN, "tearDownVerifier", e);
      
      String reason = e.getMessage() != null ? e.getMessage() : "none";
      logger.msg(id, 4L, CN, "tearDownVerifier", "CWVMD0012E", reason);
      throw new MRCPTearDownException("Failed to teardown verifier.", e);
    }
    tracer.exit(id, CN, "tearDownVerifier");
  }
  
  /**
   * Maps each recognizer method code to one Recognizer call and fills a fresh response; any
   * exception from the cast, the factory or the back end is logged and rethrown as
   * MRCPRequestException, while a grammar parse failure becomes a status 404 response instead.
   */
  public Message processRecognizerRequest(String sid, Message requestMessage)
    throws MessageException, MRCPRequestException
  {
    String MN = "processRecognizerRequest";
    long rid = requestMessage.getRequestId();
    String ltag = requestMessage.getHeader("logging-tag");
    // The ID carries session, request id and logging tag, so trace and log lines can be tied to
    // one request.
    ID id = ID.getID(sid, rid, ltag, "recognizer-properties");
    if (tracer.isLevel2()) {
      tracer.entry(id, CN, "processRecognizerRequest");
    }
    Response responseMessage = null;
    try
    {
      Request request = (Request)requestMessage;
      Recognizer recognizer = RecognizerFactory.getInstance(id);
      // Message type code 1 is cast to Response, so MessageFactory must return a Response for that
      // code.
      responseMessage = (Response)MessageFactory.createMessage(1);
      responseMessage.setRequestId(id.getRequest());
      responseMessage.setVersion("MRCP/1.0");
      // Request state starts at 0, and only the recognize branch raises it to 1, for status 200 or
      // 201.
      responseMessage.setRequestState(0);
      Result result = null;Map resultProps = null;
      switch (request.getMethod())
      {
      case 11: 
        result = recognizer.recognitionStartTimers(id);
        responseMessage.setStatusCode(result.getStatusCode());
        break;
      case 0: 
        // The request headers name the parameters to read; any returned properties become response
        // headers and any data becomes the body.
        result = recognizer.getParams(id, request.getHeaders());
        
        responseMessage.setStatusCode(result.getStatusCode());
        resultProps = result.getProperties();
        // Properties may be null, so they are merged into the response headers only when present.
        if (resultProps != null) {
          responseMessage.getHeaders().putAll(resultProps);
        }
        responseMessage.setBody(result.getData());
        break;
      case 10: 
        result = recognizer.getResult(id, request.getHeaders());
        responseMessage.setStatusCode(result.getStatusCode());
        responseMessage.setBody(result.getData());
        break;
      case 1: 
        result = recognizer.setParams(id, request.getHeaders(), request.getBody());
        
        responseMessage.setStatusCode(result.getStatusCode());
        break;
      case 2: 
        result = recognizer.stop(id);
        responseMessage.setStatusCode(result.getStatusCode());
        resultProps = result.getProperties();
        if (resultProps != null) {
          responseMessage.getHeaders().putAll(resultProps);
        }
        break;
      // Grammars are parsed only when the request has a body; with content length 0, recognize is
      // called with a null grammar array.
      case 9: 
        Grammar[] grammars = null;
        if (request.getContentLength() != 0) {
          try
          {
            grammars = createGrammars(id, request);
          }
          catch (ParseException e)
          {
            tracer.exception(id, CN, "processRecognizerRequest", e);
            String reason = e.getMessage() != null ? e.getMessage() : "none";
            logger.msg(id, 4L, CN, "processRecognizerRequest", 
              "CWVMD0003E", reason);
            
            // On a grammar parse failure, status 404 is set, and the break leaves the method
            // switch, so recognize is skipped and the request state stays 0.
            responseMessage.setStatusCode(404);
            
            break;
          }
        }
        result = recognizer.recognize(id, request.getHeaders(), grammars);
        int statusCode = result.getStatusCode();
        // Statuses 200 and 201 mark the request as still in progress (state 1); any other status
        // leaves it at state 0.
        switch (statusCode)
        {
        case 200: 
        case 201: 
          responseMessage.setRequestState(1);
          break;
        default: 
          responseMessage.setRequestState(0);
        }
        responseMessage.setStatusCode(statusCode);
        resultProps = result.getProperties();
        if (resultProps != null) {
          responseMessage.getHeaders().putAll(resultProps);
        }
        break;
      case 8: 
        // Grammar definition has its own helper because the body is decoded differently depending
        // on content type.
        dispatchDefineGrammarRequest(id, recognizer, request, responseMessage);
        
        break;
      case 25: 
        result = recognizer.modifyPhrase(id, request.getHeaders());
        
        responseMessage.setStatusCode(result.getStatusCode());
        resultProps = result.getProperties();
        if (resultProps != null) {
          responseMessage.getHeaders().putAll(resultProps);
        }
        break;
      case 24: 
        result = recognizer.endPhraseEnrollment(id, request.getHeaders());
        
        responseMessage.setStatusCode(result.getStatusCode());
        resultProps = result.getProperties();
        if (resultProps != null) {
          responseMessage.getHeaders().putAll(resultProps);
        }
        break;
      case 23: 
        result = recognizer.enrollmentRollback(id);
        responseMessage.setStatusCode(result.getStatusCode());
        break;
      case 26: 
        result = recognizer.deletePhrase(id, request.getHeaders());
        
        responseMessage.setStatusCode(result.getStatusCode());
        resultProps = result.getProperties();
        if (resultProps != null) {
          responseMessage.getHeaders().putAll(resultProps);
        }
        break;
      case 22: 
        result = recognizer.startPhraseEnrollment(id, request.getHeaders());
        
        responseMessage.setStatusCode(result.getStatusCode());
        resultProps = result.getProperties();
        if (resultProps != null) {
          responseMessage.getHeaders().putAll(resultProps);
        }
        break;
      // Unrecognized method codes get status 401 without any back-end call.
      default: 
        responseMessage.setStatusCode(401);
      }
    }
    catch (Exception e)
    {
      // Only exceptions escaping the whole switch reach here; the local ParseException catch above
      // has already turned grammar errors into a 404 response.
      tracer.exception(id, CN, "processRecognizerRequest", e);
      
      String reason = e.getMessage() != null ? e.getMessage() : "none";
      logger.msg(id, 4L, CN, "processRecognizerRequest", 
        "CWVMD0003E", reason);
      throw new MRCPRequestException("Failed to process recognizer request.", e);
    }
    tracer.exit(id, CN, "processRecognizerRequest");
    return responseMessage;
  }
  
  /**
   * Builds a single Grammar from the request body and passes it to defineGrammar, then copies the
   * status and any properties into the response.
   */
  private void dispatchDefineGrammarRequest(ID id, Recognizer recognizer, Request request, Response responseMessage)
    throws Exception
  {
    Map requestHeaders = request.getHeaders();
    
    Grammar grammar = null;
    switch (request.getContentType())
    {
    // Content type 2 is decoded as ISO-8859-1 text and trimmed, then kept with the request
    // headers; for example, a body of " a.gram\r\n" becomes the string "a.gram".
    case 2: 
      grammar = new Grammar(new String(request.getBody(), "ISO-8859-1").trim(), requestHeaders);
      
      break;
    // Every other content type keeps the raw body bytes, with no headers attached to the Grammar.
    default: 
      grammar = new Grammar(request.getBody(), null);
    }
    Result result = recognizer.defineGrammar(id, requestHeaders, grammar);
    
    responseMessage.setStatusCode(result.getStatusCode());
    Map resultProps = result.getProperties();
    if (resultProps != null) {
      responseMessage.getHeaders().putAll(resultProps);
    }
  }
  
  /**
   * Maps each synthesizer method code to a Synthesizer call; SynthesizerError is turned into an
   * error response, while any other exception is rethrown as MRCPRequestException.
   */
  public Message processSynthesizerRequest(String sid, Message requestMessage)
    throws MessageException, MRCPRequestException
  {
    String MN = "processSynthesizerRequest";
    long rid = requestMessage.getRequestId();
    String ltag = requestMessage.getHeader("logging-tag");
    ID id = ID.getID(sid, rid, ltag, "synthesizer-properties");
    if (tracer.isLevel2()) {
      tracer.entry(id, CN, "processSynthesizerRequest");
    }
    Response responseMessage = null;
    try
    {
      // A single Synthesizer instance from the factory serves all sessions, and the ID
      // distinguishes the calls.
      Request request = (Request)requestMessage;
      Synthesizer synthesizer = SynthesizerFactory.getInstance();
      responseMessage = (Response)MessageFactory.createMessage(1);
      responseMessage.setRequestId(id.getRequest());
      responseMessage.setVersion("MRCP/1.0");
      int rc;
      switch (request.getMethod())
      {
      case 3: 
        dispatchSpeakRequest(id, synthesizer, request, responseMessage);
        
        break;
      case 2: 
        dispatchStopRequest(id, synthesizer, request, responseMessage);
        
        break;
      case 0: 
        // The map obtained from the request is handed to getParams and then installed as the
        // response headers, so whatever that map holds after the call is returned.
        HashMap params = request.getHeaders();
        
        rc = synthesizer.getParams(id, params);
        responseMessage.setStatusCode(rc);
        responseMessage.setRequestState(0);
        
        responseMessage.setHeaders(params);
        
        break;
      // Codes 4, 5 and 7 are answered with status 401 and state 0 without reaching the
      // synthesizer.
      case 4: 
      case 5: 
      case 7: 
        responseMessage.setStatusCode(401);
        responseMessage.setRequestState(0);
        break;
      case 6: 
        dispatchBargeInRequest(id, synthesizer, request, responseMessage);
        
        break;
      case 1: 
        // Collects the parameters that setParams could not apply; LinkedHashMap keeps them in the
        // order the synthesizer adds them.
        HashMap failed = new LinkedHashMap();
        
        rc = synthesizer.setParams(id, request.getHeaders(), failed);
        responseMessage.setStatusCode(rc);
        // Failed parameters replace the response headers only when there is at least one;
        // otherwise the response keeps its default headers.
        if (failed.size() > 0) {
          responseMessage.setHeaders(failed);
        }
        responseMessage.setRequestState(0);
        break;
      default: 
        responseMessage.setStatusCode(401);
        responseMessage.setRequestState(0);
      }
    }
    catch (SynthesizerError err)
    {
      // A SynthesizerError is a normal failure outcome, so its status and optional headers become
      // the response rather than an exception.
      String reason = err.getErrorCause();
      logger.msg(id, 4L, CN, "processSynthesizerRequest", 
        "CWVMD0004E", reason);
      responseMessage.setRequestState(0);
      responseMessage.setStatusCode(err.getStatus());
      HashMap errHeaders = err.getHeaders();
      if (errHeaders != null) {
        responseMessage.setHeaders(errHeaders);
      }
    }
    catch (Exception e)
    {
      tracer.exception(id, CN, "processSynthesizerRequest", e);
      
      String reason = e.getMessage() != null ? e.getMessage() : "none";
      logger.msg(id, 4L, CN, "processSynthesizerRequest", 
        "CWVMD0004E", reason);
      
      String errMsg = "Failed to process synthesizer request.";
      throw new MRCPRequestException("Failed to process synthesizer request.", e);
    }
    if (tracer.isLevel2()) {
      tracer.exit(id, CN, "processSynthesizerRequest", responseMessage);
    }
    return responseMessage;
  }
  
  /**
   * Converts the speak body, either one part or each multipart part, into SpeechData entries,
   * calls speak once with all of them, and reports status 200; errors for bad parts are thrown as
   * SynthesizerError before speak is called.
   */
  private void dispatchSpeakRequest(ID id, Synthesizer synthesizer, Request request, Response responseMessage)
    throws SynthesizerError, ParseException, Exception
  {
    String MN = "dispatchSpeakRequest";
    tracer.entry(id, CN, "dispatchSpeakRequest");
    
    Message[] msgs = null;
    // Content type 3 supplies the parts through getMultipartData; any other type treats the
    // request itself as the only part.
    if (request.getContentType() == 3) {
      msgs = request.getMultipartData();
    } else {
      msgs = new Message[] { request };
    }
    SpeechData[] data = new SpeechData[msgs.length];
    for (int i = 0; i < msgs.length; i++)
    {
      Message msg = msgs[i];
      byte[] body = msg.getBody();
      // A part with no body aborts the whole speak with status 407, so no earlier parts are
      // spoken.
      if (body == null)
      {
        String _msg = "speak request message body is null:\n" + msg.toString();
        
        throw new SynthesizerError(407, _msg);
      }
      HashMap headers = msg.getHeaders();
      // Part content type 0 maps to SpeechData kind 3, and type 1 maps to kind 1; these kinds are
      // passed through unchanged.
      switch (msg.getContentType())
      {
      case 0: 
        data[i] = new SpeechData(headers, 3, body);
        break;
      case 1: 
        data[i] = new SpeechData(headers, 1, body);
        break;
      // URI-list content gets status 409, with an empty content-type header added to the error
      // response.
      case 2: 
      {
        String _msg = "text/uri-list not supported for speak request";
        SynthesizerError err = new SynthesizerError(409, "text/uri-list not supported for speak request");
        
        err.addHeader("content-type", "");
        throw err;
      }
      // Any other content type gets status 404, again with an empty content-type header.
      default: 
      {
        String _msg = "Invalid content-type";
        SynthesizerError err = new SynthesizerError(404, "Invalid content-type");
        
        err.addHeader("content-type", "");
        throw err;
      }
      }
    }
    // All parts are validated before this call, so speak sees either the full array or nothing at
    // all.
    boolean res = synthesizer.speak(id, request.getHeaders(), data);
    
    responseMessage.setStatusCode(200);
    // A true result from speak sets state 1 and false sets state 2, while the status code stays
    // 200 either way.
    responseMessage.setRequestState(res ? 1 : 2);
    
    tracer.exit(id, CN, "dispatchSpeakRequest");
  }
  
  /**
   * Stops the requests listed in the active-request-id-list header and echoes back the ids that
   * the synthesizer reports as terminated.
   */
  private void dispatchStopRequest(ID id, Synthesizer synthesizer, Request request, Response responseMessage)
    throws SynthesizerError, ParseException, Exception
  {
    String MN = "dispatchStopRequest";
    tracer.entry(id, CN, "dispatchStopRequest");
    // The header may be absent, in which case buildRequestIdList returns null and that null is
    // what stop receives.
    String rIdStr = (String)request.getHeaders().get("active-request-id-list");
    
    ArrayList rIdList = buildRequestIdList(id, rIdStr);
    
    ArrayList terminatedIds = synthesizer.stop(id, rIdList);
    
    responseMessage.setStatusCode(200);
    responseMessage.setRequestState(0);
    // Terminated ids are joined with commas and no spaces, for example [4, 7] becomes "4,7"; the
    // header is left unset when the list is empty.
    if (terminatedIds.size() > 0)
    {
      StringBuffer ids = new StringBuffer();
      int size = terminatedIds.size();
      for (int i = 0; i < size; i++)
      {
        ids.append(terminatedIds.get(i));
        if (i < size - 1) {
          ids.append(",");
        }
      }
      responseMessage.setHeader("active-request-id-list", ids.toString());
    }
    tracer.exit(id, CN, "dispatchStopRequest");
  }
  
  /**
   * Notifies the synthesizer of barge-in and reports the stopped request ids in the same
   * comma-joined header format as stop.
   */
  private void dispatchBargeInRequest(ID id, Synthesizer synthesizer, Request request, Response responseMessage)
    throws SynthesizerError, ParseException, Exception
  {
    String MN = "dispatchBargeInRequest";
    tracer.entry(id, CN, "dispatchBargeInRequest");
    
    // The returned list must not be null, since its size is read directly.
    ArrayList stoppedReqIdList = synthesizer.bargeInOccurred(id);
    
    responseMessage.setStatusCode(200);
    responseMessage.setRequestState(0);
    if (stoppedReqIdList.size() > 0)
    {
      StringBuffer ids = new StringBuffer();
      int size = stoppedReqIdList.size();
      for (int i = 0; i < size; i++)
      {
        ids.append(stoppedReqIdList.get(i));
        if (i < size - 1) {
          ids.append(",");
        }
      }
      responseMessage.setHeader("active-request-id-list", ids.toString());
    }
    tracer.exit(id, CN, "dispatchBargeInRequest");
  }
  
  /**
   * Parses a comma-separated header value into a list of Long ids, trimming spaces around each
   * one; for example, " 3, 5 " gives [3, 5].
   */
  private ArrayList buildRequestIdList(ID id, String list)
    throws ParseException
  {
    // A missing header yields null; a value with no tokens, such as "," or "", also yields null,
    // because the list is created only when the first token is read.
    if (list == null) {
      return null;
    }
    String MN = "buildRequestIdList";
    
    ArrayList idList = null;
    try
    {
      StringTokenizer tok = new StringTokenizer(list, ",");
      while (tok.hasMoreTokens())
      {
        if (idList == null) {
          idList = new ArrayList();
        }
        idList.add(Long.valueOf(tok.nextToken().trim()));
      }
      return idList;
    }
    catch (NumberFormatException nfe)
    {
      // A non-numeric token, such as "3,x", is logged and reported as ParseException naming the
      // request id, so no partial list is returned.
      tracer.exception(id, CN, "buildRequestIdList", nfe);
      logger.msg(id, 4L, CN, "buildRequestIdList", "CWVMD0009E");
      String emsg = "Invalid request id list. req-id: " + id.getRequest();
      throw new ParseException(emsg);
    }
  }
  
  /**
   * Chooses a grammar parsing strategy by request content type and returns an array of Grammar
   * objects, or null if a multipart request has no parts.
   */
  private Grammar[] createGrammars(ID id, Request request)
    throws Exception
  {
    String MN = "createGrammars";
    
    Grammar[] grammars = null;
    switch (request.getContentType())
    {
    // In a multipart body, each part of content type 2 is expanded into one grammar per
    // whitespace-separated reference; every other part becomes one grammar from its raw body and
    // headers.
    case 3: 
      Message[] parts = request.getMultipartData();
      if (parts != null)
      {
        ArrayList list = new ArrayList();
        for (int i = 0; i < parts.length; i++)
        {
          Message part = parts[i];
          // Null parts are skipped, so the array can be shorter than the part count.
          if (part != null) {
            if (part.getContentType() == 2) {
              list.addAll(createExternalGrammars(part.getBody(), part.getHeaders()));
            } else {
              list.add(new Grammar(part.getBody(), part.getHeaders()));
            }
          }
        }
        grammars = (Grammar[])list.toArray(new Grammar[list.size()]);
      }
      break;
    case 1: 
    case 4: 
    case 5: 
    case 6: 
    case 7: 
    case 8: 
    // Content types 1 and 4 through 8, and any unlisted type, wrap the whole body in one Grammar
    // without headers.
    default: 
      grammars = new Grammar[] { new Grammar(request.getBody(), null) };
      break;
    // A type 2 body is a whitespace-separated reference list; every reference shares the request
    // headers.
    case 2: 
      ArrayList list = createExternalGrammars(request.getBody(), request.getHeaders());
      
      grammars = (Grammar[])list.toArray(new Grammar[list.size()]);
      break;
    // Type 9 is a reference list in which each entry may carry a weight, parsed by
    // createGrammarsWithWeights.
    case 9: 
      list = createGrammarsWithWeights(id, request.getBody(), request.getHeaders());
      
      grammars = (Grammar[])list.toArray(new Grammar[list.size()]);
    }
    // A null result is only traced at level 1, and the caller then passes null grammars to
    // recognize.
    if ((grammars == null) && (tracer.isLevel1())) {
      tracer.trace(id, 2048L, CN, "createGrammars", "unable to create Grammars for the request=" + request);
    }
    return grammars;
  }
  
  /**
   * Splits the body, decoded as ISO-8859-1, on whitespace and makes one Grammar per token with the
   * shared headers; for example, "a.grxml b.grxml" gives two grammars.
   */
  private ArrayList createExternalGrammars(byte[] body, Map headers)
    throws Exception
  {
    ArrayList list = null;
    
    // The default StringTokenizer delimiters (space, tab, newline, carriage return and form feed)
    // split the references, so an all-whitespace body yields an empty list.
    StringTokenizer st = new StringTokenizer(new String(body, "ISO-8859-1"));
    list = new ArrayList(st.countTokens());
    while (st.hasMoreTokens()) {
      list.add(new Grammar(st.nextToken(), headers));
    }
    return list;
  }
  
  /**
   * Parses whitespace-separated tokens of the form <name> or <name>;weight="w" into Grammar
   * objects with an optional Float weight, and rejects the whole body with ParseException on the
   * first malformed token.
   */
  private ArrayList createGrammarsWithWeights(ID id, byte[] body, Map headers)
    throws Exception
  {
    ArrayList list = null;
    
    StringTokenizer st = new StringTokenizer(new String(body, "ISO-8859-1"));
    list = new ArrayList(st.countTokens());
    // each token has the form <name> optionally followed by ;weight="value"
    while (st.hasMoreTokens())
    {
      String tok = st.nextToken();
      // Each token must start with '<' and contain '>'; tokens from StringTokenizer are never
      // empty, so charAt(0) is in range.
      if ((tok.charAt(0) != '<') || (tok.indexOf('>') == -1)) {
        throw new ParseException("Incorrect format for text/grammar-ref-list. Message: {0}", new String(body));
      }
      // The name is the text between '<' and the first '>', for example "g1" from
      // "<g1>;weight=\"0.5\"".
      String gramName = tok.substring(1, tok.indexOf('>'));
      Float weight = null;
      // The end index points at the last character, which must be the closing quote when a weight
      // is present.
      int end = tok.length() - 1;
      // Text after '>' must contain the weight marker and end with a quote; a bare "<g2>" skips
      // this block and gets a null weight.
      if (end > tok.indexOf('>'))
      {
        if ((tok.indexOf(";weight=\"") == -1) || (!tok.endsWith("\""))) {
          throw new ParseException("Incorrect format for text/grammar-ref-list. Message: {0}", new String(body));
        }
        try
        {
          // The weight text runs from just after the marker up to the closing quote; for
          // <g1>;weight="0.5" that is "0.5", giving 0.5f, while an unparsable value or inverted
          // indices become ParseException.
          weight = new Float(tok.substring(tok.indexOf(";weight=\"") + ";weight=\"".length(), end));
        }
        catch (NumberFormatException nfe)
        {
          throw new ParseException("Incorrect format for text/grammar-ref-list. Message: {0}", new String(body));
        }
        catch (IndexOutOfBoundsException ioobe)
        {
          throw new ParseException("Incorrect format for text/grammar-ref-list. Message: {0}", new String(body));
        }
      }
      list.add(new Grammar(gramName, headers, weight));
    }
    return list;
  }
  
  /**
   * Maps each verifier method code to one Verifier call, sets status and request state, and after
   * the switch merges any headers that the result carries into the response.
   */
  public Message processVerifierRequest(String sid, Message requestMessage)
    throws MessageException, MRCPRequestException, Exception
  {
    String MN = "processVerifierRequest";
    long rid = requestMessage.getRequestId();
    String ltag = requestMessage.getHeader("logging-tag");
    ID id = ID.getID(sid, rid, ltag, "verifier-properties");
    tracer.entry(id, CN, "processVerifierRequest");
    Response responseMessage = null;
    

    // The result is declared outside the try so that the header merge after the catch can see it;
    // it stays null for unknown method codes.
    VerifierResult result = null;
    try
    {
      Request request = (Request)requestMessage;
      Verifier verifier = VerifierFactory.getInstance();
      responseMessage = (Response)MessageFactory.createMessage(1);
      responseMessage.setRequestId(id.getRequest());
      responseMessage.setVersion("MRCP/1.0");
      // State 0 is the default; only verify and verify-from-buffer can raise it to 1.
      responseMessage.setRequestState(0);
      

      Map hdrs = request.getHeaders();
      int sc;
      switch (request.getMethod())
      {
      case 0: 
        result = verifier.getParams(id, hdrs);
        
        responseMessage.setStatusCode(result.getStatusCode());
        
        break;
      case 1: 
        result = verifier.setParams(id, hdrs);
        
        responseMessage.setStatusCode(result.getStatusCode());
        
        break;
      case 21: 
        result = verifier.getIntermediateResult(id, hdrs);
        
        responseMessage.setStatusCode(result.getStatusCode());
        
        responseMessage.setBody(result.getData());
        
        break;
      case 20: 
        result = verifier.clearBuffer(id, hdrs);
        
        responseMessage.setStatusCode(result.getStatusCode());
        
        break;
      case 2: 
        result = verifier.stop(id, hdrs);
        
        responseMessage.setStatusCode(result.getStatusCode());
        

        responseMessage.setBody(result.getData());
        
        break;
      case 12: 
        result = verifier.startSession(id, hdrs);
        
        responseMessage.setStatusCode(result.getStatusCode());
        
        break;
      case 13: 
        result = verifier.endSession(id, hdrs);
        
        responseMessage.setStatusCode(result.getStatusCode());
        
        break;
      case 15: 
        result = verifier.queryVoicePrint(id, hdrs);
        
        responseMessage.setStatusCode(result.getStatusCode());
        
        break;
      case 16: 
        result = verifier.deleteVoicePrint(id, hdrs);
        
        responseMessage.setStatusCode(result.getStatusCode());
        
        break;
      // Both verify variants treat status 200 or 201 as an ongoing request and set state 1; any
      // other status leaves state 0.
      case 14: 
        result = verifier.verify(id, hdrs);
        
        sc = result.getStatusCode();
        switch (sc)
        {
        case 200: 
        case 201: 
          responseMessage.setRequestState(1);
          break;
        default: 
          responseMessage.setRequestState(0);
        }
        responseMessage.setStatusCode(sc);
        
        break;
      case 17: 
        result = verifier.verifyFromBuffer(id, hdrs);
        
        int scode = result.getStatusCode();
        switch (scode)
        {
        case 200: 
        case 201: 
          responseMessage.setRequestState(1);
          break;
        default: 
          responseMessage.setRequestState(0);
        }
        responseMessage.setStatusCode(scode);
        
        break;
      case 18: 
        result = verifier.verifyRollBack(id, hdrs);
        
        responseMessage.setStatusCode(result.getStatusCode());
        
        break;
      case 19: 
        result = verifier.startInputTimers(id, hdrs);
        
        responseMessage.setStatusCode(result.getStatusCode());
        
        break;
      // Unknown verifier method codes get status 408, and no back-end call is made.
      default: 
        responseMessage.setStatusCode(408);
        responseMessage.setRequestState(0);
      }
    }
    catch (Exception e)
    {
      tracer.exception(id, CN, "processVerifierRequest", e);
      
      String reason = e.getMessage() != null ? e.getMessage() : "none";
      logger.msg(id, 4L, CN, "processVerifierRequest", 
        "CWVMD0013E", reason);
      throw new MRCPRequestException("Failed to process verifier request.", e);
    }
    // Result headers are merged for every handled method in one place, and only when the result
    // and its header map are both non-null.
    if (result != null)
    {
      Map rhdrs = result.getHeaders();
      if (rhdrs != null) {
        responseMessage.getHeaders().putAll(result.getHeaders());
      }
    }
    tracer.exit(id, CN, "processVerifierRequest");
    return responseMessage;
  }
  
  /**
   * Initializes the class name and the shared tracer and logger once, when the class is loaded,
   * before any method can run.
   */
  static
  {
    CN = "MRCPDispatcherImpl";
    tracer = LogFactory.createTracer("IBM WVS", "IBM WVS Dispatcher");
    
    logger = LogFactory.createLogger("IBM WVS", "IBM WVS Dispatcher", 
      "Dispatcher");
  }
}
