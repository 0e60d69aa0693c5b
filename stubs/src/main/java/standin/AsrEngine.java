/*
 * Stand-in for the ASR engine process (the real engine can't be had here). The recognizer
 * launches it with the port to connect back to (127.0.0.1:<port>, first argument), and it speaks
 * IBMASR/5.1: "REQUEST:<METHOD> <id> IBMASR/5.1", "name:value" headers, a blank line and a body
 * of content-length bytes; every request is answered "RESPONSE:<METHOD> <id> IBMASR/5.1 200".
 * LOAD-GRAMMAR reads the grammar package it names; on RECOGNIZE it sends START-OF-SPEECH and then
 * RECOGNITION-COMPLETE whose result comes from the first voice grammar of the recognition: the
 * first phrase of its root rule (each repeat taken as few times as it allows, at least once where
 * it must), with the ECMAScript its tags compute. A STOP before then cancels the result.
 * When the server has given the media converter's asr-control-uri and asr-media-uri, each
 * recognition takes its turn's audio from there, as the engine does: it asks for the recognition
 * with the audio saved into a waveform file in the folder of the second argument (reported as
 * waveform-url/-size/-duration), or, when input-waveform-uri was set for this recognition, with
 * that waveform played instead, reads the audio, and announces the match when it answers.
 */
package standin;

import com.ibm.speech.grammar.bgf.Token;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AsrEngine
{
    private final Socket socket;
    private final OutputStream out;
    /** Loaded grammars by name. */
    private final Map grammars = new HashMap();
    private final Map params = new HashMap();
    private volatile Thread recognition;

    public static void main(String[] args) throws Exception
    {
        AsrEngine engine = new AsrEngine(new Socket("127.0.0.1", Integer.parseInt(args[0])));
        engine.waveforms = new File(args.length > 1 ? args[1] : System.getProperty("java.io.tmpdir")).getAbsoluteFile();
        engine.run();
    }

    /** Where the turns' waveforms are saved. */
    private File waveforms;

    AsrEngine(Socket socket) throws Exception
    {
        this.socket = socket;
        this.out = socket.getOutputStream();
        params.put("confidence-threshold", "50");
        params.put("sensitivity-level", "50");
        params.put("speed-vs-accuracy", "50");
        params.put("n-best-list-length", "1");
    }

    synchronized void send(String startLine, Map headers, byte[] body) throws Exception
    {
        StringBuffer sb = new StringBuffer(startLine).append("\r\n");
        for (Object o : headers.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            sb.append(e.getKey()).append(':').append(e.getValue() == null ? "" : e.getValue()).append("\r\n");
        }
        if (body != null)
            sb.append("content-length:").append(body.length).append("\r\n");
        sb.append("\r\n");
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        m.write(sb.toString().getBytes("US-ASCII"));
        if (body != null)
            m.write(body);
        out.write(m.toByteArray());
        out.flush();
    }

    void run() throws Exception
    {
        InputStream in = socket.getInputStream();
        while (true) {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int state = 0;
            while (state < 4) {
                int c = in.read();
                if (c < 0)
                    return;
                head.write(c);
                state = (c == '\r' && (state == 0 || state == 2)) || (c == '\n' && (state == 1 || state == 3)) ? state + 1
                      : (c == '\r' ? 1 : 0);
            }
            String[] lines = head.toString("US-ASCII").split("\r\n");
            String[] start = lines[0].split("[: ]");
            String method = start[1], reqId = start[2];
            Map h = new LinkedHashMap();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0)
                    h.put(lines[i].substring(0, colon), lines[i].substring(colon + 1));
            }
            byte[] body = new byte[h.containsKey("content-length") ? Integer.parseInt((String) h.get("content-length")) : 0];
            for (int n = 0; n < body.length;)
                n += in.read(body, n, body.length - n);
            Map reply = new LinkedHashMap();
            if (method.equals("LOAD-GRAMMAR")) {
                grammars.put(h.get("grammar-name"),
                    BgfGrammar.fromPackage(Files.readAllBytes(new File((String) h.get("grammar-reference")).toPath())));
            } else if (method.equals("UNLOAD-GRAMMAR")) {
                grammars.remove(h.get("grammar-name"));
            } else if (method.equals("SET-PARAMS")) {
                params.putAll(h);
            } else if (method.equals("GET-PARAMS")) {
                for (Object k : h.keySet())
                    if (params.containsKey(k))
                        reply.put(k, params.get(k));
            } else if (method.equals("STOP")) {
                recognition = null;
            } else if (method.equals("RECOGNIZE")) {
                recognize(reqId, h, new String(body, "US-ASCII"));
            }
            send("RESPONSE:" + method + " " + reqId + " IBMASR/5.1 200", reply, null);
            if (method.equals("SHUTDOWN")) {
                socket.close();
                return;
            }
        }
    }

    /** Answers after a short while, unless a STOP comes first. */
    private void recognize(final String reqId, final Map request, String body)
    {
        String name = null;
        BgfGrammar g = null;
        for (String line : body.split("\r\n")) {
            String n = line.split("&")[0].trim();
            BgfGrammar candidate = (BgfGrammar) grammars.get(n);
            if (candidate != null && !candidate.dtmf) {
                name = n;
                g = candidate;
                break;
            }
        }
        final String gname = name;
        final BgfGrammar grammar = g;
        final String input = (String) params.remove("input-waveform-uri");
        Thread t = new Thread() {
            public void run() {
                try {
                    Turn turn = params.get("asr-control-uri") == null || params.get("asr-media-uri") == null ? null
                              : new Turn(request, input);
                    Thread.sleep(300);
                    if (recognition != this)
                        return;
                    send("EVENT:START-OF-SPEECH " + reqId + " IBMASR/5.1 200", new LinkedHashMap(), null);
                    Thread.sleep(300);
                    if (recognition != this)
                        return;
                    recognition = null;
                    Map h = new LinkedHashMap();
                    h.put("asr-codepage", "1208");
                    if (turn != null)
                        turn.end(h);
                    if (grammar == null) {
                        h.put("completion-cause", "1");
                        send("EVENT:RECOGNITION-COMPLETE " + reqId + " IBMASR/5.1 200", h, null);
                        return;
                    }
                    String[] phrase = new Phrases(grammar).phrase();
                    String result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><results><result utterance=\""
                        + xml(phrase[0]) + "\" grammar=\"" + gname + "\" confidence=\"90\">" + xml(phrase[1])
                        + "</result></results>";
                    h.put("completion-cause", "0");
                    h.put("content-type", "application/x-ibmasr-results");
                    send("EVENT:RECOGNITION-COMPLETE " + reqId + " IBMASR/5.1 200", h, result.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.setDaemon(true);
        recognition = t;
        t.start();
    }

    private static Socket connect(String uri) throws Exception
    {
        java.net.URI u = new java.net.URI(uri);
        return new Socket(u.getHost(), u.getPort());
    }

    /** One recognition's audio through the media converter. */
    class Turn
    {
        private final Socket control, media;
        private final File waveform;

        Turn(Map request, String input) throws Exception
        {
            control = connect((String) params.get("asr-control-uri"));
            waveform = input == null ? new File(waveforms, "asr." + request.get("mrcp-session-id") + "."
                                                + request.get("asr-turn-id") + ".ulaw") : null;
            String command = "command:recognize\r\nrequest-id:" + request.get("mrcp-request-id") + "\r\nturn-id:"
                + request.get("asr-turn-id") + "\r\nrecognition-mode:" + params.get("recognition-mode")
                + "\r\nfetch-timeout:" + params.get("fetch-timeout") + "\r\n"
                + (waveform != null ? "save-waveform-uri:" + waveform.toURI() : "input-waveform-uri:" + input) + "\r\n\r\n";
            control.getOutputStream().write(command.getBytes("US-ASCII"));
            media = connect((String) params.get("asr-media-uri"));
            // the audio is taken and not analysed
            Thread reader = new Thread() {
                public void run() {
                    byte[] b = new byte[4096];
                    try {
                        while (media.getInputStream().read(b) > 0)
                            ;
                    } catch (Exception e) {
                    }
                }
            };
            reader.setDaemon(true);
            reader.start();
        }

        /**
         * Announces the match, which ends the audio; the media converter answers with the end of
         * the turn (the saved waveform's size) and closes. Names the saved waveform in h.
         */
        void end(Map h) throws Exception
        {
            control.getOutputStream().write("command:recognition-match\r\n\r\n".getBytes("US-ASCII"));
            control.setSoTimeout(2000);
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(control.getInputStream(), "US-ASCII"));
            try {
                for (String line; (line = in.readLine()) != null;)
                    if (line.toLowerCase().startsWith("waveform-size:"))
                        h.put("waveform-size", line.substring(14).trim());
            } catch (java.io.IOException e) {
            }
            control.close();
            media.close();
            if (waveform != null) {
                h.put("waveform-url", waveform.toURI().toString());
                if (!h.containsKey("waveform-size"))
                    h.put("waveform-size", String.valueOf(waveform.length()));
                h.put("waveform-duration", String.valueOf(Long.parseLong((String) h.get("waveform-size")) / 8));
            }
        }
    }

    static String xml(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The first phrase of a grammar's root rule and the script its tags compute. */
    static class Phrases
    {
        private final BgfGrammar g;

        Phrases(BgfGrammar g)
        {
            this.g = g;
        }

        String[] phrase()
        {
            StringBuffer words = new StringBuffer();
            String script = BgfGrammar.script(expand(g.root, 0), words);
            return new String[] { words.toString().trim(), script };
        }

        /** The first alternative of a rule; a temporary rule belongs to the rule that uses it. */
        private List expand(String key, int depth)
        {
            List items = new java.util.ArrayList();
            List alts = (List) g.rules.get(key);
            if (alts == null || depth > 20)
                return items;
            for (Object o : (List) alts.get(0)) {
                BgfGrammar.Sym s = (BgfGrammar.Sym) o;
                for (int i = 0; i < s.min; i++) {
                    if (s.kind == Token.TERMINAL || s.kind == Token.ANNOTATION)
                        items.add(new BgfGrammar.Item(s.kind, s.text, null));
                    else if (s.kind == Token.TEMP_NONTERMINAL)
                        items.addAll(expand(s.text, depth + 1));
                    else if (s.kind == Token.INTERN_NONTERMINAL)
                        items.add(new BgfGrammar.Item(s.kind, s.text, expand(s.text, depth + 1)));
                }
            }
            return items;
        }
    }
}
