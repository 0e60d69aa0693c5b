/*
 * Reads an audio file and serves its samples as byte buffers, or turns a text list of DTMF digits
 * into one fixed buffer. The constructor calls openFile, which reads the header and sets the
 * format code, the byte count in dataSize and the duration. It also leaves the stream at the first
 * sample. getBuffer then hands out chunks of at most bufferSize bytes, counting dataSize down and
 * calling end when it reaches zero; start reopens the file so the same source can be played again.
 * Unsupported encodings, rates or channel counts raise VtEx, as do unknown headers on files
 * without an alw or ulw extension.
 */
package com.ibm.voice.server.pt;

import java.io.FileInputStream;
import java.io.IOException;

public class AudioFileSource implements AudioSource {
    private FileInputStream aus;
    /**
     * Bytes of sample data still to be handed out; zero means the source is exhausted and
     * getBuffer returns null.
     */
    private int dataSize;
    private int bufferSize;
    /**
     * Format code given to callers: 0 for mu-law and 8 for A-law at 8000 Hz, 16 or 32 at 16000 Hz,
     * 22 or 44 at 22050 Hz, 44 for 16-bit linear WAV at 8000 Hz, and 0x65 for a DTMF list.
     */
    private int format;
    private long duration;
    private String fileName;
    /**
     * Holds the parsed DTMF bytes; getBuffer uses it instead of the stream when aus is null.
     */
    private byte[] fixedBuffer = null;

    final private static int AU_MULAW = 1;
    final private static int AU_ALAW = 27;

    /**
     * Compared with the first four fmt chunk bytes read little-endian, where the low half is the
     * WAV format code and the high half the channel count, so each constant also requires one
     * channel.
     */
    final private static int WAVE_16BIT_LINEAR = 0x010001;
    final private static int WAVE_MULAW = 0x010007;
    final private static int WAVE_ALAW = 0x010006;

    /**
     * Four ASCII characters packed big-endian into an int, compared with the first four header
     * bytes read through Rtp.beint.
     */
    final private static int  SND_S = ('.'<<24)+('s'<<16)+('n'<<8)+'d';
    final private static int  RIFF_S = ('R'<<24)+('I'<<16)+('F'<<8)+'F';
    final private static int  FMT_S = ('f'<<24)+('m'<<16)+('t'<<8)+' ';
    final private static int  DATA_S = ('d'<<24)+('a'<<16)+('t'<<8)+'a';
    final private static int  WAVE_S = ('W'<<24)+('A'<<16)+('V'<<8)+'E';
    final private static int  ALAW_S = ('A'<<24)+('L'<<16)+('A'<<8)+'W';
    final private static int  MULA_S = ('M'<<24)+('U'<<16)+('L'<<8)+'A';
    final private static int  DTMF_S = ('D'<<24)+('T'<<16)+('M'<<8)+'F';

    /**
     * The file is opened and parsed at once, so a bad file fails here rather than on the first
     * read.
     */
    public AudioFileSource(String f) throws VtEx {
        fileName = f;
        bufferSize = 1600;
        duration = 0;
        openFile();
    }

    /**
     * Each match is one token: a digit or symbol with an optional (n) or (n, m) after it in groups
     * 1 to 3, a bare (n) pause in group 4, a ; comment to end of line in group 5, or whitespace.
     */
    final static java.util.regex.Pattern pDtmfDigit = 
        java.util.regex.Pattern.compile(
                "(?:(\\d|[a-dA-DfF*#,p])\\s*(?:\\(\\s*(\\d+)(?:\\s*,\\s*(\\d+))?\\s*\\))?)|" +
                "(?:\\(\\s*(\\d+)\\s*\\))|(;.*$)|\\s+",
                java.util.regex.Pattern.MULTILINE);

    /**
     * Turns the DTMF text into six bytes per token, or returns null when no digit or pause is
     * found.
     */
    private static byte[] parseDtmf(String dtmf) {
        String sa[] = null;
        byte ba[] = null;
        java.util.ArrayList<String> ar = new java.util.ArrayList<String>();
        java.util.regex.Matcher m = pDtmfDigit.matcher(dtmf);
        
        while(m.find()) {
            String s, s1 = null, s2 = null;

            if((s=m.group(1)) != null) {
                s1 = m.group(2);
                s2 = m.group(3);
            } else if((s1=m.group(4)) != null) { // Pause
                s = new String("-");
            } else { // Null match, comment if any
                continue;
            }

            // p is kept as is because the lookup table holds only lowercase p; other letters are
            // uppercased so a-d and f match A-D and F.
            ar.add(s.equals("p") ? s : s.toUpperCase());
            // Each token adds exactly three entries, null for an absent number, so the loop below
            // can step by three.
            ar.add(s1);
            ar.add(s2);
        }

        if(ar.size() == 0) {
            return null;
        }

        // Parse to byte array
        sa = ar.toArray(new String[0]);
        // Three strings per token become six bytes, so token k starts at byte 6k.
        ba = new byte[sa.length * 2]; // Digit + Volume + duration

        for(int i=0;i<sa.length;i+=3) {
            // A pause maps to index 17; the numbers default to 400 and 0.
            int n1 = "0123456789*#ABCDF-,p".indexOf(sa[i]);
            int n2 = 400, n3 = 0;

            // The regex admits only digits here, so the catch fires only for a number too large
            // for an int, leaving the default for that number and any after it.
            try {
                String s;

                if((s = sa[i+1]) != null)
                    n2 = Integer.valueOf(s);

                if((s = sa[i+2]) != null)
                    n3 = Integer.valueOf(s);

            } catch(NumberFormatException ex) {}

            // Example: "5(200,10)" gives ba[0]=5, ba[1]=10 and 200 passed to Rtp.beint at offset
            // 2; a pause "(300)" gives 17, 0 and 300; a second number of 70 is masked to 6.
            ba[i*2] = (byte)(n1&0x1f);
            ba[(i*2)+1] = (byte)(n3 & 0x3f);
            Rtp.beint(ba,i*2+2,n2);
        }
        return ba;
    }

    private void openFile() throws VtEx {
        int skip;

        try {
            aus = new FileInputStream(fileName); 

            long size = aus.getChannel().size();

            // The 24-byte minimum covers the largest fixed header read below, and raw alw and ulw
            // files must meet it too.
            if(size < 24) {
                throw new VtEx("CWVPT0008E",fileName);
            }
            byte hbuf[] = new byte[20];

            aus.read(hbuf); // Read the header
            skip = 0;

            switch(Rtp.beint(hbuf, 0)) {
                case SND_S :        // ".snd"
                    // Twenty-four header bytes, channels included, are read before the skip, so
                    // only the rest of the header offset is skipped.
                    skip = Rtp.beint(hbuf,4) - 24;
                    // The .snd fields, all big-endian, are data offset at 4, data size at 8,
                    // encoding at 12, sample rate at 16 and channels at 20.
                    dataSize = Rtp.beint(hbuf, 8);
                    // A missing or oversized data size falls back to everything after the header,
                    // e.g. a 1000-byte file with offset 32 gives skip 8 and dataSize 968.
                    if((dataSize<=0) || (dataSize > size)) {
                        dataSize = (int)(size-skip-24);
                    }
                    format = Rtp.beint(hbuf, 12);
                    byte cbuf[] = new byte[4]; // Channels

                    aus.read(cbuf); // read channels

                    if((format != AU_MULAW && format != AU_ALAW) ||
                            (Rtp.beint(cbuf, 0) != 1)) 
                    {
                        throw new VtEx("CWVPT0009E",fileName);
                    }

                    // Mu-law starts as 0 and A-law as 8 before the rate switch adjusts them.
                    format = (format==AU_MULAW)?0:8;

                    switch(Rtp.beint(hbuf, 16)) {
                        case 22050:
                            format = (format==0)?22:44;
                            break;

                        case 16000:
                            format = (format==0)?16:32;
                            break;

                        case 8000:
                            // Do nothing (already set)
                            break;
                        default:
                            throw new VtEx("CWVPT0009E",fileName);
                    }
                    break;
                case DTMF_S :
                    // DTMF digit list, parsed into a fixed buffer
                    format = 0x65;
                    skip = 0;
                    // The 16 bytes after the DTMF tag are already part of the digit text, so they
                    // are joined with the rest of the file.
                    String s = new String(hbuf, 4, hbuf.length-4);
                    byte ba[] = new byte[(int)aus.getChannel().size()];

                    aus.read(ba);
                    // Leaving aus null is what makes getBuffer return fixedBuffer.
                    aus.close();
                    aus = null;
                    s = s + new String(ba, "UTF-8");
                    fixedBuffer = parseDtmf(s);
                    // No digits gives dataSize 0, so getBuffer returns null at once.
                    dataSize = (fixedBuffer == null) ? 0 : fixedBuffer.length;
                    break;
                case MULA_S :
                    // We seem to have a file with raw ulaw samples
                    aus.close();
                    // Reopening rewinds to byte 0; the 16-byte tag header is then dropped by the
                    // skip after the switch.
                    aus = new FileInputStream(fileName);
                    dataSize = (int)aus.getChannel().size() - 16;
                    format = 0;
                    skip = 16;
                    break;
                case ALAW_S :
                    // We seem to have a file with raw alaw samples
                    aus.close();
                    aus = new FileInputStream(fileName);
                    dataSize = (int)aus.getChannel().size() - 16;
                    format = 8;
                    skip = 16;
                    break;
                case RIFF_S :
                    // RIFF layout: WAVE at 8, the fmt chunk id at 12 and its little-endian size at
                    // 16.
                    if(Rtp.beint(hbuf, 8) != WAVE_S) {
                        throw new VtEx("CWVPT0008E",fileName);
                    }

                    int sz;
                    if(Rtp.beint(hbuf, 12) != FMT_S) {
                        throw new VtEx("CWVPT0008E",fileName);
                    }

                    // Bytes of the fmt chunk past the 16 read below, e.g. a size of 18 leaves 2 to
                    // skip.
                    sz = Rtp.leint(hbuf, 16) - 16;

                    if(aus.read(hbuf, 0, 16) != 16) {
                        throw new VtEx("CWVPT0008E",fileName);
                    }

                    // Of the 16 fmt bytes, the first four hold format code and channels and the
                    // next four the sample rate.
                    format = Rtp.leint(hbuf, 0);   
                    if(format != WAVE_MULAW && 
                            format != WAVE_ALAW && 
                            format != WAVE_16BIT_LINEAR) 
                    {
                        throw new VtEx("CWVPT0009E",fileName);
                    }
                    format = (format == WAVE_MULAW)?0:
                        ((format == WAVE_ALAW)?8:44);

                    // At 22050, mu-law becomes 22 and the other codecs become 44.
                    switch(Rtp.leint(hbuf, 4)) {
                        case 22050:
                            format = (format==0)?22:44;
                            break;

                        case 16000:
                            format = (format==0)?16:32;
                            break;

                        case 8000:
                            // do nothing
                            break;

                        default:
                            throw new VtEx("CWVPT0009E",fileName);
                    }
                    if(sz != 0) {
                        aus.skip(sz);
                    }
                    if(aus.read(hbuf, 0, 8) != 8) {
                        throw new VtEx("CWVPT0008E",fileName);
                    }

                    // Walks chunk headers, an id then a little-endian length, skipping each body
                    // until the data chunk, so the stream ends at its first sample and skip stays
                    // 0.
                    while(Rtp.beint(hbuf,0) != DATA_S) {
                        aus.skip(Rtp.leint(hbuf,4));
                        if(aus.read(hbuf, 0, 8) != 8) {
                            throw new VtEx("CWVPT0008E",fileName);
                        }
                    }
                    dataSize = Rtp.leint(hbuf, 4);
                    break;
                default: // Unknown header : determine type from ext
                    // Without a known tag the whole file is taken as raw samples from byte 0, with
                    // the format taken from an alw or ulw extension.
                    if(fileName.length() > 3) {
                        String ext = fileName.substring(fileName.length()-3).
                            toLowerCase();
                        skip = 0;
                        aus.close();
                        aus = new FileInputStream(fileName);
                        dataSize = (int)aus.getChannel().size();
                        if(ext.equals("alw")) {
                            format = 8;
                            break;
                        } else if(ext.equals("ulw")) {
                            format = 0;
                            break;
                        }
                    }
                    throw new VtEx("CWVPT0008E",fileName);
            }
            // Drops the rest of a .snd or raw header so the first read returns samples.
            if(skip != 0) {
                aus.skip(skip);
            }
        } catch(IOException ex) {
            end();
            throw new VtEx("CWVPT0003E",fileName);
        }
        // Bytes divided by 8, e.g. 16000 bytes gives 2000.
        duration = dataSize/8;
    }

    /**
     * Returns the next chunk, or null once dataSize is zero.
     */
    public byte[] getBuffer() {
        if(dataSize == 0) {
            return null;
        }

        byte ba[] = null;

        // A DTMF source hands over its whole buffer in one call and is then exhausted.
        if(aus == null) { // Use fixed buffer
            ba = fixedBuffer;
            dataSize = 0;
        } else {
            // Example: 4000 bytes with bufferSize 1600 yields 1600, 1600 and 800, and the third
            // call closes the stream.
            int sz = Math.min(bufferSize, dataSize);
            ba = new byte[sz];
            try {
                aus.read(ba);
                dataSize -= sz;
            } catch(IOException ex) {
                // A failed read ends the source, and null is returned as at end of data.
                dataSize = 0;
                ba = null;
            }
        }

        if(dataSize == 0) {
            end();
        }
        return ba;
    }

    /**
     * An exhausted but open stream is closed, and any closed source is parsed again by openFile;
     * errors from openFile are discarded, and an open stream with data left is not touched.
     */
    public void start() {
        if(dataSize == 0 && aus != null) {
            end();
        }

        if(aus == null) {
            try {
                openFile();
            } catch(Exception ex) {}
        }
    }

    /**
     * Closes the stream if open and marks the source empty; a DTMF source keeps fixedBuffer, but
     * getBuffer returns null until start.
     */
    public void end() {
        if(aus != null) {
            try {
                aus.close();
            } catch(IOException ex) {}
            aus = null;
        }
        dataSize = 0;
    }

    public int getFormat() {
        return format;
    }

    public long getDuration() {
        return duration;
    }
}
