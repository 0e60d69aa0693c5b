/*
 * Runs the VoiceTest client in its own JVM against a server that ServerRule starts once for the
 * class with -DsimDTMF=true. start writes grammar, text and audio files into a client folder, and
 * voiceTest runs the client there, so the relative names in each command resolve to them. The
 * tests cover a command file, overlapping synthesis and recognition with barge-in, lexicon output
 * from define, and the error messages and exit code 1 for bad input.
 */
package com.ibm.voice.server.pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.voice.server.JavaRun;
import com.ibm.voice.server.ServerRule;
import java.io.File;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/** The voiceTest command, as README runs it, against the running server. */
public class VoiceTestTest
{
    @ClassRule
    public static ServerRule server = new ServerRule("j2se", "-DsimDTMF=true");
    /**
     * Set by start and shared by every test; output files such as hi.wav and trace.txt are written
     * here too.
     */
    static File dir;

    @BeforeClass
    public static void start() throws Exception
    {
        dir = server.tmp.newFolder("client");
        write("cities.grxml", "<?xml version=\"1.0\"?><grammar version=\"1.0\" xml:lang=\"en-US\" root=\"main\" "
            + "tag-format=\"semantics/1.0\" xmlns=\"http://www.w3.org/2001/06/grammar\"><rule id=\"main\"><one-of>"
            + "<item>new york<tag>out.city=\"NY\";</tag></item><item>boston</item></one-of></rule></grammar>");
        write("hello.txt", "Hello from the voice test client, a little longer than the first.");
        write("hi.txt", "Hi.");
        // a second of mu-law silence in an .au file
        byte[] au = new byte[24 + 8000];
        // Six big-endian ints fill the header exactly, since 6 × 4 = 24 bytes, and the second int
        // gives that same header size.
        java.nio.ByteBuffer.wrap(au).putInt(0x2e736e64).putInt(24).putInt(8000).putInt(1).putInt(8000).putInt(1);
        // Only the data after the header is filled, with the value the comment above calls
        // silence.
        java.util.Arrays.fill(au, 24, au.length, (byte) 0xff);
        Files.write(new File(dir, "quiet.au").toPath(), au);
    }

    static void write(String name, String text) throws Exception
    {
        Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
    }

    static JavaRun voiceTest(String... args) throws Exception
    {
        return JavaRun.run(dir, null, null, VoiceTest.class.getName(), args);
    }

    /**
     * Points both services at port 5554 on the local host; when split on spaces, each option and
     * value becomes a separate argument.
     */
    static final String URLS = "-asrUrl rtsp://127.0.0.1:5554/media/recognizer -ttsUrl rtsp://127.0.0.1:5554/media/synthesizer "
        + "-rtpTimeout 300";

    @Test
    public void commandFileRunsEveryCommand() throws Exception
    {
        // The first line starts with ";" and is skipped, the second sets options, and the eight
        // lines after it are the commands that the summary counts.
        write("cmds.txt", "; voiceTest commands\n" + URLS + " -traceFile trace.txt\n"
            + "synthesize -speak hi.txt -audioTTS hi.wav\n"
            + "synthesize -speak hello.txt -audioTTS hello.au\n"
            + "define -grammar cities.grxml\n"
            + "recognize -grammar session:cities.grxml -audioASR hello.au\n"
            + "recognize -grammar cities.grxml -audioASR hi.wav\n"
            + "set-params -service recognizer -confidence-threshold 70\n"
            + "get-params -confidence-threshold\n"
            + "sleep -time 100\n");
        JavaRun r = voiceTest("-commandFile", "cmds.txt");
        assertEquals(r.out, 0, r.exit);
        assertTrue(r.out, r.out.contains("CWVPT0001I: 8 command(s) run."));
        // the audio written has its header, and a longer text gives longer audio
        byte[] wav = Files.readAllBytes(new File(dir, "hi.wav").toPath());
        byte[] au = Files.readAllBytes(new File(dir, "hello.au").toPath());
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        assertEquals(".snd", new String(au, 0, 4, "US-ASCII"));
        // Payload sizes leave out each header, 44 bytes for the RIFF file and 24 for the .snd
        // file, so hello's audio must exceed hi's.
        assertTrue(au.length - 24 > wav.length - 44 && wav.length > 44);
        // Splitting counts occurrences: two SPEAK-COMPLETE events give three pieces.
        assertEquals(r.out, 2, r.out.split("SPEAK-COMPLETE").length - 1);
        // both recognitions, of the defined grammar and of the file sent inline
        assertTrue(r.out, r.out.contains("MRCP/1.0 3 200 COMPLETE\ncompletion-cause: 000 success"));
        // The regex needs "000 success" after each RECOGNITION-COMPLETE, with no "<" in between,
        // and then "new york", so both recognitions are checked and not just one.
        assertEquals(r.out, 2, r.out.split("(?s)RECOGNITION-COMPLETE[^<]*000 success.*?new york").length - 1);
        assertTrue(r.out, r.out.contains("confidence-threshold: 70"));
        assertTrue(r.out, r.out.contains("CWVPT0042I: Slept"));
        String trace = new String(Files.readAllBytes(new File(dir, "trace.txt").toPath()), "UTF-8");
        // The trace file records the RTSP setup and teardown as well as the MRCP request lines.
        assertTrue(trace, trace.contains("SETUP rtsp://127.0.0.1:5554/media/synthesizer") && trace.contains("TEARDOWN")
                          && trace.contains("RECOGNIZE 4 MRCP/1.0"));
    }

    @Test
    public void redOutputAndOverlapWithBargeIn() throws Exception
    {
        // the recognition's start of speech stops the synthesis running beside it
        JavaRun r = voiceTest((URLS + " -redOutput red.txt synthesize -speak hello.txt -audioTTS o.au -overlap on -timeout 20000"
            + " recognize -grammar cities.grxml -audioASR quiet.au -onStartOfSpeech stop").split(" "));
        assertEquals(r.out, 0, r.exit);
        // The STOP answer lists the id of the synthesis it ended.
        assertTrue(r.out, r.out.matches("(?s).*MRCP/1.0 \\d+ 200 COMPLETE\nactive-request-id-list: \\d+\n.*"));
        String red = new String(Files.readAllBytes(new File(dir, "red.txt").toPath()), "UTF-8");
        // red.txt holds one line: a number, the recognized words, and an ACCEPT tag carrying a
        // number.
        assertTrue(red, red.matches("\\d+: new york \\[ACCEPT::\\d+\\]\\s*"));
    }

    @Test
    public void defineFetchesTheLexicon() throws Exception
    {
        // -lexicon names the file where the client writes the lexicon it fetches for the defined
        // grammar.
        JavaRun r = voiceTest((URLS + " define -grammar cities.grxml -lexicon cities.lex").split(" "));
        assertEquals(r.out, 0, r.exit);
        String lex = new String(Files.readAllBytes(new File(dir, "cities.lex").toPath()), "UTF-8");
        // Each spelling is a single word, so "new york" appears as york, and the language is
        // written as en_US.
        assertTrue(lex, lex.contains("xml:lang='en_US'") && lex.contains("<spelling>boston</spelling>")
                        && lex.contains("<spelling>york</spelling>"));
    }

    @Test
    public void errorsAreReported() throws Exception
    {
        JavaRun r = voiceTest((URLS + " define -grammar nosuch.grxml").split(" "));
        // A missing local file is reported with exit code 1 and the file's name.
        assertTrue(r.out, r.exit == 1 && r.out.contains("CWVPT0003E: Cannot read the file nosuch.grxml."));
        r = voiceTest((URLS + " recognize -grammar cities.grxml -audioASR nosuch.au").split(" "));
        assertTrue(r.out, r.exit == 1 && r.out.contains("CWVPT0003E: Cannot read the file nosuch.au."));
        r = voiceTest((URLS + " -bogus on define -grammar cities.grxml").split(" "));
        assertTrue(r.out, r.exit == 1 && r.out.contains("CWVPT0005E: Unknown option or missing value: -bogus"));
        // a command file that includes itself
        write("self.txt", "-commandFile self.txt");
        // Only -asrUrl and its value are passed besides the command file, so the self-inclusion
        // must be caught and reported.
        r = voiceTest(URLS.split(" ")[0], URLS.split(" ")[1], "-commandFile", "self.txt");
        assertTrue(r.out, r.exit == 1 && r.out.contains("CWVPT0046E"));
        // Connecting to port 1 on the local host must fail, and the client reports the URL it
        // could not reach.
        r = voiceTest("-asrUrl", "rtsp://127.0.0.1:1/media/recognizer", "define", "-grammar", "cities.grxml");
        assertTrue(r.out, r.exit == 1 && r.out.contains("CWVPT0010E: Cannot connect to rtsp://127.0.0.1:1/media/recognizer."));
    }
}
