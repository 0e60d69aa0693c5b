/*
 * Creates and releases IBMCompilerService instances. A locale whose string form has no grammar
 * codepage is refused, and runtime or linkage failures during construction are turned into
 * CompilerServiceCreationException.
 */
package com.ibm.speech.grammar;

import com.ibm.speech.grammar.bgf.GrammarCodepages;
import java.util.Locale;

/**
 * Makes an IBMCompilerService for a supported language (any language when none is given).
 */
public class IBMCompilerServiceManager extends CompilerServiceManager
{
    public CompilerService createService(Locale locale)
        throws CompilerServiceCreationException, CompilerServiceNotSupportedException
    {
        // A null locale skips the codepage check and is passed on to the service unchanged.
        if (locale != null && GrammarCodepages.getCodepage(locale.toString()) == -1)
            throw new CompilerServiceUnsupportedLanguageException("Unsupported language: " + locale);
        try {
            return new IBMCompilerService(locale);
        } catch (RuntimeException e) {
            throw new CompilerServiceCreationException(e.toString(), e);
        } catch (LinkageError e) {
            throw new CompilerServiceCreationException(e.toString(), e);
        }
    }

    public void releaseService(CompilerService service)
    {
        ((IBMCompilerService) service).release();
    }
}
