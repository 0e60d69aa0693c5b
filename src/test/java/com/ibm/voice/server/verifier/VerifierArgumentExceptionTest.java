/*
 * Checks that a DeleteVPDescriptor built from headers that hold only repository-uri fails with a
 * VerifierArgumentException of status 406, whose header map names the missing
 * voiceprint-identifier header.
 */
package com.ibm.voice.server.verifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class VerifierArgumentExceptionTest
{
    @Test
    public void missingHeaderIsNamedWithItsStatus() throws Exception
    {
        Map h = new HashMap();
        h.put("repository-uri", "file:/tmp/r");
        try {
            new DeleteVPDescriptor(h);
            fail();
        } catch (VerifierArgumentException e) {
            assertEquals(406, e.getStatusCode());
            assertTrue(e.getHeaders().containsKey("voiceprint-identifier"));
            // Together with containsKey, a null value shows the missing header is listed as a key
            // without a value, rather than left out of the map.
            assertEquals(null, e.getHeaders().get("voiceprint-identifier"));
        }
    }
}
