/*
 * Starts the server in its j2ee runtime with simulated DTMF and drives one synthesizer session
 * over RTSP and MRCP. The session is set up with a loopback UDP port for RTP, a plain-text SPEAK
 * must stream audio and complete normally, a SPEAK carrying a Speaker-Profile header must be
 * refused with 403, and then the session is torn down. The request builder and the RTP counter
 * come from SynthesizerTest.
 */
package com.ibm.voice.server.synth;

import static org.junit.Assert.assertTrue;

import com.ibm.voice.server.Rtsp;
import com.ibm.voice.server.ServerRule;
import java.net.DatagramSocket;
import java.net.InetAddress;
import org.junit.ClassRule;
import org.junit.Test;

/** The default j2ee runtime: every factory takes its EJB home from the naming environment. */
public class J2eeModeTest
{
    @ClassRule
    public static ServerRule server = new ServerRule("j2ee", "-DsimDTMF=true");

    @Test
    public void synthesisThroughTheEjbLayer() throws Exception
    {
        // Neither of these two message codes may appear in the startup output; the whole output is
        // the failure message, so the log is shown when one does.
        assertTrue(server.process.output(), !server.process.output().contains("CWVSB1000E") && !server.process.output().contains("CWVSY2006E"));
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress()); Rtsp rtsp = new Rtsp(5554)) {
            int port = udp.getLocalPort();
            String r = rtsp.request("SETUP", "synthesizer", "Transport: RTP/AVP;unicast;client_port=" + port + "-" + (port + 1) + "\r\n", null);
            assertTrue(r, r.startsWith("RTSP/1.0 200"));
            r = rtsp.mrcp("synthesizer", SynthesizerTest.speak(1, "text/plain", "hello there"));
            assertTrue(r, r.contains("MRCP/1.0 1 200 IN-PROGRESS"));
            assertTrue(SynthesizerTest.rtp(udp) > 0);
            assertTrue(rtsp.event("SPEAK-COMPLETE 1").contains("000 normal"));
            // the bean's SynthesizerError comes back through the wrapper to the caller
            r = rtsp.mrcp("synthesizer", "SPEAK 2 MRCP/1.0\r\nSpeaker-Profile: x\r\nContent-Type: text/plain\r\nContent-Length: 2\r\n\r\nhi");
            assertTrue(r, r.contains("MRCP/1.0 2 403"));
            r = rtsp.request("TEARDOWN", "synthesizer", null, null);
            assertTrue(r, r.startsWith("RTSP/1.0 200"));
        }
    }
}
