package com.ibm.voice.server.common.comm;

import java.nio.ByteBuffer;

/**
 * generic object to be communicated through the SocketChannel
 **/
public interface Message 
{
    /** 
     * This method is used to signal the underlying layer if the message is synchronous (a response to a
     * request); otherwise it is processed in a parallel and asynchronous thread
     */
    public boolean  isSynchronous();
    /**
     * Write the necessary to create the message into the ByteBuffer.
     */
    public ByteBuffer toBuffer() throws Exception;
    /**
     * This method is used to signal that the ID of the request sending this message has to be saved, so that
     * asynchronous messages arriving afterwards are delivered to the consumer layer with that ID.
     */
    public boolean  saveID();
}
