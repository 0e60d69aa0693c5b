/*
 * Builds an XML lexicon document in memory and serves it as a byte stream to a grammar loader.
 * init opens the lexicon element from "name=value;" pairs, addLexeme groups phonemes under their
 * spelling, and commit closes the document and encodes it as UTF-8. The read methods then return
 * the fixed XML prolog followed by the document bytes through one running index, and return -1
 * until commit has run. close drops the built state, so the object serves one sequence: init, any
 * number of addLexeme calls, commit, then reads.
 */
package com.ibm.voice.server.gm;

import com.ibm.speech.grammar.GrammarDocumentLocator;
import com.ibm.voice.server.common.ID;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

class PersonalGrammarLexicon extends InputStream implements GrammarDocumentLocator {

    private static String CHARSET= "UTF-8";
    /**
     * XML declaration and DOCTYPE, encoded once and streamed ahead of the document body.
     */
    private static byte[] DOC$PROLOG;
    static {
        try {
            DOC$PROLOG= "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE lexicon PUBLIC \"-//com/ibm/speech/grammar/lexicon//DTD Lexicon 1.0//EN\" \"ibmlexiconml.dtd\">\n".getBytes(CHARSET);
        }
        catch(UnsupportedEncodingException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
    private static String CN="PersonalGrammarLexicon"; //$NON-NLS-1$
    private ID sid= null;
    private StringBuffer document= null;
    /**
     * Maps each trimmed spelling to a buffer of its phoneme lines; the linked map keeps lexemes in
     * the order their spellings first appeared.
     */
    private LinkedHashMap spellings;
    private byte[] documentBytes= null;
    /**
     * Read position over prolog plus document: values below the prolog length index DOC$PROLOG,
     * larger ones index documentBytes after subtracting that length.
     */
    private int streamIndex= -1;

    public PersonalGrammarLexicon() {
        spellings= new LinkedHashMap();
    }

    public void init(ID sid, String attributes) {
        String methodName= "init"; //$NON-NLS-1$
        if(GrammarMgr.tracer.isLevel2()) GrammarMgr.tracer.entry(sid, CN, methodName, attributes);
        this.sid= sid;
        // Tokens alternate name and value, so "alphabet=x;xml:lang=en-US" gives <lexicon
        // alphabet="x" xml:lang="en-US" >; an odd token count makes the second nextToken throw
        // NoSuchElementException.
        StringTokenizer st= new StringTokenizer(attributes, "=;"); //$NON-NLS-1$
        document= new StringBuffer(2048);
        document.append("<lexicon "); //$NON-NLS-1$
        while(st.hasMoreTokens()) {
            document.append(st.nextToken()).append("=\"").append(st.nextToken()).append("\" ");  //$NON-NLS-1$//$NON-NLS-2$
        }
        document.append(">\n"); //$NON-NLS-1$
        if(GrammarMgr.tracer.isLevel2()) GrammarMgr.tracer.exit(sid, CN, methodName);
    }

    /**
     * 
     * @param lexeme String "/spelling=zeep;/phoneme=zip"
     */
    public void addLexeme(String lexeme) {
        String methodName= "addLexeme"; //$NON-NLS-1$
        if(GrammarMgr.tracer.isLevel2()) GrammarMgr.tracer.entry(sid, CN, methodName, lexeme);
        // The spelling lies between the first '=' and the first ';' and is trimmed; the phoneme is
        // everything after the first '=' past that ';', untrimmed. For
        // "/spelling=zeep;/phoneme=zip" this gives zeep and zip; without a ';' the substring call
        // throws.
        int idx= lexeme.indexOf(';');
        String spell= lexeme.substring(lexeme.indexOf('=')+1, idx).trim();
        String phone= lexeme.substring(lexeme.indexOf('=', idx)+1);
        // A repeated spelling reuses its buffer, so its lexeme gets one phoneme line per call, and
        // putting the key again leaves its position in the map unchanged.
        StringBuffer sb= (StringBuffer)spellings.get(spell);
        if(sb==null) sb= new StringBuffer(128);
        sb.append("  <phoneme>").append(phone).append("</phoneme>\n"); //$NON-NLS-1$//$NON-NLS-2$
        spellings.put(spell, sb);
        if(GrammarMgr.tracer.isLevel2()) GrammarMgr.tracer.exit(sid, CN, methodName);
    }

    public void commit() {
        String methodName= "commit"; //$NON-NLS-1$
        if(GrammarMgr.tracer.isLevel2()) GrammarMgr.tracer.entry(sid, CN, methodName);
        try {
            // Each spelling becomes one lexeme element holding the spelling and every phoneme
            // collected for it.
            Iterator it= spellings.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry entry= (Map.Entry)it.next();
                document.append(" <lexeme>\n"); //$NON-NLS-1$
                document.append("  <spelling>").append(entry.getKey()).append("</spelling>\n"); //$NON-NLS-1$ //$NON-NLS-2$
                document.append(entry.getValue());
                document.append(" </lexeme>\n"); //$NON-NLS-1$
            }
            document.append("</lexicon>\n"); //$NON-NLS-1$
            // Encoding here and resetting streamIndex is what makes the stream readable; before
            // this documentBytes is null and reads report end of stream.
            documentBytes= document.toString().getBytes(CHARSET);
            streamIndex= 0;
        }
        catch(UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        if(GrammarMgr.tracer.isLevel3())GrammarMgr.tracer.trace(sid, 8192L, CN, methodName, toString());
        if(GrammarMgr.tracer.isLevel2()) GrammarMgr.tracer.exit(sid, CN, methodName);
    }

    public int read() throws IOException {
        if(documentBytes!=null) {
            if(streamIndex<DOC$PROLOG.length) {
                // Masking with 0xFF returns bytes of multi-byte UTF-8 characters as 128 to 255
                // instead of negative values a caller could take for -1.
                return DOC$PROLOG[streamIndex++] & 0xFF;
            }
            if(streamIndex<DOC$PROLOG.length+documentBytes.length) {
                return documentBytes[streamIndex++ -DOC$PROLOG.length] & 0xFF;
            }
        }
        return -1;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int sz= 0;
        if(documentBytes==null) return -1;
        if(streamIndex>=DOC$PROLOG.length+documentBytes.length) return -1;
        // Serves the prolog part first, then continues into the document in the same call: with 10
        // prolog bytes left and len 100, it copies those 10 and then up to 90 document bytes,
        // returning the total.
        if(streamIndex<DOC$PROLOG.length) {
            int remain= DOC$PROLOG.length-streamIndex;
            sz= len<=remain ? len : remain;
            System.arraycopy(DOC$PROLOG, streamIndex, b, off, sz);
            streamIndex+= sz;
            len-= sz;
            off+= sz;
        }
        // Returns the count so far when the request was used up inside the prolog or nothing
        // remains after it.
        if(len<=0) return sz;
        if(streamIndex>=DOC$PROLOG.length+documentBytes.length) return sz;
        int remain= documentBytes.length-(streamIndex-DOC$PROLOG.length);
        // Copies either the whole remaining request or only what is left of the document,
        // whichever is smaller.
        if(len<=remain) {
            System.arraycopy(documentBytes, streamIndex-DOC$PROLOG.length, b, off, len);
            streamIndex+= len;
            sz+= len;
        }
        else {
            System.arraycopy(documentBytes, streamIndex-DOC$PROLOG.length, b, off, remain);
            streamIndex+= remain;
            sz+= remain;
        }
        return sz;
    }

    public void close() throws IOException {
        String methodName= "close"; //$NON-NLS-1$
        if(GrammarMgr.tracer.isLevel2()) GrammarMgr.tracer.entry(sid, CN, methodName);
        // Clearing documentBytes makes later reads return -1; sid is cleared only after the exit
        // trace so that trace still carries the session.
        document= null;
        streamIndex= 0;
        documentBytes= null;
        if(spellings!=null) {
            spellings.clear();
            spellings= null;
        }
        super.close();
        if(GrammarMgr.tracer.isLevel2()) GrammarMgr.tracer.exit(sid, CN, methodName);
        sid= null;
    }

    public String toString() {
        // Built from the prolog and the current buffer, so it shows whatever init, addLexeme and
        // commit have appended so far.
        StringBuffer sb= new StringBuffer(DOC$PROLOG.length+document.length());
        sb.append(new String(DOC$PROLOG)).append(document);
        return sb.toString();
    }

    public InputStream getInputStream() {
        return this;
    }

    /**
     * The same builtin URI is returned whatever the lexicon holds.
     */
    public String getAbsoluteURI() {
        return "builtin:$this/meta/lexeme"; //$NON-NLS-1$
    }
}
