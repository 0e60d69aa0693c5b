/*
 * Checks that Node.xmlEncode replaces each of the five XML markup characters with its named
 * entity.
 */
package com.ibm.voice.server.ip;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NodeTest
{
    @Test
    public void xmlEncodeEscapesMarkup()
    {
        assertEquals("a &lt;b&gt; &amp; &quot;c&quot; &apos;d&apos;", Node.xmlEncode("a <b> & \"c\" 'd'"));
    }
}
