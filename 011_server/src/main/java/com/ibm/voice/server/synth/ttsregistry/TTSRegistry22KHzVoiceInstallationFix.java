/*
 * Repairs a TTS engine registry and a voice properties file so that each voice keeps only one
 * physically present 22 KHz entry, and reports whether the configured default voice is a 22 KHz
 * voice. Registry parameters for a language are read through a TTSRegistry and grouped into Voice
 * objects by voice name. Within each voice they are split into 8 KHz and 22 KHz TTSEntry lists by
 * entry name. analyze checks each entry's directory on disk, and the protected fix then rewrites
 * the installed and default voices in CWVProperties before deleting surplus and phantom registry
 * parameters. The 22 KHz answer is computed once and cached in static state under one lock until
 * reset22KhzFlag clears it.
 */
package com.ibm.voice.server.synth.ttsregistry;

import com.ibm.voice.server.common.config.ConfigFactory;
import com.ibm.voice.server.synth.ttsregistry.linux.LinuxTTSRegistry;
import com.ibm.voice.server.synth.ttsregistry.windows.WindowsTTSRegistry;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Fixes an incorrect 22 KHz voice installation.
 * Also includes the ability to learn wether Voice Server is running in 22 KHz mode.
 */
public class TTSRegistry22KHzVoiceInstallationFix
{
    protected TTSRegistry _ttsRegistry;
    protected CWVProperties _properties;
        
    /**
     * Cached result of is22KHzMode, where null means not yet computed; it is read and written only
     * while holding SINGLETON_LOCK_OBJ.
     */
    protected static Boolean _is22KHzMode = null;
    protected static final Object SINGLETON_LOCK_OBJ = new Object();
    
    /**
     * Clears the cache so the next is22KHzMode call rereads the registry and configuration.
     */
    public static void reset22KhzFlag()
    {
        synchronized (SINGLETON_LOCK_OBJ)
        {
            _is22KHzMode = null;
        }
    }
    
	/**
	 * Returns true if Voice Server is using a 22 KHz voice, false otherwise.
	 * 
	 * @return true if Voice Server is using a 22 KHz voice, false otherwise 
	 * @throws Exception
	 */
    public static boolean is22KHzMode() throws Exception
    {
        synchronized (SINGLETON_LOCK_OBJ)
        {
            // Once computed, the answer is returned without touching the registry again until
            // reset22KhzFlag is called.
            if (_is22KHzMode != null)
            {
                return _is22KHzMode;
            }
            
            TTSRegistry ttsregistry;
            
            // The backend is chosen by whether the Linux eci.ini file exists; without it the
            // Windows registry is used.
            if (new File("/var/opt/IBM/ibmtts/cfg/eci.ini").exists())
            {
                ttsregistry = new LinuxTTSRegistry();
            }
            else
            {
                ttsregistry = new WindowsTTSRegistry();
            }
            
            // No properties object is needed here because getRegistryVoices reads only the
            // registry.
            TTSRegistry22KHzVoiceInstallationFix fix = new TTSRegistry22KHzVoiceInstallationFix(ttsregistry, null);
                
            Voice[] voices = fix.getRegistryVoices("1.0");
                
            if (voices != null)
            {
                // The answer depends only on the default voice from configuration: TRUE when that
                // voice is in the registry with at least one 22 KHz entry, whether or not its
                // directory exists.
                String defaultVoice = ConfigFactory.getConfigComponent().get("com.ibm.voice.server.synth.default-voice");
    
                if (defaultVoice != null)
                {
                    for (int i = 0 ; i < voices.length ; i++)
                    {
                        if (defaultVoice.equals(voices[i].getVoiceName()))
                        {
                            if (!voices[i]._22KHzEntries.isEmpty())
                            {
                                _is22KHzMode = Boolean.TRUE;
                                return true;
                            }
                            else
                            {
                                _is22KHzMode = Boolean.FALSE;
                                return false;
                            }
                        }
                    }
                }
            }
            
            // A missing default voice, no registry voices, or a default voice absent from the
            // registry all give false, and that answer is cached too.
            _is22KHzMode = Boolean.FALSE;
            return false;
        }
    }
    
    public TTSRegistry22KHzVoiceInstallationFix(TTSRegistry ttsRegistry, CWVProperties properties)
    {
        _ttsRegistry = ttsRegistry;
        _properties = properties;
    }

    /**
     * Builds one Voice per distinct voice name. Each parameter named Voice...mrcp gives the voice
     * name as the first whitespace token of its value, and the same name without .mrcp is the
     * entry whose value holds the directory. Parameters without the suffix are read only as
     * partners of a .mrcp parameter. The array order follows the HashMap and is not defined.
     */
    public Voice[] getRegistryVoices(String langNumber)
    throws IOException
    {
        Map voiceNameToVoice = new HashMap();
        
        // Map parameterName -> parameterValue
        Map parameters = _ttsRegistry.getLanguageParameters(langNumber);
    
        Iterator params = parameters.keySet().iterator();
        
        while (params.hasNext())
        {
            String param = (String )params.next();
    
            if (param.startsWith("Voice") && param.endsWith(".mrcp"))
            {
                String value = (String )parameters.get(param);
                StringTokenizer tok = new StringTokenizer(value);
    
                // A .mrcp value that is empty or all whitespace is skipped and creates no Voice.
                if (tok.hasMoreTokens())
                {
                    String name = tok.nextToken();
                    Voice voice = (Voice )voiceNameToVoice.get(name);
    
                    if (voice == null)
                    {
                        voice = new Voice(name);
                        voiceNameToVoice.put(name, voice);
                    }
    
                    // For example, Voice3.mrcp maps to entry Voice3; that entry must exist and its
                    // value must have at least ten tokens, or tokenizing throws.
                    String entry = param.substring(0, param.length() - ".mrcp".length());
                    String entryValue = (String )parameters.get(entry);
                    StringTokenizer valTok = new StringTokenizer(entryValue);
    
                    // The first nine tokens are skipped and the rest form the path, rejoined with
                    // single spaces; for example a b c d e f g h i /opt/my voice gives /opt/my
                    // voice.
                    for (int i = 0; i < 9; i++)
                        valTok.nextToken();
    
                    String entryPath = valTok.nextToken();
    
                    while (valTok.hasMoreTokens())
                        entryPath += (" " + valTok.nextToken());
    
                    // The rate comes from the entry name alone: any name containing 22050 is 22
                    // KHz, and every other name is 8 KHz.
                    if (entry.indexOf("22050") >= 0)
                        voice.add22KHzEntry(new TTSEntry(entry, entryPath));
                    else
                        voice.add08KHzEntry(new TTSEntry(entry, entryPath));
                }
            }
        }
    
        // Returns Array of Voice instances.
        return (Voice[] )voiceNameToVoice.values().toArray(new Voice[voiceNameToVoice.size()]);
    }
    
    public boolean is08KHzPhisicalyInstalled(Voice v)
    {
        return isPhisicalyInstalled(v.get08KHzEntries());
    }
    
    public boolean is22KHzPhisicalyInstalled(Voice v)
    {
        return isPhisicalyInstalled(v.get22KHzEntries());
    }
    
    /**
     * True as soon as one entry's path exists; an empty array gives false.
     */
    protected boolean isPhisicalyInstalled(TTSEntry[] entries)
    {
        for (int i = 0 ; i < entries.length ; i++)
        {
            File dir = new File(entries[i].getEntryPath());
            if (dir.exists())
            {
                return true;
            }
        }
        
        return false;
    }
    
    public String[] getInstalledVoices()
    {
        return _properties.getInstalledVoices();
    }
    
    public String getDefaultVoice()
    {
        return _properties.getDefaultVoice();
    }
    
    /**
     * Refuses to change anything while any 8 KHz voice has an existing directory, or when no 22
     * KHz voice has one, so the protected fix always gets at least one installed 22 KHz voice.
     * Problems are reported on standard error and success on standard output.
     */
    public void fix(String langNumber)
    throws IOException
    {
        Voice[] registryVoices = getRegistryVoices(langNumber);
        
        List phisicalyInstalled08KHzVoices = new LinkedList();
        List phisicalyInstalled22KHzVoices = new LinkedList();
        List phisicalyInstalled22KHzVoicesNames = new LinkedList();
        List phantomEntries = new LinkedList();
        
        analyze(registryVoices,
                phisicalyInstalled08KHzVoices,
                phisicalyInstalled22KHzVoices,
                phisicalyInstalled22KHzVoicesNames,
                phantomEntries);
        
        if (!phisicalyInstalled08KHzVoices.isEmpty())
        {
            System.err.println("Please uninstall all 8 KHz voices prior to running the fix.");
            System.err.println("The following 8KHz voices are installed:");
            for (int i = 0 ; i < phisicalyInstalled08KHzVoices.size() ; i++)
            {
                System.err.println(((Voice )phisicalyInstalled08KHzVoices.get(i)).getVoiceName());
            }
            System.err.println("Please uninstall the above 8 KHz voices and run the fix again.");
        }
        else
        {
            if (phisicalyInstalled22KHzVoices.isEmpty())
            {
                System.err.println("No installed 22 KHz voices were found.");
                System.err.println("Please install the 22 KHz voice(s) and run the fix again.");
            }
            else
            {
                fix(langNumber,
                    registryVoices,
                    phisicalyInstalled08KHzVoices,
                    phisicalyInstalled22KHzVoices,
                    phisicalyInstalled22KHzVoicesNames,
                    phantomEntries);
                
                System.out.println("22 KHz voice installation fix completed successfuly.");
                System.out.println("Please restart the server to apply the fix.");
            }
        }
    }

    /**
     * For each rate separately, a voice with an existing directory goes into the installed list;
     * otherwise all its entries at that rate become phantom entries to delete. A voice with no
     * entries at a rate adds nothing for it.
     */
    protected void analyze(Voice[] registryVoices,
                           List phisicalyInstalled08KHzVoices, 
                           List phisicalyInstalled22KHzVoices,
                           List phisicalyInstalled22KHzVoicesNames,
                           List phantomEntries)
    {
        for (int i = 0 ; i < registryVoices.length ; i++)
        {
            if (is08KHzPhisicalyInstalled(registryVoices[i]))
            {
                phisicalyInstalled08KHzVoices.add(registryVoices[i]);
            }
            else
            {
                TTSEntry[] entries = registryVoices[i].get08KHzEntries();
                
                // Fix phantom voice
                for (int j = 0 ; j < entries.length ; j++)
                {
                    phantomEntries.add(entries[j]);
                }
            }
            
            if (is22KHzPhisicalyInstalled(registryVoices[i]))
            {
                phisicalyInstalled22KHzVoices.add(registryVoices[i]);
                phisicalyInstalled22KHzVoicesNames.add(registryVoices[i].getVoiceName());
            }
            else
            {
                TTSEntry[] entries = registryVoices[i].get22KHzEntries();
                
                // Fix phantom voice
                for (int j = 0 ; j < entries.length ; j++)
                {
                    phantomEntries.add(entries[j]);
                }
            }
        }
    }
    
    /**
     * Requires a non-empty phisicalyInstalled22KHzVoicesNames, as the public fix guarantees. The
     * properties file is stored before any registry parameter is deleted.
     */
    protected void fix(String langNumber,
                       Voice[] registryVoices,
                       List phisicalyInstalled08KHzVoices, 
                       List phisicalyInstalled22KHzVoices,
                       List phisicalyInstalled22KHzVoicesNames,
                       List phantomEntries)
    throws IOException
    {
        /////////////////////////////////////
        // First, fix the properties file. //
        /////////////////////////////////////
        
        String defaultVoice = _properties.getDefaultVoice();
        
        // A default that is an installed 22 KHz voice is kept; otherwise the first installed 22
        // KHz voice in registry-voice order becomes the default.
        if (!phisicalyInstalled22KHzVoicesNames.contains(defaultVoice))
        {
            _properties.setDefaultVoice((String )phisicalyInstalled22KHzVoicesNames.get(0));
        }
        
        String[] voices = (String[] )phisicalyInstalled22KHzVoicesNames.toArray(
                new String[phisicalyInstalled22KHzVoicesNames.size()]);
        
    	// The installed list becomes exactly the physically installed 22 KHz voice names.
    	_properties.setInstalledVoices(voices);
        
        // We don't update the version property.
        
    	_properties.store();
    	
        ////////////////////////////////////////////////////////////////////
        // Second, fix the registry by deleting (almost) all 22 KHz values.
        ////////////////////////////////////////////////////////////////////
        
        List valuesForDelete = new LinkedList();
        
        for (int i = 0 ; i < phisicalyInstalled22KHzVoices.size() ; i++)
        {
            Voice v = (Voice )phisicalyInstalled22KHzVoices.get(i);
            TTSEntry[] entries22KHz = v.get22KHzEntries();
            
            // We leave the first entry whose directory exists, i.e. the main voice.
            // All other entries we have to delete.
            int keep = 0;
            // Finds the first entry whose directory exists, and the bound stops at the last index.
            // With A missing and B and C present, keep is 1, so A, A.mrcp, C and C.mrcp are queued
            // for deletion.
            while (keep < entries22KHz.length - 1 && !new File(entries22KHz[keep].getEntryPath()).exists())
                keep++;
            for (int j = 0 ; j < entries22KHz.length ; j++)
            {
                if (j == keep)
                    continue;
                // Each entry goes together with its .mrcp partner, since getRegistryVoices reads
                // them as a pair.
                valuesForDelete.add(entries22KHz[j].getEntryName());
                valuesForDelete.add(entries22KHz[j].getEntryName() + ".mrcp");
            }
        }
        
        // And last, we delete all phantom entries.
        // These are cases where there is an entry in the registry, but not a physical directory.
        TTSEntry[] phantom = (TTSEntry[] )phantomEntries.toArray(
                new TTSEntry[phantomEntries.size()]);
        
        // Phantom entries come from analyze and cover both rates of voices whose directories are
        // missing.
        for (int i = 0 ; i < phantom.length ; i++)
        {
            valuesForDelete.add(phantom[i].getEntryName());
            valuesForDelete.add(phantom[i].getEntryName() + ".mrcp");
        }
        
        String[] parametersForDelete = (String[] )valuesForDelete.toArray(
                new String[valuesForDelete.size()]);
        
        // The registry is written only when there is something to delete.
        if (parametersForDelete.length > 0)
        {
        	_ttsRegistry.deleteLanguageParameters(langNumber, parametersForDelete);
        }
    }
    
    /**
     * One voice name with its entries split by sample rate in insertion order; the getters return
     * new arrays built from the lists.
     */
    public static class Voice
    {
        protected String _voiceName;
        protected List _08KHzEntries;
        protected List _22KHzEntries;
        
        public Voice(String voiceName)
        {
            _voiceName = voiceName;
            _08KHzEntries = new LinkedList();
            _22KHzEntries = new LinkedList();
        }
        
        public void add08KHzEntry(TTSEntry entry)
        {
            _08KHzEntries.add(entry);
        }
        
        public void add22KHzEntry(TTSEntry entry)
        {
            _22KHzEntries.add(entry);
        }
        
        public String getVoiceName()
        {
            return _voiceName;
        }
        
        public TTSEntry[] get08KHzEntries()
        {
            return (TTSEntry[] )_08KHzEntries.toArray(new TTSEntry[_08KHzEntries.size()]);
        }
        
        public TTSEntry[] get22KHzEntries()
        {
            return (TTSEntry[] )_22KHzEntries.toArray(new TTSEntry[_22KHzEntries.size()]);
        }
    }
    
    /**
     * A registry entry name paired with the directory path parsed from its value.
     */
    public static class TTSEntry
    {
        protected String _entryName;
        protected String _entryPath;
        
        public TTSEntry(String entryName, String entryPath)
        {
            _entryName = entryName;
            _entryPath = entryPath;
        }
        
        public String getEntryName()
        {
            return _entryName;
        }
        
        public String getEntryPath()
        {
            return _entryPath;
        }
    }
    
    /**
     * Takes the server root directory and an OS name, linux or windows in any case, and repairs
     * language 1.0 using <root>/config/cwv.properties. A wrong argument count or OS name prints
     * usage and exits with status 1, and any exception is printed with its stack trace.
     */
    public static void main(String[] args)
    {
        try
        {
            if (args.length != 2)
            {
                usage();
                System.exit(1);
            }
            
            String voiceServerBase = args[0];
            String cwvProperties = voiceServerBase +
                                   File.separator +
                                   "config" +
                                   File.separator +
                                   "cwv.properties";
            TTSRegistry ttsRegistry = null;
            
            if (args[1].equalsIgnoreCase("linux"))
            {
                ttsRegistry = new LinuxTTSRegistry();
            }
            else if (args[1].equalsIgnoreCase("windows"))
            {
                ttsRegistry = new WindowsTTSRegistry();
            }
            else
            {
                System.err.println("Bad OS name in arg 2: " + args[1]);
                usage();
                System.exit(1);
            }
            
            TTSRegistry22KHzVoiceInstallationFix cleanup = new TTSRegistry22KHzVoiceInstallationFix(ttsRegistry, new CWVProperties(cwvProperties));
            cleanup.fix("1.0");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    protected static void usage()
    {
        System.err.println("Usage: java com.ibm.voice.server.ttsregistry.TTSRegistry22KHzFix <voice server root directory> <linux|windows>");
    }
}
