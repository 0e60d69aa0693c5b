/*
 * Implements TTSRegistry over the Linux engine's eci.ini, using the language number as an INI
 * section name. The constructor loads the file and throws if it cannot be read.
 */
package com.ibm.voice.server.synth.ttsregistry.linux;

import com.ibm.voice.server.synth.ttsregistry.TTSRegistry;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LinuxTTSRegistry
implements TTSRegistry
{
    public static final String ECIINI_PATH = "/var/opt/IBM/ibmtts/cfg/eci.ini";
    
    protected ECIINIProperties _eciIniProperties;
    
    public LinuxTTSRegistry()
    throws IOException
    {
        _eciIniProperties = new ECIINIProperties(ECIINI_PATH);
    }
    
    /**
     * Removes every named parameter from the section, then writes the file once.
     */
    public void deleteLanguageParameters(String langNumber, String[] parameterNames)
    throws IOException
    {
        for (int i = 0 ; i < parameterNames.length ; i++)
        {
            _eciIniProperties.deleteProperty(parameterNames[i], langNumber);
        }
        
        _eciIniProperties.store();
    }
    
    /**
     * Maps each parameter name in the section, without its section prefix, to its value.
     */
    public Map getLanguageParameters(String langNumber)
    throws IOException
    {
        String[] parameters = _eciIniProperties.getParamtersByContext(langNumber);
        Map res = new HashMap();
        
        for (int i = 0 ; i < parameters.length ; i++)
        {
            res.put(parameters[i], _eciIniProperties.getProperty(parameters[i], langNumber));
        }
        
        return res;
    }
}
