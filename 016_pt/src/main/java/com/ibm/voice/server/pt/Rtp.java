/*
 * Sends or receives one RTP stream for a single service over its own UDP socket. sendTo or receive
 * picks the role and starts one daemon thread, and run chooses the send loop when a host is set.
 * play and stopPlay swap the source read by the send loop through volatile fields. record,
 * endRecord and the receive loop share the recording state under this object's monitor. The static
 * helpers read and write big- and little-endian ints in byte arrays.
 */
package com.ibm.voice.server.pt;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * RTP over UDP for voiceTest, with the byte helpers of the audio files. A sender plays an
 * AudioSource to the server's port in frames of the set duration, paced in real time (mu-law
 * payload 0 or A-law payload 8; a DTMF list as RFC 2833 telephone events, payload 101), and sends
 * silence when it has no audio, before the audio if shipSilence is set and after it if
 * shipEndSilence is. A receiver hands the payloads the server sends to an AudioSink through an
 * AudioQueue.
 */
class Rtp implements Runnable {

    /**
     * Big-endian: the bytes 00 00 01 02 give 258.
     */
    static int beint(byte[] b, int i) {
        return ((b[i] & 0xff) << 24) | ((b[i+1] & 0xff) << 16) | ((b[i+2] & 0xff) << 8) | (b[i+3] & 0xff);
    }

    static void beint(byte[] b, int i, int v) {
        b[i] = (byte) (v >> 24);
        b[i+1] = (byte) (v >> 16);
        b[i+2] = (byte) (v >> 8);
        b[i+3] = (byte) v;
    }

    /**
     * Little-endian: the bytes 02 01 00 00 give 258.
     */
    static int leint(byte[] b, int i) {
        return ((b[i+3] & 0xff) << 24) | ((b[i+2] & 0xff) << 16) | ((b[i+1] & 0xff) << 8) | (b[i] & 0xff);
    }

    static void leint(byte[] b, int i, int v) {
        b[i+3] = (byte) (v >> 24);
        b[i+2] = (byte) (v >> 16);
        b[i+1] = (byte) (v >> 8);
        b[i] = (byte) v;
    }

    static long timeNow() {
        return System.currentTimeMillis();
    }

    private DatagramSocket socket;
    private Thread thread;
    private volatile boolean closed;
    /**
     * Counts packets and payload bytes, without headers; stats reads and resets them.
     */
    private int packets;
    private long bytes;

    // sending
    private InetAddress host;
    private int port;
    private int frameMs;
    private boolean shipSilence;
    private boolean shipEndSilence;
    private int format;
    /**
     * Set by play and cleared by stopPlay from other threads; the send loop reads it once per
     * frame.
     */
    private volatile AudioSource source;
    /**
     * True once the current source has run out, so silence after the audio can be told apart from
     * silence before it.
     */
    private volatile boolean sourceEnded;
    private int seq;
    /**
     * Counts samples at 8 kHz for DTMF, and one per payload byte for audio.
     */
    private int timestamp;
    private int ssrc = (int) (Math.random() * Integer.MAX_VALUE);

    // receiving
    private AudioQueue queue;
    private boolean recording;
    /**
     * Time of the last received packet, used by endRecord; it stays 0 if nothing arrives, so
     * endRecord then ends at once.
     */
    private volatile long lastPacket;
    /**
     * Payload type of the last recorded packet; -1 forces a format marker before the next one.
     */
    private int lastPt;

    /** format: the audio format code for silence until a source gives its own. */
    Rtp(int format) throws IOException {
        this.format = format;
        // Bound to a free local port, which setup offers to the server.
        socket = new DatagramSocket();
    }

    int getLocalPort() {
        return socket.getLocalPort();
    }

    void sendTo(InetAddress host, int port, int frameMs, boolean shipSilence, boolean shipEndSilence) {
        this.host = host;
        this.port = port;
        this.frameMs = frameMs;
        this.shipSilence = shipSilence;
        this.shipEndSilence = shipEndSilence;
        // Host must be set before start, because run chooses the send loop by host being non-null.
        start();
    }

    /**
     * Leaves host null so run picks the receive loop; the queue's sink thread starts first.
     */
    void receive() {
        queue = new AudioQueue();
        queue.startSinkThread();
        start();
    }

    private void start() {
        thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    void play(AudioSource s) {
        s.start();
        // The source is started and sourceEnded reset before the source is published, so the send
        // loop never reads a source that has not started.
        sourceEnded = false;
        source = s;
    }

    void stopPlay() {
        source = null;
        sourceEnded = false;
    }

    synchronized void record(AudioSink sink) {
        lastPt = -1;
        // Chooses where the queue writes before recording is switched on, under the same lock the
        // receive loop takes.
        queue.setAudioSink(sink);
        recording = true;
    }

    /** Ends the sink once no packet has come for quietMs, and waits until it is written. */
    void endRecord(int quietMs) {
        while (timeNow() - lastPacket < quietMs && !closed) {
            pause(20);
        }
        synchronized (this) {
            recording = false;
            // A null buffer tells the queue the recording has ended; waitFor then blocks until it
            // is handled.
            queue.putBuffer(null);
        }
        queue.waitFor(true, false);
    }

    /** The packets and bytes sent or received since the last call. */
    String stats() {
        // A sender reports sent and a receiver received, since only sendTo sets host.
        String s = "RTP " + (host != null ? "sent: " : "received: ") + packets + " packets, " + bytes + " bytes";
        packets = 0;
        bytes = 0;
        return s;
    }

    void close() {
        closed = true;
        // Closing the socket unblocks send and receive; the join is retried until the loop thread
        // has ended.
        socket.close();
        while (thread != null && thread.isAlive()) {
            try {
                thread.join(200);
            } catch (InterruptedException ex) {
            }
        }
        if (queue != null) {
            queue.stopSinkThread();
        }
    }

    public void run() {
        try {
            if (host != null) {
                sendLoop();
            } else {
                receiveLoop();
            }
        } catch (IOException ex) {
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(Math.max(0, ms));
        } catch (InterruptedException ex) {
        }
    }

    private void send(int pt, boolean marker, byte[] payload, int len) throws IOException {
        byte[] p = new byte[12 + len];
        // The first byte gives RTP version 2, with no padding, extension or CSRC; the marker bit
        // is added to the payload type in byte 1.
        p[0] = (byte) 0x80;
        p[1] = (byte) (pt | (marker ? 0x80 : 0));
        p[2] = (byte) (seq >> 8);
        // Sequence numbers wrap at 16 bits; the packet takes the current timestamp, which callers
        // advance.
        p[3] = (byte) seq++;
        beint(p, 4, timestamp);
        beint(p, 8, ssrc);
        System.arraycopy(payload, 0, p, 12, len);
        socket.send(new DatagramPacket(p, p.length, host, port));
        packets++;
        bytes += len;
    }

    private void sendLoop() throws IOException {
        long next = timeNow();
        byte[] buf = null;
        int off = 0;
        AudioSource playing = null;
        while (!closed) {
            AudioSource s = source;
            // A new source discards what is left of the previous one's buffer.
            if (s != playing) {
                buf = null;
                playing = s;
            }
            // The format code 0x65 marks a DTMF list, which sendDtmf sends whole; timing restarts
            // afterwards.
            if (s != null && s.getFormat() == 0x65) {
                sendDtmf(s, s.getBuffer());
                if (source == s) {
                    source = null;
                    sourceEnded = true;
                }
                next = timeNow();
                continue;
            }
            if (s != null) {
                format = s.getFormat();
            }
            int pt = (format == 8 || format == 32 || format == 44) ? 8 : 0;
            // For example, format 16 is mu-law at 16000 Hz, and 20 ms frames hold 16000*20/1000 =
            // 320 bytes; the default is 8000 Hz and 160 bytes.
            int rate = (format == 16 || format == 32) ? 16000 : (format == 22 || format == 44) ? 22050 : 8000;
            byte[] frame = new byte[rate * frameMs / 1000];
            int len = 0;
            while (s != null && len < frame.length) {
                if (buf == null || off == buf.length) {
                    buf = s.getBuffer();
                    off = 0;
                    if (buf == null) {
                        // The source is cleared only if play has not swapped in another one
                        // meanwhile.
                        if (source == s) {
                            source = null;
                            sourceEnded = true;
                        }
                        break;
                    }
                }
                int n = Math.min(frame.length - len, buf.length - off);
                System.arraycopy(buf, off, frame, len, n);
                off += n;
                len += n;
            }
            // Silence fills a whole frame with the A-law or mu-law silence byte for the payload
            // type, either before any audio when shipSilence is on, or after the source ends when
            // shipEndSilence is on.
            if (len == 0 && (shipSilence || (sourceEnded && shipEndSilence))) {
                java.util.Arrays.fill(frame, (byte) (pt == 8 ? 0xd5 : 0xff));
                len = frame.length;
            }
            if (len > 0) {
                send(pt, false, frame, len);
            }
            // Advances by a full frame even for a short or unsent frame, so the receiver sees the
            // gap in time.
            timestamp += frame.length;
            // The deadline advances from the previous one rather than from now, so pacing does not
            // drift; a late frame sleeps 0 ms.
            next += frameMs;
            pause(next - timeNow());
        }
    }

    /**
     * Each entry of the list is six bytes: the event (0-9, * 10, # 11, A-D 12-15, flash 16, or a
     * pause 17-19), the volume and the duration in ms. An event is sent every frame with its
     * duration so far, and its end three times. It stops when the source is no longer played.
     */
    private void sendDtmf(AudioSource s, byte[] list) throws IOException {
        // Each entry is read as a big-endian duration at offset 2; a trailing part shorter than
        // six bytes is skipped.
        for (int i = 0; list != null && i + 6 <= list.length && source == s; i += 6) {
            int ms = beint(list, i + 2);
            // Entries 17 to 19 send nothing and just wait out their duration frame by frame,
            // stopping early if the source changes.
            if (list[i] > 16) {
                for (long end = timeNow() + ms; timeNow() < end && source == s; ) {
                    pause(frameMs);
                }
            } else {
                byte[] e = new byte[4];
                e[0] = list[i];
                for (int t = frameMs; ; t += frameMs) {
                    int d = Math.min(t, ms) * 8;
                    // The end bit is set on the last packet; the volume keeps its low six bits.
                    e[1] = (byte) ((t >= ms ? 0x80 : 0) | (list[i+1] & 0x3f));
                    e[2] = (byte) (d >> 8);
                    e[3] = (byte) d;
                    // For 100 ms with 20 ms frames, packets go out at 20 to 80 ms with durations
                    // 160 to 640, then at 100 ms three end packets with duration 800; only the
                    // first has the marker.
                    send(101, t == frameMs, e, 4);
                    if (t >= ms) {
                        send(101, false, e, 4);
                        send(101, false, e, 4);
                        break;
                    }
                    pause(frameMs);
                }
            }
            // All packets of one event share a timestamp; the next entry's begins ms*8 samples
            // later, for example 800 after 100 ms.
            timestamp += ms * 8;
        }
    }

    private void receiveLoop() throws IOException {
        byte[] b = new byte[65536];
        DatagramPacket p = new DatagramPacket(b, b.length);
        // The 200 ms timeout lets the loop check closed even when no packets come.
        socket.setSoTimeout(200);
        while (!closed) {
            try {
                socket.receive(p);
            } catch (SocketTimeoutException ex) {
                continue;
            }
            lastPacket = timeNow();
            // The header is 12 bytes plus 4 per CSRC; with the extension bit, the extension's
            // 4-byte head and its length in words follow, so 0 CSRC and a length of 2 give 12+4+8
            // = 24.
            int hl = 12 + 4 * (b[0] & 0x0f);
            if ((b[0] & 0x10) != 0 && p.getLength() >= hl + 4) {
                hl += 4 + 4 * (((b[hl+2] & 0xff) << 8) | (b[hl+3] & 0xff));
            }
            int pt = b[1] & 0x7f;
            // Empty packets and telephone events (payload type 101) are dropped, but they still
            // update lastPacket.
            if (p.getLength() <= hl || pt == 101) {
                continue;
            }
            byte[] payload = new byte[p.getLength() - hl];
            System.arraycopy(b, hl, payload, 0, payload.length);
            synchronized (this) {
                if (recording) {
                    if (pt != lastPt) {
                        // A one-byte buffer with the format code (8 for A-law, 0 otherwise) goes
                        // ahead of the first payload and of each change of payload type.
                        queue.putBuffer(new byte[] { (byte) (pt == 8 ? 8 : 0) });
                        lastPt = pt;
                    }
                    queue.putBuffer(payload);
                    packets++;
                    bytes += payload.length;
                }
            }
        }
    }
}
