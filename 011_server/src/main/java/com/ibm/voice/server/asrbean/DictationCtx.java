package com.ibm.voice.server.asrbean;

import com.ibm.voice.server.cachemgr.CacheManager;
import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.resmgr.FetchListener;
import com.ibm.voice.server.resmgr.FetchProperties;
import com.ibm.voice.server.resmgr.FetchSession;
import com.ibm.voice.server.resmgr.FetchStateException;
import com.ibm.voice.server.resmgr.ResmgrStateException;
import com.ibm.voice.server.resmgr.ResourceManager;
import com.ibm.voice.server.resmgr.Submit;

import java.net.URI;
import java.util.EventListener;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

//
// This class supports the dictation capability of the ASR bean. The ASRBean is
// provisioned with a URI that points to a dictation application that will get
// the ASR results as submit results. This is a kind of asynchronous approach to
// result acceptance.
//
public class DictationCtx implements FetchListener
{
  // ------------------------------------ C O N S T A N T ---------------------------------

  private static final String CN = "DictationCtx";

  /** Result reported when the fetch timed out */
  static final int SERVER_TIMEOUT = 499;

  /** HTTP OK 200 */
  static final int SERVER_OK = 200;

  // ------------------------------------ F I E L D S ---------------------------------

  /**
   * Listener for ASR Results
   */
  interface EvListener extends EventListener
  {
    /**
     * Dictation fetch finished.
     *
     * @param sid The session
     * @param dictURI The dictation URI
     * @param result the result of the fetch operation: the error code if the fetch
     *        failed, SERVER_OK if it completed, SERVER_TIMEOUT if it timed out.
     */
    void dictFetchFinished(ID sid, String dictURI, int result);
  }

  /** Fetch timeout (msec) */
  private static long FETCH_TIMEOUT = 1500;

  /** Destroy timeout (msec) */
  private static long DESTROY_TIMEOUT = 1000;

  /* the ResourceManager */
  private ResourceManager rm = null;

  /* Session's fetch session */
  private FetchSession fs = null;

  /* track fetch queue size */
  private int fsq = 0;

  /**
   * Kept for logging in fetchPerformed, whose callback carries no session ID of its own.
   */
  private ID sid = null;

  /** the dictation URI that will receive the results */
  private URI dictURI;

  /**
   * The Event Listener
   */
  private EvListener evListener;

  /**
   * For internal use only. Used to set the Fetch Timeout.
   * @param fetchtimeout
   */
  static void setFetchTimeout(long fetchtimeout)
  {
    // Applies to every instance; post reads it for each fetch, so it affects only fetches queued
    // after the change.
    FETCH_TIMEOUT = fetchtimeout;
  }

  /**
   * For internal use only. Used to set the Destroy Timeout.
   * @param destroytimeout
   */
  static void setDestroyTimeout(long destroytimeout)
  {
    // Read by destroy each time it is called, so it affects every later destroy of any instance.
    DESTROY_TIMEOUT = destroytimeout;
  }

  /**
   * Constructor for DictationCtx
   *
   * @param sid Session ID
   * @param params a read-only {@link Map} with the current settings
   * @param evl the event listener that will receive the results
   * @throws ASRBeanException
   */
  DictationCtx (ID sid, Map params, EvListener evl) throws ASRBeanException
  {
    final String MN = "<init>";
    RAS.enter(sid, CN, MN);
    this.sid = sid;
    this.evListener = evl;
    // The map must hold "vendor-specific-parameters" as a Map and its "dictation-uri" as a URI
    // object. If either is absent, dictURI stays null: no resource manager is opened and
    // recognizedWords does nothing.
    Map vendorSpecific = (Map) params.get("vendor-specific-parameters");
    dictURI = vendorSpecific != null ? (URI) vendorSpecific.get("dictation-uri")
        : null;
    if (RAS.isL3()) RAS.l3(sid, CN, MN, "dictation-uri=" + dictURI);
    if (dictURI != null)
    {
      try
      {
        CacheManager cm = new CacheManager();
        cm.setMemoryCacheSize(0);
        cm.setFileCacheSize(0);
        cm.open();
        rm = new ResourceManager(cm);
        rm.setIfModifiedSinceEnabled(true);
        rm.setFetchPoolSize(1);
        rm.open();
        fs = rm.createSession(sid.getSession());
      }
      catch (Exception e)
      {
        RAS.log.exception(sid, 4L, CN, MN, e);
        // Releases whatever was opened before the failure; fs is still null here, so only rm is
        // closed.
        destroy(sid);
        throw new ASRBeanException(e.getMessage(), e);
      }
    }
    RAS.exit(sid, CN, MN);
  }

  /**
   * Destroy this context
   *
   * @param sid Session ID
   */
  void destroy (ID sid)
  {
    final String MN = "destroy";
    RAS.enter(sid, CN, MN);
    // fs is non-null only when dictURI is non-null, so the lock object below exists.
    if (fs != null) {
      if (fsq > 0)
      {
        /*
         * There are dictation messages being transmitted. This close will take some
         * time to complete. We will wait for the number of milliseconds specified by
         * DESTROY_TIMEOUT. If interrupted before the timeout expires,
         * or if it expires w/out notification, we will simply log a message, but
         * otherwise proceed with the close.
         */
        synchronized (dictURI)
        {
          // Rechecked under the lock because fetchPerformed may have dropped the count to zero
          // after the outer check. Without the recheck, its notify would already be spent and this
          // wait would run the full timeout.
          if (fsq > 0)
          {
            try
            {
              // Woken by the notify in fetchPerformed when the last outstanding fetch ends, or
              // after DESTROY_TIMEOUT (1000 ms unless changed). There is one wait only; if the
              // count is still positive afterwards, a warning is logged.
              dictURI.wait(DESTROY_TIMEOUT);
            }
            catch (InterruptedException e)
            {/* expired timeout */}
          }
        }
        if (fsq > 0)
        {
          RAS.l1(sid, CN, MN, "destroy timeout expired: " + DESTROY_TIMEOUT);
          RAS.warn(sid, CN, MN, "CWVAB0028W", "Dictation context terminate, queue size is {0}.", new Object[] {""+fsq});
        }
      }
      // The session is released even when fetches are still outstanding.
      rm.releaseSession(fs);
      fs = null;
    }
    if (rm != null)
    {
      try
      {
        rm.close();
      }
      catch (ResmgrStateException e)
      {/* ignored */}
    }
    RAS.exit(sid, CN, MN);
  }

  /**
 * Process the recognized words.
 * @param sid Session ID
 * @param words the recognized words to send (i.e., the input)
 */
  void recognizedWords(ID sid, String words)
  {
    RAS.enter(sid, CN, "recognizedWords", words);
    if (dictURI != null)
    {
      try
      {
        // Passing this as the listener routes every completion through fetchPerformed, which
        // decrements fsq.
        post(sid, words, this);
      }
      catch (ResmgrStateException e)
      {
        // Logged and swallowed. No dictFetchFinished follows for these words, and fsq was not
        // incremented when queueFetch threw.
        RAS.log.exception(sid, 4L, CN, "recognizedWords", e);
      }
    }
    RAS.exit(sid, CN, "recognizedWords");
  }

  /**
   * Post the recognized words to the dictation application of this session.
   * @param sid Session ID
   * @param words the recognized words to send (i.e., the input)
   * @param listener the {@link FetchListener} to use for the input.
   */
  private void post(ID sid, String words, FetchListener listener)
      throws ResmgrStateException
  {
    final String MN = "post";
    RAS.enter(sid, CN, MN);
    HashMap namesAndValues = new LinkedHashMap(2);
    namesAndValues.put("words", words);
    Submit submit = new Submit(Submit.APPURLENC_VALUE, namesAndValues);
    FetchProperties fp = new FetchProperties();
    fp.setURI(dictURI.toString());
    fp.setCacheEnabled(false);
    fp.setFetchTimeout(FETCH_TIMEOUT);
    fp.setSubmit(submit);
    fp.setRequestMethod(2);
    fp.setRequestCacheData(false);
    fp.setSessionID(sid);
    if (RAS.isL1()) RAS.l1(sid, CN, MN, "Queueing Fetch Request: " + fp);
    // Queue and increment under the same lock that fetchPerformed decrements under. A fetch that
    // completes at once blocks there until fsq++ is done, so the count never goes below zero.
    synchronized (dictURI)
    {
      fs.queueFetch(fp, listener);
      fsq++;
    }
    RAS.exit(sid, CN, MN);
  }

  /**
   * Callback to receive the fetch results for ASR
   */
  public void fetchPerformed(FetchProperties.FetchEvent fe)
  {
    final String MN = "fetchPerformed";
    RAS.enter(sid, CN, MN);
    int evState = fe.getState();
    if (RAS.isL1()) RAS.l1(sid, CN, MN, "[state=" + fe.getState() + "] fe=" + fe);
    // state 0 is an intermediate state; only final states are reported
    if (evState != 0)
    {
      // States: 1 reports SERVER_OK, -1 the fetch error code, 2 SERVER_TIMEOUT. Any other nonzero
      // state, or a failing getErrorCode, reports -1.
      int result = -1;
      switch (evState)
      {
      case 1:
        result = SERVER_OK;
        break;
      case -1:
        try
        {
          result = fe.getErrorCode();
        }
        catch (FetchStateException fse)
        { RAS.log.exception(sid, 4L, CN, MN, fse); }
        break;
      case 2:
        result = SERVER_TIMEOUT;
        break;
      }
      if (RAS.isL1()) RAS.l1(sid, CN, MN, "result=" + result);
      // Called outside the lock but before the decrement, so a waiting destroy does not proceed
      // until this listener returns.
      evListener.dictFetchFinished(sid, fe.getURI(), result);
      synchronized (dictURI)
      {
        // Notifies only when the last outstanding fetch ends; destroy is the only waiter.
        if (--fsq == 0) dictURI.notify();
      }
    }
    RAS.exit(sid, CN, MN);
  }

}
