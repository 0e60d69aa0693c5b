package com.ibm.voice.server.common.message;

/**
 * Rewrites messages as they come in from and go out to the client; the filter class is chosen by
 * name. This one leaves them as they are.
 */
public class MessageFilter
{
    public Message filterInboundMessage(Message message)
    {
        return message;
    }

    public Message filterOutboundMessage(Message message)
    {
        return message;
    }
}
