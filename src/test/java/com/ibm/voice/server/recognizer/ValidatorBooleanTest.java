/*
 * Checks that the boolean validator turns "TRUE" and "false" into Boolean values, in upper or
 * lower case, and rejects any other text with an IllegalArgumentException whose message names the
 * parameter and the value.
 */
package com.ibm.voice.server.recognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ValidatorBooleanTest
{
    @Test
    public void acceptsTrueAndFalseOnly()
    {
        ValidatorBoolean v = new ValidatorBoolean();
        assertEquals(Boolean.TRUE, v.validate(null, "save-waveform", "TRUE", null));
        assertEquals(Boolean.FALSE, v.validate(null, "save-waveform", "false", null));
        try {
            v.validate(null, "save-waveform", "yes", null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("save-waveform=yes: value must be true or false", e.getMessage());
        }
    }
}
