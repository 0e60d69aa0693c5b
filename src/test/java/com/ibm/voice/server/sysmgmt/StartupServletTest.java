/*
 * Starts one server process for the whole class in its j2se runtime, with HTTP on 9080, simulated
 * DTMF and a JMX port that needs neither authentication nor SSL, and waits for its startup message
 * before any test runs. The tests reach the server through each of its interfaces: RTSP on 5554,
 * the rrs HTTP fetch servlet with file and http URIs, the admin MBean over JMX, a UDP log packet
 * to 9082, and admin commands run in separate JVMs against the same wvsroot. After all tests the
 * process is closed and its log folder must be empty.
 */
package com.ibm.voice.server.sysmgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.voice.server.JavaRun;
import com.ibm.voice.server.Rtsp;
import com.ibm.voice.server.ServerProcess;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The server started as README starts it: RTSP sessions, HTTP fetch, admin and the log receiver. */
public class StartupServletTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Shared by every test; it is set once in start and closed in stop.
     */
    static ServerProcess server;
    static final int JMX = 9083;

    @BeforeClass
    public static void start() throws Exception
    {
        server = new ServerProcess(tmp.newFolder("run"), "j2se", 9080, "-DsimDTMF=true",
            "-Dcom.sun.management.jmxremote.port=" + JMX, "-Dcom.sun.management.jmxremote.authenticate=false",
            "-Dcom.sun.management.jmxremote.ssl=false");
        // Startup fails the class, showing the server output, if the startup message has not
        // appeared within 30 seconds.
        assertTrue(server.output(), server.waitFor("CWVSY2003I", 30000));
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.close();
        // destroy() removes the dated log folder, which holds nothing
        File[] logs = new File(server.root, "wvsroot/log").listFiles();
        assertEquals(Arrays.toString(logs), 0, logs.length);
    }

    @Test
    public void startMadeTheLogFolder() throws Exception
    {
        File[] logs = new File(server.root, "wvsroot/log").listFiles();
        // While the server runs there must be exactly one entry, named as eight digits, an
        // underscore and three two-digit groups separated by dots.
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("\\d{8}_\\d\\d\\.\\d\\d\\.\\d\\d"));
    }

    @Test
    public void rtspSessions() throws Exception
    {
        try (Rtsp rtsp = new Rtsp(5554)) {
            rtspSessions(rtsp);
        } catch (Exception e) {
            // Any failure is rethrown as an AssertionError whose message is the server output,
            // with the original exception kept as the cause.
            throw new AssertionError(server.output(), e);
        }
    }

    private void rtspSessions(Rtsp rtsp) throws Exception
    {
        {
            String r = rtsp.request("DESCRIBE", "recognizer", "Accept: application/sdp\r\n", null);
            // DESCRIBE must return an SDP body that has an audio media line.
            assertTrue(r, r.startsWith("RTSP/1.0 200") && r.contains("m=audio"));
            r = rtsp.request("SETUP", "recognizer", "Transport: RTP/AVP;unicast;client_port=40000-40001\r\n", null);
            // The client must have picked up a session from the SETUP reply.
            assertTrue(r, r.startsWith("RTSP/1.0 200") && rtsp.session != null);
            // The echoed transport keeps the client ports and adds a numeric server_port and a
            // loopback destination; (?s) lets .* match across the header lines.
            assertTrue(r, r.matches("(?s).*transport: RTP/AVP;unicast;client_port=40000-40001;server_port=\\d+;destination=127.0.0.1.*"));
            // The synthesizer and speakverify are set up on the same connection with the same
            // client ports, and each SETUP must succeed.
            r = rtsp.request("SETUP", "synthesizer", "Transport: RTP/AVP;unicast;client_port=40000-40001\r\n", null);
            assertTrue(r, r.startsWith("RTSP/1.0 200"));
            r = rtsp.request("SETUP", "speakverify", "Transport: RTP/AVP;unicast;client_port=40000-40001\r\n", null);
            assertTrue(r, r.startsWith("RTSP/1.0 200"));
            // Only the recognizer is torn down here; the other resources end when the connection
            // closes at the end of the try block.
            r = rtsp.request("TEARDOWN", "recognizer", null, null);
            assertTrue(r, r.startsWith("RTSP/1.0 200"));
        }
        // A second connection with its own ports keeps the closing behaviour below away from the
        // first session.
        try (Rtsp other = new Rtsp(5554)) {
            other.request("SETUP", "recognizer", "Transport: RTP/AVP;unicast;client_port=40002-40003\r\n", null);
            // a bad request ends the session: the server answers it and closes the connection
            String r = other.request("ANNOUNCE", "recognizer", "Content-Type: text/plain\r\n", "hi");
            // An ANNOUNCE with a text/plain body must get 415.
            assertTrue(r, r.startsWith("RTSP/1.0 415"));
        }
    }

    /**
     * Opens a fresh socket to 5554, writes the request as given and returns what a single read
     * delivers, up to 4096 bytes. If the server closes without sending anything, read returns -1
     * and Math.max turns that into an empty string.
     */
    private static String raw(String request) throws Exception
    {
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", 5554)) {
            s.getOutputStream().write(request.getBytes("UTF-8"));
            byte[] b = new byte[4096];
            int n = s.getInputStream().read(b);
            return new String(b, 0, Math.max(n, 0), "UTF-8");
        }
    }

    @Test
    public void rtspErrors() throws Exception
    {
        String url = "rtsp://127.0.0.1:5554/media/";
        // Each malformed request gets its own status: version RTSP/2.0 gives 505, the unknown
        // method FOO gives 405, the unknown resource "nothing" gives 400, and TEARDOWN with an
        // unknown session gives 454.
        assertTrue(raw("DESCRIBE " + url + "recognizer RTSP/2.0\r\nCSeq: 1\r\n\r\n").startsWith("RTSP/1.0 505"));
        assertTrue(raw("FOO " + url + "recognizer RTSP/1.0\r\nCSeq: 1\r\n\r\n").startsWith("RTSP/1.0 405"));
        assertTrue(raw("DESCRIBE " + url + "nothing RTSP/1.0\r\nCSeq: 1\r\n\r\n").startsWith("RTSP/1.0 400"));
        assertTrue(raw("TEARDOWN " + url + "recognizer RTSP/1.0\r\nCSeq: 1\r\nSession: none\r\n\r\n").startsWith("RTSP/1.0 454"));
    }

    /**
     * Returns the status code, the body and the Expires header. The body is read from the error
     * stream when the status is 400 or more, and the null check covers a connection that has no
     * stream. A missing Expires header becomes the string "null".
     */
    private static String[] get(String query) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9080/rrs?" + query).openConnection();
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int ch; in != null && (ch = in.read()) >= 0;)
            b.write(ch);
        return new String[] { String.valueOf(code), b.toString("UTF-8"), String.valueOf(c.getHeaderField("Expires")) };
    }

    @Test
    public void httpFetch() throws Exception
    {
        File f = tmp.newFile("hello.txt");
        Files.write(f.toPath(), "hello file".getBytes("UTF-8"));
        // The file URI is URL-encoded so that its colon and slashes survive as one query value.
        String[] r = get("uri=" + URLEncoder.encode(f.toURI().toString(), "UTF-8") + "&accept=text/plain");
        assertEquals("200", r[0]);
        assertEquals("hello file", r[1]);
        // audio is read past its header, here longer than the header buffer (a LIST chunk before the data)
        ByteBuffer wav = ByteBuffer.allocate(180).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The sizes add up to 180: a 12-byte RIFF header, the fmt chunk (8 + 16), the LIST chunk
        // (8 + 120) and the data chunk (8 + 8). The RIFF size of 172 is 180 minus the first 8
        // bytes. The fmt fields are format tag 7, one channel, 8000 Hz, 8000 bytes per second,
        // block align 1 and 8 bits.
        wav.put("RIFF".getBytes("US-ASCII")).putInt(172).put("WAVEfmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 7)
            .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
            .put("LIST".getBytes("US-ASCII")).putInt(120).put(new byte[120]).put("data".getBytes("US-ASCII")).putInt(8)
            .put("abcdefgh".getBytes("US-ASCII"));
        File w = tmp.newFile("tagged.wav");
        Files.write(w.toPath(), wav.array());
        r = get("uri=" + URLEncoder.encode(w.toURI().toString(), "UTF-8") + "&accept=audio/x-wav&sessionId=s1");
        // The body is the failure message, and the answer must be exactly the 8 data bytes.
        assertEquals(r[1], "200", r[0]);
        assertEquals("abcdefgh", r[1]);

        // A local HTTP server on a free port counts its hits and serves text with max-age=3600, so
        // the servlet can answer a repeat fetch from its cache.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-element array lets the handler lambda change the count.
        final int[] hits = { 0 };
        web.createContext("/doc", x -> {
            hits[0]++;
            byte[] b = "served over http".getBytes("UTF-8");
            x.getResponseHeaders().add("Content-Type", "text/plain");
            x.getResponseHeaders().add("Cache-Control", "max-age=3600");
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        web.start();
        try {
            String q = "uri=" + URLEncoder.encode("http://127.0.0.1:" + web.getAddress().getPort() + "/doc", "UTF-8") + "&accept=text/plain";
            r = get(q);
            assertEquals("200", r[0]);
            assertEquals("served over http", r[1]);
            assertEquals("served over http", get(q)[1]);
            // Two fetches of the same URI must have reached the handler only once.
            assertEquals("the second fetch comes from the cache", 1, hits[0]);
        } finally {
            // The server is stopped in finally, with no delay, so it shuts down even when an
            // assertion fails.
            web.stop(0);
        }
        // A query without a uri is refused with 400, and so is one that carries requestId without
        // sessionId.
        assertEquals("400", get("accept=text/plain")[0]);
        assertEquals("400", get("uri=" + URLEncoder.encode(f.toURI().toString(), "UTF-8") + "&accept=text/plain&requestId=first")[0]);
    }

    @Test
    public void adminControlMBean() throws Exception
    {
        // Connects over RMI to the JMX port that start passed to the server.
        MBeanServerConnection mbs = JMXConnectorFactory.connect(
            new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + JMX + "/jmxrmi")).getMBeanServerConnection();
        ObjectName name = new ObjectName("WebSphere:type=WVSAdminControl,name=WVSAdminControl,mbeanIdentifier=WVSAdminControlId");
        assertEquals("started", mbs.invoke(name, "getStatus", null, null));
        Properties stats = (Properties) mbs.invoke(name, "getStats", null, null);
        assertEquals("started", stats.get("all.status"));
        // The explicit "int" signature makes JMX match the operation that takes a primitive int.
        // The returned Properties must have sdp, mc and rtsp keys.
        Properties data = (Properties) mbs.invoke(name, "getData", new Object[] { 3 }, new String[] { "int" });
        assertTrue(data.toString(), data.containsKey("sdp") && data.containsKey("mc") && data.containsKey("rtsp"));
    }

    @Test
    public void engineLogPacketIsLogged() throws Exception
    {
        byte[] comp = "GramComp".getBytes("UTF-8"), msg = "hello from the engine".getBytes("UTF-8");
        ByteBuffer bb = ByteBuffer.allocate(128);
        // The leading big-endian int is the size of the whole record, itself included: seven
        // 4-byte ints plus the 8-byte component name and the 21-byte message make 57. The datagram
        // still sends all 128 bytes of the buffer, and the rest of them are zero.
        bb.putInt(4 + 4 + 4 + 4 + comp.length + 4 + 4 + msg.length + 4);
        bb.putInt(0).putInt(4000).putInt(comp.length).put(comp).putInt(0).putInt(msg.length).put(msg).putInt(0);
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(bb.array(), bb.capacity(), InetAddress.getLoopbackAddress(), 9082));
        }
        // The message text must show up in the server output within 10 seconds.
        assertTrue(server.output(), server.waitFor("hello from the engine", 10000));
    }

    @Test
    public void adminConfigAndAppThroughTheCustomServices() throws Exception
    {
        // Each admin command runs in its own JVM with WVS_ROOT set to the running server's wvsroot
        // and prints either RESULT with a value or FAILED with a message code.
        File root = new File(server.root, "wvsroot");
        String wvs = "-DWVS_ROOT=" + root;
        String key = "com.ibm.voice.server.rtspbridge.port";
        JavaRun r = JavaRun.run(null, null, Arrays.asList(wvs), "standin.AdminServices", "WVSAdminConfig", "get", key);
        assertTrue(r.out, r.out.contains("RESULT 5554"));
        r = JavaRun.run(null, null, Arrays.asList(wvs), "standin.AdminServices", "WVSAdminConfig", "getList", "com.ibm.voice.server.rtspbridge.");
        assertTrue(r.out, r.out.contains(key + "=5554"));
        r = JavaRun.run(null, null, Arrays.asList(wvs), "standin.AdminServices", "WVSAdminConfig", "put", key, "5555");
        // A put without the administrator role must be refused.
        assertTrue(r.out, r.out.contains("FAILED ADMN0022E"));
        String admin = "-Dwvs.admin.roles=administrator";
        // With the role the put succeeds, but without the trailing "true" argument cwv.properties
        // on disk is left unchanged.
        r = JavaRun.run(null, null, Arrays.asList(wvs, admin), "standin.AdminServices", "WVSAdminConfig", "put", key, "5555");
        assertTrue(r.out, r.out.contains("RESULT null"));
        File props = new File(root, "config/cwv.properties");
        assertTrue(!new String(Files.readAllBytes(props.toPath()), "UTF-8").contains("5555"));
        // With "true" the value is written to cwv.properties, and a later get from a new JVM
        // without the role reads 5555.
        r = JavaRun.run(null, null, Arrays.asList(wvs, admin), "standin.AdminServices", "WVSAdminConfig", "put", key, "5555", "true");
        assertTrue(r.out, r.out.contains("RESULT null"));
        assertTrue(new String(Files.readAllBytes(props.toPath()), "UTF-8").contains(key + "=5555"));
        r = JavaRun.run(null, null, Arrays.asList(wvs), "standin.AdminServices", "WVSAdminConfig", "get", key);
        assertTrue(r.out, r.out.contains("RESULT 5555"));
        r = JavaRun.run(null, null, Arrays.asList(wvs, admin), "standin.AdminServices", "WVSAdminConfig", "put", "com.ibm.voice.server.rr.caching", "false", "true");
        assertTrue(r.out, r.out.contains("RESULT null"));
        assertTrue(new String(Files.readAllBytes(props.toPath()), "UTF-8").contains("com.ibm.voice.server.rr.caching=false"));
        // A key that is not in the configuration is refused even for an administrator.
        r = JavaRun.run(null, null, Arrays.asList(wvs, admin), "standin.AdminServices", "WVSAdminConfig", "put", "no.such.key", "1");
        assertTrue(r.out, r.out.contains("FAILED CWVSY3001E"));
        File zip = new File(root, "backup.zip");
        // The backup must produce a non-empty zip, and restoring from that same zip must succeed.
        r = JavaRun.run(null, null, Arrays.asList(wvs, admin), "standin.AdminServices", "WVSAdminConfig", "backup", zip.getPath());
        assertTrue(r.out, r.out.contains("RESULT null") && zip.length() > 0);
        r = JavaRun.run(null, null, Arrays.asList(wvs, admin), "standin.AdminServices", "WVSAdminConfig", "restore", zip.getPath());
        assertTrue(r.out, r.out.contains("RESULT null"));
        // The app queries run without the administrator role.
        r = JavaRun.run(null, null, Arrays.asList(wvs), "standin.AdminServices", "WVSAdminApp", "getASRLanguages");
        assertTrue(r.out, r.out.contains("RESULT en_US"));
        r = JavaRun.run(null, null, Arrays.asList(wvs), "standin.AdminServices", "WVSAdminApp", "isTTSInstalled");
        assertTrue(r.out, r.out.contains("RESULT true"));
    }
}
