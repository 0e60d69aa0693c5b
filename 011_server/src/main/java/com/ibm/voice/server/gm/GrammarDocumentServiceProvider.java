package com.ibm.voice.server.gm;

import com.ibm.speech.grammar.GrammarDocumentLocator;
import com.ibm.speech.grammar.GrammarDocumentService;
import com.ibm.speech.grammar.GrammarDocumentServiceException;
import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.rr.ResRequest;
import com.ibm.voice.server.rr.ResResolver;
import com.ibm.voice.server.rr.ResResponse;
import com.ibm.voice.server.utils.DateConverter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * A package private GrammarDocumentService used by the GrammarManager to resolve
 * grammar documents through the resource resolver.
 */
final class GrammarDocumentServiceProvider implements GrammarDocumentService {
   /**
    * Class name passed to the tracer and logger on every entry, exit and message.
    */
   static final String THIS$CLASS = "GrammarDocumentServiceProvider.class";
   
   static final String HTTP_EQUIV = "http-equiv";
   
   /**
    * Holds the resolved URI strings from successful resolver fetches. Personal grammar lexicons
    * are never added.
    */
   ArrayList          externs;     // URIs of all documents fetched through this provider.
   
   /*
    * The starts the initialization of a new grammar document provider.
    * 
    * @param sid The log correlator of the active GR.
    */
   public GrammarDocumentServiceProvider(ID sid, GrammarInfo grammarI, URI sourceURI) {
       this.sid = sid;
       this.grammarI = grammarI;
       this.sourceURI = sourceURI;
       // -1 means the size is unknown. The checksum comparison in getDocument is skipped until
       // setSourceSize gives a positive value.
       this.sourceSize = -1;
       this.externs = new ArrayList(1); 
   }
   
   /**
    * If the GrammarDocumentService provider can resolve URI then 
    * this returns an instance of the specified GrammarDocumentLocator 
    * 
    * @throws GrammarDocumentServiceException if the document cannot be resolved.
    */
   public GrammarDocumentLocator getDocument(String uri) 
       throws GrammarDocumentServiceException {
       return getDocument(null, uri);
   }
   
   /**
    * If the GrammarDocumentService provider can resolve URI then 
    * this returns an instance of the specified GrammarDocumentLocator 
    * 
    * @throws GrammarDocumentServiceException if the document cannot be resolved.
    */
   public GrammarDocumentLocator getDocument(String baseURI, String uri) 
       throws GrammarDocumentServiceException {
       return getDocument(baseURI, uri, null);
   }
   
   /**
    * If the GrammarDocumentService provider can resolve URI then 
    * this returns an instance of the specified GrammarDocumentLocator 
    * 
    * @throws GrammarDocumentServiceException if the document cannot be resolved.
    */
   public GrammarDocumentLocator getDocument(String baseURI, String uri, String mediaType) 
       throws GrammarDocumentServiceException {
       return getDocument(baseURI, uri, mediaType, null);
   }
   
   /**
    * If the GrammarDocumentService provider can resolve URI then 
    * this returns an instance of the specified GrammarDocumentLocator. 
    * A pending personal grammar lexicon with the same URI is returned
    * instead of fetching the document.
    * 
    * @throws GrammarDocumentServiceException on the following occasions:
    *  <ul>
    *    <li>If the personal grammar checksum is missing or invalid.</li>
    *    <li>If the URI is invalid or the document cannot be fetched.</li>
    *    <li>If the resource response flavor is not supported.</li>
    *  </ul>
    */
   public GrammarDocumentLocator getDocument(String baseURI, String uri, String mediaType, String xmlLang) 
       throws GrammarDocumentServiceException {
       String THIS$METHD = "getDocument";
       GrammarMgr.tracer.entry(sid, THIS$CLASS, THIS$METHD, new Object[] {baseURI, uri});
       GrammarDocumentLocator locator = null;
       
       // Taken only when setMetaData has built a lexicon and the requested uri equals its absolute
       // URI. Otherwise the document is fetched through the resolver.
       if(pglex != null && false != uri.equals(pglex.getAbsoluteURI()) ) {   // Personal grammar
           // pgchksum stays -1 until "chksum" is decoded. A decoded value of 0 or less is also
           // rejected. The lexicon is dropped before throwing, so it cannot be served later.
           if(pgchksum <= 0) {
               pglex = null;
               GrammarMgr.logger.textMessage(sid, 4L, THIS$CLASS, THIS$METHD, "Checksum not found in Personal Grammar");
               throw new GrammarDocumentServiceException("Checksum not found in Personal Grammar");
           }
           
           // With a known size, the checksum must equal it exactly: a size of 1234 needs a decoded
           // checksum of 1234.
           if(sourceSize > 0 && sourceSize != pgchksum) {
               pglex = null;
               GrammarMgr.logger.textMessage(sid, 4L, THIS$CLASS, THIS$METHD, "Invalid checksum in Personal Grammar");
               throw new GrammarDocumentServiceException("Invalid checksum in Personal Grammar");
           }
           
           // Committed before it is handed out, then cleared, so each lexicon is served once. A
           // later request for the same URI goes to the resolver.
           pglex.commit();
           locator = pglex;
           pglex = null;
           
       }
       else {
           ResResolver resResolver = ResResolver.getResResolver();
           ResRequest  request = new ResRequest();
           ResResponse response = null;
           InputStream is = null;             // A shared reference with the response
           Locale      javaLang = GrammarMgr.getLocale(xmlLang);
           int         cacheType = GrammarMgr.getGrammarMgr().getCacheType();
           
           try {
               // A null baseURI leaves the request without a base. Malformed URIs raise
               // URISyntaxException, which is mapped below.
               request.setBaseURI((baseURI != null)? new URI(baseURI) :(URI)null);
               request.setSourceURI(new URI(uri));
               
               request.setCachingEnabled(true);
               request.setFetchTimeout(grammarI.getFetchTimeout());
               request.setJoinEnabled(true);
           
               request.setLocale((javaLang != null)? javaLang : grammarI.getSpeechLang());
               request.setMaxAge(grammarI.getMaxAge());
               request.setMaxStale(grammarI.getMaxStale());
               request.setMinFresh(grammarI.getMinFresh());
               request.setReturnCacheData(true);
               request.setCacheEnabledType(cacheType);
               // Refresh is forced only when the cache type is exactly 1.
               request.setCacheRefresh(cacheType == 1);
               request.setValidMediaTypes((mediaType != null)? mediaType : "application/srgs, application/srgs+xml, application/grammar+xml, application/grammar, application/x-ibmfsg, text/*, */*" );
    
               // response is assigned inside the call, so it is set before checkResponse can throw
               // GrammarFetchException.
               GrammarMgr.checkResponse(response = resResolver.resolve(sid, request));
    
               // Flavor 1 is a byte array wrapped in a stream. Flavor 2 is a stream shared with
               // the response, and releaseDocument closes it.
               if (response.getResourceFlavor() == 1) {
                   is = new ByteArrayInputStream((byte[])response.getResource());
               } else if (response.getResourceFlavor() == 2) {
                   is = (InputStream) response.getResource();
               } else {
                   throw new GrammarDocumentServiceException("Resource Response Flavor is not supported");
               }
           } catch (IllegalArgumentException iae) {
               throw new GrammarDocumentServiceException(iae.getMessage());
           } catch( URISyntaxException use){
               throw new GrammarDocumentServiceException(use.getMessage());
           } catch( GrammarFetchException gfe){
               throw new GrammarDocumentServiceException(gfe.getMessage());
           }
    
           // Recorded only after a successful fetch, using the resolved URI.
           externs.add(response.getURIasString());
           locator = new GrammarDocumentLocatorImpl(is, response);
       }
       
       // locator is non-null here, because both branches either assign it or throw.
       GrammarMgr.tracer.exit(null, THIS$CLASS, THIS$METHD, locator.getAbsoluteURI());
       return locator;
   }   
   
   /**
    * This is called by an application to signify that a call
    * the getDocument method is no longer needed. This gives 
    * an opportunity to release any resources associated with the 
    * GrammarDocumentLocator.
    * 
    * @param gdl the GrammarDocumentLocator to be released.
    */    
   public void releaseDocument(GrammarDocumentLocator gdl) {
       // gdl must be non-null. Closing this stream also closes the stream the response holds for
       // flavor 2.
       InputStream is = gdl.getInputStream();
       String THIS$METHD = "releaseDocument";
       GrammarMgr.tracer.entry(null, THIS$CLASS, THIS$METHD);
       
       if(is != null) {
           try {
               is.close();
               is = null;
           }
           catch(IOException ioe) {
               // Ignore, not that important
           }
       }
       GrammarMgr.tracer.exit(null, THIS$CLASS, THIS$METHD);
   }
   
   /**
    * Use this in order to have the ability to set vendor-specific
    * metadata in various contexts. HTTP equiv. date headers are passed
    * to the resource resolver; the "lexicon", "lexeme" and "chksum"
    * names build a personal grammar.
    */
   public void setMetaData(GrammarDocumentLocator gdl, String metaType, String name, String cont) {
       // gdl must be null or a locator created by this class, or the cast throws
       // ClassCastException.
       GrammarDocumentLocatorImpl gdlI = (GrammarDocumentLocatorImpl)gdl;
       String THIS$METHD = "setMetaData";
       if(GrammarMgr.tracer.isLevel2()) {
           GrammarMgr.tracer.entry(null, THIS$CLASS, THIS$METHD, new Object[] {metaType, name, cont});
       }
       
       // Date names are compared case-insensitively. Only Date, Expires and Last-Modified, with
       // both name and content present, reach the resolver.
       if(metaType.equals(HTTP_EQUIV)) {
           if(name !=null && cont != null && 
                   (name.equalsIgnoreCase("Date") || 
                    name.equalsIgnoreCase("Expires") ||
                    name.equalsIgnoreCase("Last-Modified")) ) {
               try {
                   HashMap metaData = new HashMap(1);
                   // "0" is passed through unchanged
                   if(!cont.equals("0")) {
                       cont = Long.toString(DateConverter.getDateTimeLong(cont));
                   } 
                   metaData.put(name, cont);
                   // The update goes to the locator's response URI when a locator is given, and
                   // otherwise to sourceURI.
                   if(gdlI != null || grammarI.getSourceURI() != null) {
                       ResResolver.getResResolver().update(sid, (gdlI != null)? gdlI.getResponse().getURI() : sourceURI , "application/srgs, application/srgs+xml", metaData);
                   }
                   
               }
               catch(ParseException pe) {
                   GrammarMgr.logger.msg(sid, 2L, THIS$CLASS, THIS$METHD, "CWVGM1000E", pe);
               }catch(IllegalStateException ise) {
                   GrammarMgr.logger.msg(sid, 2L, THIS$CLASS, THIS$METHD, "CWVGM1001E", ise);
               }
            
           }
       }
       else if(name.equals("lexicon")) {   // Personal grammar support
           pglex = new PersonalGrammarLexicon();
           pglex.init(sid, cont);
       }
       else if(name.equals("lexeme")) {
           // "lexicon" must come before any "lexeme". Without it pglex is null.
           pglex.addLexeme(cont);
       }
       else if(name.equals("chksum")) {
           // Checked in getDocument: the value must be positive and must equal the source size
           // when that size is known.
           pgchksum = PersonalGrammarChecksum.decode(cont);
       }
       GrammarMgr.tracer.exit(null, THIS$CLASS, THIS$METHD);
   }
   
   /**
    * Sets the size of the source document.
    */
   public void setSourceSize(int sourceSize) {
       // A positive size turns on the checksum comparison for personal grammars. Zero or a
       // negative size leaves it off.
       this.sourceSize = sourceSize;
   }
   
   /**
    * The private inner class for the access of GrammarDocumentService in
    * package.
    */
   private class GrammarDocumentLocatorImpl implements GrammarDocumentLocator {
       /** This the Resource Response from the GR. */
       private ResResponse response;
       
       /** The inputstream from the GrammarDocument sent to into getDocument below. */
       private InputStream is;
       
       /**
        * Creates a reference to the inputstream of the GrammarDocument and the ResResponse.
        * 
        * @param is The GrammarDocument in the form of an inputstream.
        * @param response The response from the fetch.
        */
       GrammarDocumentLocatorImpl(InputStream is, ResResponse response) {
           this.is = is;
           this.response = response;
       }
       
       /*
        * @see com.ibm.speech.grammar.GrammarDocumentLocator#getInputStream()
        */
       public InputStream getInputStream() {
           return is;
       }
    
       public String getAbsoluteURI() {
           // Taken from the response, not from the uri string passed to getDocument.
           return response.getURIasString();
       }
       
       /*
        * Returns the response of the grammar document fetch.
        */
       ResResponse getResponse() {
           return response;
       }
   }
   
   private ID sid;
   private GrammarInfo grammarI;
   private URI sourceURI;
   private int sourceSize; 
   
   // Personal Grammar Support
   private PersonalGrammarLexicon pglex = null;
   private long pgchksum = -1;  // -1 until a checksum has been decoded
}
