package com.ibm.voice.server.common.message;

import com.ibm.voice.server.dispatcher.impl.MRCPEvent;
import com.ibm.voice.server.dispatcher.impl.MRCPRequest;
import com.ibm.voice.server.dispatcher.impl.MRCPResponse;

/**
 * Makes the MRCP messages of each type, and parses requests.
 */
public class MessageFactory implements MessageConstants
{
    /** A message of no particular type, to parse any message into. */
    public static Message createMessage()
    {
        return new GenericMessage(UNKNOWN);
    }

    /** An empty request, response or event (REQUEST, RESPONSE, EVENT); null for another type. */
    public static Message createMessage(int type)
    {
        switch (type) {
        case REQUEST:
            return new MRCPRequest();
        case RESPONSE:
            return new MRCPResponse();
        case EVENT:
            return new MRCPEvent();
        default:
            return null;
        }
    }

    /** The request in bytes. */
    public static Request createRequest(byte[] bytes) throws ParseException
    {
        MRCPRequest request = new MRCPRequest();
        request.parse(bytes);
        return request;
    }
}
