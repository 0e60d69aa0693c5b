package com.ibm.speech.grammar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Loads grammar documents and compiles their rules. loadGrammar returns the rule names ready for
 * compilation, the default rule first; compileRule writes the compiled package of one of them.
 */
public interface CompilerService
{
    public void setProperty(String name, String value);

    public String getProperty(String name);

    public void setObjProperty(String name, Object value);

    public String getVersion();

    public String[] loadGrammar(String baseURI, String location, GrammarDocumentService gds)
        throws CompilerServiceException;

    public String[] loadGrammar(String baseURI, String location, String mediaType,
                                GrammarDocumentService gds) throws CompilerServiceException;

    public String[] loadGrammar(String baseURI, String sourceURI, InputStream in,
                                GrammarDocumentService gds) throws CompilerServiceException;

    public String[] loadGrammar(String baseURI, String sourceURI, InputStream in, String mediaType,
                                GrammarDocumentService gds) throws CompilerServiceException;

    public String[] loadGrammar(String baseURI, String sourceURI, Reader in,
                                GrammarDocumentService gds) throws CompilerServiceException;

    public String[] loadGrammar(String baseURI, String sourceURI, Reader in, String mediaType,
                                GrammarDocumentService gds) throws CompilerServiceException;

    /** "language", "mode", "root" or "tag-format" of the grammar loaded last, or null. */
    public String getGrammarProperty(String name);

    public void compileRule(String ruleName, OutputStream out) throws CompilerServiceException, IOException;

    /** Writes the messages of the last load or compile as a package. */
    public void writeMessages(OutputStream out) throws IOException;
}
