package com.ibm.speech.grammar;

import com.ibm.speech.grammar.srgs.Grammar;
import java.io.File;
import java.net.URI;

/**
 * A grammar document as the compiler service loaded it, with the URI it was loaded from, against
 * which (or against its declared base) the documents it names are resolved.
 */
public class IBMGrammar extends Grammar
{
    private final String uri;

    public IBMGrammar(String uri)
    {
        this.uri = uri;
    }

    public String getURI()
    {
        return uri;
    }

    /** The absolute form of a document reference, without its "#rule" part. */
    public String getResolvedURI(String ref)
    {
        if (ref == null)
            return null;
        int hash = ref.indexOf('#');
        if (hash >= 0)
            ref = ref.substring(0, hash);
        String against = (base != null) ? base : uri;
        if (ref.length() == 0)
            return against;
        if (against == null)
            return ref;
        try {
            return new URI(against).resolve(new URI(ref)).toString();
        } catch (Exception e) {
            File parent = new File(against).getParentFile();
            return parent == null ? ref : new File(parent, ref).getPath();
        }
    }
}
