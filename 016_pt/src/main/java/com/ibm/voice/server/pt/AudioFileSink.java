package com.ibm.voice.server.pt;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio it is given into a file when it ends: an .au or .wav file gets its header for
 * the format last set (mu-law or A-law, 8000, 16000 or 22050 samples a second, mono), any other
 * name gets the raw samples.
 */
public class AudioFileSink implements AudioSink {
    private String fileName;
    private FileOutputStream out;
    private ByteArrayOutputStream data = new ByteArrayOutputStream();
    private int format;

    public AudioFileSink(String f) throws VtEx {
        fileName = f;
        try {
            out = new FileOutputStream(f);
        } catch (IOException ex) {
            throw new VtEx("CWVPT0007E", f);
        }
    }

    public void setFormat(byte format) {
        this.format = format;
    }

    public void putBuffer(byte[] buffer) {
        data.write(buffer, 0, buffer.length);
    }

    public void end() {
        if (out == null) {
            return;
        }
        boolean alaw = format == 8 || format == 32 || format == 44;
        int rate = (format == 16 || format == 32) ? 16000 : (format == 22 || format == 44) ? 22050 : 8000;
        int size = data.size();
        String name = fileName.toLowerCase();
        byte[] h = null;
        if (name.endsWith(".au")) {
            h = new byte[24];
            Rtp.beint(h, 0, ('.'<<24)+('s'<<16)+('n'<<8)+'d');
            Rtp.beint(h, 4, 24);
            Rtp.beint(h, 8, size);
            Rtp.beint(h, 12, alaw ? 27 : 1);
            Rtp.beint(h, 16, rate);
            Rtp.beint(h, 20, 1);
        } else if (name.endsWith(".wav")) {
            h = new byte[44];
            Rtp.beint(h, 0, ('R'<<24)+('I'<<16)+('F'<<8)+'F');
            Rtp.leint(h, 4, 36 + size);
            Rtp.beint(h, 8, ('W'<<24)+('A'<<16)+('V'<<8)+'E');
            Rtp.beint(h, 12, ('f'<<24)+('m'<<16)+('t'<<8)+' ');
            Rtp.leint(h, 16, 16);
            // format tag and channel count, as AudioFileSource reads them
            Rtp.leint(h, 20, alaw ? 0x010006 : 0x010007);
            Rtp.leint(h, 24, rate);
            Rtp.leint(h, 28, rate);
            // block align 1, 8 bits a sample
            Rtp.leint(h, 32, 0x080001);
            Rtp.beint(h, 36, ('d'<<24)+('a'<<16)+('t'<<8)+'a');
            Rtp.leint(h, 40, size);
        }
        try {
            if (h != null) {
                out.write(h);
            }
            data.writeTo(out);
        } catch (IOException ex) {
        } finally {
            try {
                out.close();
            } catch (IOException ex) {
            }
        }
        out = null;
    }
}
