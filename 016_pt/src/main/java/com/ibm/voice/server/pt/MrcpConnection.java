/*
 * Runs the client side of MRCP over RTSP for voiceTest, opening one RTSP connection, session and
 * Rtp per service the first time that service is used. Requests go out through Service.rtsp or
 * Service.mrcp and wait on the Service monitor. Each Service's reader thread (run) fills a
 * response map keyed by CSeq and an event queue, then notifies the waiters. RECOGNIZE and SPEAK
 * also drive the Service's Rtp: audio is played only once the server reports the request
 * IN-PROGRESS or PENDING, and recorded from just before SPEAK until the RTP stream goes quiet.
 * setupService or a first request must run before audio flows, and disconnect ends every service.
 */
package com.ibm.voice.server.pt;

import com.ibm.voice.server.common.log.ILogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * voiceTest's connection to the server. Each service (the recognizer at the ASR URL, the
 * synthesizer at the TTS URL) gets its own RTSP connection and session when it is first used:
 * SETUP with the client's RTP port (and an SDP naming the audio format, when one is known), then
 * MRCP requests in ANNOUNCE. A reader thread answers the server's own ANNOUNCEs, which carry the
 * MRCP events, and keeps them and the responses for the request that waits. The recognizer's
 * audio goes to the server's RTP port; the synthesizer's comes to the client's.
 */
public class MrcpConnection {
    static final int RECOGNIZER = 0;
    static final int SYNTHESIZER = 1;

    private RtspTracer tracer;
    private String[] urls;
    private String localAddress;
    /**
     * Indexed by RECOGNIZER and SYNTHESIZER; a slot stays null until that service's setup
     * succeeds.
     */
    private Service[] services = new Service[2];
    /**
     * Shared by both services so MRCP request ids never repeat on one connection; incremented
     * under the connection's monitor.
     */
    private int requestId;
    private boolean shipSilence = true;
    private boolean shipEndSilence;
    private boolean rtpTrace;
    /**
     * Used both as the TCP connect timeout and as the wait for each RTSP answer.
     */
    private int rtspTimeout = 9000;
    /**
     * Passed to endRecord: how many ms without RTP packets count as the end of synthesized audio.
     */
    private int rtpTimeout = 2000;
    private int rtpFrame = 20;
    /**
     * -1 lets the first RECOGNIZE take the format from its audio source; other requests then set
     * the service up without an SDP.
     */
    private int sdpFormat = -1;

    /**
     * log: the command's logger (the connection's failures come back to it as VtEx);
     * localAddress: the client's address named in the SDP; null takes the RTSP socket's.
     */
    public MrcpConnection(ILogger log, RtspTracer tracer, String asrUrl, String ttsUrl, String localAddress) {
        this.tracer = tracer;
        this.urls = new String[] { asrUrl, ttsUrl };
        this.localAddress = localAddress;
    }

    void shipSilence(boolean on) { shipSilence = on; }

    void shipEndSilence(boolean on) { shipEndSilence = on; }

    void setRtspTimeout(int ms) { rtspTimeout = ms; }

    void setRtpTimeout(int ms) { rtpTimeout = ms; }

    void setRtpTrace(boolean on) { rtpTrace = on; }

    void setRtpFrameDuration(int ms) { rtpFrame = ms; }

    /** 0 for mu-law, 8 for A-law, -1 for the format of the audio file. */
    void setSdpAudioFormat(int format) { sdpFormat = format; }

    static byte[] readFile(String file) throws VtEx {
        try {
            return Files.readAllBytes(new File(file).toPath());
        } catch (Exception ex) {
            throw new VtEx("CWVPT0003E", file);
        }
    }

    /** Sets up "recognizer" or "synthesizer" and returns its number. */
    int setupService(String name) throws VtEx {
        // Case-insensitive, so "Recognizer" gives 0 and "SYNTHESIZER" gives 1; any other name is
        // rejected with the allowed values.
        int n = "recognizer".equalsIgnoreCase(name) ? RECOGNIZER : "synthesizer".equalsIgnoreCase(name) ? SYNTHESIZER : -1;
        if (n < 0) {
            throw new VtEx("CWVPT0050E", name, "-service", "recognizer, or synthesizer");
        }
        service(n, sdpFormat);
        return n;
    }

    /**
     * Synchronized on the connection, so two threads cannot both open a Service for the same slot.
     * If setup fails, its socket and RTP are closed and the slot stays null, so the next call
     * tries again.
     */
    private synchronized Service service(int n, int format) throws VtEx {
        if (services[n] == null) {
            Service s = new Service(urls[n]);
            try {
                s.setup(n, format);
            } catch (VtEx ex) {
                s.close();
                throw ex;
            }
            services[n] = s;
        }
        return services[n];
    }

    MrcpReply setParams(int svc, String[] extra, int timeout) throws VtEx {
        // No body or content type is sent; extra holds the parameter header lines, each sent with
        // a CRLF appended.
        return service(svc, sdpFormat).mrcp("SET-PARAMS", extra, null, null, null, timeout, null, null);
    }

    MrcpReply getParams(int svc, String[] extra, int timeout) throws VtEx {
        return service(svc, sdpFormat).mrcp("GET-PARAMS", extra, null, null, null, timeout, null, null);
    }

    /** Asks the recognizer (svc -1) to keep the package of each grammar it compiles for fetching. */
    void enableSaveGrammar(int svc) throws VtEx {
        // Always goes to the recognizer when svc is negative; no timeout, because SET-PARAMS
        // answers at once rather than through an event.
        setParams(svc < 0 ? RECOGNIZER : svc,
                  new String[] { "Vendor-Specific-Parameters: com.ibm.voice.server.Save-Grammar-PKG=\"all\"" }, -1);
    }

    /**
     * Captures the value up to the next quote or semicolon, with or without a leading quote, so a
     * following parameter is not included.
     */
    static final Pattern pGrammarUrl = Pattern.compile("Grammar-PKG-URI=\"?([^\";]+)");

    /** The http URL of the saved grammar package, or null. */
    String getGrammarUrl(int svc) throws VtEx {
        // An empty Vendor-Specific-Parameters header asks the server to return that header's
        // current values.
        MrcpReply r = getParams(svc < 0 ? RECOGNIZER : svc, new String[] { "Vendor-Specific-Parameters: " }, -1);
        String v = r == null ? null : r.header("Vendor-Specific-Parameters");
        Matcher m = pGrammarUrl.matcher(v == null ? "" : v);
        return m.find() ? m.group(1).trim() : null;
    }

    /** One DEFINE-GRAMMAR a grammar, its Content-Id the id or the grammar's name; stops at a failure. */
    MrcpReply define(String[] grammars, String id, String charset, String[] extra, int timeout) throws VtEx {
        MrcpReply r = null;
        for (int i = 0; i < grammars.length; i++) {
            // Content-Id is never null here, so grammarBody always inlines a file, or sends a
            // reference as a uri-list, with its own Content-Id header.
            Object[] b = grammarBody(new String[] { grammars[i] }, id == null ? grammars[i] : id, charset);
            r = service(RECOGNIZER, sdpFormat).mrcp("DEFINE-GRAMMAR", extra, (String) b[2], (String) b[0],
                                                    (byte[]) b[1], timeout, null, null);
            // Word 2 of the response start line is the status code; the loop returns the first
            // non-200 or timed-out reply and leaves the remaining grammars undefined.
            if (r == null || !"200".equals(r.startLine()[2])) {
                break;
            }
        }
        return r;
    }

    /**
     * RECOGNIZE with the grammars (references only when id is null, otherwise the files inline and
     * the references as uri-lists, under Content-Id id), the audio played once the request is in
     * progress. On START-OF-SPEECH, onStartOfSpeech ("STOP" or "BARGE-IN-OCCURED") goes to the
     * synthesizer if it is set up.
     */
    MrcpReply recognize(String[] grammars, String id, AudioSource audio, String charset, String[] extra,
                        int timeout, String onStartOfSpeech) throws VtEx {
        Object[] b = grammarBody(grammars, id, charset);
        // The format only matters when this call opens the recognizer. With sdpFormat at -1, the
        // audio's own code goes into the SDP, but only if it is 0 or 8.
        Service s = service(RECOGNIZER, sdpFormat >= 0 ? sdpFormat : audio.getFormat());
        MrcpReply r;
        try {
            r = s.mrcp("RECOGNIZE", extra, b == null ? null : (String) b[2], b == null ? null : (String) b[0],
                       b == null ? null : (byte[]) b[1], timeout, audio, onStartOfSpeech);
        } finally {
            // Runs even when mrcp throws, so the sender drops this source and goes back to silence
            // or nothing.
            s.rtp.stopPlay();
        }
        if (rtpTrace) {
            System.out.println(s.rtp.stats());
        }
        return r;
    }

    /** SPEAK of the text file (SSML for .ssml and .xml), its audio written to the sink. */
    MrcpReply speak(String file, AudioSink sink, String charset, String[] extra, int timeout) throws VtEx {
        byte[] text = readFile(file);
        // The match is on the lowercased name, so "Prompt.SSML" is sent as SSML; anything else is
        // plain text.
        String type = file.toLowerCase().matches(".*\\.(ssml|xml)") ? "application/synthesis+ssml" : "text/plain";
        Service s = service(SYNTHESIZER, sdpFormat);
        // Recording starts before SPEAK is sent, so packets that arrive while the request is still
        // being answered reach the sink.
        s.rtp.record(sink);
        MrcpReply r;
        try {
            r = s.mrcp("SPEAK", extra, null, withCharset(type, charset), text, timeout, null, null);
        } finally {
            // Waits for rtpTimeout ms without packets, then ends the sink, even when SPEAK failed
            // or timed out.
            s.rtp.endRecord(rtpTimeout);
        }
        if (rtpTrace) {
            System.out.println(s.rtp.stats());
        }
        return r;
    }

    /** TEARDOWN of each service, then the sockets and the trace are closed. */
    synchronized void disconnect() throws VtEx {
        for (int i = 0; i < services.length; i++) {
            if (services[i] != null) {
                try {
                    // A failed TEARDOWN is ignored so that every service still has its socket and
                    // RTP closed.
                    services[i].rtsp("TEARDOWN", "", null);
                } catch (VtEx ex) {
                }
                services[i].close();
                services[i] = null;
            }
        }
        if (tracer != null) {
            tracer.close();
        }
    }

    private static String withCharset(String type, String charset) {
        return charset == null ? type : type + ";charset=" + charset;
    }

    /** A grammar is a reference when it starts with a scheme of two letters or more and is no file. */
    private static boolean isReference(String g) {
        // The scheme needs a letter followed by at least one more character, so a Windows path
        // such as "C:\g.grxml" is treated as a file. A name that exists as a file is never a
        // reference.
        return g.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*") && !new File(g).exists();
    }

    /** Content type, body and Content-Id header of the grammars, or null for none. */
    private static Object[] grammarBody(String[] grammars, String id, String charset) throws VtEx {
        if (grammars == null || grammars.length == 0) {
            return null;
        }
        // Without an id, every name, including plain file names, is sent as one line of a uri-list
        // and no file is read.
        if (id == null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < grammars.length; i++) {
                sb.append(grammars[i]).append("\r\n");
            }
            return new Object[] { "text/uri-list", sb.toString().getBytes(), null };
        }
        String[] types = new String[grammars.length];
        byte[][] bodies = new byte[grammars.length][];
        for (int i = 0; i < grammars.length; i++) {
            if (isReference(grammars[i])) {
                types[i] = "text/uri-list";
                bodies[i] = grammars[i].getBytes();
            } else {
                // Files ending in .gram or .abnf are ABNF; every other file is sent as XML
                // grammar.
                types[i] = withCharset(grammars[i].toLowerCase().matches(".*\\.(gram|abnf)")
                                       ? "application/srgs" : "application/srgs+xml", charset);
                bodies[i] = readFile(grammars[i]);
            }
        }
        if (grammars.length == 1) {
            // A single grammar is sent as the whole body, with the Content-Id in the request
            // headers.
            return new Object[] { types[0], bodies[0], "Content-Id: " + id + "\r\n" };
        }
        String boundary = "--voiceTest-grammars";
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // For id "g" and two files, the parts get Content-Id g-0 and g-1, each with its own
        // Content-Type and Content-Length, followed by CRLF.
        for (int i = 0; i < grammars.length; i++) {
            byte[] h = (boundary + "\r\nContent-Type: " + types[i] + "\r\nContent-Id: " + id + "-" + i
                        + "\r\nContent-Length: " + bodies[i].length + "\r\n\r\n").getBytes();
            b.write(h, 0, h.length);
            b.write(bodies[i], 0, bodies[i].length);
            b.write('\r');
            b.write('\n');
        }
        byte[] end = boundary.getBytes();
        b.write(end, 0, end.length);
        return new Object[] { "multipart/mixed; boundary=" + boundary, b.toByteArray(), null };
    }

    /**
     * Multiline and case-insensitive so they match any header line of a head that was read as one
     * string.
     */
    static final Pattern pCSeq = Pattern.compile("^cseq:\\s*(\\d+)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    static final Pattern pLength = Pattern.compile("^content-length:\\s*(\\d+)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Stops at ';' or whitespace, so "Session: 12AB;timeout=60" yields "12AB".
     */
    static final Pattern pSession = Pattern.compile("^session:\\s*([^;\\s]+)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Takes the first number of the range, so "server_port=6000-6001" gives 6000.
     */
    static final Pattern pServerPort = Pattern.compile("server_port=(\\d+)", Pattern.CASE_INSENSITIVE);

    /** One service's RTSP connection, session and RTP. */
    class Service implements Runnable {
        String url;
        Socket socket;
        InputStream in;
        OutputStream out;
        String session;
        int cseq;
        Rtp rtp;
        boolean closed;
        /**
         * CSeq as Integer to {head, body} of RTSP responses; filled by run, removed by rtsp,
         * guarded by this Service's monitor.
         */
        HashMap responses = new HashMap();
        /**
         * MRCP messages waiting for mrcp: the server's events and responses that carry
         * Active-Request-Id-List, in arrival order.
         */
        LinkedList events = new LinkedList();

        Service(String url) throws VtEx {
            this.url = url;
            try {
                URI u = new URI(url);
                if (u.getHost() == null) {
                    throw new VtEx("CWVPT0018E", url);
                }
                socket = new Socket();
                // With no port in the URL, 554 is used; the reader thread starts only after the
                // connection succeeds.
                socket.connect(new InetSocketAddress(u.getHost(), u.getPort() < 0 ? 554 : u.getPort()), rtspTimeout);
                in = new BufferedInputStream(socket.getInputStream());
                out = socket.getOutputStream();
            } catch (java.net.URISyntaxException ex) {
                throw new VtEx("CWVPT0018E", url);
            } catch (IOException ex) {
                throw new VtEx("CWVPT0010E", url);
            }
            Thread t = new Thread(this);
            t.setDaemon(true);
            t.start();
        }

        /**
         * The client offers the RTP port and port+1 in Transport, but an SDP only for format 0 or
         * 8. A recognizer whose answer lacks server_port never starts its RTP thread. RTP is sent
         * to the RTSP peer's address, not to a host named in the answer.
         */
        void setup(int n, int format) throws VtEx {
            try {
                rtp = new Rtp(format);
            } catch (IOException ex) {
                throw new VtEx("CWVPT0010E", url);
            }
            int port = rtp.getLocalPort();
            String host = localAddress != null ? localAddress : socket.getLocalAddress().getHostAddress();
            String headers = "Transport: RTP/AVP;unicast;client_port=" + port + "-" + (port + 1) + "\r\n";
            byte[] sdp = null;
            if (format == 0 || format == 8) {
                headers += "Content-Type: application/sdp\r\n";
                sdp = ("v=0\r\no=voiceTest 0 0 IN IP4 " + host + "\r\ns=voiceTest\r\nc=IN IP4 " + host
                       + "\r\nt=0 0\r\nm=audio " + port + " RTP/AVP " + format + "\r\n").getBytes();
            }
            String head = (String) rtsp("SETUP", headers, sdp)[0];
            Matcher m = pSession.matcher(head);
            if (m.find()) {
                session = m.group(1);
            }
            m = pServerPort.matcher(head);
            if (n == RECOGNIZER && m.find()) {
                rtp.sendTo(socket.getInetAddress(), Integer.parseInt(m.group(1)), rtpFrame, shipSilence, shipEndSilence);
            } else if (n == SYNTHESIZER) {
                rtp.receive();
            }
        }

        /**
         * Locked on the stream so a request from mrcp and the reader thread's answer to an
         * ANNOUNCE never interleave their bytes.
         */
        private void write(String head, byte[] body) throws IOException {
            synchronized (out) {
                if (tracer != null) {
                    tracer.trace(true, head + (body == null ? "" : new String(body, "UTF-8")));
                }
                out.write(head.getBytes("UTF-8"));
                if (body != null) {
                    out.write(body);
                }
                out.flush();
            }
        }

        /** Sends an RTSP request and returns the head and body of its 200 answer. */
        Object[] rtsp(String method, String headers, byte[] body) throws VtEx {
            int seq;
            synchronized (this) {
                // Numbered under the lock so concurrent requests on one Service never share a
                // CSeq, which keys the answer.
                seq = ++cseq;
            }
            String head = method + " " + url + " RTSP/1.0\r\nCSeq: " + seq + "\r\n"
                + (session != null ? "Session: " + session + "\r\n" : "") + headers
                + (body != null ? "Content-Length: " + body.length + "\r\n" : "") + "\r\n";
            // One deadline covers the write and the whole wait; wait(left) releases the monitor so
            // run can store the answer.
            long end = Rtp.timeNow() + rtspTimeout;
            Object[] r;
            synchronized (this) {
                try {
                    write(head, body);
                    while (!responses.containsKey(seq)) {
                        long left = end - Rtp.timeNow();
                        // A closed connection fails at once instead of waiting out the timeout,
                        // since run sets closed and notifies.
                        if (closed || left <= 0) {
                            throw new VtEx("CWVPT0011E", method, url);
                        }
                        wait(left);
                    }
                } catch (IOException | InterruptedException ex) {
                    throw new VtEx("CWVPT0011E", method, url);
                }
                r = (Object[]) responses.remove(seq);
            }
            String answer = (String) r[0];
            // Only a 200 answer returns; any other status throws with its status line, cut at the
            // first CR.
            if (!answer.startsWith("RTSP/1.0 200")) {
                throw new VtEx("CWVPT0012E", method, answer.substring(0, answer.indexOf('\r')));
            }
            return r;
        }

        /**
         * Sends an MRCP request and returns its response, or, when the request is in progress, the
         * event that completes it (or the answer to a STOP that names it); null if that does not come within timeout ms (-1: no limit), after
         * which the request is stopped.
         */
        MrcpReply mrcp(String method, String[] extra, String headers, String contentType, byte[] body,
                       int timeout, AudioSource play, String onStartOfSpeech) throws VtEx {
            // Taken under the connection's monitor because both services draw from the same
            // counter.
            int id;
            synchronized (MrcpConnection.this) {
                id = ++requestId;
            }
            StringBuffer sb = new StringBuffer(method + " " + id + " MRCP/1.0\r\n");
            if (headers != null) {
                sb.append(headers);
            }
            for (int i = 0; extra != null && i < extra.length; i++) {
                sb.append(extra[i]).append("\r\n");
            }
            if (body != null) {
                sb.append("Content-Type: ").append(contentType).append("\r\nContent-Length: ").append(body.length).append("\r\n");
            }
            sb.append("\r\n");
            ByteArrayOutputStream msg = new ByteArrayOutputStream();
            byte[] h = sb.toString().getBytes();
            msg.write(h, 0, h.length);
            if (body != null) {
                msg.write(body, 0, body.length);
            }
            // The MRCP message rides as the body of an RTSP ANNOUNCE, and the MRCP response comes
            // back as the body of the RTSP answer.
            MrcpReply reply = new MrcpReply((byte[]) rtsp("ANNOUNCE", "Content-Type: application/mrcp\r\n", msg.toByteArray())[1]);
            if (reply.header("Active-Request-Id-List") != null) {
                // the requests a STOP or BARGE-IN-OCCURRED ends get no event: this answer ends them
                synchronized (this) {
                    events.add(reply);
                    notifyAll();
                }
            }
            String[] w = reply.startLine();
            // Start-line word 3 is the request state; a response with fewer words, or with a state
            // other than IN-PROGRESS or PENDING, is final and returned directly.
            if (w.length < 4 || !w[3].equalsIgnoreCase("IN-PROGRESS") && !w[3].equalsIgnoreCase("PENDING")) {
                return reply;
            }
            // Audio starts only after the request is accepted, so the recognizer does not miss its
            // first frames.
            if (play != null) {
                rtp.play(play);
            }
            long end = timeout < 0 ? Long.MAX_VALUE : Rtp.timeNow() + timeout;
            // Events are taken in order; events for other request ids, and responses whose list
            // does not name this id, are dropped from the queue.
            for (MrcpReply e; (e = nextEvent(end)) != null;) {
                String[] ew = e.startLine();
                if (ew[0].startsWith("MRCP/")) {
                    // Wrapping both sides in commas makes the match exact: for the list "11, 3"
                    // the text is ",11,3,", which contains ",3," but not ",1,".
                    if (("," + e.header("Active-Request-Id-List").replace(" ", "") + ",").contains("," + id + ",")) {
                        return e;
                    }
                    continue;
                }
                // An event start line is "EVENT id state MRCP/1.0", so word 1 is the request id
                // and word 2 its state.
                if (ew.length < 3 || !ew[1].equals(String.valueOf(id))) {
                    continue;
                }
                if (ew[2].equalsIgnoreCase("COMPLETE")) {
                    return e;
                }
                // Sends a nested request on the synthesizer, without a timeout. The recognize
                // request keeps waiting afterwards.
                if (onStartOfSpeech != null && ew[0].equalsIgnoreCase("START-OF-SPEECH") && services[SYNTHESIZER] != null) {
                    services[SYNTHESIZER].mrcp(onStartOfSpeech.equals("STOP") ? "STOP" : "BARGE-IN-OCCURRED",
                                               null, null, null, null, -1, null, null);
                }
            }
            if (!closed) {
                // After the deadline, a STOP ends the request on the server, and this method still
                // returns null.
                mrcp("STOP", null, null, null, null, -1, null, null);
            }
            return null;
        }

        /**
         * Waits in slices of at most a second; returns null when the Service closes or the
         * deadline passes, and ignores interrupts.
         */
        private synchronized MrcpReply nextEvent(long end) {
            while (events.isEmpty()) {
                long left = end - Rtp.timeNow();
                if (closed || left <= 0) {
                    return null;
                }
                try {
                    wait(Math.min(left, 1000));
                } catch (InterruptedException ex) {
                }
            }
            return (MrcpReply) events.removeFirst();
        }

        /** Reads the server's messages: responses are kept by CSeq, its ANNOUNCEs answered and kept as events. */
        public void run() {
            try {
                for (;;) {
                    ByteArrayOutputStream hb = new ByteArrayOutputStream();
                    // A small state machine finds the blank line: states 0 to 3 expect CR, LF, CR,
                    // LF in turn. A stray CR restarts at state 1 and any other byte at 0, so
                    // "\r\n\n" goes back to 0.
                    for (int c, state = 0; state < 4; ) {
                        if ((c = in.read()) < 0) {
                            throw new IOException("closed");
                        }
                        hb.write(c);
                        state = (c == (state % 2 == 0 ? '\r' : '\n')) ? state + 1 : (c == '\r' ? 1 : 0);
                    }
                    String head = hb.toString("UTF-8");
                    Matcher m = pLength.matcher(head);
                    // With no Content-Length header, the body is empty.
                    byte[] body = new byte[m.find() ? Integer.parseInt(m.group(1)) : 0];
                    for (int n = 0, got; n < body.length; n += got) {
                        if ((got = in.read(body, n, body.length - n)) < 0) {
                            throw new IOException("closed");
                        }
                    }
                    if (tracer != null) {
                        tracer.trace(false, head + new String(body, "UTF-8"));
                    }
                    m = pCSeq.matcher(head);
                    // A message without CSeq is stored or answered as CSeq 0.
                    String seq = m.find() ? m.group(1) : "0";
                    // Messages starting with "RTSP/" are answers to our requests; anything else is
                    // a request from the server and gets a 200 OK with its CSeq.
                    if (head.startsWith("RTSP/")) {
                        synchronized (this) {
                            responses.put(Integer.valueOf(seq), new Object[] { head, body });
                            notifyAll();
                        }
                    } else {
                        write("RTSP/1.0 200 OK\r\nCSeq: " + seq + "\r\n\r\n", null);
                        // Only server requests with a body become events; an empty one is just
                        // acknowledged.
                        if (body.length > 0) {
                            synchronized (this) {
                                events.add(new MrcpReply(body));
                                notifyAll();
                            }
                        }
                    }
                }
            } catch (IOException ex) {
            }
            // Reached when the stream ends or fails; closed wakes rtsp and nextEvent so they fail
            // or return null instead of waiting for their deadline.
            synchronized (this) {
                closed = true;
                notifyAll();
            }
        }

        /**
         * Closing the socket also ends the reader thread, because its blocked read fails.
         */
        void close() {
            try {
                socket.close();
            } catch (IOException ex) {
            }
            if (rtp != null) {
                rtp.close();
            }
        }
    }
}
