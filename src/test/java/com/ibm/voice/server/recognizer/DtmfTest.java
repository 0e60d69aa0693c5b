/*
 * Sends DTMF key lists through VoiceTest to a server started without simDTMF and checks the
 * completion cause of each recognition, then drives the DTMF bean's socket read directly. The
 * first test defines two DTMF grammars in one session and runs five recognitions from a command
 * file, splitting the output on the per-result message CWVPT0051I. The second uses reflection to
 * give the bean a loopback socket, and shows that readChannel returns nothing until a whole key
 * message has arrived.
 */
package com.ibm.voice.server.recognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.voice.server.JavaRun;
import com.ibm.voice.server.ServerRule;
import com.ibm.voice.server.dtmfp.DTMFBean;
import com.ibm.voice.server.pt.VoiceTest;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import org.junit.ClassRule;
import org.junit.Test;

/** DTMF recognition through the running server and the DTMF matcher library; voiceTest sends the keys as RFC 2833 events. */
public class DtmfTest
{
    @ClassRule
    public static ServerRule server = new ServerRule("j2se");

    /**
     * The text stops inside the grammar tag, so each grammar appends its own root attribute and
     * the closing bracket.
     */
    static final String HEAD = "<?xml version=\"1.0\"?><grammar version=\"1.0\" xml:lang=\"en-US\" mode=\"dtmf\" "
        + "tag-format=\"semantics/1.0\" xmlns=\"http://www.w3.org/2001/06/grammar\" ";

    static void write(File dir, String name, String text) throws Exception
    {
        Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void keysAreMatchedAgainstTheGrammar() throws Exception
    {
        File dir = server.tmp.newFolder("client");
        write(dir, "menu.grxml", HEAD + "root=\"main\"><rule id=\"main\"><one-of><item>1 2<tag>out.choice=\"sales\";</tag></item>"
            + "<item>3<tag>out.choice=\"support\";</tag></item></one-of></rule></grammar>");
        // repeat="1-4" takes one to four digits from 1 to 3, so "1 2" is a full match that a
        // further digit could still extend.
        write(dir, "pin.grxml", HEAD + "root=\"pin\"><rule id=\"pin\"><item repeat=\"1-4\"><ruleref uri=\"#digit\"/></item></rule>"
            + "<rule id=\"digit\"><one-of><item>1</item><item>2</item><item>3</item></one-of></rule></grammar>");
        // a DTMF list: keys, and (ms) for a pause
        write(dir, "sales.dtmf", "DTMF\n1 2 #\n; sales, then the term char\n");
        write(dir, "nine.dtmf", "DTMF\n9\n; a key that no grammar takes\n");
        write(dir, "one.dtmf", "DTMF\n1\n; a prefix of sales, no more\n");
        write(dir, "none.dtmf", "DTMF (2000)\n; no key at all, only a pause\n");
        write(dir, "pin.dtmf", "DTMF\n1 2\n; a pin that could go on\n");
        // -extraHeaders on is set before the two defines, which store the grammars under the
        // session: names that the recognize lines use.
        write(dir, "cmds.txt", "-asrUrl rtsp://127.0.0.1:5554/media/recognizer -extraHeaders on\n"
            + "define -grammar menu.grxml\ndefine -grammar pin.grxml\n"
            + "recognize -grammar session:menu.grxml -audioASR sales.dtmf\n"
            + "recognize -grammar session:menu.grxml -audioASR nine.dtmf -dtmf-interdigit-timeout 500\n"
            + "recognize -grammar session:menu.grxml -audioASR one.dtmf -dtmf-interdigit-timeout 500\n"
            + "recognize -grammar session:menu.grxml -audioASR none.dtmf -no-input-timeout 500\n"
            + "recognize -grammar session:pin.grxml -audioASR pin.dtmf -dtmf-interdigit-timeout 500\n");
        JavaRun r = JavaRun.run(dir, null, null, VoiceTest.class.getName(), "-commandFile", "cmds.txt");
        // Five recognitions give five CWVPT0051I lines, so the split yields six pieces: piece 0 is
        // what came before, and pieces 1 to 5 follow the recognize lines in order.
        String[] results = r.out.split("CWVPT0051I");
        assertEquals(r.out, 6, results.length);
        // a complete match: its keys and the tag's instance
        assertTrue(results[1], results[1].matches("(?s).*000 success.*<choice[^>]*>\\s*sales\\s*</choice>.*mode=\"dtmf\">\\s*1 2\\s*</input>.*"));
        // no grammar takes the key; a prefix alone ends in no-match once the inter-digit time is up
        assertTrue(results[2], results[2].contains("completion-cause: 001 no-match"));
        // The lone 1 in one.dtmf only begins "1 2", so once 500 ms pass with no further key it
        // ends as no-match.
        assertTrue(results[3], results[3].contains("completion-cause: 001 no-match"));
        // No key at all within the 500 ms no-input timeout gives cause 002 instead.
        assertTrue(results[4], results[4].contains("completion-cause: 002 no-input-timeout"));
        // a match that a longer sequence could extend waits for the inter-digit time, then matches
        assertTrue(results[5], results[5].matches("(?s).*000 success.*mode=\"dtmf\">\\s*1 2\\s*</input>.*"));
    }

    @Test
    public void aKeyMessageSplitOverTwoReadsIsHandedOnWhole() throws Exception
    {
        // the media converter's key messages reach the bean over a socket, where a read may end mid-message
        DTMFBean bean = new DTMFBean();
        // Binding to port 0 on loopback takes a free port; mc plays the media converter's end, and
        // ours is the accepted end that the bean reads.
        try (ServerSocketChannel listener = ServerSocketChannel.open()) {
            listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            try (SocketChannel mc = SocketChannel.open(listener.getLocalAddress()); SocketChannel ours = listener.accept()) {
                // channel and readChannel are declared on DTMFBean's superclass, so they are
                // looked up there and opened with setAccessible.
                Field channel = DTMFBean.class.getSuperclass().getDeclaredField("channel");
                channel.setAccessible(true);
                channel.set(bean, ours);
                Method read = DTMFBean.class.getSuperclass().getDeclaredMethod("readChannel");
                read.setAccessible(true);
                mc.write(ByteBuffer.wrap("command: dtmf-detected\r\ndig".getBytes("US-ASCII")));
                // The sleep gives the bytes time to arrive, so that readChannel sees the partial
                // message rather than nothing yet.
                Thread.sleep(200);
                // Without the blank line that ends a message, the 27 bytes read so far are held
                // back and an empty array comes back.
                assertEquals("", new String((byte[]) read.invoke(bean), "US-ASCII"));
                mc.write(ByteBuffer.wrap("it: 5\r\n\r\n".getBytes("US-ASCII")));
                Thread.sleep(200);
                // The second read returns the held bytes joined with the new ones as one message
                // ending in \r\n\r\n.
                assertEquals("command: dtmf-detected\r\ndigit: 5\r\n\r\n", new String((byte[]) read.invoke(bean), "US-ASCII"));
            }
        }
    }
}
