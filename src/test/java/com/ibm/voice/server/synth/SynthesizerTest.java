/*
 * Runs the server in its j2se runtime and exercises the synthesizer resource. Each test sets up an
 * RTSP session whose client RTP port is a loopback UDP socket, sends MRCP requests built by speak,
 * and measures the returned audio with rtp. The tests cover plain text, SSML and multipart bodies,
 * a queued SPEAK followed by STOP, refused bodies and methods, and SET-PARAMS/GET-PARAMS round
 * trips. J2eeModeTest reuses speak and rtp.
 */
package com.ibm.voice.server.synth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.voice.server.Rtsp;
import com.ibm.voice.server.ServerRule;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import org.junit.ClassRule;
import org.junit.Test;

/** Speech synthesis through the running server and the TTS stand-in, with a client listening for RTP. */
public class SynthesizerTest
{
    @ClassRule
    public static ServerRule server = new ServerRule("j2se", "-DsimDTMF=true");

    /**
     * Content-Length is the body's character count, which equals its byte count only for ASCII
     * bodies such as the ones used here.
     */
    static String speak(int rid, String type, String body)
    {
        return "SPEAK " + rid + " MRCP/1.0\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
    }

    /** RTP bytes that arrive until a second passes without any. */
    static int rtp(DatagramSocket udp) throws Exception
    {
        // Only payload bytes are summed: each datagram's length minus the 12-byte fixed RTP
        // header, so a 172-byte packet adds 160.
        int n = 0;
        byte[] b = new byte[2048];
        // The 1500 ms receive timeout is the normal way out of the loop, and the catch returns the
        // running total, so a stream that sends no packets gives 0.
        udp.setSoTimeout(1500);
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(b, b.length);
                udp.receive(p);
                n += p.getLength() - 12;
            }
        } catch (SocketTimeoutException e) {
            return n;
        }
    }

    /**
     * Opens an RTSP connection to port 5554 and sets up the synthesizer with the socket's port for
     * RTP and port+1 for RTCP, failing unless the reply is 200. The caller owns the returned
     * connection and must close it.
     */
    private Rtsp setup(DatagramSocket udp) throws Exception
    {
        Rtsp rtsp = new Rtsp(5554);
        int port = udp.getLocalPort();
        String r = rtsp.request("SETUP", "synthesizer", "Transport: RTP/AVP;unicast;client_port=" + port + "-" + (port + 1) + "\r\n", null);
        assertTrue(r, r.startsWith("RTSP/1.0 200"));
        return rtsp;
    }

    @Test
    public void speaksTextSsmlAndMultipart() throws Exception
    {
        // Try-with-resources closes the Rtsp connection first and the UDP socket after it.
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress()); Rtsp rtsp = setup(udp)) {
            String r = rtsp.mrcp("synthesizer", speak(1, "text/plain", "hello"));
            assertTrue(r, r.contains("MRCP/1.0 1 200 IN-PROGRESS"));
            // The audio size for "hello" is kept so that it can be compared with the longer SSML
            // sentence below.
            int shortAudio = rtp(udp);
            r = rtsp.event("SPEAK-COMPLETE");
            assertTrue(r, r.contains("SPEAK-COMPLETE 1 COMPLETE") && r.contains("completion-cause: 000 normal"));

            r = rtsp.mrcp("synthesizer", speak(2, "application/synthesis+ssml",
                "<?xml version=\"1.0\"?><speak version=\"1.0\" xml:lang=\"en-US\">hello to the whole wide world</speak>"));
            assertTrue(r, r.contains("MRCP/1.0 2 200 IN-PROGRESS"));
            int longAudio = rtp(udp);
            assertTrue(rtsp.event("SPEAK-COMPLETE 2").contains("000 normal"));
            // The longer sentence must produce strictly more audio bytes than "hello", and neither
            // count may be zero; the message shows both counts.
            assertTrue(shortAudio + " < " + longAudio, shortAudio > 0 && longAudio > shortAudio);

            // the body begins and ends with the boundary exactly as the content type gives it
            String part = "--b\r\nContent-Type: text/plain\r\nContent-Length: 3\r\n\r\none\r\n--b\r\nContent-Type: text/plain\r\nContent-Length: 3\r\n\r\ntwo\r\n--b";
            r = rtsp.mrcp("synthesizer", speak(3, "multipart/mixed; boundary=--b", part));
            assertTrue(r, r.contains("MRCP/1.0 3 200 IN-PROGRESS"));
            assertTrue(rtp(udp) > 0);
            assertTrue(rtsp.event("SPEAK-COMPLETE 3").contains("000 normal"));

            r = rtsp.request("TEARDOWN", "synthesizer", null, null);
            assertTrue(r, r.startsWith("RTSP/1.0 200"));
        }
    }

    @Test
    public void queuedSpeakAndStop() throws Exception
    {
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress()); Rtsp rtsp = setup(udp)) {
            // The first text is long enough to still be speaking when the second SPEAK arrives,
            // which is why request 2 must come back PENDING instead of IN-PROGRESS.
            String text = "a long sentence that takes a few seconds to say out loud";
            assertTrue(rtsp.mrcp("synthesizer", speak(1, "text/plain", text)).contains("200 IN-PROGRESS"));
            String r = rtsp.mrcp("synthesizer", speak(2, "text/plain", "next"));
            assertTrue(r, r.contains("MRCP/1.0 2 200 PENDING"));
            // STOP must answer COMPLETE and list request 1, the one in progress, in
            // active-request-id-list.
            r = rtsp.mrcp("synthesizer", "STOP 3 MRCP/1.0\r\n\r\n");
            assertTrue(r, r.contains("MRCP/1.0 3 200 COMPLETE") && r.contains("active-request-id-list: 1"));
            // BARGE-IN-OCCURRED after the stop must still be accepted with 200 COMPLETE.
            r = rtsp.mrcp("synthesizer", "BARGE-IN-OCCURRED 4 MRCP/1.0\r\n\r\n");
            assertTrue(r, r.contains("MRCP/1.0 4 200 COMPLETE"));
        }
    }

    @Test
    public void uriListPauseResumeAndThe22kHzCommand() throws Exception
    {
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress()); Rtsp rtsp = setup(udp)) {
            String r = rtsp.mrcp("synthesizer", speak(1, "text/uri-list", "http://127.0.0.1:9/nothing.ssml"));
            // a uri-list body is refused, PAUSE and RESUME are not supported
            assertTrue(r, r.contains("MRCP/1.0 1 409 COMPLETE"));
            r = rtsp.mrcp("synthesizer", "PAUSE 2 MRCP/1.0\r\n\r\n");
            assertTrue(r, r.contains("MRCP/1.0 2 401 COMPLETE"));
            r = rtsp.mrcp("synthesizer", "RESUME 3 MRCP/1.0\r\n\r\n");
            assertTrue(r, r.contains("MRCP/1.0 3 401 COMPLETE"));
        }
        // After the session is closed, the 22 kHz voice registry tool runs in its own JVM with the
        // server's temporary folder and the OS name "solaris". It must exit with 1 and print both
        // the bad-OS error and its usage text.
        com.ibm.voice.server.JavaRun run = com.ibm.voice.server.JavaRun.run(null, null, null,
            "com.ibm.voice.server.synth.ttsregistry.TTSRegistry22KHzVoiceInstallationFix", server.tmp.getRoot().getPath(), "solaris");
        assertTrue(run.out, run.exit == 1 && run.out.contains("Bad OS name in arg 2: solaris") && run.out.contains("Usage:"));
    }

    @Test
    public void setAndGetParams() throws Exception
    {
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress()); Rtsp rtsp = setup(udp)) {
            // Both parameters are set in one request and read back together, and the response
            // header names come back in lower case.
            String r = rtsp.mrcp("synthesizer", "SET-PARAMS 1 MRCP/1.0\r\nVoice-Gender: female\r\nProsody-Rate: fast\r\n\r\n");
            assertTrue(r, r.contains("MRCP/1.0 1 200 COMPLETE"));
            r = rtsp.mrcp("synthesizer", "GET-PARAMS 2 MRCP/1.0\r\nVoice-Gender:\r\nProsody-Rate:\r\n\r\n");
            assertTrue(r, r.contains("voice-gender: female") && r.contains("prosody-rate: fast"));
            r = rtsp.mrcp("synthesizer", "SET-PARAMS 4 MRCP/1.0\r\nCache-Control: max-age=30, max-stale=5\r\n\r\n");
            assertTrue(r, r.contains("MRCP/1.0 4 200 COMPLETE"));
            r = rtsp.mrcp("synthesizer", "GET-PARAMS 5 MRCP/1.0\r\nCache-Control:\r\n\r\n");
            // The Cache-Control value is returned with spaces around each "=" and ",", so the
            // assertion matches that exact spacing.
            assertTrue(r, r.contains("cache-control: max-age = 30 , max-stale = 5"));
            r = rtsp.mrcp("synthesizer", "SET-PARAMS 3 MRCP/1.0\r\nSpeaker-Profile: x\r\n\r\n");
            // Only the prefix "40" is checked, so any status from 400 to 409 counts as the refusal
            // of Speaker-Profile.
            assertTrue(r, r.contains("MRCP/1.0 3 40"));
        }
    }
}
