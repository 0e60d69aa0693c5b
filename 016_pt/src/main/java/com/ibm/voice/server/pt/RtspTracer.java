package com.ibm.voice.server.pt;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes each RTSP message sent or received, with the time and its direction, to a file (or to
 * stdout when the file is null), then hands it on to the next tracer.
 */
class RtspTracer {
    private PrintStream out;
    private RtspTracer next;
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");

    RtspTracer(String file) throws VtEx {
        this(file, null);
    }

    RtspTracer(String file, RtspTracer next) throws VtEx {
        this.next = next;
        if (file == null) {
            out = System.out;
        } else {
            try {
                out = new PrintStream(new FileOutputStream(file), true, "UTF-8");
            } catch (IOException ex) {
                throw new VtEx("CWVPT0007E", file);
            }
        }
    }

    synchronized void trace(boolean sent, String message) {
        out.println("---- " + sdf.format(new Date()) + (sent ? " sent" : " received"));
        out.println(message);
        out.flush();
        if (next != null) {
            next.trace(sent, message);
        }
    }

    void close() {
        if (out != System.out) {
            out.close();
        }
        if (next != null) {
            next.close();
        }
    }
}
