/*
 * Turns an XML recognition-result document held in a byte array into an array of ASRResult
 * objects, using a SAX parser with this object as its own handler. parse() wraps the bytes in a
 * reader for the given charset. Then, under a lock on the parser, it resets the shared result list
 * and text buffer, runs the SAX parse and copies the collected results out. During parsing,
 * startElement accepts only results and result elements, characters appends text to the buffer,
 * and endElement turns each finished result into an ASRResult built from its attributes and the
 * grammars passed to parse. ResultParserPool hands out instances and takes them back.
 */
package com.ibm.voice.server.asrbean;

import java.io.IOException;
import java.nio.CharBuffer;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

final class ResultParser extends DefaultHandler {
    ResultParser() throws ParserConfigurationException, SAXException {
        final String MN = "<init>";
        // The factory is shared by every instance, so calls to newSAXParser on it are made one at
        // a time under its lock.
        synchronized (SAXFACTORY) {
            saxParser = SAXFACTORY.newSAXParser();
        }
        // refuse external entities in recognition results
        try {
            saxParser.getXMLReader().setFeature(
                  "http://xml.org/sax/features/external-general-entities", false);
            saxParser.getXMLReader().setFeature(
                  "http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // If either feature cannot be set, the failure is only traced; the parser is still
            // created and used.
            RAS.l1(id, CN, MN, "Warning: external entities not disabled", e);
        }
        if (RAS.isL1())
            RAS.l1(id, CN, MN, 
                  new StringBuffer("Parser created: validating=")
                     .append(saxParser.isValidating())
                     .append(", NameSpaceAware=")
                     .append(saxParser.isNamespaceAware())
                     .toString());
    }

    ASRResult[] parse(final Object id, final String charset, 
          final byte[] bytebuffer, final int offset, final int len, 
          final com.ibm.voice.server.ip.Grammar[] gds) 
             throws org.xml.sax.SAXException, IOException {
        final String MN = "parse";
        ASRResult[] rc = null;
        RAS.enter(id, CN, MN);
        // A null array or a zero length skips parsing entirely, and parse then returns null, not
        // an empty array.
        if (bytebuffer != null && len != 0) {
            if (RAS.isL3())
                RAS.l3(id, CN, MN, "\n" + new String(bytebuffer, offset, len));
            // the input stream can be closed when the method returns
            final java.io.InputStream bais =
               new java.io.ByteArrayInputStream(bytebuffer, offset, len);
            final java.io.InputStreamReader isr = 
               new java.io.InputStreamReader(bais, charset);
            final org.xml.sax.InputSource is =
               new org.xml.sax.InputSource(isr);
            // The lock guards the fields this handler shares with its callbacks (result,
            // charbuffer and gdsList), so two threads cannot parse through one instance at once.
            synchronized (saxParser) {
               // When len exceeds the buffer's capacity, a larger buffer is used for this call
               // only and the saved one is restored afterwards; for example, len 100000 exceeds
               // the initial 81920, so a 100000-char buffer is allocated and dropped after the
               // parse.
               final CharBuffer reusableCharBuffer = charbuffer;
               if (charbuffer.capacity() >= len) {
                  charbuffer.clear();
               } else {
                  charbuffer = CharBuffer.allocate(len);
               }
               gdsList = gds;
               result.clear();
               saxParser.parse(is, this);
               // Copying the list into an array lets the next parse clear the list without
               // changing the results already returned.
               rc = (ASRResult[]) result.toArray(new ASRResult[result.size()]);
               charbuffer = reusableCharBuffer;
            }
            try {
               isr.close();
               bais.close();
            } catch (java.io.IOException e) {
               RAS.l1(id, CN, MN, "Warning: close error", e);
            }
        } else {
            RAS.l1(id, CN, MN, "no data to parse");
        }
        RAS.exit(id, CN, MN);
        return rc;
    }

    public void startElement(final String uri, final String lName, 
          final String qName, final org.xml.sax.Attributes attr)
    throws org.xml.sax.SAXException {
        // Any element other than result or results throws, which aborts the whole parse.
        if (qName.equals("result")) {
            this.attributes = attr;
            // Clearing here drops any text gathered outside a result element, so each result
            // starts with an empty buffer.
            charbuffer.clear();
        } else if (qName.equals("results")) {
            result.clear();
        } else {
            throw new org.xml.sax.SAXException("invalid element:" + qName);
        }
    }

    public void characters(final char[] ch, final int start, final int len)
    throws org.xml.sax.SAXException {
        charbuffer.put(ch, start, len);
    }

    public void endElement(final String uri, final String lName, 
          final String qName)
    throws org.xml.sax.SAXException {
        if (qName.equals("result")) {
            // flip makes the appended text readable from position zero up to the end of what was
            // written, before ASRResult reads it.
            charbuffer.flip();
            result.add(new ASRResult(this.attributes, charbuffer, gdsList));
            charbuffer.clear();
        }
    }

    public void endDocument() throws org.xml.sax.SAXException {
        // Clear things for the next parse.
        // Note that result must NOT be nulled; its contents were returned
        // by the parse() method as an array.
        this.gdsList = null;
    }

    private com.ibm.voice.server.ip.Grammar[] gdsList = null;
    private javax.xml.parsers.SAXParser saxParser = null;
    private ArrayList result = new ArrayList();
    private Object id = null;
    private org.xml.sax.Attributes attributes = null;
    private CharBuffer charbuffer = CharBuffer.allocate(BUFF_INITIAL_SIZE);

    private static final javax.xml.parsers.SAXParserFactory SAXFACTORY =
        javax.xml.parsers.SAXParserFactory.newInstance();
    private static final int BUFF_INITIAL_SIZE = 80 * 1024;
    private static final String CN = "ResultParser";
}
