/*
 * Drives the speakverify resource of a running server over RTSP, sending MRCP requests through m
 * and reading their responses and the asynchronous events that follow. Each test opens its own
 * connection through setup, and SETUP must answer 200 before any MRCP request goes out.
 * trainThenVerify walks one voiceprint through its life: absent, trained from one buffered
 * utterance, present after its session ends, verified as accepted, then deleted. Its steps only
 * pass in this order, because each depends on the voiceprint state left by the one before. The
 * other tests cover an unknown voiceprint and requests refused for a missing header or a wrong
 * sequence. Checks are substring matches, so the request id inside each status line and the header
 * spelling must match exactly.
 */
package com.ibm.voice.server.verifier;

import static org.junit.Assert.assertTrue;

import com.ibm.voice.server.Rtsp;
import com.ibm.voice.server.ServerRule;
import org.junit.ClassRule;
import org.junit.Test;

/** Speaker verification through the running server and the verification adapter stand-in. */
public class VerifierTest
{
    /**
     * One server serves every test in the class; trainThenVerify deletes ann at its end, and
     * unknownVoiceprintIsRejected needs nobody never to be trained.
     */
    @ClassRule
    public static ServerRule server = new ServerRule("j2se", "-DsimDTMF=true");

    /**
     * Ends with the identifier header's name, so callers append the identifier and its CRLF; VP +
     * "ann\r\n" claims voiceprint ann in repository file:/tmp/voiceprints.
     */
    static final String VP = "Repository-URI: file:/tmp/voiceprints\r\nVoiceprint-Identifier: ";

    /**
     * Each request already ends its last header line with CRLF, so the extra CRLF added here
     * closes the header block.
     */
    private static String m(Rtsp rtsp, String request) throws Exception
    {
        return rtsp.mrcp("speakverify", request + "\r\n");
    }

    /**
     * Asks for a client RTP port pair; the caller owns the returned connection and closes it, as
     * each test does with try-with-resources.
     */
    private static Rtsp setup() throws Exception
    {
        Rtsp rtsp = new Rtsp(5554);
        String r = rtsp.request("SETUP", "speakverify", "Transport: RTP/AVP;unicast;client_port=40020-40021\r\n", null);
        assertTrue(r, r.startsWith("RTSP/1.0 200"));
        return rtsp;
    }

    @Test
    public void trainThenVerify() throws Exception
    {
        try (Rtsp rtsp = setup()) {
            // Starting with no voiceprint for ann means the true answer to request 7 can only come
            // from this test's training.
            assertTrue(m(rtsp, "QUERY-VOICEPRINT 1 MRCP/1.0\r\n" + VP + "ann\r\n").contains("voiceprint-exists: false"));
            assertTrue(m(rtsp, "START-SESSION 2 MRCP/1.0\r\n" + VP + "ann\r\nVerification-Mode: train\r\n").contains("2 200 COMPLETE"));
            // Ver-Buffer-Utterance true keeps the utterance in the buffer; the rollback at request
            // 4 takes it out again, which is why VERIFY-FROM-BUFFER at 5 ends in 005 buffer-empty.
            String r = m(rtsp, "VERIFY 3 MRCP/1.0\r\nInput-Waveform-URI: file:/tmp/ann.wav\r\nVer-Buffer-Utterance: true\r\n");
            // VERIFY answers IN-PROGRESS at once; the decision arrives later in a
            // VERIFICATION-COMPLETE event carrying the same request id.
            assertTrue(r, r.contains("3 200 IN-PROGRESS"));
            r = rtsp.event("VERIFICATION-COMPLETE 3");
            assertTrue(r, r.contains("completion-cause: 000 success") && r.contains("<decision>trained</decision>"));
            r = m(rtsp, "VERIFY-ROLLBACK 4 MRCP/1.0\r\n");
            assertTrue(r, r.contains("4 200 COMPLETE"));
            r = m(rtsp, "VERIFY-FROM-BUFFER 5 MRCP/1.0\r\n");
            assertTrue(r, r.contains("5 200 IN-PROGRESS"));
            assertTrue(rtsp.event("VERIFICATION-COMPLETE 5").contains("005 buffer-empty"));
            // Ending the train session keeps the voiceprint, as the query at request 7 shows.
            assertTrue(m(rtsp, "END-SESSION 6 MRCP/1.0\r\n").contains("6 200 COMPLETE"));
            assertTrue(m(rtsp, "QUERY-VOICEPRINT 7 MRCP/1.0\r\n" + VP + "ann\r\n").contains("voiceprint-exists: true"));

            assertTrue(m(rtsp, "START-SESSION 8 MRCP/1.0\r\n" + VP + "ann\r\nVerification-Mode: verify\r\n").contains("8 200 COMPLETE"));
            assertTrue(m(rtsp, "START-INPUT-TIMERS 9 MRCP/1.0\r\n").contains("9 200 COMPLETE"));
            // The immediate response is not checked here; only the completion event's cause and
            // decision are.
            m(rtsp, "VERIFY 10 MRCP/1.0\r\nInput-Waveform-URI: file:/tmp/ann2.wav\r\nVer-Buffer-Utterance: true\r\n");
            r = rtsp.event("VERIFICATION-COMPLETE 10");
            assertTrue(r, r.contains("000 success") && r.contains("<decision>accepted</decision>"));
            // Reads the last result again without new audio, so it must still carry the accepted
            // decision from request 10.
            r = m(rtsp, "GET-INTERMEDIATE-RESULT 11 MRCP/1.0\r\n");
            assertTrue(r, r.contains("11 200 COMPLETE") && r.contains("<decision>accepted</decision>"));
            assertTrue(m(rtsp, "CLEAR-BUFFER 12 MRCP/1.0\r\n").contains("12 200 COMPLETE"));
            assertTrue(m(rtsp, "STOP 13 MRCP/1.0\r\n").contains("13 200 COMPLETE"));
            assertTrue(m(rtsp, "END-SESSION 14 MRCP/1.0\r\n").contains("14 200 COMPLETE"));
            // Deleting ann returns it to absent, so a later run starts from the same state as this
            // one.
            assertTrue(m(rtsp, "DELETE-VOICEPRINT 15 MRCP/1.0\r\n" + VP + "ann\r\n").contains("15 200 COMPLETE"));
            assertTrue(m(rtsp, "QUERY-VOICEPRINT 16 MRCP/1.0\r\n" + VP + "ann\r\n").contains("voiceprint-exists: false"));
        }
    }

    @Test
    public void unknownVoiceprintIsRejected() throws Exception
    {
        try (Rtsp rtsp = setup()) {
            // The session opens for a voiceprint that was never trained, so the verify completes
            // with cause 010 instead of a decision.
            m(rtsp, "START-SESSION 1 MRCP/1.0\r\n" + VP + "nobody\r\nVerification-Mode: verify\r\n");
            m(rtsp, "VERIFY 2 MRCP/1.0\r\nInput-Waveform-URI: file:/tmp/x.wav\r\n");
            assertTrue(rtsp.event("VERIFICATION-COMPLETE 2").contains("010 voiceprint-id-not-exist"));
            m(rtsp, "END-SESSION 3 MRCP/1.0\r\n");
        }
    }

    @Test
    public void badRequests() throws Exception
    {
        try (Rtsp rtsp = setup()) {
            // Without START-SESSION the VERIFY is not refused with an error status: it gets 200
            // and a completion cause of 006 out-of-sequence.
            String r = m(rtsp, "VERIFY 1 MRCP/1.0\r\nInput-Waveform-URI: file:/tmp/x.wav\r\n");
            assertTrue("no session: " + r, r.contains("MRCP/1.0 1 200") && r.contains("completion-cause: 006 out-of-sequence"));
            // Repository-URI alone is not enough: the 406 response must name the missing
            // voiceprint-identifier header.
            r = m(rtsp, "QUERY-VOICEPRINT 2 MRCP/1.0\r\nRepository-URI: file:/tmp/voiceprints\r\n");
            assertTrue(r, r.contains("MRCP/1.0 2 406") && r.contains("voiceprint-identifier"));
            // START-SESSION is refused the same way when the identifier header is left out.
            r = m(rtsp, "START-SESSION 3 MRCP/1.0\r\nRepository-URI: file:/tmp/voiceprints\r\nVerification-Mode: verify\r\n");
            assertTrue(r, r.contains("MRCP/1.0 3 406"));
            // Only the echoed request id is checked, so any status for SET-PARAMS passes.
            r = m(rtsp, "SET-PARAMS 5 MRCP/1.0\r\nSecurity-Level: high\r\n");
            assertTrue(r, r.contains("MRCP/1.0 5 "));
        }
    }
}
