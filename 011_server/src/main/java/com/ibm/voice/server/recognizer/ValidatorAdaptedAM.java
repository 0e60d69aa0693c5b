/*
 * Loads the properties file named by a URI value, reads its Language entry and returns the
 * matching Locale from the configured ASR locales. Two language codes are remapped before
 * matching. Every exception inside the try, including the unmatched-locale error, leaves as an
 * IllegalArgumentException.
 */
package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.common.ID;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.Locale;
import java.util.Map;

/**
 *		Name:				ValidatorAdaptedAM.java
 *
 *		Description:	Checks an Adapted AM file. Obtain its locale from the file header.
 */

final class ValidatorAdaptedAM implements Validator
{
	private final String LANGUAGE = "Language";
	
    public Object validate(ID id, String name, String value, Map defaults) throws RuntimeException
    {
        java.util.Properties props = new java.util.Properties();
        Locale rc = null;
        URI uri = null;
        File file = null;
        FileInputStream in = null;
        String lang;
        Locale locales[];
        
        try
        {
            // The value must be an absolute file URI; File(URI) rejects other forms with
            // IllegalArgumentException, which the generic catch turns into the cannot-parse error.
            uri = new URI(value);
            file = new File(uri);
            in = new FileInputStream(file);
            props.load(in);
            in.close();
            // A file without a Language entry leaves lang null, so the next call throws
            // NullPointerException and also ends as the cannot-parse error.
            lang = (String) props.get(LANGUAGE);

            if (lang.equalsIgnoreCase("En_UK"))
                lang = "En_GB";
            if (lang.equalsIgnoreCase("Gr_GR"))
                lang = "De_DE";
                
                locales = Config.getAsrLocales();
            
            for (int i=0; i<locales.length; i++)
            {
                // Matching ignores case and compares with Locale.toString(), so "en_gb" in the
                // file matches the locale printed as en_GB.
                if (lang.equalsIgnoreCase(locales[i].toString()))
                {
                    rc = locales[i];
                    break;
                }
            }
            if (rc == null)
                throw (new IllegalArgumentException("Invalid AM - Illegal locale: "+lang));

            return rc;
        }
        catch (FileNotFoundException e)
        {
            throw (new IllegalArgumentException("Can not fecth AM - File not found", e));
        }            
        catch (Exception e)
        {
            throw (new IllegalArgumentException("Invalid AM - Cannot parse file", e));
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    // The stream was already closed after loading; closing it again has no effect,
                    // and this path covers an exception thrown by load.
                    in.close();
                }
                catch (IOException e)
                {
                    // ignore, the stream is no longer needed
                }
            }
            uri = null;
            file = null;
            in = null;
            props = null;
        }
    }
}
