/*
 * Wraps a native grammar compiler library behind Java methods that clear the per-instance message
 * list, take the static compileSync lock, call a native function, and turn exceptions into trace
 * output and a failure return value. packageNIO does the longest sequence. It creates a native
 * compiler, compiles a trio, reuses or creates a native builder kept in the static vgb field,
 * writes package output through a PKGWriter on the given channel, and releases the compiler.
 * make() loads and version-checks the native library before constructing an instance. Messages
 * collected in _vMessages are read back with getMessages.
 */
package com.ibm.speech.grammar;

import com.ibm.speech.grammar.bgf.BGFData;
import com.ibm.speech.grammar.util.PKGWriter;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.WritableByteChannel;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Each instance has its own message list and client session. Native compile calls from all
 * instances are serialized on the static compileSync, and the builder cache vgb is static, so all
 * instances share it.
 */
final class VgCompiler
   extends Compiler
   implements CommDefs
{

  private static final String CLASS_NAME = "VgCompiler.class";

  static final ITracer  tracer = IBMCompilerService.tracer;
  static final ILogger  logger = IBMCompilerService.logger;
  /**
   * Passed to every tracer call made by this instance. When it is non-null, its toString() is
   * handed to native code as the flogger handle.
   */
  private Object _clientSession = null;

  private static final String NATIVE_COMPILER = "ibmgram";

  //---------------------------------------------------------------------------
  // native methods
  //---------------------------------------------------------------------------
  public static native String version();
  public static native void   init();
  public static native void   setDebug(boolean b);

  /**
   * Native handles are plain ints. packageNIO treats 0 from niocreateCompiler as failure.
   */
  private native int    niocreateCompiler();
  private native int    niocompile3         (int comp, BGFData.trio tr, int options);
  private native void   nioreleaseCompiler  (int comp);
  /**
   * packageNIO passes vgb here and then reads the handle back through vgb.getBuilder(). It treats
   * this call's int result only as a status code, where 0 means success.
   */
  private native int    niocreateBuilder    (String taskId, String speech_root, String language,
                                             int traceLevel, String floggerHandle,
                                             VgBuilder vgb);
  private native int    niowritePKG         (int builder, int compiler, BGFData.trio tr,
                                             PKGWriter w, byte []msg,
                                             int traceLevel, String floggerHandle);
  static native void   nioreleaseBuilder   (int builder);

  /**
   * Records the taskId, speech root and language that a native builder handle was created for, so
   * packageNIO can reuse the handle when all three match.
   */
  class VgBuilder {
    String taskId = null;
    String speech_root = null;
    String language = null;
    int builder = 0;

    public void setValues( String taskId, String speech_root, String language) {
        this.taskId = taskId;
        this.speech_root = speech_root;
        this.language = language;
    }

    public void setBuilder (int builder) {
        this.builder = builder;
    }

    public int getBuilder () {
        return builder;
    }

    /**
     * Checks for a zero handle first, so the stored strings are only compared once a handle
     * exists. A null argument makes equals return false.
     */
    public boolean isReusable(final String taskId, final String speech_root, final String language) {
        return ((0 != builder) && this.taskId.equals(taskId) && this.speech_root.equals(speech_root) && this.language.equals(language));
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[taskid:").append(taskId).append("]");
        sb.append("[speech_root:").append(speech_root).append("]");
        sb.append("[language:").append(language).append("]");
        sb.append("[builder:").append(builder).append("]");

        return sb.toString();
    }

    /**
     * Synchronized, and it zeroes the handle afterwards, so repeated calls (explicit or from
     * finalize) free the native handle at most once. An exception from the native release is
     * ignored, and the handle is still zeroed.
     */
    public synchronized void release() {
        if (0 == builder) {
            return;
        }
        try {
            nioreleaseBuilder(builder) ;
        } catch (Exception e) {}
        this.setBuilder(0);
    }

    public void finalize() throws Throwable{
        this.release();
    }
  }

  void setClientSession(Object session) {
    _clientSession = session;
  }

  //---------------------------------------------------------------------------
  // packageNIO
  //---------------------------------------------------------------------------
  public int packageNIO
  (
   BGFData.trio tr,
   int  options,
   String taskId,
   String speech_root,
   java.nio.channels.WritableByteChannel outChan,
   byte []msg
   )
  {
    // The argument array is only built when level 2 tracing is on.
    if (tracer.isLevel2()) {
      Object args[] = new Object[6];
      args[0] = tr;
      args[1] = new Integer(options);
      args[2] = taskId;
      args[3] = speech_root;
      args[4] = outChan;
      args[5] = msg;
      tracer.entry( _clientSession, CLASS_NAME, "packageNIO", args );
    }

    clearMessages();

    int rc = 0;
    int comp = 0;
    // The whole create, compile, build, write and release sequence holds compileSync. It never
    // overlaps another native compile from any instance, and the shared vgb is changed here only
    // under this lock.
    synchronized (compileSync) {
      try {
        String floggerHandle = null;

        if (null != _clientSession) {
            floggerHandle = _clientSession.toString();
        }
        comp = niocreateCompiler();
        // A zero compiler handle returns -1 at once; there is nothing to release.
        if (0 == comp) {
          rc = -1;
          if (tracer.isLevel2())
            tracer.exit( _clientSession, CLASS_NAME, "packageNIO", rc ); // add the return code for a better trace
          return rc;
        }

        rc = niocompile3(comp, tr, options);

        // A non-zero native compile status is released and returned unchanged to the caller.
        if (0 != rc) {
          nioreleaseCompiler(comp); // non-zero: unexpected compiler error
          if (tracer.isLevel2())
            tracer.exit( _clientSession, CLASS_NAME, "packageNIO", rc ); // add the return code for a better trace
          return rc;
        }

        // comp ok

        // we will cache the builder handle in case we can reuse it.
        clearMessages();
        // The shared builder cache is created lazily on the first packageNIO call.
        if (null == vgb){
            vgb = new VgBuilder(); //initial value
        }

        // Example: after a call with task A, root R and language L, a second call with A, R, L
        // reuses the handle. A call with A, R and another language releases the old handle and
        // creates a new one.
        if (! vgb.isReusable(taskId, speech_root, tr.engLang) ) {
            vgb.release(); // cleanup
            // release() has already zeroed the handle, so if creation fails, vgb stays
            // non-reusable and the next call tries creation again.
            rc = niocreateBuilder(taskId, speech_root, tr.engLang, getTraceLevel(), floggerHandle, vgb);
            if (0 != rc) {
              nioreleaseCompiler(comp);
              if (tracer.isLevel2())
                tracer.exit( _clientSession, CLASS_NAME, "packageNIO", rc );
              return rc;
            }

            // The key values are stored only after a successful creation, so a failed attempt
            // never matches a later request.
            vgb.setValues(taskId, speech_root, tr.engLang);

            if (tracer.isLevel3()) {
                tracer.trace( _clientSession,  16L, CLASS_NAME,  "packageNIO", "Created PkgBuilder: " + vgb );
            }
        } else {
            if (tracer.isLevel3()) {
                tracer.trace( _clientSession,  16L, CLASS_NAME,  "packageNIO", "Reusing PkgBuilder: " + vgb );
            }
        }
        PKGWriter w = new PKGWriter(outChan);

        // The native write status becomes the method's result; msg is passed straight through to
        // native code.
        rc = niowritePKG(vgb.getBuilder(), comp, tr, w, msg, getTraceLevel(), floggerHandle);
        // comp is zeroed before the release so that, if nioreleaseCompiler throws, the catch block
        // does not release the same handle again.
        int c = comp;
        comp = 0;
        nioreleaseCompiler(c);
      } catch (Exception e) {
        // Releases the compiler only if this method still holds it.
        if (0 != comp)
          nioreleaseCompiler(comp);
        // Any exception replaces an earlier status with -1.
        rc = -1;
        if (tracer.isLevel3())
          tracer.trace( _clientSession, 16L, CLASS_NAME, "packageNIO",
                        "Caught exception from native code: " + e );

        if (tracer.isLevel1())
          tracer.exception( _clientSession, CLASS_NAME, "packageNIO", e );
      }
    }

    if (tracer.isLevel2())
      tracer.exit( _clientSession, CLASS_NAME, "packageNIO", rc );

    return rc;
  }


  /**
   * Checks the most detailed level first, so level 3 wins when several are on. The 0 to 3 result
   * is passed to the native builder and writer.
   */
  private int getTraceLevel() {
    if (tracer.isLevel3())
      return 3;
    else if (tracer.isLevel2())
      return 2;
    else if (tracer.isLevel1())
      return 1;
    return 0;
  }

  //---------------------------------------------------------------------------
  // compileTrio
  //
  // Native compilation is serialized on a static lock.
  //---------------------------------------------------------------------------
  static Object compileSync = new Object();

  /**
   * Returns null if the native call throws; the exception only reaches the tracer.
   */
  public byte []compileTrio
  (
   BGFData.trio tr,
   int  options
   )
  {
    clearMessages();

    byte []rc = null;
    synchronized ( compileSync ) {
      try {
        rc = ncompileTrio(tr, options);
      } catch ( Exception e ) {
        if ( tracer.isLevel3() )
          tracer.trace( _clientSession, 16L, CLASS_NAME, "compileTrio",
                        "Caught exception from native code: " + e );

        if ( tracer.isLevel1() )
          tracer.exception( _clientSession, CLASS_NAME, "compileTrio", e );
      }
    }

    return rc;
  }

  //---------------------------------------------------------------------------
  // compileNIO
  //---------------------------------------------------------------------------
  public int compileNIO
  (
   BGFData.trio tr,
   int  options,
   java.nio.channels.WritableByteChannel outChan
   )
  {
    clearMessages();

    // If the native call throws, rc keeps its initial 0, and the exception is only traced.
    int rc = 0;
    synchronized ( compileSync ) {
      try {
        rc = ncompileNIO(tr, options, outChan);
      } catch ( Exception e ) {
        if ( tracer.isLevel3() )
          tracer.trace( _clientSession, 16L, CLASS_NAME, "compileNIO",
                        "Caught exception from native code: " + e );

        if ( tracer.isLevel1() )
          tracer.exception( _clientSession, CLASS_NAME, "compileNIO", e );
      }
    }

    return rc;
  }

  private native byte []ncompileTrio         (BGFData.trio tr,   int options);
  private native int ncompileNIO(BGFData.trio tr, int options, java.nio.channels.WritableByteChannel c);

  //---------------------------------------------------------------------------
  // writeToChannel
  //---------------------------------------------------------------------------
  public int writeToChannel( java.nio.channels.WritableByteChannel c, ByteBuffer b )
  {
    // Make sure we have native order; we'll need it for the file header.
    b.order( ByteOrder.nativeOrder() );

    // Sums the bytes written across all write calls. A channel write may consume only part of the
    // buffer, so the loop repeats until nothing remains.
    int rc = 0;
    try
    {
      // We may have to call it multiple times.
      while ( b.hasRemaining() )
        rc += c.write( b );
    }
    catch ( java.io.IOException e )
    {
      if ( tracer.isLevel3() )
        tracer.trace( _clientSession, 16L, CLASS_NAME, "writeToChannel",
                      "Error writing compiled binary data: " + e.getMessage() );

      if ( tracer.isLevel1() )
        tracer.exception( _clientSession, CLASS_NAME, "writeToChannel", e );

      // On an IOException, the error is also recorded as a message, and rc holds only the bytes
      // written before the failure.
      addMessage( "Error writing compiled binary data: " + e.getMessage() );
    }

    if ( tracer.isLevel3() )
      tracer.trace( _clientSession, 16L, CLASS_NAME, "writeToChannel",
                    "Wrote " + rc + " bytes using NIO into " + c );

    return rc;
  }

  //---------------------------------------------------------------------------
  public byte []compile3(int [] ibHdr, int [] iTblOfContent, byte [] bData, int iMaxOut) {
    // Clears earlier messages, then delegates directly to native code.
    clearMessages();
    return ncompile3(ibHdr, iTblOfContent, bData, iMaxOut);
  }
  public byte []compile(byte [] adv, int maxOutputBytes) {
    clearMessages();

    return ncompile(adv, maxOutputBytes);
  }

  private native byte []ncompile             (byte [] adv,    int maxOutputBytes);
  private native byte []ncompile3            (int [] ibHdr, int [] iTblOfContent, byte [] bData, int iMaxOut);
  //---------------------------------------------------------------------------

  // the array of messages
  Vector _vMessages = new Vector();

  // Allow the client to retrieve any messages generated by the compiler.
  // Returns null if there are none.
  public String []getMessages() {
    //  have we any messages to share?
    int c = _vMessages.size();
    // Returns null, not an empty array, when there are no messages.
    if (c == 0)
      return null;

    // enough; push them out
    String [] sa = new String[c];
    // The array is a separate copy, so a later clearMessages or addMessage does not change what a
    // caller already holds.
    _vMessages.copyInto(sa);
    return sa;
  }

  private void clearMessages() {
    // we'll clear messages from previous calls
    if ( tracer.isLevel3() )
        tracer.trace( _clientSession, 16L, CLASS_NAME, "clearMessages",
                  "Messages cleared." );

    // A new Vector replaces the old one instead of emptying it.
    _vMessages = new Vector();
  }

  private void addMessage(String sMessage) {
    _vMessages.addElement(sMessage);
  }

  private void setMessages(String s) {
    // Splits on newlines. StringTokenizer skips empty tokens, so "a\n\nb" adds two messages, "a"
    // and "b".
    StringTokenizer st = new StringTokenizer(s, "\n");
    while ( st.hasMoreTokens() ) {
      addMessage(st.nextToken());
    }
  }


  //---------------------------------------------------------------------------
  // Make a new instance of the VG compiler
  //---------------------------------------------------------------------------
  static Compiler make() {
    // The library is loaded and version-checked before any instance exists, so instance methods
    // can assume the native functions are linked.
    loadLibraries();
    return new VgCompiler();
  }

  //---------------------------------------------------------------------------
  // Make sure the compiler DLL/SO is installed correctly
  //---------------------------------------------------------------------------
  private static boolean fLoaded = false;
  static void loadLibraries() {
    if (!fLoaded) {
      // fLoaded is set only after the version check and init() succeed, so a failed load is
      // checked again on the next call.
      System.loadLibrary(NATIVE_COMPILER); // throws java.lang.UnsatisfiedLinkError

      if (tracer.isLevel3()) {
        tracer.trace( null, 16L, CLASS_NAME, "loadLibraries",
                    "Java version [" + com.ibm.speech.grammar.Version.version + "]" );
      }

      if (tracer.isLevel3())
        tracer.trace(null,  16L, CLASS_NAME, "loadLibraries",
                   "C++  version [" + version() + "]"
                   );

      // A version mismatch throws before init(), leaving fLoaded false.
      if (!version().equals(com.ibm.speech.grammar.Version.version))  {
        if (tracer.isLevel1())
          tracer.trace( null, 8L, CLASS_NAME, "loadLibraries",
                      "Java version [" + com.ibm.speech.grammar.Version.version +
                      "] != DLL version [" + version() + "]"
                      );

        throw new RuntimeException("Java version " + com.ibm.speech.grammar.Version.version +
                                   " != DLL version " + version());
      }

      // Initializes the native side, then turns its debug output on only when level 3 tracing is
      // on.
      init();
      setDebug(tracer.isLevel3());
      fLoaded = true;
    }
  }

  /**
   * Static variant that traces without a client session.
   */
  static void traceC(String sClass, String sMethod, String sMessage) {
    if ( tracer.isLevel3() )
      tracer.trace( null, 16L, sClass, sMethod, sMessage );
  }

  /**
   * Instance variant that traces under this compiler's client session.
   */
  void itraceC(String sClass, String sMethod, String sMessage) {
    if ( tracer.isLevel3() )
      tracer.trace( _clientSession, 16L, sClass, sMethod, sMessage );
  }

  /**
   * Shared by every instance. packageNIO reads and replaces it while holding compileSync.
   */
  public static VgBuilder vgb = null ;
}
