package com.ibm.voice.server.gm;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A public class used for describing grammar resources.
 *  
 */
public final class GrammarDescriptor implements Serializable {
    
    /** Voice is an integer that represents the well known constant for the representation of voice. (Used by method getMode().) */
    public final static int VOICE_MODE = 1;
    
    /** Dtmf is an integer that represents the well known constant for the representation of DTMF. (Used by method getMode().) */
    public final static int DTMF_MODE = 2;
    
    /** Voice is a String that represents the well known constant for the representation of voice. */
    public final static String VOICE = "voice";
    
    /** Dtmf is an (String) that represents the well known constant for the representation of DTMF. */
    public final static String DTMF = "dtmf";
    
    /** Mask used to represent that the grammar has external reference(s). */
    static final int NATURE_EXTERNAL_REFS = 0x01;
  
    /**
     * Compared only against VOICE_MODE. Any other value, including DTMF_MODE, is shown as DTMF.
     */
    protected int      mode; // Either Voice or DTMF

    protected Locale   locale;
    protected URI      sourceURI;
    protected URI      contentID;
    protected URI      gramObjURI;
    protected long     gramObjLen;
    protected long     lastModified;
    protected HashMap  ibmwvsProps;
  
    private long       expires;          // System time in milliseconds set on the constructor
    /**
     * Bit mask. Only NATURE_EXTERNAL_REFS (0x01) is ever set, and only by the constructor.
     */
    private int        nature;           // The cluster of information about the GD
    
    /*
     * Designates that this entry is intended only for volatile caching.
     * 
     * Note: isTransient does not have a setter method; it is computed from the
     * compiled grammar URI in the constructor and after deserialization.
     */
    private transient boolean  isTransient;
  
    /**
     * Fixed so that stored cache entries still deserialize after a rebuild. Changing it makes
     * existing entries fail with InvalidClassException.
     */
    static final long serialVersionUID = 5130L;
  
    /**
     * The non default Grammar descriptor constructor.
     */
    GrammarDescriptor(int mode, 
            Locale locale, URI sourceURI, URI contentID, URI gramObjURI, long gramObjLen, 
            long lastModified, long expires, HashMap WVSProps, boolean hasExterns) {
        this.mode = mode;
        this.locale = locale;
        this.sourceURI = sourceURI;
        this.contentID = contentID;
        this.gramObjURI = gramObjURI;
        this.gramObjLen = gramObjLen;
        this.lastModified = lastModified;
        this.expires = expires;
        this.ibmwvsProps = WVSProps;
        // hasExterns is kept only as bit 0x01 of nature, and is read back through
        // hasExternalReferences.
        this.nature = hasExterns ? NATURE_EXTERNAL_REFS : 0x0;
        // A null gramObjURI carries no marker, so computeTransient treats it as transient.
        computeTransient();
    }
  
    /**
     * The default Grammar descriptor constructor.
     */
    GrammarDescriptor() {
        this(DTMF_MODE, 
             Locale.getDefault(),null,
             null,null,-1,
             -1,0,null, false);
    }
  
    public int          getMode()                { return mode; }
    public Locale       getLocale()              { return locale; }
    public URI          getSourceURI()           { return sourceURI; }
    public URI          getContentID()           { return contentID; }
    public URI          getCompiledGrammarRef()  { return gramObjURI; }
    public long         getExpires()             { return expires; }
    public long         getCompiledGrammarLen()  { return gramObjLen; }
    public boolean      isTransient()            { return isTransient; }
    public Map          getIBMWVSProps()         { return ibmwvsProps; }
  
    /**
     * Returns a String representation of the grammar descriptor object.
     */
    public String toString(){
        StringBuffer    sb = new StringBuffer("[GrammarDescriptor ");
        String modeVal = (mode == VOICE_MODE)? VOICE : DTMF;
        sb.append("(mode=").append(modeVal).append(") ");
        sb.append("(locale=").append(locale).append(") ");
        sb.append("(sourceURI=").append(sourceURI).append(") ");
        sb.append("(contentID=").append(contentID).append(") ");
        sb.append("(compiledGrammarRef=").append(gramObjURI).append(") ");
        sb.append("(compiledGrammarLen=").append(gramObjLen).append(") ");
        // expires and lastModified are printed as Dates. A value of -1 shows as one millisecond
        // before the epoch.
        sb.append("(expires=").append(new Date(expires)).append(") ");
        sb.append("(lastModified=").append(new Date(lastModified)).append(") ");
        sb.append("(isTransient=").append(isTransient).append(") ");
        sb.append("(ibmwvsProps=").append(ibmwvsProps).append(") ");
        sb.append(']');
        return (sb.toString());
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object o){
        // The locale and URIs of o are dereferenced, so they must be non-null. ibmwvsProps is
        // compared by reference, not by content. nature is not compared.
        boolean equates = false;
        
        if(o != null){
            if( o instanceof GrammarDescriptor &&
                ( ((GrammarDescriptor)o).mode == this.mode ) &&
                ( ((GrammarDescriptor)o).locale.equals(this.locale) ) &&
                ( ((GrammarDescriptor)o).sourceURI.equals(this.sourceURI) ) &&
                ( ((GrammarDescriptor)o).contentID.equals(this.contentID)) &&
                ( ((GrammarDescriptor)o).gramObjURI.equals(this.gramObjURI)) &&
                ( ((GrammarDescriptor)o).gramObjLen == this.gramObjLen ) &&
                ( ((GrammarDescriptor)o).lastModified == this.lastModified ) &&
                ( ((GrammarDescriptor)o).isTransient == this.isTransient ) &&
                ( ((GrammarDescriptor)o).ibmwvsProps == this.ibmwvsProps ) &&
                ( ((GrammarDescriptor)o).expires == this.expires ) )
                equates = true;
        }    
        
        return equates;
    }
  
    /**
     * Package Private.
     */
    long getLastModified(){
        return lastModified;
    }
  
    /**
     * Returns true if the grammar object has external references.
     */
    boolean hasExternalReferences(){
        return ((nature & NATURE_EXTERNAL_REFS) == NATURE_EXTERNAL_REFS);
    }
    
    /**
     * Decides the 'isTransient' value from the Compiled Grammar URI: it is transient
     * unless its scheme specific part contains a "__" marker.
     */
    private void computeTransient() {
        // getSchemeSpecificPart is the decoded form. "file:/c/a__b" is not transient, "file:/c/ab"
        // is transient. The separator marker depends on the platform.
        if (gramObjURI == null) {
            this.isTransient = true;
            return;
        }
        String schemePart = gramObjURI.getSchemeSpecificPart();
        this.isTransient = (schemePart.indexOf("__") > -1 || schemePart.indexOf("_" + File.separator + "_") > -1) ? false : true;
    }
    
    /**
     * Performs post-deserialization actions to enforce invariants.
     * @param ois the stream to read data from in order to restore the object
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException 
    {
        // isTransient is a transient field, so default reading leaves it false. It must be
        // recomputed after defaultReadObject, once gramObjURI has been restored.
        ois.defaultReadObject();
        computeTransient();
    }
}
