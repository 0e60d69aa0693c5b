package com.ibm.speech.grammar;

import java.io.InputStream;

/**
 * A grammar document that a GrammarDocumentService found: its content and its absolute URI.
 */
public interface GrammarDocumentLocator
{
    public InputStream getInputStream();

    public String getAbsoluteURI();
}
