/*
 * Turns an XML recognition document, a results element holding result elements, into an ASRResult
 * array with one entry per result element in document order. parse wraps the bytes in a reader for
 * the given charset and runs the shared SAX parser with this object as handler. It holds the
 * parser's monitor, so the handler state (grammar list, result list, text buffer, current
 * attributes) belongs to one parse at a time. startElement resets the text buffer, characters
 * appends to it, and endElement builds each ASRResult from the attributes, the flipped buffer and
 * the grammars.
 */
package com.ibm.voice.server.asrbean;

import com.ibm.voice.server.ip.Grammar;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.CharBuffer;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** Recycler SAX parser for processing XML recognition results.
 *  Used internally by the ASRBean.
 */
final class ResultParser extends DefaultHandler {

   ResultParser() throws ParserConfigurationException, SAXException {
      String MN = "<init>";
      // SAXParserFactory is not required to be thread-safe, so parser creation is serialized on
      // the shared factory.
      synchronized(SAXFACTORY){
         saxParser = SAXFACTORY.newSAXParser();
      }
      if (RAS.isL1())
         RAS.l1(id, CN, MN, new StringBuffer("Parser created: validating=")
                            .append(saxParser.isValidating())
                            .append(", NameSpaceAware=")
                            .append(saxParser.isNamespaceAware())
                            .toString());
   }

   ASRResult[] parse(Object id,
                     String charset,
                     byte[] bytebuffer,
                     int offset,
                     int len,
                     Grammar[] gds)
               throws SAXException, IOException {

     String MN = "parse";
     ASRResult[] rc = null;

     RAS.enter(id, CN, MN);

     // A null buffer or zero length returns null rather than an empty array, so callers must check
     // for null.
     if (bytebuffer == null || len == 0) {
         RAS.l1(id, CN, MN, "no data to parse");
         RAS.exit(id, CN, MN);
         return rc;
     }
     if (RAS.isL3()) {
         RAS.l3(id, CN, MN, new StringBuffer("\n").append(new String(bytebuffer, offset, len)).toString());
     }
     InputStream bais = new ByteArrayInputStream(bytebuffer, offset, len);
     InputStreamReader isr = new InputStreamReader(bais, charset);
     InputSource is = new InputSource(isr);
     synchronized(saxParser){ // use the very same/single parser/thread
         CharBuffer reusableCharBuffer = charbuffer;
         // A buffer smaller than len is swapped for one of len chars for this parse only, and the
         // original is put back afterwards. For example, len 100000 allocates 100000 chars, then
         // reverts to the 81920-char buffer.
         if (charbuffer.capacity() >= len)
            charbuffer.clear();
         else  // we had less (e.g. unpridictably large cdata...)
            charbuffer = CharBuffer.allocate(len);

         gdsList = gds;
         result.clear();
         saxParser.parse(is, this);
         rc = (ASRResult[])result.toArray(new ASRResult[result.size()]);
         // The original buffer is restored only when parse completes normally; if parse throws,
         // the larger buffer remains as charbuffer.
         charbuffer = reusableCharBuffer;
     }
     try {
       isr.close();
       bais.close();
     } catch (IOException ioe1) {
        RAS.l1(id, CN, MN, "Warning: close error", ioe1);
     }
     RAS.exit(id, CN, MN);
     return rc;
   }

   public void startElement(String uri, String lName, String qName, Attributes attr)
               throws SAXException {
      // results clears any collected results, result starts a new text run and keeps its
      // attributes for endElement, and any other element aborts the parse with a SAXException.
      if (qName.equals("result")) {
          attributes = attr;
          charbuffer.clear();
      }else if (qName.equals("results"))
          result.clear();
      else
          throw new SAXException(new StringBuffer("invalid element:").append(qName).toString());
   }

   public void characters(char [] ch, int start, int len) throws SAXException {
       charbuffer.put(ch, start, len);
   }

   public void endElement(String uri, String lName, String qName) throws SAXException {
        if (qName.equals("result")){
          // flip makes the written chars the readable range handed to ASRResult; the same buffer
          // is cleared by the next result element.
          charbuffer.flip();
          result.add(new ASRResult(attributes, charbuffer, gdsList));
        }
   }

   /**
    * Drops the grammar reference once the document is finished.
    */
   public void endDocument() throws SAXException{
      gdsList = null;
   }
//private data
   private Grammar[] gdsList = null;
   private SAXParser saxParser = null;
   private ArrayList result = new ArrayList();
   private Object id = null;
   private Attributes attributes = null;
   private CharBuffer charbuffer = CharBuffer.allocate(BUFF_INITIAL_SIZE);

   /**
    * The static block turns off external general and parameter entities; if a factory does not
    * support these features, the exception is caught and its defaults stay in force.
    */
   private static final SAXParserFactory SAXFACTORY = SAXParserFactory.newInstance();
   static {
      // do not resolve external entities in result documents
      try {
         SAXFACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
         SAXFACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      } catch (Exception e) {
         // features not supported by this parser implementation
      }
   }
   /**
    * 80 * 1024 = 81920 chars.
    */
   private static final int BUFF_INITIAL_SIZE = 80 * 1024; //80k
   private static final String CN = "ResultParser";
}
