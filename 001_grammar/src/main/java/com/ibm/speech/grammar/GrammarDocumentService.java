package com.ibm.speech.grammar;

/**
 * Supplied by the caller of a compiler service: finds the documents a grammar names (external
 * rule references, lexicons, the grammar itself when only its location is given) and takes the
 * meta data the grammars declare.
 */
public interface GrammarDocumentService
{
    /**
     * @param absoluteBase the base URI the location is relative to, or null
     * @param location the document's URI as the grammar names it
     * @param mediaType the media type the grammar names, or null
     */
    public GrammarDocumentLocator getDocument(String absoluteBase, String location, String mediaType)
        throws GrammarDocumentServiceException;

    public void releaseDocument(GrammarDocumentLocator document);

    /**
     * @param metaType "meta" or "http-equiv"
     */
    public void setMetaData(GrammarDocumentLocator document, String metaType, String name, String content);
}
