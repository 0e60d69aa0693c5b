/*
 * Holds one piece of speech input, either raw text bytes of a caller-given type or a list of SSML
 * URIs, together with its parameter map. getEncoding finds the text's character set in the
 * content-type parameter, or failing that in an XML declaration inside the bytes, and caches it.
 * toString uses that encoding to render SSML text.
 */
package com.ibm.voice.server.synth;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class SpeechData implements Serializable 
{
  public SpeechData (HashMap params, int type, byte[] text) {
    this.type = type;
    this.text = text;
    this.params = params;
  }
	
  /**
   * The text stays null here, and the type is fixed to URI_DATA.
   */
  public SpeechData (HashMap params, String[] ssmlUris) {
    this.type = URI_DATA;
    this.ssmlUris = ssmlUris;
    this.params = params;
  }
		
  public int getType () {
    return type;
  }
	
  public HashMap getParams () {
    return params;
  }
	
  public byte[] getText () {
    return text;
  }
		
  public String[] getSsmlUris () {
    return ssmlUris;
  }

  public String getEncoding() {
    String enc = encoding;

    if (enc == null) {
      synchronized (this) {
        // Example: content-type "application/ssml+xml; charset=UTF-16" yields UTF-16. The code
        // skips the 8 characters of "charset=" and stops at the next space or at the end of the
        // string. A "text/..." type with no charset yields ISO-8859-1.
        if (params != null && params.get("content-type".intern()) != null) {
          String contentType = ((String)params.get("content-type".intern())).trim();

          int start = contentType.indexOf("charset=".intern());

          if (start != -1) {
            int end = contentType.indexOf(' ', start);

            switch (end) {
            case -1:
              enc = contentType.substring(start+8);
              break;
            default:
              enc = contentType.substring(start+8, end);
              break;
            }
          }
          else if (contentType.startsWith("text/".intern()))
            enc = "ISO-8859-1".intern();
          else
            enc = computeEncoding(text);          
        }
        else
          enc = computeEncoding(text);
        // Cached so that later calls return at once without parsing again.
        encoding = enc;
      }    
    }
    return enc;
  }

  private final String computeEncoding(byte[] b) {
    String enc = UTF8;
    int start = -1, end = -1;
    boolean done = false;
  
    // Jumping i past "<?xml" keeps the declaration's own '?' from ending the scan, so the next '?'
    // marks its end. A '?' that comes before any declaration is ignored because start is still -1.
    for (int i = 0; i < b.length && !done; i++) {
      switch (b[i]) {
      case '<':
        if (i+4 < b.length && b[i+1] == '?' && b[i+2] == 'x' && b[i+3] == 'm' && b[i+4] == 'l') {
          start = i;
          i = i+4;
        }
        break;
      case '?':
        if (start != -1) {
          end = i;
          done = true;
        }
        break;
      }
    }  
    if (done) {
      byte[] buf = new byte[end-start];

      System.arraycopy(b, start, buf, 0, buf.length);
    
      String xmlDirective = new String(buf);
      // Example: for <?xml version="1.0" encoding="UTF-16"?>, the value between encoding=" (10
      // characters) and the next quote gives UTF-16. Without that attribute, the UTF-8 default
      // stands.
      int encStart = xmlDirective.indexOf("encoding=\"".intern());

      if (encStart != -1) {
        int encEnd = xmlDirective.indexOf('\"', encStart+10);

        enc = xmlDirective.substring(encStart+10, encEnd);
      }
    }
    return enc;
  }
  
  public String toString() 
  {
           StringBuffer str = new StringBuffer("");
    
           // Only SSML_DATA and URI_DATA produce output; any other type gives an empty string, and
           // every line ends in CRLF.
           if (type == SSML_DATA) {
	              if (text != null) {
                     str.append("ssml-content-length:");
	                   str.append(text.length);
	                   str.append("\r\n");
	                   try {
                              String enc = getEncoding();
                              
                              str.append(new String(text,0,text.length,enc));
	                            str.append("\r\n");
	                   } catch (UnsupportedEncodingException e) {
                   }
               }
           } else if (type == URI_DATA) {
               for (int i = 0; i < ssmlUris.length; i++) {
                   str.append("uri:");
   	               str.append(ssmlUris[i]);
	               str.append("\r\n");
               }
           }
           return str.toString();
  }

  private int type = UNKNOWN_DATA;
  private byte[] text;
  private String[] ssmlUris;
  private HashMap params;
  private String encoding = null;
	
  public static final int UNKNOWN_DATA = 0;
  public static final int SSML_DATA = 1;
  public static final int URI_DATA = 2; 
  public static final int PLAIN_DATA = 3;
  
  /**
   * Entries line up by index with the type constants above.
   */
  public static final String[] TYPES = {"UNKNOWN",
                                        "SSML_DATA",
                                        "URI_DATA",
                                        "PLAIN_DATA"};
	
  public static final String UTF8 = "UTF-8";
}
