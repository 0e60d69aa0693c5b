package com.ibm.voice.server.utils;

import java.io.ByteArrayOutputStream;

/**
This class subclasses ByteArrayOutputStream to provide a
toByteArray method that returns the internal buffer without copying
when the buffer is exactly filled by the content written to the stream.
*/
public class FastByteArrayOutputStream extends ByteArrayOutputStream {

    /**
     * Create a ByteArrayOutputStream with the default size of the buffer
     */
    public FastByteArrayOutputStream(){
        super();
    }

    /**
     * Create a ByteArrayOutputStream with a buffer of the specified size
     * @param size Initial size of buffer
     */
    public FastByteArrayOutputStream(int size){
        super(size);
    }

    /**
    * Gets the buffer of bytes written to this stream. The buffer is trimmed to the
    * written content first if it holds unused space.
    * @return buffer of bytes written to this stream.
    */
    public synchronized byte toByteArray()[]{
        if (count < buf.length){
            // The trimmed copy becomes the buffer, so a later call returns this same array without
            // copying until more is written. The caller shares the array with the stream.
            buf = super.toByteArray();
        }
        return buf;
    }
}
