package com.ibm.voice.server.pt;

/**
 * Takes the audio that arrives. setFormat gives the codec and rate code of the buffers that
 * follow (the codes of AudioFileSource.getFormat), and end closes the sink.
 */
public interface AudioSink {
    void setFormat(byte format);

    void putBuffer(byte[] buffer);

    void end();
}
