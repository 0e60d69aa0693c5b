/*
 * Stand-in for the TTS engine process (the real engine can't be had here). The synthesizer
 * launches it as "<command> [-r host:port] -p <port>"; it connects back to that port and speaks
 * the engine control protocol: each message is "<method> <bodyLength> [<requestId> <sessionId>]"
 * and a body of "key: value" lines. It answers each request with "response" (rc 200; set-params
 * also res-voice-name). For a speak it connects to the media converter's control and media URIs
 * named in the speak, writes G.711 audio made from the text (a tone per character, so a longer
 * text gives longer audio), ends the turn with speak-end, and once the media converter reports
 * speak-complete it sends the asynchronous speak-complete (cause 0). A stop ends the audio and
 * no speak-complete follows. It runs from the build's classes, with the server's G.711 coding.
 */
package standin;

import com.ibm.voice.server.common.af.G711Constants;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

public class TtsEngine
{
    private final Socket server;
    private final OutputStream out;
    private volatile Speak current;
    private String voice = "Alison";

    public static void main(String[] args) throws Exception
    {
        int port = 0;
        for (int i = 0; i + 1 < args.length; i++)
            if (args[i].equals("-p"))
                port = Integer.parseInt(args[i + 1]);
        new TtsEngine(new Socket("127.0.0.1", port)).run();
    }

    TtsEngine(Socket server) throws Exception
    {
        this.server = server;
        this.out = server.getOutputStream();
    }

    /** Writes one message in one write(). */
    synchronized void send(String method, String rid, String sid, String body) throws Exception
    {
        byte[] b = body.getBytes("UTF-8");
        String start = method + " " + b.length + (rid == null ? "" : " " + rid + " " + sid) + "\r\n";
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        m.write(start.getBytes("UTF-8"));
        m.write(b);
        out.write(m.toByteArray());
        out.flush();
    }

    void run() throws Exception
    {
        InputStream in = server.getInputStream();
        while (true) {
            StringBuffer line = new StringBuffer();
            for (int c; (c = in.read()) != '\n';) {
                if (c < 0)
                    return;
                if (c != '\r')
                    line.append((char) c);
            }
            String[] start = line.toString().trim().split("\\s+");
            if (start.length < 2)
                continue;
            byte[] body = new byte[Integer.parseInt(start[1])];
            for (int n = 0; n < body.length;)
                n += in.read(body, n, body.length - n);
            String rid = start.length > 2 ? start[2] : null, sid = start.length > 3 ? start[3] : null;
            Map h = headers(new String(body, "UTF-8"));
            String method = start[0];
            if (method.equals("shutdown")) {
                stop();
                server.close();
                return;
            } else if (method.equals("set-params") || method.equals("initialize")) {
                if (h.containsKey("voice-name"))
                    voice = (String) h.get("voice-name");
                send("response", rid, sid, "rc: 200\r\nres-voice-name: " + voice + "\r\n");
            } else if (method.equals("get-phonemes")) {
                send("response", rid, sid, "rc: 200\r\nphonemes: " + h.get("word") + "\r\n");
            } else if (method.equals("stop") || method.equals("reset")) {
                stop();
                send("response", rid, sid, "rc: 200\r\n");
            } else if (method.equals("speak")) {
                send("response", rid, sid, "rc: 200\r\n");
                current = new Speak(rid, sid, h);
                current.start();
            } else {
                send("response", rid, sid, "rc: 200\r\n");
            }
        }
    }

    private void stop()
    {
        Speak s = current;
        current = null;
        if (s != null)
            s.cancel();
    }

    /** The body's "key: value" lines; a text header keeps the rest of its line. */
    static Map headers(String body)
    {
        Map h = new LinkedHashMap();
        for (String l : body.split("\r?\n")) {
            int colon = l.indexOf(':');
            if (colon > 0) {
                String k = l.substring(0, colon).trim().toLowerCase();
                String v = l.substring(colon + 1).trim();
                h.put(k, h.containsKey(k) && k.endsWith("-text") ? h.get(k) + " " + v : v);
            }
        }
        return h;
    }

    /** The text to speak: plain text, or SSML without its markup. */
    static String text(Map h)
    {
        String t = h.containsKey("plain-text") ? (String) h.get("plain-text") : String.valueOf(h.get("ssml-text"));
        return t.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    /** u-law audio: 100 ms of a tone per character of the text. */
    static byte[] audio(String text)
    {
        byte[] a = new byte[Math.max(1, text.length()) * 800];
        for (int i = 0; i < a.length; i++) {
            char c = text.length() == 0 ? ' ' : text.charAt(i / 800);
            double f = c == ' ' ? 0 : 200 + (c % 32) * 25;
            a[i] = (byte) G711Constants.Tables.linear2ulaw((int) (8000 * Math.sin(2 * Math.PI * f * i / 8000)));
        }
        return a;
    }

    class Speak extends Thread
    {
        final String rid, sid;
        final Map h;
        volatile boolean cancelled;
        Socket control, media;

        Speak(String rid, String sid, Map h)
        {
            this.rid = rid;
            this.sid = sid;
            this.h = h;
            setDaemon(true);
        }

        void cancel()
        {
            cancelled = true;
            try {
                if (media != null)
                    media.close();
                if (control != null)
                    control.close();
            } catch (Exception e) {
            }
        }

        public void run()
        {
            try {
                URI c = new URI((String) h.get("mc-control-port")), m = new URI((String) h.get("mc-audio-port"));
                control = new Socket(c.getHost(), c.getPort());
                String params = "barge-in:" + !"false".equals(h.get("kill-on-barge-in")) + "\r\nturnID:" + h.get("turn-id") + "\r\n";
                OutputStream co = control.getOutputStream();
                co.write(("speak " + params.length() + "\r\n" + params).getBytes("US-ASCII"));
                co.flush();
                media = new Socket(m.getHost(), m.getPort());
                byte[] a = audio(text(h));
                OutputStream mo = media.getOutputStream();
                for (int i = 0; i < a.length && !cancelled; i += 160)
                    mo.write(a, i, Math.min(160, a.length - i));
                mo.flush();
                co.write("speak-end 0\r\n".getBytes("US-ASCII"));
                co.flush();
                BufferedReader r = new BufferedReader(new InputStreamReader(control.getInputStream(), "US-ASCII"));
                for (String l; !cancelled && (l = r.readLine()) != null;)
                    if (l.startsWith("speak-complete") || l.startsWith("barge-in-detected"))
                        break;
                media.close();
                control.close();
                if (!cancelled && current == this) {
                    current = null;
                    send("speak-complete", rid, sid, "cause: 0\r\n");
                }
            } catch (Exception e) {
                if (!cancelled && current == this) {
                    current = null;
                    try {
                        send("speak-complete", rid, sid, "cause: 4\r\nreason: " + e + "\r\n");
                    } catch (Exception e2) {
                    }
                }
            }
        }
    }
}
