package com.ibm.voice.server.synth.ttsregistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Access and manipulation of the properties file for the cwv mrcpv2 plugin 
 * 
 */
public class CWVProperties extends Properties
	{
	// Properties
	public static final String PROP_INSTALLED_VOICES = "com.ibm.voice.server.synth.voices";
	public static final String PROP_DEFAULT_VOICE = "com.ibm.voice.server.synth.default-voice";

	/**
	 * The underlying properties file
	 */
	protected String _cwvPropertiesFile;

	/**
	 * The names of the properties that have changed
	 */
	protected List _changedProperties;

	/**
	 * Constructor
	 * 
	 * @param cwvPropertiesFile
	 * @throws IOException
	 */
	public CWVProperties(String cwvPropertiesFile) throws IOException
		{
		_cwvPropertiesFile = cwvPropertiesFile;
		_changedProperties = new LinkedList();
		reload();
		}

	/* (non-Javadoc)
	 * @see java.util.Properties#setProperty(java.lang.String, java.lang.String)
	 */
	public synchronized Object setProperty(String key, String value)
		{
		Object ret = super.setProperty(key, value);

		if ((value != null && ret != null))
			{
			// Both an old and a new value exist, so the key is recorded
			// only if the value differs
			if (!value.equals(ret))
				{
				// A property was changed
				_changedProperties.add(key);
				}
			}
		else if (value != null || ret != null)
			{
			// A property was changed
			_changedProperties.add(key);
			}
		return ret;
		}

	/**
	 * Reload the properties from file
	 * 
	 * @throws IOException
	 */
	public void reload() throws IOException
		{
		FileInputStream cwvFile = new FileInputStream(_cwvPropertiesFile);
		// load adds to the current contents. Keys removed from the file stay in memory after a
		// reload.
		try
			{
			load(cwvFile);
			}
		finally
			{
			try
				{
				cwvFile.close();
				}
			catch (IOException ioe)
				{
				// Continue
				}
			}

		// As we have reloaded the properties, we know that the changed properties are reset
		_changedProperties.clear();
		}

	/**
	 * Store the new property values back to file
	 * 
	 * @throws IOException
	 */
	public void store() throws IOException
		{
		// Load in the file again into a buffered reader
		File orig = new File(_cwvPropertiesFile);
		// Only lines whose text before the first '=' exactly matches a changed key are rewritten.
		// "key = v" does not match "key". A changed key absent from the file is not written.
		BufferedReader r = new BufferedReader(new FileReader(_cwvPropertiesFile));
		// Create a temporary file for the result
		File tmp = new File(_cwvPropertiesFile + ".tmp" + System.currentTimeMillis());
		PrintWriter w = null;
		boolean written = false;
		try
			{
		w = new PrintWriter(new FileWriter(tmp));
		while (r.ready())
			{
			String line = r.readLine();
			if (line != null)
				{
				int index = line.indexOf('=');
				if (index > 0)
					{
					// We have a property with an equals
					String property = line.substring(0, index);
					if (_changedProperties.contains(property))
						{
						// This property has changed so we need to write the new stuff into the file
						String newValue = getProperty(property);
						// For example: "com.ibm.voice.server.synth.voices=en_US,fr_FR". The value
						// is written as is, without escaping.
						line = property + '=' + newValue;
						}
					}
				// Unchanged lines, including comments, are written back out as they were
				w.println(line);
				}
			}
		written = true;
			}
		finally
			{
			// Now we can close the reader and writer
			if (w != null)
				w.close();
			if (!written)
				tmp.delete();
			r.close();
			}

		// Now we need to delete the original properties file
		if (orig.delete())
			tmp.renameTo(orig);
		else
			throw new IOException("Failed to delete properties file: " + orig.getAbsolutePath());
		}

	/**
	 * Gets the installed voices
	 * 
	 * @return A list of the installed voices
	 */
	public String[] getInstalledVoices()
		{
		String voices = getProperty(PROP_INSTALLED_VOICES, "");
		// Tokens are not trimmed, so "a, b" gives "a" and " b". An empty value gives an empty
		// array.
		StringTokenizer tok = new StringTokenizer(voices, ",");
		String[] res = new String[tok.countTokens()];
		for (int i = 0; i < res.length; i++)
			{
			res[i] = tok.nextToken();
			}
		return res;
		}

	/**
	 * Gets the default voice
	 * 
	 * @return The default voice
	 */
	public String getDefaultVoice()
		{
		return getProperty(PROP_DEFAULT_VOICE);
		}

	/**
	 * Set the list of installed voices
	 * 
	 * @param voices The voices to be set
	 */
	public void setInstalledVoices(String[] voices)
		{
		// Null and empty both store "", which reads back as no voices.
		if (voices != null && voices.length > 0)
			{
			StringBuffer voicesStr = new StringBuffer(voices[0]);
			for (int i = 1; i < voices.length; i++)
				{
				voicesStr.append(',');
				voicesStr.append(voices[i]);
				}
			setProperty(PROP_INSTALLED_VOICES, voicesStr.toString());
			}
		else
			{
			setProperty(PROP_INSTALLED_VOICES, "");
			}
		}

	/**
	 * Sets the default voice
	 * 
	 * @param voice The voice to be set as the default voice
	 */
	public void setDefaultVoice(String voice)
		{
		if (voice != null)
			{
			setProperty(PROP_DEFAULT_VOICE, voice);
			}
		else
			{
			setProperty(PROP_DEFAULT_VOICE, "");
			}
		}
	}
