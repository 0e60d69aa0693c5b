/*
 * Rewrites a key=value config file in place. update and remove only record pending changes, and
 * save applies them. save moves the file to a .1 backup through the file service and copies it
 * back line by line, replacing or dropping matched keys. It then appends keys that were never
 * found and deletes the backup. save empties both pending collections, so calling it again with no
 * new changes does nothing.
 */
package com.ibm.voice.server.install;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class UpdateProperties
{
	private final String CN = "UpdateProperties";
	private File configFile;
	private HashMap updates;
	private HashSet removed;

	private WvsPTFFileService fileService = null;
	
	public UpdateProperties(File configFile, WvsPTFFileService fileService)
	{
		this.configFile = configFile;
		updates = new HashMap();
		removed = new HashSet();
		this.fileService = fileService;
		Tr.dbg(CN, "<init>", "configFile="+this.configFile);
	}

	public void update(String name, String value)
	{
		updates.put(name, value);
	}

	public void remove(String name)
	{
		removed.add(name);
	}

	public void save()
		throws IOException
	{
		BufferedReader br = null;
		BufferedWriter bw = null;
		FileInputStream is = null;
		FileOutputStream os = null;

		// With nothing pending, the file is left untouched and no backup is made.
		if (updates.size() == 0 && removed.size() == 0)
			return;

		String path = configFile.getAbsolutePath();
		String backupFile = path+".1";
		Tr.dbg(CN, "save", "configFile="+path);
		Tr.dbg(CN, "save", "backupFile="+backupFile);

		File f = new File(backupFile);
		boolean rc = false;

		try {
			rc = fileService.renameFile(configFile, f);
		} catch(Exception e) {
			throw new IOException("rename "+path+" to "+backupFile+" failed.");
		}
		// A rename that throws or returns false stops here, before the original path is opened for
		// writing.
		if (rc == false)
		{
			throw new IOException("rename "+path+" to "+backupFile+" failed.");
		}
		configFile = new File(path);
		File backupFileObj = new File(backupFile);

		try
		{
			is = new FileInputStream(backupFileObj);
			os = new FileOutputStream(configFile);
			br = new BufferedReader(new InputStreamReader(is));
			bw = new BufferedWriter(new OutputStreamWriter(os));

			String line;
			while ((line = br.readLine()) != null) 
			{
				// Lines without '=' pass through unchanged.
				int idx;
				if ((idx = line.indexOf('=')) == -1)
					bw.write(line);
				else
				{
					String key = line.substring(0, idx).trim();
					// Removing the key means only its first occurrence is rewritten, and later
					// duplicates are copied as they are. The rewritten line is key=value, without
					// the original spacing around '='.
					String newValue = (String)updates.remove(key);
					if (newValue != null)
					{
						Tr.dbg(CN, "save", "updating:"+key+"="+newValue);
						bw.write(key);
						bw.write('=');
						bw.write(newValue);
					} else if (removed.remove(key) != false)
					{
						// A key to remove is skipped along with its newline, again only at its
						// first occurrence. A key that is both updated and removed gets updated,
						// and its removal is later logged as not found.
						Tr.dbg(CN, "save", "removing:"+key);
						continue;
					} else
						bw.write(line);
				}
				bw.newLine();
			}

			br.close();
			is.close();

			// Anything left in updates was not in the file, so it is appended at the end in the
			// map's iteration order.
			Iterator iter = updates.keySet().iterator();
			while (iter.hasNext())
			{
				String key = (String)iter.next();
				String newValue = (String)updates.get(key);
				Tr.dbg(CN, "save", "adding:"+key+"="+newValue);
				bw.write(key);
				bw.write('=');
				bw.write(newValue);
				bw.newLine();
				iter.remove();
			}

			bw.close();
			os.close();
			
			// Leftover removals named keys that were absent from the file; they are only logged
			// and cleared.
			iter = removed.iterator();
			while (iter.hasNext())
			{
				String key = (String)iter.next();
				Tr.dbg(CN, "save", "Property not found, ignored from removal:"+key);
				iter.remove();
			}

			// the backup file is no longer needed
			File dbackupFileObj = new File(backupFile);
			// If the backup cannot be deleted now, it is marked for deletion when the JVM exits.
			boolean deleted = dbackupFileObj.delete();
			if (deleted)
				Tr.dbg(CN, "save", "deleted file:"+backupFile);
			if (!deleted)
			{
				Tr.dbg(CN, "save", "delete on exit:"+backupFile);
				dbackupFileObj.deleteOnExit();
			}
		} finally
		{
			// Streams that were never opened are still null here; the catch-all absorbs the
			// resulting exception.
			try {br.close();} catch (Exception ex) {}
			try {is.close();} catch (Exception ex) {}
			try {bw.close();} catch (Exception ex) {}
			try {os.close();} catch (Exception ex) {}
		}
	}
}
