/*
 * A source that is started, read buffer by buffer, then ended.
 */
package com.ibm.voice.server.pt;

public interface AudioSource {
    void start();

    void end();

    byte[] getBuffer();

    int getFormat();

    long getDuration();
}
