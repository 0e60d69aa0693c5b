/*
 * Exercises MessageFactory in two ways: it parses raw MRCP request bytes, and it creates empty
 * messages by type. One test parses a SPEAK request and checks the method code, request id, a
 * header and the body, then maps each type constant to its message class. The other feeds two
 * malformed start lines and checks which exception and text each gives.
 */
package com.ibm.voice.server.common.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class MessageFactoryTest
{
    @Test
    public void parsesRequestsAndMakesEachType() throws Exception
    {
        Request r = MessageFactory.createRequest(
            "SPEAK 12 MRCP/1.0\r\nVoice-Gender: female\r\nContent-Type: text/plain\r\nContent-Length: 5\r\n\r\nhello".getBytes("UTF-8"));
        assertEquals(3, r.getMethod());
        assertEquals(12, r.getRequestId());
        // The text sends "Voice-Gender" but the lookup uses lowercase, so header names are matched
        // without regard to case.
        assertEquals("female", r.getHeader("voice-gender"));
        assertEquals("hello", new String(r.getBody(), "UTF-8"));
        assertTrue(MessageFactory.createMessage(MessageConstants.REQUEST) instanceof Request);
        assertTrue(MessageFactory.createMessage(MessageConstants.RESPONSE) instanceof Response);
        assertTrue(MessageFactory.createMessage(MessageConstants.EVENT) instanceof Event);
        assertEquals(MessageConstants.UNKNOWN, MessageFactory.createMessage().getType());
    }

    @Test
    public void refusesBadStartLines() throws Exception
    {
        try {
            // The start line has all three parts but an unsupported version, so it fails as an
            // InvalidValueException rather than a ParseException.
            MessageFactory.createRequest("SPEAK 1 MRCP/2.0\r\n\r\n".getBytes());
            fail();
        } catch (InvalidValueException e) {
            assertEquals("Invalid MRCP version: MRCP/2.0", e.getMessage());
        }
        try {
            // With only two tokens and the version missing, the start line itself cannot be
            // parsed.
            MessageFactory.createRequest("SPEAK 1\r\n\r\n".getBytes());
            fail();
        } catch (ParseException e) {
            assertEquals("Invalid request start line. start-line = SPEAK 1", e.getMessage());
        }
    }
}
