package com.ibm.voice.server.synth;

import static org.junit.Assert.assertTrue;

import com.ibm.voice.server.Rtsp;
import com.ibm.voice.server.ServerProcess;
import java.net.DatagramSocket;
import java.net.InetAddress;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The default j2ee runtime: every factory takes its EJB home from the naming environment. */
public class J2eeModeTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static ServerProcess server;

    @BeforeClass
    public static void start() throws Exception
    {
        server = new ServerProcess(tmp.newFolder("run"), "j2ee", 9080, "-DsimDTMF=true");
        assertTrue(server.output(), server.waitFor("CWVSY2003I", 30000));
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.close();
    }

    @Test
    public void synthesisThroughTheEjbLayer() throws Exception
    {
        assertTrue(server.output(), !server.output().contains("CWVSB1000E") && !server.output().contains("CWVSY2006E"));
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
