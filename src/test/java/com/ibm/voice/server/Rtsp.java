/*
 * Speaks RTSP over one socket to a local port: request sends a message with the next CSeq and any
 * known Session and returns the first response read back. Any server ANNOUNCE that arrives
 * meanwhile is acknowledged and kept in events, where event later looks for it. read frames every
 * message by its blank line and its Content-Length.
 */
package com.ibm.voice.server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A plain RTSP client for the tests: requests, responses, and the server's own ANNOUNCEs. */
public class Rtsp implements AutoCloseable
{
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private int cseq = 0;
    public String session = null;
    public final String base;

    public Rtsp(int port) throws Exception
    {
        socket = new Socket("127.0.0.1", port);
        // Reads block at most 30 seconds and then throw, so a silent server fails the test instead
        // of hanging it.
        socket.setSoTimeout(30000);
        in = socket.getInputStream();
        out = socket.getOutputStream();
        // Each request URI is this base followed by the resource name.
        base = "rtsp://127.0.0.1:" + port + "/media/";
    }

    /** Sends a request (headers without CSeq/Session) and returns the response message. */
    public String request(String method, String resource, String headers, String body) throws Exception
    {
        StringBuffer sb = new StringBuffer(method).append(' ').append(base).append(resource).append(" RTSP/1.0\r\n");
        sb.append("CSeq: ").append(++cseq).append("\r\n");
        if (session != null)
            sb.append("Session: ").append(session).append("\r\n");
        if (headers != null)
            sb.append(headers);
        // Content-Length counts UTF-8 bytes, not characters, and is sent only when there is a
        // body.
        byte[] b = body == null ? new byte[0] : body.getBytes("UTF-8");
        if (body != null)
            sb.append("Content-Length: ").append(b.length).append("\r\n");
        sb.append("\r\n");
        out.write(sb.toString().getBytes("UTF-8"));
        out.write(b);
        out.flush();
        while (true) {
            String msg = read();
            // Any message starting with the status line is taken as the response; its CSeq is not
            // compared with the request's.
            if (msg.startsWith("RTSP/1.0")) {
                Matcher m = Pattern.compile("(?im)^session: *(\\S+)").matcher(msg);
                // Session is taken from any response that has one, except the literal null, and
                // sent on every later request.
                if (m.find() && !m.group(1).equals("null"))
                    session = m.group(1);
                return msg;
            }
            // A server request read before the response is stored and acknowledged so the server
            // is not left waiting for its reply.
            events.append(msg);
            ack(msg);
        }
    }

    /** MRCP request in an ANNOUNCE. */
    public String mrcp(String resource, String mrcp) throws Exception
    {
        return request("ANNOUNCE", resource, "Content-Type: application/mrcp\r\n", mrcp);
    }

    public final StringBuffer events = new StringBuffer();

    /** Waits for a server ANNOUNCE whose body holds text; returns it. */
    public String event(String text) throws Exception
    {
        while (true) {
            // Searches what is already stored first, so an ANNOUNCE picked up during an earlier
            // request is found.
            int i = events.indexOf(text);
            if (i >= 0) {
                // Returns from the last ANNOUNCE start before the match, or from the start when
                // there is none, then clears the buffer, including any messages stored after the
                // match.
                int start = events.lastIndexOf("ANNOUNCE ", i);
                String e = events.substring(start < 0 ? 0 : start);
                events.delete(0, events.length());
                return e;
            }
            String msg = read();
            events.append(msg);
            ack(msg);
        }
    }

    private void ack(String msg) throws Exception
    {
        Matcher m = Pattern.compile("(?im)^cseq: *(\\d+)").matcher(msg);
        // Only ANNOUNCE messages carrying a CSeq get a 200 OK with that CSeq; other server
        // messages get no reply.
        if (msg.startsWith("ANNOUNCE") && m.find())
            out.write(("RTSP/1.0 200 OK\r\nCSeq: " + m.group(1) + "\r\n\r\n").getBytes("UTF-8"));
    }

    /** One message: start line, headers, and content-length bytes of body. */
    private String read() throws Exception
    {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int state = 0;
        while (state < 4) {
            int c = in.read();
            if (c < 0)
                throw new java.io.EOFException("connection closed after: " + head);
            head.write(c);
            // state counts how much of CR LF CR LF the latest bytes match; 4 ends the head, a CR
            // out of place restarts at 1 and any other byte at 0; for "A\r\n\r\n" it goes 0, 1, 2,
            // 3, 4.
            state = (c == '\r' && (state == 0 || state == 2)) || (c == '\n' && (state == 1 || state == 3)) ? state + 1
                  : (c == '\r' ? 1 : 0);
        }
        String h = head.toString("UTF-8");
        Matcher m = Pattern.compile("(?im)^content-length: *(\\d+)").matcher(h);
        // No Content-Length header means an empty body.
        int len = m.find() ? Integer.parseInt(m.group(1)) : 0;
        byte[] body = new byte[len];
        for (int n = 0; n < len;)
            n += in.read(body, n, len - n);
        return h + new String(body, "UTF-8");
    }

    public void close() throws Exception
    {
        socket.close();
    }
}
