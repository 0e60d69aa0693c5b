/*
 * Loads an INI-style file into a Properties map keyed as [section].parameter and writes edits back
 * while keeping the other lines and their order. One parser, readEciIni, serves both jobs: with no
 * writer it fills the map, and with an ECIINIWriter it copies each line to a temporary file,
 * substituting lines whose keys changed. Changed keys are tracked in _changedProperties, which
 * every full read clears. Storing deletes the original and renames the temporary file into its
 * place.
 */
package com.ibm.voice.server.synth.ttsregistry.linux;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class ECIINIProperties
extends Properties
{
    public static final String CONTEXT_LANG_INDEP = "LanguageIndependent";
    protected String _eciIniPath;
    /**
     * Keys set to a different value or deleted since the last read; store rewrites only lines with
     * these keys.
     */
    protected List _changedProperties;
    
    public ECIINIProperties(String eciIniPath)
    throws IOException
    {
        _eciIniPath = eciIniPath;
        _changedProperties = new LinkedList();
        
        reload();
    }
    
    public void reload()
    throws IOException
    {
        readEciIni(null);
    }
    
    protected void readEciIni(ECIINIWriter writer)
    throws IOException
    {
        BufferedReader reader = new BufferedReader(new FileReader(_eciIniPath));
        try
        {
        String context = null;
        
        // Each line is handled before a header updates the context, so a [section] line is passed
        // with the previous context; lines before any header get keys starting with [null].
        while (reader.ready())
        {
            String line = reader.readLine();
            
            if (line == null)
                continue;
            
            String parameter = null;
            String value = null;
            
            int index = line.indexOf('=');
            // The parameter is the exact, untrimmed text before the first '='; a line starting
            // with '=' or lacking one has none. A trailing '=' gives an empty value, so Name=
            // yields Name with value "".
            if (index > 0)
            {
                parameter = line.substring(0, index);
                
                value = "";
                if (index < (line.length() - 1))
                    value = line.substring(index + 1);
            }
            
            if (writer != null)
            {
                writer.write(line, context, parameter, value);
            }
            else
            {
                if (parameter != null)
                {
                    // Later duplicates of a key overwrite earlier ones, and the change records
                    // made here are cleared at the end of the read.
                    setProperty(parameter, context, value);
                }
            }
            
            if (line.startsWith("["))
            {
                line = line.trim();
                // The trimmed header loses its first and last characters, so [1.0] gives context
                // 1.0.
                context = line.substring(1, line.length() - 1);
            }
        }
        
        }
        finally
        {
            reader.close();
        }
        
        _changedProperties.clear();
    }
    
    protected String generateContextPrefix(String context)
    {
        return "[" + context + "].";
    }
    
    protected String generateKey(String parameter, String context)
    {
        return generateContextPrefix(context) + parameter;
    }
    
    public String[] getParamtersByContext(String context)
    {
        String prefix = generateContextPrefix(context);
        Enumeration keys = propertyNames();
        List res = new LinkedList();
        
        while (keys.hasMoreElements())
        {
            String key = (String )keys.nextElement();
            if (key.startsWith(prefix))
            {
                res.add(key.substring(prefix.length()));
            }
        }
        
        return (String[] )res.toArray(new String[res.size()]);
    }
    
    /**
     * Marks the key changed only when the value differs from the previous one, with null compared
     * too: setting an existing a=1 to 1 records nothing, and to 2 records the key.
     */
    public Object setProperty(String parameter, String context, String value)
    {
        String key = generateKey(parameter, context);
        Object ret = setProperty(key, value);
        
        if (value != null && ret != null)
        {
            if (!value.equals(ret))
            {
                _changedProperties.add(key);
            }
        }
        else if (value != null || ret != null)
        {
            _changedProperties.add(key);
        }
        
        return ret;
    }
    
    public Object deleteProperty(String parameter, String context)
    {
        String key = generateKey(parameter, context);
        Object ret = remove(key);
        
        // Always marks the key, present or not, so store drops every line with that key.
        _changedProperties.add(key);
        
        return ret;
    }

    @Override
    public String getProperty(String parameter, String context)
    {
        return getProperty(generateKey(parameter, context));
    }
    
    /**
     * If copying fails, the temporary file is closed and deleted and the original stays untouched;
     * only a complete copy reaches finish.
     */
    public void store()
    throws IOException
    {
        ECIINIWriter writer = new ECIINIWriter(this);
        
        boolean copied = false;
        try
        {
            readEciIni(writer);
            copied = true;
        }
        finally
        {
            if (!copied)
            {
                writer._writer.close();
                writer._writeTo.delete();
            }
        }
        
        writer.finish();
    }
    
    protected static class ECIINIWriter
    {
        protected ECIINIProperties _source;
        protected PrintWriter _writer;
        protected File _writeTo;
        
        public ECIINIWriter(ECIINIProperties source)
        throws IOException
        {
            _source = source;
            _writeTo = new File(_source._eciIniPath + ".tmp" + System.currentTimeMillis());
            _writer = new PrintWriter(new FileWriter(_writeTo));
        }
        
        public void write(String line, String context, String parameter, String value)
        throws IOException
        {
            // Every line with a changed key is rewritten from the current value, so duplicates get
            // the same value; a key with no value left loses its line. Keys never present as lines
            // are not added.
            if (parameter != null)
            {
                if (_source._changedProperties.contains(_source.generateKey(parameter, context)))
                {
                    value = _source.getProperty(parameter, context);
                    
                    if (value != null)
                        line = (parameter + '=' + value);
                    else
                        line = null;
                }
            }
            
            if (line != null)
            {
                _writer.println(line);
            }
        }
        
        public void finish()
        throws IOException
        {
            _writer.close();
            
            File orig = new File(_source._eciIniPath);
            
            // The original is deleted before the rename; if that fails an IOException is thrown
            // and the temporary file remains.
            if (orig.delete())
            {
                _writeTo.renameTo(orig);
            }
            else
            {
                throw new IOException("Failed to delete eci.ine: " + orig.getAbsolutePath());
            }
        }
    }
}
