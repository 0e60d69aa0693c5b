/*
 * Talks to the recognizer resource of a server that ServerRule starts once, using RTSP on port
 * 5554 with hand-built MRCP requests. It checks responses, events, the server's log and the
 * grammar cache. define and recognize build the request text, and setup opens an RTSP session with
 * its own client port pair, so each test uses a different even port. The tests cover session and
 * inline grammars, grammars by file URI with the cache tool, a package in the other byte order,
 * the audit log, and STOP, timers and parameters.
 */
package com.ibm.voice.server.recognizer;

import static org.junit.Assert.assertTrue;

import com.ibm.voice.server.JavaRun;
import com.ibm.voice.server.Rtsp;
import com.ibm.voice.server.ServerRule;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.ClassRule;
import org.junit.Test;

/** Grammars and recognition through the running server and the ASR stand-in. */
public class RecognizerTest
{
    @ClassRule
    public static ServerRule server = new ServerRule("j2se", "-DsimDTMF=true");

    /**
     * The first item's tag sets city and state; other tests reuse this text with the words
     * replaced and the tag kept.
     */
    static final String CITIES = "<?xml version=\"1.0\"?><grammar version=\"1.0\" xml:lang=\"en-US\" root=\"main\" "
        + "tag-format=\"semantics/1.0\" xmlns=\"http://www.w3.org/2001/06/grammar\"><rule id=\"main\"><one-of>"
        + "<item>new york<tag>out.city=\"NY\"; out.state=\"New York\";</tag></item><item>boston</item></one-of></rule></grammar>";

    static String define(int rid, String id, String type, String grammar)
    {
        // Content-Length counts chars, which equals bytes only while the grammar stays ASCII.
        return "DEFINE-GRAMMAR " + rid + " MRCP/1.0\r\nContent-Type: " + type + "\r\nContent-Id: " + id
            + "\r\nContent-Length: " + grammar.length() + "\r\n\r\n" + grammar;
    }

    /**
     * type is placed just before a CRLF, so a caller can append further header lines inside it, as
     * the ABNF and audit cases do.
     */
    static String recognize(int rid, String type, String body)
    {
        return "RECOGNIZE " + rid + " MRCP/1.0\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
    }

    private static Rtsp setup(int port) throws Exception
    {
        Rtsp rtsp = new Rtsp(5554);
        // The client ports are port and port + 1, so for 40030 the header says
        // client_port=40030-40031.
        String r = rtsp.request("SETUP", "recognizer", "Transport: RTP/AVP;unicast;client_port=" + port + "-" + (port + 1) + "\r\n", null);
        assertTrue(r, r.startsWith("RTSP/1.0 200"));
        return rtsp;
    }

    @Test
    public void defineAndRecognize() throws Exception
    {
        try (Rtsp rtsp = setup(40030)) {
            String r = rtsp.mrcp("recognizer", define(1, "cities@test", "application/srgs+xml", CITIES));
            assertTrue(r, r.contains("MRCP/1.0 1 200 COMPLETE") && r.contains("000 success"));
            // session: refers to the grammar just stored under its Content-Id.
            r = rtsp.mrcp("recognizer", recognize(2, "text/uri-list", "session:cities@test"));
            assertTrue(r, r.contains("MRCP/1.0 2 200 IN-PROGRESS"));
            // START-OF-SPEECH comes as an IN-PROGRESS event on the same request id, before the
            // completion.
            assertTrue(rtsp.event("START-OF-SPEECH 2").contains("IN-PROGRESS"));
            r = rtsp.event("RECOGNITION-COMPLETE 2");
            // The tag's out.city and out.state come back as elements of the result.
            assertTrue(r, r.contains("000 success") && r.contains("new york") && r.matches("(?s).*<city[^>]*>\\s*NY\\s*</city>.*")
                          && r.matches("(?s).*<state[^>]*>\\s*New York\\s*</state>.*"));
            // GET-RESULT is answered as the recognizer does: not supported
            r = rtsp.mrcp("recognizer", "GET-RESULT 3 MRCP/1.0\r\n\r\n");
            assertTrue(r, r.contains("MRCP/1.0 3 401 COMPLETE"));

            // an inline grammar of another form gives another result
            String abnf = "#ABNF 1.0;\nlanguage en-US;\nroot $yes;\npublic $yes = (yes please | sure) {out=\"Y\"};\n";
            // Content-Id rides inside the type argument, and application/srgs carries the ABNF
            // text.
            r = rtsp.mrcp("recognizer", recognize(4, "application/srgs\r\nContent-Id: yes@test", abnf));
            assertTrue(r, r.contains("MRCP/1.0 4 200 IN-PROGRESS"));
            r = rtsp.event("RECOGNITION-COMPLETE 4");
            // The ABNF tag out="Y" makes the instance Y for the spoken "yes please".
            assertTrue(r, r.contains("yes please") && r.matches("(?s).*<instance>\\s*Y\\s*</instance>.*"));
        }
    }

    @Test
    public void grammarByUriFromTheCacheAndAnError() throws Exception
    {
        // The drinks grammar is CITIES with the words changed, so a match on coffee shows that
        // this file was used.
        File g = server.tmp.newFile("drinks.grxml");
        Files.write(g.toPath(), CITIES.replace("new york", "coffee").replace("boston", "tea").getBytes("UTF-8"));
        try (Rtsp rtsp = setup(40032)) {
            String ref = g.toURI().toString();
            String r = rtsp.mrcp("recognizer", recognize(1, "text/uri-list", ref));
            assertTrue(r, r.contains("200 IN-PROGRESS"));
            assertTrue(rtsp.event("RECOGNITION-COMPLETE 1").contains("coffee"));
            // The second recognize uses the same URI, and the cache tool below must then list the
            // file.
            r = rtsp.mrcp("recognizer", recognize(2, "text/uri-list", ref));
            assertTrue(rtsp.event("RECOGNITION-COMPLETE 2").contains("coffee"));

            r = rtsp.mrcp("recognizer", define(3, "bad@test", "application/srgs", "#ABNF 1.0;\nlanguage en-US;\npublic $a = (hi;\n"));
            assertTrue(r, r.contains("MRCP/1.0 3 407 COMPLETE") && r.contains("completion-cause: 005 gram-comp-failure")
                          && r.contains("line 3: ')' expected"));
            // the server's log line carries the message's text and the grammar it is about
            assertTrue(server.process.output(), server.process.waitFor("has a syntax or semantic error", 5000)
                       && server.process.output().contains("The grammar session:bad@test has a syntax or semantic error."));
        }
        // GrammarCacheInfo runs in its own JVM, with -f pointing at the server's cache folder.
        JavaRun info = JavaRun.run(null, null, null, "com.ibm.voice.server.gm.GrammarCacheInfo",
            "-f", new File(server.process.root, "wvsroot/cache/gm").getPath());
        assertTrue(info.out, info.out.contains("drinks.grxml"));
        // A -r value that matches no entry leaves drinks.grxml out of the listing.
        info = JavaRun.run(null, null, null, "com.ibm.voice.server.gm.GrammarCacheInfo",
            "-f", new File(server.process.root, "wvsroot/cache/gm").getPath(), "-r", "nothing-like-this");
        assertTrue(info.out, !info.out.contains("drinks.grxml"));
        // one entry, with no file beside it, named without its .gd extension
        File entry = new File(server.tmp.newFolder("entry"), "drinks");
        // Copies the first .gd file found under the cache into the new folder as drinks.gd.
        Files.copy(Files.walk(new File(server.process.root, "wvsroot/cache/gm").toPath())
            .filter(path -> path.toString().endsWith(".gd")).findFirst().get(), new File(entry.getPath() + ".gd").toPath());
        info = JavaRun.run(null, null, null, "com.ibm.voice.server.gm.GrammarCacheInfo", "-f", entry.getPath());
        assertTrue(info.out, info.out.contains("Source URI"));
    }

    @Test
    public void precompiledPackageInTheOtherByteOrder() throws Exception
    {
        File src = server.tmp.newFile("pets.grxml");
        Files.write(src.toPath(), CITIES.replace("new york", "cat").replace("boston", "dog").getBytes("UTF-8"));
        File pkg = new File(server.tmp.getRoot(), "pets.pkg");
        // The system property picks the compiler class that JGCompile uses, and -out names the
        // package file.
        JavaRun.run(null, null, Arrays.asList("-Dcom.ibm.speech.grammar.Compiler=com.ibm.speech.grammar.PackageBuilderStandIn"),
                    "JGCompile", "-out", pkg.getPath(), src.getPath());
        // Picks the order the JVM does not use natively, so the copy is in the other byte order.
        java.nio.ByteOrder other = java.nio.ByteOrder.nativeOrder() == java.nio.ByteOrder.BIG_ENDIAN
            ? java.nio.ByteOrder.LITTLE_ENDIAN : java.nio.ByteOrder.BIG_ENDIAN;
        File swapped = new File(server.tmp.getRoot(), "pets-other.pkg");
        // makeStream reads the package and yields it rewritten in that order, and Files.copy
        // writes the result to pets-other.pkg.
        Files.copy(com.ibm.speech.pkg.PkgSwapStreamFactory.makeStream(new java.io.FileInputStream(pkg), other), swapped.toPath());
        try (Rtsp rtsp = setup(40036)) {
            String r = rtsp.mrcp("recognizer", recognize(1, "text/uri-list", swapped.toURI().toString()));
            assertTrue(r, r.contains("200 IN-PROGRESS"));
            r = rtsp.event("RECOGNITION-COMPLETE 1");
            // The swapped package must load and match cat, with the tag's city NY kept.
            assertTrue(r, r.contains("000 success") && r.contains("cat") && r.matches("(?s).*<city[^>]*>\\s*NY\\s*</city>.*"));
        }
    }

    @Test
    public void auditLogRecordsTheTurn() throws Exception
    {
        try (Rtsp rtsp = setup(40038)) {
            rtsp.mrcp("recognizer", define(1, "audit@test", "application/srgs+xml", CITIES));
            // The vendor parameter asks for FINEST logging on this request, and the audit line is
            // checked below.
            String r = rtsp.mrcp("recognizer", recognize(2, "text/uri-list\r\nVendor-Specific-Parameters: logging-level=\"FINEST\"",
                                                         "session:audit@test"));
            assertTrue(r, r.contains("200 IN-PROGRESS"));
            rtsp.event("RECOGNITION-COMPLETE 2");
            // The audit line starts with CWVAU0002I,reco, and holds the result with ^ around it.
            assertTrue(server.process.output(), server.process.waitFor("CWVAU0002I,reco,", 5000) && server.process.output().contains("^new york^"));
        }
    }

    @Test
    public void stopTimersAndParams() throws Exception
    {
        try (Rtsp rtsp = setup(40034)) {
            rtsp.mrcp("recognizer", define(1, "c@test", "application/srgs+xml", CITIES));
            String r = rtsp.mrcp("recognizer", recognize(2, "text/uri-list", "session:c@test"));
            assertTrue(r, r.contains("200 IN-PROGRESS"));
            // STOP ends the recognition in progress and lists its id, 2.
            r = rtsp.mrcp("recognizer", "STOP 3 MRCP/1.0\r\n\r\n");
            assertTrue(r, r.contains("MRCP/1.0 3 200 COMPLETE") && r.contains("active-request-id-list: 2"));
            r = rtsp.mrcp("recognizer", "RECOGNITION-START-TIMERS 4 MRCP/1.0\r\n\r\n");
            // Only the id is checked, so any status code passes.
            assertTrue(r, r.contains("MRCP/1.0 4 "));
            r = rtsp.mrcp("recognizer", "SET-PARAMS 5 MRCP/1.0\r\nConfidence-Threshold: 70\r\n\r\n");
            assertTrue(r, r.contains("MRCP/1.0 5 200 COMPLETE"));
            r = rtsp.mrcp("recognizer", "GET-PARAMS 6 MRCP/1.0\r\nConfidence-Threshold:\r\n\r\n");
            assertTrue(r, r.contains("confidence-threshold: 70"));
            // 170 must be refused with a status starting with 4, which is what "7 4" matches.
            r = rtsp.mrcp("recognizer", "SET-PARAMS 7 MRCP/1.0\r\nConfidence-Threshold: 170\r\n\r\n");
            assertTrue(r, r.contains("MRCP/1.0 7 4"));
        }
    }
}
