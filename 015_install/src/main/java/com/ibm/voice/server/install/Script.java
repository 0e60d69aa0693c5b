package com.ibm.voice.server.install;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Script 
{
	private static final String CN = "Script";
	/**
	 * Class loader of this class, used to find packaged scripts.
	 */
	private static final ClassLoader CLOADER = (Script.scriptClass == null ? (scriptClass = loadClass("com.ibm.voice.server.install.Script")) : Script.scriptClass).getClassLoader();
	private static final Runtime RUNTIME = Runtime.getRuntime();
	private static final boolean isUNIX = !System.getProperty("os.name").startsWith("Windows");
	/**
	 * The user's home directory unless setTempDirectory is called; a change affects only Scripts
	 * created afterwards.
	 */
	private static String TEMP = System.getProperty("user.home");

	private final File script;

	public static void setTempDirectory(String s)
	{
		TEMP = s;
	}

	/**
	 * The Script constructor unpacks and write the specified script from the classpath to disk.
	 *
	 * @param scriptName a classpath name for the resource to copy to disk.
	 */
	public Script(String scriptName)
		throws IOException
	{
		Tr.enter(CN, "<init>");

		// E.g. "/tmp" with "a/b/run.sh" gives "/tmp/run.sh"; only the last path segment is kept.
		String tempDir = TEMP;
		if (!tempDir.endsWith("/"))
			tempDir += "/";

		int idx = scriptName.lastIndexOf('/');
		String tmpName;
		if (idx == -1)
			tmpName = tempDir+scriptName;
		else
			tmpName = tempDir+scriptName.substring(idx+1);

		script = new File(tmpName);
		String absPath = script.getAbsolutePath();
		if (Tr.on)
		{
			Tr.dbg(CN, "<init>", "tmpName="+tmpName);
			Tr.dbg(CN, "<init>", "absPath="+absPath);
		}

		// The resource is looked up with '/' replaced by '.', so "a/b/run.sh" is read as resource
		// "a.b.run.sh".
		InputStream is = CLOADER.getResourceAsStream(scriptName.replace('/', '.'));
		BufferedReader br = null;
		if (is == null)
			throw new IOException(scriptName+" was not found.");
		
		BufferedWriter bw = null;
		try
		{
			// Read as ASCII and copied line by line, so line endings become the host's separator.
			br = new BufferedReader(new InputStreamReader(is, "ASCII"));
			bw = new BufferedWriter(new FileWriter(script));

			String line;
			while ((line = br.readLine()) != null)
			{
				bw.write(line);
				bw.newLine();
			}
		} finally
		{
			try {br.close();} catch (Exception ex) {}
			try {bw.close();} catch (Exception ex) {}			
		}

		// set the permissions on the unix system
		if (isUNIX)
		{
			// Owner read/write/execute, group read/execute, others nothing; chmod's exit code is
			// not checked.
			Process proc = RUNTIME.exec(new String[] {"chmod", "750", absPath});
			try
			{
				proc.waitFor();
			} catch (InterruptedException ex)
			{
				Tr.dbg(ex);
			}
		}

		Tr.exit(CN, "<init>");
	}

	/**
	 * The getAbsolutePath method returns the absolute path for the packaged script. 
	 * 
	 * @return a String that represents the absolute path of the packaged script.
	 */
	public String getAbsolutePath()
	{
		return script.getAbsolutePath();
	}

	/**
	 * The destroy method deletes the packaged script on disk.
	 */
	public void destroy()
	{
		Tr.enter(CN, "destroy");
		// The result of delete is ignored.
		if (script.exists())
			script.delete();

		Tr.exit(CN, "destroy");
	}
	
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}
	static Class scriptClass;
}
