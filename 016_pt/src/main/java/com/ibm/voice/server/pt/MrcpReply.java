package com.ibm.voice.server.pt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An MRCP message from the server, a response or an event: its start line and header lines in
 * reply, its body in content (null when empty) and the charset its Content-Type names.
 */
public class MrcpReply {
    String[] reply;
    byte[] content;
    String contentCharset;

    static final Pattern pCharset = Pattern.compile(
        "^content-type:.*;\\s*charset\\s*=\\s*\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    MrcpReply(byte[] message) {
        String text = new String(message, java.nio.charset.StandardCharsets.ISO_8859_1);
        int end = text.indexOf("\r\n\r\n");
        String head = end < 0 ? text.trim() : text.substring(0, end);
        reply = head.split("\r\n");
        if (end >= 0 && end + 4 < message.length) {
            content = new byte[message.length - end - 4];
            System.arraycopy(message, end + 4, content, 0, content.length);
        }
        Matcher m = pCharset.matcher(head);
        if (m.find()) {
            contentCharset = m.group(1);
        }
    }

    /** The start line's words: "MRCP/1.0 id status state" or "EVENT id state MRCP/1.0". */
    String[] startLine() {
        return reply[0].trim().split("\\s+");
    }

    /** The value of a header, or null. */
    String header(String name) {
        for (int i = 1; i < reply.length; i++) {
            int c = reply[i].indexOf(':');
            if (c > 0 && reply[i].substring(0, c).trim().equalsIgnoreCase(name)) {
                return reply[i].substring(c + 1).trim();
            }
        }
        return null;
    }
}
