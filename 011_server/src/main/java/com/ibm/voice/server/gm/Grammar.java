/*
 * Mutable, serializable record of one grammar's source and fetch attributes: base and source URIs,
 * content identity and location, optional inline grammar bytes, content type, cache age limits,
 * fetch timeout, weight, speech language and a vendor string. The full constructor sets every
 * field except speechLang, which stays null until setSpeechLang is called. The no-argument
 * constructor fills every reference with null and the four long limits with -1. Getters and
 * setters read and write the fields directly, and toString renders them for tracing.
 */
package com.ibm.voice.server.gm;

import java.io.Serializable;
import java.net.URI;
import java.util.Locale;

public class Grammar implements Serializable, GrammarInfo {
    URI baseURI;
    URI sourceURI;
    URI contentID;
    URI contentLocation;
    /**
     * Stored and returned by reference, so a caller that changes the array after setInlineGrammar
     * or getInlineGrammar changes this grammar's content.
     */
    byte[] inlineGrammar;
    String contentType;
    /**
     * maxAge, maxStale, minFresh and fetchTimeout are -1 after the no-argument constructor;
     * nothing in this class interprets these values.
     */
    long maxAge;
    long maxStale;
    long minFresh;
    long fetchTimeout;
    /**
     * Boxed so it can be null, which is what the no-argument constructor stores.
     */
    Float weight;
    Locale speechLang;
    String vendorSpecificValues;


    /**
     * Copies each argument into its field without checks, so null references and negative limits
     * are kept exactly as given.
     */
    public Grammar(URI _baseURI, 
                   URI _sourceURI, 
                   URI _contentID, 
                   URI _contentLocation, 
                   byte[] _inlineGrammar, 
                   String _contentType, 
                   long _maxAge, 
                   long _maxStale, 
                   long _minFresh, 
                   long _fetchTimeout, 
                   Float _weight,
                   String _vsv) {
        baseURI = _baseURI;
        sourceURI = _sourceURI;
        contentID = _contentID;
        contentLocation = _contentLocation;
        inlineGrammar = _inlineGrammar;
        contentType = _contentType;
        maxAge = _maxAge;
        maxStale = _maxStale;
        minFresh = _minFresh;
        fetchTimeout = _fetchTimeout;
        weight = _weight;
        vendorSpecificValues = _vsv;
    }
    
    public Grammar() {
        this(null,null,null,null,null,null,-1,-1,-1,-1,null,null);
    }

    public URI getBaseURI() {
        return baseURI;
    }
    
    public URI getContentID() {
        return contentID;
    }
    
    public URI getContentLocation() {
        return contentLocation;
    }
    
    public String getContentType() {
        return contentType;
    }
    
    public long getFetchTimeout() {
        return fetchTimeout;
    }
    
    public byte[] getInlineGrammar() {
        return inlineGrammar;
    }
    
    public long getMaxAge() {
        return maxAge;
    }
    
    public long getMaxStale() {
        return maxStale;
    }
    
    public long getMinFresh() {
        return minFresh;
    }
    
    public URI getSourceURI() {
        return sourceURI;
    }
    
    public Float getWeight() {
        return weight;
    }
    
    public void setBaseURI(URI baseuri) {
        baseURI = baseuri;
    }
    
    public void setContentID(URI contentid) {
        contentID = contentid;
    }
    
    public void setContentLocation(URI contentlocation) {
        contentLocation = contentlocation;
    }
    
    public void setContentType(String contenttype) {
        contentType = contenttype;
    }
    
    public void setFetchTimeout(long fetchtimeout) {
        fetchTimeout = fetchtimeout;
    }
    
    public void setInlineGrammar(byte[] inline) {
        inlineGrammar = inline;
    }
    
    public void setMaxAge(long maxage) {
        maxAge = maxage;
    }

    public void setMaxStale(long maxstale) {
        maxStale = maxstale;
    }
    
    public void setMinFresh(long minfresh) {
        minFresh = minfresh;
    }
    
    public void setSourceURI(URI sourceuri) {
        sourceURI = sourceuri;
    }
    
    public void setWeight(Float weight) {
        this.weight = weight;
    }
    
    public Locale getSpeechLang() {
        return speechLang;
    }

    public void setSpeechLang(Locale speechlang) {
        speechLang = speechlang;
    }

    public void setVendorSpecificValues(String vendorSpecificValues) {
        this.vendorSpecificValues = vendorSpecificValues;
    }

    public String getVendorSpecificValues() {
        return vendorSpecificValues;
    }

    /**
     * Renders every field except weight; null fields appear as the text null.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("[Grammar ");
        sb.append("(baseURI=").append(baseURI).append(") ");
        sb.append("(sourceURI=").append(sourceURI).append(") ");
        sb.append("(contentID=").append(contentID).append(") ");
        sb.append("(contentLocation=").append(contentLocation).append(") ");
        // Appending the byte array prints its type and identity hash, not its bytes, so two
        // grammars with equal inline content print differently.
        sb.append("(inlineGrammar=").append(inlineGrammar).append(") ");   
        sb.append("(contentType=").append(contentType).append(") ");
        sb.append("(maxAge=").append(maxAge).append(") ");
        sb.append("(maxStale=").append(maxStale).append(") ");
        sb.append("(minFresh=").append(minFresh).append(") ");
        sb.append("(fetchTimeout=").append(fetchTimeout).append(") ");
        sb.append("(speechLang=").append(speechLang).append(") ");
        sb.append("(vendorSpecific=").append(vendorSpecificValues).append(") ");
        sb.append(']');

        return sb.toString();
    }

} //end class Grammar
