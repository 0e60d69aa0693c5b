/*
 * Posts each piece of recognized dictation text for a session as a form submission to a
 * per-session dictation URI, and reports each fetch outcome back through EvListener. The
 * constructor reads the URI from the vendor-specific parameters. Only when that URI is present
 * does it open an uncached ResourceManager and a fetch session; without it the context does
 * nothing. recognizedWords queues fetches through post, and fetchPerformed receives the finished
 * ones. The counter fsq, guarded by dictURI's monitor, lets destroy wait briefly for outstanding
 * fetches before it releases the session and closes the manager.
 */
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

public class DictationCtx implements FetchListener {

   private static final String CN = "DictationCtx";

   /** Result reported for a fetch that timed out: */
   static final int SERVER_TIMEOUT = 499;

   /** Result reported for a successful fetch: */
   static final int SERVER_OK = 200;

   /**
    * Both timeouts are static, so the setters change them for every context, including fetches
    * queued later by contexts that already exist.
    */
   private static long FETCH_TIMEOUT = 1500;
    
   /**
    * Passed to Object.wait, so it is in milliseconds: 1000 makes destroy block for at most about
    * one second.
    */
   private static long DESTROY_TIMEOUT = 1000;
   static void setFetchTimeout(long fetchtimeout) {
      FETCH_TIMEOUT = fetchtimeout;
   }
   static void setDestroyTimeout(long destroytimeout) {
      DESTROY_TIMEOUT = destroytimeout;
   }

   private URI dictURI;
   private ResourceManager rm = null;
   private FetchSession fs = null;
   /**
    * Counts fetches queued by post but not yet finished in fetchPerformed; it is only changed
    * while holding dictURI's monitor.
    */
   private int fsq=0; // fetch queue size
   private ID  sid=null;
   private EvListener evListener;

   DictationCtx( ID sid, Map params, EvListener evl ) throws ASRBeanException {
     final String MN="<init>";
     RAS.enter(sid, CN, MN);
     this.sid = sid;
     evListener = evl;

      // A missing vendor-specific map or dictation-uri entry leaves dictURI null; a present value
      // must already be a URI, or the cast throws ClassCastException.
      Map vendorSpecific = (Map)params.get("vendor-specific-parameters");
      dictURI
            = vendorSpecific != null
               ? (URI) vendorSpecific.get("dictation-uri") : null;
      if (RAS.isL3()) {
         RAS.l3(sid, CN, MN, "dictation-uri="+dictURI);
      }
     if ( dictURI != null ) {
        // A failure anywhere here, including in createSession, tears down what was opened via
        // destroy and rethrows as ASRBeanException, so the constructor does not return a
        // half-built context.
        try {
           //create and configure the CacheManager
           CacheManager cm = new CacheManager();
           //configure cache manager to cache no files;
           cm.setMemoryCacheSize( 0 ); //disable cache
           // With both cache sizes zero nothing is kept, which matches setCacheEnabled(false) on
           // each fetch in post.
           cm.setFileCacheSize  ( 0 ); //disable cache
           cm.open();
           //create the ResourceManager
           rm = new ResourceManager(cm);
           rm.setIfModifiedSinceEnabled( true );
           rm.setFetchPoolSize(1);
           rm.open();
           // the Session ID is used as the application ID
           fs = rm.createSession(sid.getSession());
        } catch ( Exception e) {
           RAS.log.exception( sid, 4L, CN, MN, e );
           destroy( sid );
           throw new ASRBeanException( e.getMessage(), e );
        }
     }
     
     RAS.exit(sid, CN, MN );
   }

   void destroy(ID sid) {
      final String MN="destroy";
      RAS.enter(sid, CN, MN);

      // release all resource manager and cache manager resources...
      if ( fs != null ) {
         // queue fetch might be underway at this point
         if (fsq>0 ) {
            // The unlocked check skips locking when nothing is pending; the recheck inside the
            // lock avoids waiting after the last fetchPerformed has already notified.
            synchronized( dictURI ) {
               if ( fsq>0 ) {
                  try {
                     // Waits once only: the notify comes when fsq reaches 0, while a timeout or
                     // interrupt falls through with fetches still pending, which are then only
                     // logged.
                     dictURI.wait(DESTROY_TIMEOUT);
                  }
                  catch( InterruptedException ignore ) { }
               }
            }
            if ( fsq>0 ) {
               RAS.l1(sid,CN,MN,"destroy timeout expired: "+DESTROY_TIMEOUT);
               RAS.warn(sid, CN, MN, "CWVAB0028W", "Dictation context terminate, queue size is {0}.",
                  new Object[] { String.valueOf(fsq) });
            }
         }
         // The session is released before rm is closed, and fs is nulled so a second destroy skips
         // this block.
         rm.releaseSession( fs );
         fs = null;
      }

      if ( rm != null ) {
         try {
            rm.close();
         } catch ( ResmgrStateException ignore ) { }
      }
     
      RAS.exit(sid,CN,MN );
   }
   
   void recognizedWords( ID sid,  String words) {
      RAS.enter(sid, CN, "recognizedWords", words);

      // With no dictation URI, fs was never created and the words are dropped; a
      // ResmgrStateException from queuing is logged, not propagated.
      if ( dictURI != null) {
         try {
            post( sid, words, this );
         } catch( ResmgrStateException e ) {
            RAS.log.exception( sid, 4L, CN, "recognizedWords", e );
         }
      }
     
      RAS.exit(sid, CN, "recognizedWords" );
   }
   
/**
    send HTTP request to Web server to post the words recognized by the
    speech recognition engine.
 */
   private void post(ID sid,
               String words,
               FetchListener listener)
               throws ResmgrStateException {
      final String MN="post";
      RAS.enter(sid, CN, MN);

      // Insertion-ordered map holding the single form field "words".
      HashMap namesAndValues = new LinkedHashMap(2);
      namesAndValues.put("words", words );

      Submit submit
         = new Submit( Submit.APPURLENC_VALUE, namesAndValues );

      FetchProperties fp = new FetchProperties();
      fp.setURI( dictURI.toString() );
      fp.setCacheEnabled(false);
      fp.setFetchTimeout( FETCH_TIMEOUT );
      fp.setSubmit(submit);
      fp.setRequestMethod(2);
      fp.setRequestCacheData(false);
      fp.setSessionID( sid );

      if(  RAS.isL1() ) {
         RAS.l1(sid,CN,MN,"Queueing Fetch Request: "+fp);
      }
      // Incremented under the same lock that fetchPerformed decrements under, so destroy sees a
      // consistent count; if queueFetch throws, fsq is left unchanged.
      synchronized ( dictURI ) {
         fs.queueFetch( fp, listener );
         fsq++;
      }

      RAS.exit(sid, CN, MN );
   }

   /* FetchListener callback for the queued dictation fetches */
   public void fetchPerformed(FetchProperties.FetchEvent fe) {
      final String MN = "fetchPerformed";
      RAS.enter(sid, CN, MN );

      int evState =fe.getState();
      if( RAS.isL1() ) {
         RAS.l1(sid,CN,MN,"[state="+fe.getState()+"] fe="+fe);
      }

      // State 0 is neither reported nor counted; each nonzero state finishes one queued fetch.
      // State -1 reports the fetch's error code, 1 maps to SERVER_OK (200) and 2 to SERVER_TIMEOUT
      // (499); any other state, or a failed getErrorCode, reports -1.
      if (evState != 0) {
         int result = -1;
         switch( evState ) {
            case -1    :
               try {
                  result = fe.getErrorCode();
               } catch ( FetchStateException fse ) {
                  RAS.log.exception( sid, 4L, CN, MN, fse );
               }
               break;
            case 1    :
               result = SERVER_OK;
               break;
            case 2 : 
               result = SERVER_TIMEOUT;
               break;
         }
         if( RAS.isL1() ) {
            RAS.l1(sid,CN,MN,"result="+result);
         }
         
         // The listener runs before fsq is decremented, so a waiting destroy is not woken until
         // the callback has returned.
         evListener.dictFetchFinished( sid, fe.getURI(), result );
         // update fetch queue size and wake up a waiting destroy()
         synchronized ( dictURI ){
            fsq--;
            // Only the fetch that brings the count to zero wakes destroy.
            if ( fsq == 0 )
               dictURI.notify();
         }
      }

      RAS.exit(sid, CN, MN );
   }

//interface EvListener --- the listener for dictation events
   interface EvListener extends EventListener {
      void dictFetchFinished( ID sid,
                              String u,
                              int status );
   }
}
