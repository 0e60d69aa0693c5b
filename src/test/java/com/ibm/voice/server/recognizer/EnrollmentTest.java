/*
 * Drives phrase enrollment with raw MRCP recognizer requests over one RTSP session on port 5554,
 * writing a personal grammar file in the server's temp folder. request numbers each request from
 * the shared rid counter. repeat sends an enrollment RECOGNIZE and waits for its
 * RECOGNITION-COMPLETE, so each turn follows a START-PHRASE-ENROLLMENT. The test covers the start
 * checks, a complete enrollment, rollback and abort, modify and delete, and finally recognition
 * with the resulting grammar.
 */
package com.ibm.voice.server.recognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.voice.server.Rtsp;
import com.ibm.voice.server.ServerRule;
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.ClassRule;
import org.junit.Test;

/** Phrase enrollment into a personal grammar through the running server and the ASR stand-in. */
public class EnrollmentTest
{
    @ClassRule
    public static ServerRule server = new ServerRule("j2se");

    /**
     * Holds the last request id used; request and the define and recognize calls below
     * pre-increment it, so ids stay unique in the session and repeat can name its own.
     */
    static int rid = 0;

    static String request(Rtsp rtsp, String method, String headers) throws Exception
    {
        // Each header line must end in CRLF; the CRLF added here makes the empty line that ends
        // the message.
        return rtsp.mrcp("recognizer", method + " " + (++rid) + " MRCP/1.0\r\n" + headers + "\r\n");
    }

    /** An enrollment turn: its RECOGNITION-COMPLETE. */
    static String repeat(Rtsp rtsp) throws Exception
    {
        String r = request(rtsp, "RECOGNIZE", "Enroll-Utterance: true\r\n");
        assertTrue(r, r.contains("200 IN-PROGRESS"));
        // rid still holds the RECOGNIZE's id, so the event waited for is this turn's.
        return rtsp.event("RECOGNITION-COMPLETE " + rid);
    }

    static String read(File f) throws Exception
    {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void phraseEnrollment() throws Exception
    {
        File pg = new File(server.tmp.getRoot(), "personal.grxml");
        // The test never creates pg; the grammar text read later is what the server wrote to that
        // URI.
        String uri = "Personal-Grammar-URI: " + pg.toURI() + "\r\n";
        try (Rtsp rtsp = new Rtsp(5554)) {
            // SETUP opens the recognizer resource, with 40070-40071 as the client's RTP port pair.
            rtsp.request("SETUP", "recognizer", "Transport: RTP/AVP;unicast;client_port=40070-40071\r\n", null);
            // a start needs both the personal grammar and the phrase
            assertTrue(request(rtsp, "START-PHRASE-ENROLLMENT", "Phrase-Id: mom\r\n").contains(" 406 COMPLETE"));
            assertTrue(request(rtsp, "START-PHRASE-ENROLLMENT", uri).contains(" 406 COMPLETE"));

            // a new personal grammar: two consistent repetitions complete the phrase
            String r = request(rtsp, "START-PHRASE-ENROLLMENT", uri + "Phrase-Id: mom\r\nPhrase-NL: 'call mom'\r\n"
                + "Num-Min-Consistent-Pronunciations: 2\r\n");
            assertTrue(r, r.contains(" 200 COMPLETE"));
            r = repeat(rtsp);
            assertTrue(r, r.contains("000 success") && r.matches("(?s).*<num-repetitions-still-needed> 1 <.*"));
            r = repeat(rtsp);
            assertTrue(r, r.matches("(?s).*<num-repetitions-still-needed> 0 <.*<consistency-status> CONSISTENT <.*"));
            assertTrue(request(rtsp, "END-PHRASE-ENROLLMENT", "").contains(" 200 COMPLETE"));
            String text = read(pg);
            // The written grammar holds the phrase id as a spelling with its phonemes, plus an
            // item whose tag sets the Phrase-NL text.
            assertTrue(text, text.contains("spelling=mom;phoneme=") && text.matches("(?s).*<item>\\s*mom\\s*<tag>\\s*\\$='call mom'.*"));
            // the checksum meta holds the document's length in bytes
            Matcher m = Pattern.compile("name=\"chksum\" content=\"(\\d+)\"").matcher(text);
            assertTrue(text, m.find());
            StringBuffer digits = new StringBuffer();
            // The length sits in every other digit, starting at index 1: for content "91827",
            // indices 1 and 3 give "12".
            for (int i = 1; i < m.group(1).length(); i += 2)
                digits.append(m.group(1).charAt(i));
            assertEquals(pg.length(), Long.parseLong(digits.toString()));

            // a rollback undoes the repetition, so the end is refused until it is aborted
            request(rtsp, "START-PHRASE-ENROLLMENT", uri + "Phrase-Id: dad\r\nNum-Min-Consistent-Pronunciations: 1\r\n");
            assertTrue(repeat(rtsp).contains("<num-repetitions-still-needed> 0 <"));
            assertTrue(request(rtsp, "ENROLLMENT-ROLLBACK", "").contains(" 200 COMPLETE"));
            assertTrue(request(rtsp, "END-PHRASE-ENROLLMENT", "").contains(" 402 COMPLETE"));
            assertTrue(request(rtsp, "END-PHRASE-ENROLLMENT", "Abort-Phrase-Enrollment: true\r\n").contains(" 200 COMPLETE"));
            // An aborted enrollment writes nothing for dad to the file.
            assertTrue(!read(pg).contains("dad"));
            request(rtsp, "START-PHRASE-ENROLLMENT", uri + "Phrase-Id: dad\r\nNum-Min-Consistent-Pronunciations: 1\r\n");
            repeat(rtsp);
            assertTrue(request(rtsp, "END-PHRASE-ENROLLMENT", "").contains(" 200 COMPLETE"));
            assertTrue(read(pg).contains("spelling=dad"));
            // the rollback of an inconsistent repetition leaves the counts as they were before it
            request(rtsp, "START-PHRASE-ENROLLMENT", uri + "Phrase-Id: dad\r\nNum-Min-Consistent-Pronunciations: 1\r\n");
            // Both repetitions must show zero good repetitions and one still needed, because the
            // rollback of the inconsistent one left the counts unchanged.
            String counts = "(?s).*<num-good-repetitions> 0 <.*<num-repetitions-still-needed> 1 <.*";
            r = repeat(rtsp);
            assertTrue(r, r.matches(counts + "INCONSISTENT.*"));
            assertTrue(request(rtsp, "ENROLLMENT-ROLLBACK", "").contains(" 200 COMPLETE"));
            r = repeat(rtsp);
            assertTrue(r, r.matches(counts));
            request(rtsp, "END-PHRASE-ENROLLMENT", "Abort-Phrase-Enrollment: true\r\n");

            // modify and delete change the grammar
            r = request(rtsp, "MODIFY-PHRASE", uri + "Phrase-Id: mom\r\nNew-Phrase-Id: mother\r\nPhrase-NL: 'call mother'\r\n");
            assertTrue(r, r.contains(" 200 COMPLETE"));
            assertTrue(request(rtsp, "DELETE-PHRASE", uri + "Phrase-Id: dad\r\n").contains(" 200 COMPLETE"));
            text = read(pg);
            assertTrue(text, text.contains("$='call mother'") && !text.contains("mom") && !text.contains("dad"));

            // the personal grammar is defined and recognized like any other
            String list = pg.toURI() + "\r\n";
            r = rtsp.mrcp("recognizer", RecognizerTest.define(++rid, "pg@test", "text/uri-list", list));
            assertTrue(r, r.contains("000 success"));
            // The IN-PROGRESS reply is not checked, only the completion event that follows it.
            r = rtsp.mrcp("recognizer", RecognizerTest.recognize(++rid, "text/uri-list", "session:pg@test"));
            r = rtsp.event("RECOGNITION-COMPLETE " + rid);
            // The instance carries the Phrase-NL text, and the input carries the phrase id.
            assertTrue(r, r.matches("(?s).*<instance>\\s*call mother\\s*</instance>.*<input[^>]*>\\s*mother\\s*</input>.*"));
        }
    }
}
