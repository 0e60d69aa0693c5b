/*
 * Starts and stops the per-session speech threads and holds the process-wide media settings they
 * read. setupRecognizer and setupSynthesizer build stream and control-socket threads for a session
 * id, wire them to each other as listeners, hand them to the shared work manager and store them in
 * that session's MediaSession table; the teardown methods take them back out of the table and call
 * teardown on each. The recognizer and synthesizer streams are linked from whichever side is set
 * up second, so either order works. With the defaults, ASR_INSTALLED, DTMF_ENABLED and
 * TTS_INSTALLED are false, so every setup and teardown call throws until init or other code sets
 * them.
 */
package com.ibm.voice.server.mc.impl;

import com.ibm.voice.server.common.SDP;
import com.ibm.voice.server.common.WorkManagerFactory;
import com.ibm.voice.server.common.config.ConfigComponentService;
import com.ibm.voice.server.common.config.ConfigFactory;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.mc.MediaConverter;
import com.ibm.voice.server.mc.MediaConverterException;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Map;

public class MediaConverterBase implements MediaConverter {

    /**
     * These public static values are defaults. init overwrites each one from configuration when it
     * reads a usable value, and keeps the default when the value is missing or fails to parse.
     * SynthesizeAhead is passed to every TTSMediaStreamThread when it is built.
     */
    public static int SynthesizeAhead = 32000;
    public static int TTS_1STPKT_THRESHOLD = 1000;

    public static int TTS_UNDERRUN_THRESHOLD = 200;

    public static int TTS_NUM_ENGINES = 1;
    public static int ASR_BUFFER_SIZE = 1600;

    /**
     * The setup and teardown guards read these flags. ASR_INSTALLED and DTMF_ENABLED are checked
     * together, so either one alone allows the recognizer threads.
     */
    public static boolean ASR_INSTALLED = false;
    public static boolean TTS_INSTALLED = false;

    public static boolean DTMF_ENABLED = false;

    public static String COMMON_HTTPSERVERBASE = "http://localhost:80";
    public static String COMMON_HTTPSERVER = "/opt/IBMHttpServer/htdocs/en_US/";
    public static String COMMON_WVS_LOG_ROOT = "/opt/WebSphere/AppServer/logs/server1/CWV/";
    public static String COMMON_WAS_LOG_ROOT = "/opt/WebSphere/AppServer/logs/server1/";
    public static String COMMON_HOSTADDRESS = "127.0.0.1";

    public static int RTP_SEND_SIZE = 160;
    public static int RTP_PACER_SLEEP = 1;
    public static int RTP_SEND_THRESHOLD = 19;
    public static int RTP_NUM_FAST_PACKETS = 0;
    public static int RTP_FAST_RATE_INTERVAL = 20;

    /**
     * COMP_NAME works out to "IBM WVS MediaConv" and names the tracer and logger below.
     */
    public static final String GROUP_NAME = "IBM WVS";
    public static final String SHORT_NAME = "MediaConv";
    public static final String COMP_NAME = GROUP_NAME + " " + SHORT_NAME;

    private static final String CNAME = "MediaConverterBase";
    private static final ITracer tracer = LogFactory.createTracer(GROUP_NAME, COMP_NAME);
    private static final ILogger logger = LogFactory.createLogger(GROUP_NAME, COMP_NAME, SHORT_NAME);

    /**
     * Builds the ASR stream, ASR control and DTMF control threads for sid, cross-links them,
     * starts them through the work manager and records them in the session table under the three
     * ASR/DTMF keys.
     */
    public void setupRecognizer(String sid) throws MediaConverterException, Exception {

        final String METHOD = "setupRecognizer";
        if (tracer.isLevel2()) {
            tracer.entry(sid, CNAME, METHOD);
        }

        // The check throws only when both flags are off. For example, with ASR off and DTMF on,
        // all three threads are still created.
        if ((!ASR_INSTALLED) && (!DTMF_ENABLED)) {
            throw new MediaConverterException("ASR is not installed");
        }

        ASRStreamThread asrStream = new ASRStreamThread(sid);
        ASRControlSocketThread asrCtrl = new ASRControlSocketThread(sid);
        DTMFControlSocketThread dtmfCtrl = new DTMFControlSocketThread(sid);

        // Both control threads report to the one ASR stream, and the stream reports back to each
        // of them, so the links run both ways.
        dtmfCtrl.setASRListener(asrStream);
        asrCtrl.setASRListener(asrStream);
        asrStream.setAsrStreamListener(asrCtrl);
        asrStream.setDtmfStreamListener(dtmfCtrl);

        // Reusing an existing table keeps any synthesizer objects stored earlier for the same sid
        // in the same table as the recognizer objects.
        Hashtable mediaSession = MediaSession.containsKey(sid) ? MediaSession.get(sid) : MediaSession.createSession(sid);

        // If setupSynthesizer ran first, its media thread is linked back to this ASR stream now.
        // Otherwise tm is null, and setupSynthesizer makes that link when it runs later.
        Object tm = mediaSession.get(MediaSession.TTS_MEDIA_OBJECT);
        if (tm != null) {
            ((TTSMediaStreamThread) tm).setTTStoASREventListener(asrStream);
        }

        // Casting null is legal, so when no synthesizer exists yet the ASR stream receives a null
        // TTS listener here.
        asrStream.setASRtoTTSEventListener((TTSMediaStreamThread) tm);

        // Scheduling happens only after every listener is set, so each thread has its links in
        // place before it can run.
        WorkManagerFactory.getInstance().scheduleWork(dtmfCtrl);
        WorkManagerFactory.getInstance().scheduleWork(asrCtrl);
        WorkManagerFactory.getInstance().scheduleWork(asrStream);

        // tearDownRecognizer finds these threads only under these keys.
        mediaSession.put(MediaSession.ASR_STREAM_OBJECT, asrStream);
        mediaSession.put(MediaSession.ASR_CTRL_OBJECT, asrCtrl);
        mediaSession.put(MediaSession.DTMF_CTRL_OBJECT, dtmfCtrl);

        // When the system property simASR is "true", a simulated thread class is loaded by name.
        // The String array passed to newInstance becomes its argument list, so sid is the single
        // constructor argument.
        if (Boolean.getBoolean("simASR")) {
            Class.forName("com.ibm.voice.server.mc.impl.SimASRThread").getConstructor(String.class)
                    .newInstance(new String[] { sid });
        }

        if (tracer.isLevel2()) {
            tracer.exit(sid, CNAME, METHOD);
        }
    }

    /**
     * Builds the TTS control and media threads for sid, links them to each other and to any ASR
     * stream already in the session, starts them and stores them under the two TTS keys. Throws
     * when TTS_INSTALLED is false.
     */
    public void setupSynthesizer(String sid) throws MediaConverterException, Exception {

        final String METHOD = "setupSynthesizer";
        if (tracer.isLevel2()) {
            tracer.entry(sid, CNAME, METHOD);
        }

        if (TTS_INSTALLED) {
            // The session table is shared with the recognizer side, which may already have created
            // it.
            Hashtable mediaSession = MediaSession.containsKey(sid) ? MediaSession.get(sid) : MediaSession.createSession(sid);

            TTSControlSocketThread tc = new TTSControlSocketThread(sid);
            TTSMediaStreamThread tm = new TTSMediaStreamThread(sid, SynthesizeAhead);

            // The control thread and media thread are registered as each other's listeners before
            // either one is scheduled.
            tc.setTtsListener(tm);
            tm.addListener(tc);

            // Mirrors the link made in setupRecognizer. When no ASR stream exists yet, asr is
            // null, so the media thread gets a null ASR listener and the recognizer side links in
            // later.
            Object asr = mediaSession.get(MediaSession.ASR_STREAM_OBJECT);

            if (asr != null) {
                ((ASRStreamThread) asr).setASRtoTTSEventListener(tm);
            }

            tm.setTTStoASREventListener((ASRStreamThread) asr);

            WorkManagerFactory.getInstance().scheduleWork(tc);
            WorkManagerFactory.getInstance().scheduleWork(tm);

            mediaSession.put(MediaSession.TTS_MEDIA_OBJECT, tm);
            mediaSession.put(MediaSession.TTS_CTRL_OBJECT, tc);

            // simTTS works the same way as simASR in setupRecognizer: the simulated class is built
            // with sid as its only argument.
            if (Boolean.getBoolean("simTTS")) {
                Class.forName("com.ibm.voice.server.mc.impl.SimTTSThread").getConstructor(String.class)
                        .newInstance(new String[] { sid });
            }

            if (tracer.isLevel2()) {
                tracer.exit(sid, CNAME, METHOD);
            }
        } else {
            throw new MediaConverterException("TTS is not installed");
        }
    }

    /**
     * Removes the three recognizer threads from the session table and then tears down each one
     * that was present. Throws when both recognizer flags are off or when sid has no table.
     */
    public void tearDownRecognizer(String sid) throws MediaConverterException, Exception {

        final String METHOD = "tearDownRecognizer";
        if (tracer.isLevel2()) {
            tracer.entry(sid, CNAME, METHOD);
        }

        if ((!ASR_INSTALLED) && (!DTMF_ENABLED)) {
            throw new MediaConverterException("ASR is not installed");
        }

        // Get the media session; fail if there is none for this sid.
        Hashtable mediaSession = null;
        if ((mediaSession = MediaSession.get(sid)) == null) {
            throw new MediaConverterException("MediaConverterBase:tearDownRecognizer MediaSession not located for sid=" + sid + " SDP=" + SDP.get(sid));
        }

        // Hashtable.remove returns null for a key that is absent. For example, a second call made
        // while the synthesizer still holds the table finds all three keys gone, and the null
        // checks below skip every teardown.
        ASRStreamThread asrStream = (ASRStreamThread) mediaSession.remove(MediaSession.ASR_STREAM_OBJECT);
        ASRControlSocketThread asrCtrl = (ASRControlSocketThread) mediaSession.remove(MediaSession.ASR_CTRL_OBJECT);
        DTMFControlSocketThread dtmfCtrl = (DTMFControlSocketThread) mediaSession.remove(MediaSession.DTMF_CTRL_OBJECT);

        // The whole sid entry is dropped only when the table is empty. If the synthesizer is still
        // set up, its two entries keep the table, and the sid entry, in place.
        if (mediaSession.isEmpty()) {
            if (tracer.isLevel3()) {
                tracer.trace(sid, 8192L, CNAME, METHOD, "clearing mediaSession and removing sid entry.");
            }
            MediaSession.removeSession(sid);
        }

        if (tracer.isLevel3()) {
            tracer.trace(sid, 8192L, CNAME, METHOD, "calling media teardown asrStream=" + asrStream);
        }
        // The threads are torn down only after they leave the table. The media stream goes first,
        // then the ASR control socket, then the DTMF control socket.
        if (asrStream != null) {
            asrStream.teardown();
        }

        if (tracer.isLevel3()) {
            tracer.trace(sid, 8192L, CNAME, METHOD, "calling control teardown asrCtrl=" + asrCtrl);
        }
        if (asrCtrl != null) {
            asrCtrl.teardown();
        }

        if (tracer.isLevel3()) {
            tracer.trace(sid, 8192L, CNAME, METHOD, "calling control teardown dtmfCtrl=" + dtmfCtrl);
        }
        if (dtmfCtrl != null) {
            dtmfCtrl.teardown();
        }

        if (tracer.isLevel2()) {
            tracer.exit(sid, CNAME, METHOD);
        }
    }

    /**
     * The synthesizer counterpart of tearDownRecognizer. It removes the TTS media and control
     * threads, drops the session when nothing else remains, and then tears down the media thread
     * before the control thread.
     */
    public void tearDownSynthesizer(String sid) throws MediaConverterException, Exception {

        final String METHOD = "tearDownSynthesizer";
        if (tracer.isLevel2()) {
            tracer.entry(sid, CNAME, METHOD);
        }

        if (TTS_INSTALLED) {
            Hashtable mediaSession = null;
            if ((mediaSession = MediaSession.get(sid)) == null) {
                throw new MediaConverterException("MediaConverterBase:tearDownSynthesizer MediaSession not located for sid=" + sid + " SDP="
                        + SDP.get(sid));
            }

            // Either thread may be null when its key is absent. The null checks below cover that
            // case.
            TTSMediaStreamThread tm = (TTSMediaStreamThread) mediaSession.remove(MediaSession.TTS_MEDIA_OBJECT);
            TTSControlSocketThread tc = (TTSControlSocketThread) mediaSession.remove(MediaSession.TTS_CTRL_OBJECT);

            // When the recognizer threads are still stored, the table is not empty and the session
            // survives for tearDownRecognizer to find.
            if (mediaSession.isEmpty()) {
                if (tracer.isLevel3()) {
                    tracer.trace(sid, 8192L, CNAME, "teardown", "clearing mediaSession and removing sid entry. mediaSession=" + mediaSession);
                }
                MediaSession.removeSession(sid);
            }

            if (tracer.isLevel3()) {
                tracer.trace(sid, 8192L, CNAME, "teardown", "calling media teardown tm=" + tm);
            }
            if (tm != null) {
                tm.teardown();
            }

            if (tracer.isLevel3()) {
                tracer.trace(sid, 8192L, CNAME, "teardown", "calling control teardown tc=" + tc);
            }
            if (tc != null) {
                tc.teardown();
            }

            if (tracer.isLevel2()) {
                tracer.exit(sid, CNAME, METHOD);
            }
        } else {
            throw new MediaConverterException("TTS is not installed");
        }
    }

    /**
     * Reads each setting in its own try block. A setting that throws logs warning CWVMC0001W with
     * its key and the value kept, and the settings after it are still read. Setup consults the
     * flags it sets, so it needs to run before any session is built.
     */
    public static void init() {

        ConfigComponentService config = ConfigFactory.getConfigComponent();

        try {
            // Boolean.valueOf gives false for null or any text other than a case-insensitive
            // "true". If the lookup returns null, the flag is turned off without a warning rather
            // than left at its default.
            ASR_INSTALLED = Boolean.valueOf(config.get("com.ibm.voice.server.recognizer.asr.enabled")).booleanValue();
        } catch (Exception e) {
            logger.msg(null, 2L, CNAME, "init", "CWVMC0001W", "com.ibm.voice.server.recognizer.asr.enabled", Boolean
                    .toString(ASR_INSTALLED));
        }

        try {
            TTS_INSTALLED = Boolean.valueOf(config.get("com.ibm.voice.server.synth.enabled")).booleanValue();
        } catch (Exception e) {
            logger.msg(null, 2L, CNAME, "init", "CWVMC0001W", "com.ibm.voice.server.synth.enabled", Boolean.toString(TTS_INSTALLED));
        }

        try {
            DTMF_ENABLED = Boolean.valueOf(config.get("com.ibm.voice.server.recognizer.dtmf.enabled")).booleanValue();
        } catch (Exception e) {
            logger.msg(null, 2L, CNAME, "init", "CWVMC0001W", "com.ibm.voice.server.recognizer.dtmf.enabled", Boolean.toString(DTMF_ENABLED));
        }

        try {
            // Integer.parseInt throws NumberFormatException for null or non-numeric text. For
            // example, "abc" reaches the catch and TTS_NUM_ENGINES stays 1.
            TTS_NUM_ENGINES = Integer.parseInt(config.get("com.ibm.voice.server.synth.pool-size"));
        } catch (Exception e) {
            logger.msg(null, 2L, CNAME, "init", "CWVMC0001W", "com.ibm.voice.server.synth.pool-size", String.valueOf(TTS_NUM_ENGINES));
        }

        try {
            SynthesizeAhead = Integer.parseInt(config.get("com.ibm.voice.server.synth.engine.audio-buffer-size"));
        } catch (Exception e) {
            logger.msg(null, 2L, CNAME, "init", "CWVMC0001W", "com.ibm.voice.server.synth.engine.audio-buffer-size", String
                    .valueOf(SynthesizeAhead));
        }

        try {
            TTS_1STPKT_THRESHOLD = Integer.parseInt(config.get("com.ibm.voice.server.mc.tts-1stpkt-threshold-ms"));
        } catch (Exception e) {
            logger.msg(null, 2L, CNAME, "init", "CWVMC0001W", "com.ibm.voice.server.mc.tts-1stpkt-threshold-ms", String
                    .valueOf(TTS_1STPKT_THRESHOLD));
        }

        try {
            // The list is fetched with a trailing-wildcard pattern, but only the exact key is read
            // from it. A null map or a missing key leaves the default of 200 in place with no
            // warning.
            String property = "com.ibm.voice.server.mc.tts-underrun-threshold*";
            Map props = config.getList(property);
            if (props != null) {
                String v = (String) props.get("com.ibm.voice.server.mc.tts-underrun-threshold");
                if (v != null) {
                    TTS_UNDERRUN_THRESHOLD = Integer.parseInt(v);
                }
            }
        } catch (Exception e) {
            logger.msg(null, 2L, CNAME, "init", "CWVMC0001W", "com.ibm.voice.server.mc.tts-underrun-threshold", String
                    .valueOf(TTS_UNDERRUN_THRESHOLD));
        }

        try {
            RTP_SEND_SIZE = Integer.parseInt(config.get("com.ibm.voice.server.mc.rtp-send-size"));
        } catch (Exception e) {
            logger.msg(null, 2L, CNAME, "init", "CWVMC0001W", "com.ibm.voice.server.mc.rtp-send-size", String.valueOf(RTP_SEND_SIZE));
        }

        try {
            RTP_PACER_SLEEP = Integer.parseInt(config.get("com.ibm.voice.server.mc.rtp-pacer-sleep"));
        } catch (Exception e) {
            logger.msg(null, 2L, CNAME, "init", "CWVMC0001W", "com.ibm.voice.server.mc.rtp-pacer-sleep", String.valueOf(RTP_PACER_SLEEP));
        }

        try {
            RTP_SEND_THRESHOLD = Integer.parseInt(config.get("com.ibm.voice.server.mc.rtp-send-threshold-ms"));
        } catch (Exception e) {
            logger.msg(null, 2L, CNAME, "init", "CWVMC0001W", "com.ibm.voice.server.mc.rtp-send-threshold-ms", String
                    .valueOf(RTP_SEND_THRESHOLD));
        }

        try {
            ASR_BUFFER_SIZE = Integer.parseInt(config.get("com.ibm.voice.server.mc.asr-buffer-size"));
        } catch (Exception e) {
            logger.msg(null, 2L, CNAME, "init", "CWVMC0001W", "com.ibm.voice.server.mc.asr-buffer-size", String.valueOf(ASR_BUFFER_SIZE));
        }

        // Optional settings; missing values are ignored silently.
        try {
            RTP_NUM_FAST_PACKETS = Integer.parseInt(config.get("com.ibm.voice.server.mc.rtp-num-fast-packets"));
        } catch (Exception e) {
        }

        try {
            RTP_FAST_RATE_INTERVAL = Integer.parseInt(config.get("com.ibm.voice.server.mc.rtp-fast-rate-ms"));
        } catch (Exception e) {
        }

        try {
            // present throws on null, so a missing path reaches the catch and keeps the built-in
            // default, which Boolean.valueOf would not do.
            COMMON_WVS_LOG_ROOT = present(config.get("com.ibm.voice.server.common.wvs-log-root"));
        } catch (Exception e) {
            logger.msg(null, 2L, CNAME, "init", "CWVMC0001W", "com.ibm.voice.server.common.wvs-log-root", COMMON_WVS_LOG_ROOT);
        }

        try {
            COMMON_WAS_LOG_ROOT = present(config.get("com.ibm.voice.server.common.was-log-root"));
        } catch (Exception e) {
            logger.msg(null, 2L, CNAME, "init", "CWVMC0001W", "com.ibm.voice.server.common.was-log-root", COMMON_WAS_LOG_ROOT);
        }

        try {
            COMMON_HTTPSERVER = present(config.get("com.ibm.voice.server.common.httpserver"));
        } catch (Exception e) {
            logger.msg(null, 2L, CNAME, "init", "CWVMC0001W", "com.ibm.voice.server.common.httpserver", COMMON_HTTPSERVER);
        }

        try {
            COMMON_HTTPSERVERBASE = present(config.get("com.ibm.voice.server.common.httpserverbase"));
        } catch (Exception e) {
            logger.msg(null, 2L, CNAME, "init", "CWVMC0001W", "com.ibm.voice.server.common.httpserverbase", COMMON_HTTPSERVERBASE);
        }

        try {
            COMMON_HOSTADDRESS = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            logger.msg(null, 2L, CNAME, "init", "CWVMC0001W", COMMON_HOSTADDRESS);
        }
    }

    /**
     * Returns value, or throws when it is missing so the caller keeps its default.
     */
    private static String present(String value) {
        // Null is the only value rejected. Any other string, including a blank one, is returned
        // unchanged.
        if (value == null) {
            throw new IllegalArgumentException("missing value");
        }
        return value;
    }

    public static void destroy() {
    }

}
