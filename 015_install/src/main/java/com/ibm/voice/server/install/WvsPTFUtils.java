package com.ibm.voice.server.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

/**
 * Static helpers that install and roll back a PTF under WVS_ROOT/fixes/<ptf>, mapping each file to
 * WVS_ROOT or WAS_HOME by the "VoiceServer" or "AppServer" segment in its path.
 */
public class WvsPTFUtils
{
   private static final String CLASS_NAME = "WvsPTFUtils";
	public static final String INSTALL_PATH         = "install";

   private static final String FILE_LIST           = "file.list";
   private static final String DELETE_LIST         = "delete.list";
   private static final String APP_SERVER          = "AppServer";		// WAS Home path
   private static final String VOICE_SERVER        = "VoiceServer";	// WVS Root Path
   private static final String CONFIG_PATH         = "config";
   private static final String FIXES_PATH          = "fixes";
   private static final String BACKUP_PATH         = "backup";
   public static final String VERSION_FILE         = File.separatorChar + CONFIG_PATH + File.separatorChar + ".version";
   public static final String RESOURCES_PATH       = "resources";
	public static final String WVS_ROOT            = "WVS_ROOT";
	public static final String WAS_HOME            = "WAS_HOME";
   public static final String WVSPTF_VERSION       = "WVSPTF_VERSION";
   public static final String WVS_ROOT_PROP_NAME   = "lax.nl.env." + WVS_ROOT;
   public static final String WAS_ROOT_PROP_NAME   = "lax.nl.env." + WAS_HOME;
	public static final String CWVS_FILENAME        = File.separatorChar + CONFIG_PATH + File.separatorChar + ".cwvs.properties";
	public static final String CWVP_FILENAME        = File.separatorChar + CONFIG_PATH + File.separatorChar + ".cwvp.properties";
	public static final String VERSION_PROPERTY     = "com.ibm.voice.server.version";
	public static final String BUILD_PROPERTY       = "com.ibm.voice.server.build";
	public static final String WVSAPP_EAR           = "/ear/wvsapp.ear";

/** ptfBackup
*/
public static void ptfBackup(String ptf, String installPath, WvsPTFFileService fs) throws Exception
{
   File deletedFileList = null;
   FileWriter deletedFileListWriter = null;

		File backupPath = getPTFBackupPath(ptf);
		boolean dirMade = backupPath.mkdirs();
		Tr.dbg(CLASS_NAME, "ptfBackup", "backupPath created dirs=" + dirMade + " installPath=" + installPath);

      deletedFileList = new File(getRESOURCES_PATH(ptf), DELETE_LIST);
      // FileWriter truncates, so delete.list only reflects the most recent run.
      deletedFileListWriter = new FileWriter(deletedFileList);

		ArrayList fileList = getFileList(ptf);
		for (int i=0; fileList != null && i < fileList.size(); ++ i)
		{
			String fileName = (String)fileList.get(i);
			File destFile = getDestinationFile(fileName);

			Tr.dbg(CLASS_NAME, "ptfBackup", "fileName=" + fileName + "\t destFile=" + destFile);

			if (destFile != null)
			{
				// check to see if the file already exists
				if (destFile.exists())
				{
					Tr.dbg(CLASS_NAME, "ptfBackup", "destFile exists=" + destFile);

					// create the backupFile
					File backupFile = new File(backupPath, fileName);

					// move the destFile to backupFile
					boolean renamed = fs.renameFile(destFile, backupFile);
					if (!renamed) {
						String msg = "Unable to create backupFile=" + backupFile;
						Tr.dbg(CLASS_NAME, "ptfBackup", msg);
						deletedFileListWriter.close();
						throw new IOException(msg);
					}
            } else {
               deletedFileListWriter.write(destFile.toString() + '\n');
            }
         }
      }
      deletedFileListWriter.close();  deletedFileListWriter = null;
}

/** ptfCleanup
*/   
public static void ptfCleanup(String ptf, WvsPTFFileService fs) throws Exception
{
      File backupPath = null;
		backupPath = getPTFBackupPath(ptf);
		String backupPathStr = backupPath.toString();

      // Restore all the files from the backup path
      ArrayList bkUpFiles = getFileList(backupPath);
      for (int i=0; bkUpFiles != null && i < bkUpFiles.size(); ++i) {
         File backupFile = (File)bkUpFiles.get(i);
         String backupFileStr = backupFile.toString();

         // ignore the resources directory
         if (backupFileStr.indexOf(RESOURCES_PATH) != -1) {
            continue;
         }

			String fileName = backupFileStr.substring(backupFileStr.indexOf(backupPathStr)+backupPathStr.length());
			File destFile = getDestinationFile(fileName);

			Tr.dbg(CLASS_NAME, "ptfCleanup", "backupFile=" + backupFile + "\t destFile=" + destFile);

			// move the file from the backup directory to the destination
			if (destFile != null)
				fs.renameFile(backupFile, destFile);
      }

		// cleanup ptf
      WvsPTFUtils.cleanupPTF(ptf, WvsPTFUtils.getWVS_ROOT().toString());

		// delete the backupPath
		boolean deleted = backupPath.delete();
		Tr.dbg(CLASS_NAME, "ptfCleanup", "deleted=" + deleted + " backupPath=" + backupPath);
}

/** installPTF
 * 1) backup all the files that are being overwritten
 * 2) copy the files from the install directory to their correct directory on the system
 * 3) delete the temp files from the install structure
 */
public static void installPTF(String ptf, String installPath) throws Exception
{
   FileWriter deletedFileListWriter = null;

      File backupPath = getPTFBackupPath(ptf);
		boolean dirMade = backupPath.mkdirs();
		Tr.dbg(CLASS_NAME, "installPTF", "backupPath created dirs=" + dirMade + " installPath=" + installPath);

      // Create list of files which were ADDED by the PTF.
      //  These files are deleted again when the PTF is uninstalled.
      File deletedFileList = new File(getRESOURCES_PATH(ptf), DELETE_LIST);
      deletedFileListWriter = new FileWriter(deletedFileList);

      String srcPathStr = new File(installPath, INSTALL_PATH).toString();
      ArrayList installFiles = getFileList(new File(installPath, INSTALL_PATH));
		for (int i=0; installFiles != null && i < installFiles.size(); ++ i)
		{
         File srcFile = (File)installFiles.get(i);
         String srcFileStr = srcFile.toString();

         // The filename is the same as the relative pathname to the actual install path
			String fileName = srcFileStr.substring(srcFileStr.indexOf(srcPathStr)+srcPathStr.length());
			File destFile = getDestinationFile(fileName);

			Tr.dbg(CLASS_NAME, "installPTF", "installFile=" + srcFile + "\t destFile=" + destFile);

			if (destFile != null)
			{
				// check to see if the file already exists
				if (destFile.exists())
				{
					Tr.dbg(CLASS_NAME, "installPTF", "destFile exists=" + destFile);

					// create the backupFile
					File backupFile = new File(backupPath, fileName);

					// move the destFile to backupFile
					boolean renamed = renameFile(destFile, backupFile);
					if (!renamed) {
						String msg = "Unable to create backupFile=" + backupFile;
						Tr.dbg(CLASS_NAME, "installPTF", msg);
						deletedFileListWriter.close();
						throw new IOException(msg);
					}
            } else {
               deletedFileListWriter.write(destFile.toString() + '\n');
            }

				// move the srcFile into place
				renameFile(srcFile, destFile);
			}
		}
      deletedFileListWriter.close();  deletedFileListWriter = null;

      // Runs only after every file is moved; an exception above leaves the install tree in place.
      WvsPTFUtils.deletePTFInstallFiles(ptf);
}

/** uninstallPTF
*/   
public static void uninstallPTF(String ptf) throws Exception
{
      File backupPath = null;
		backupPath = getPTFBackupPath(ptf);
		String backupPathStr = backupPath.toString();

      // Restore all the files from the backup path
      ArrayList bkUpFiles = getFileList(backupPath);
      for (int i=0; bkUpFiles != null && i < bkUpFiles.size(); ++i)
      {
         File backupFile = (File)bkUpFiles.get(i);
         String backupFileStr = backupFile.toString();

         // ignore the delete.list file
         if (backupFileStr.indexOf(DELETE_LIST) != -1)
            continue;

			String fileName = backupFileStr.substring(backupFileStr.indexOf(backupPathStr)+backupPathStr.length());
			File destFile = getDestinationFile(fileName);

			Tr.dbg(CLASS_NAME, "uninstallPTF", "backupFile=" + backupFile + "\t destFile=" + destFile);

			// move the file from the backup directory to the destination
			if (destFile != null)
				renameFile(backupFile, destFile);
      }

		// cleanup ptf
      WvsPTFUtils.cleanupPTF(ptf, WvsPTFUtils.getWVS_ROOT().toString());

		// delete the backupPath
		boolean deleted = backupPath.delete();
		Tr.dbg(CLASS_NAME, "uninstallPTF", "deleted=" + deleted + " backupPath=" + backupPath);
}

/** cleanupPTF
 * 1) delete everything left in the backupPath
 * 2) delete the files listed in the delete.list file
 */   
private static boolean cleanupPTF(String ptf, String installPath) throws Exception
{
   // Includes directories, each listed before its contents.
   ArrayList deletedFileList = WvsPTFUtils.getDirectoryList(getPTFBackupPath(ptf));

   // Add files which were ADDED by the PTF - the delete.list file
   File deletedFileListFile = new File(getRESOURCES_PATH(ptf), DELETE_LIST);
   if (deletedFileListFile.exists()) {
      BufferedReader br = new BufferedReader(new FileReader(deletedFileListFile));
      String line = null;
      while ((line = br.readLine()) != null) {
         deletedFileList.add(new File(line));
      }
      br.close();
      // Removed after reading so a second cleanup does not delete the same paths again.
      deletedFileListFile.delete();
   } else {
      Tr.dbg(CLASS_NAME, "cleanupPTF", "deletedFileList does not exist=" + deletedFileListFile);
   }

   // Delete these files
   for (int i=0; deletedFileList != null && i < deletedFileList.size(); ++i) {
      // A directory listed before its contents fails to delete here while non-empty;
      // deleteRecursively on its last child removes it afterwards as an empty parent.
      WvsPTFUtils.deleteRecursively((File)deletedFileList.get(i), installPath);
   }

   return true;
}

/** getDestinationFile
 */
private static File getDestinationFile(String fileName) throws IOException
{
	File destFile = null;
	int c = -1;

	// determine how this file should be installed
	if ((c=fileName.indexOf(VOICE_SERVER)) != -1)
	{
		// copy the fileName into the WVS_ROOT directory
		String fn = fileName.substring(c+VOICE_SERVER.length());
		destFile = new File(getWVS_ROOT(), fn);
	}
	else
	{
		if ((c=fileName.indexOf(APP_SERVER)) != -1)
		{
			// copy the fileName into the WAS_HOME directory
			String fn = fileName.substring(c+APP_SERVER.length());
			destFile = new File(getWAS_HOME(), fn);
		}
		else
		{
			Tr.dbg(CLASS_NAME, "getDestinationFile", "unable to determine destFile=" + fileName);
		}
	}
		
	return destFile;	
}

/** renameFile
 * Attempt to rename a file, if this fails create a new file and write
 */
public static boolean renameFile(File srcFile, File destFile) throws Exception
{
	boolean success = false;

	// if the file exists, delete it
	if (destFile.exists())
	{
		boolean deleted = destFile.delete();
		Tr.dbg(CLASS_NAME, "renameFile", "deleted=" + deleted + " dest=" + destFile);
	}

	// ensure the destination directories exist
	destFile.getParentFile().mkdirs();
		
	// attempt rename()
	if (srcFile.renameTo(destFile))
	{
		success = true;
	}
	else
	{
		// need to manually copy this file
		Tr.dbg(CLASS_NAME, "renameFile", "attempting manual copy, as unable to rename dest=" + destFile);

		FileChannel srcChannel  = null;
		FileChannel destChannel = null;
		try {
			long lastModified = srcFile.lastModified();
			srcChannel = new FileInputStream(srcFile).getChannel();
			destChannel = new FileOutputStream(destFile).getChannel();
			srcChannel.transferTo(0, srcChannel.size(), destChannel);
			destChannel.force(true);

			// set lastModified file time to same as src
			destFile.setLastModified(lastModified);

			success = true;
		} finally {
			if (srcChannel != null) { srcChannel.close(); }
			if (destChannel != null) { destChannel.close(); }
		}
	}

	return success;
}

/** getWAS_HOME
*/
public static File getWAS_HOME() throws IOException
{
	File was_root = null;

	// Get the environment property !
   String wasHome = System.getProperty(WAS_ROOT_PROP_NAME, System.getProperty(WAS_HOME));

	if (wasHome != null) {
		// If the wasHome does not end with File.pathSeparator ensure a separator is appended
		if (!wasHome.endsWith(File.pathSeparator))
			wasHome += File.separatorChar;

		// create a file object of the was_root
		was_root = new File(wasHome);		
	}

	return was_root;
}

/** getWVS_ROOT
*/
public static File getWVS_ROOT() throws IOException
{
	File was_root = null;

	// Get the environment property !
   String wasHome = System.getProperty(WVS_ROOT_PROP_NAME, System.getProperty(WVS_ROOT));

	if (wasHome != null) {
		// If the wasHome does not end with File.pathSeparator ensure a separator is appended
		if (!wasHome.endsWith(File.pathSeparator))
			wasHome += File.separatorChar;

		// create a file object of the was_root
		was_root = new File(wasHome);		
	}

	return was_root;
}

/** getPTF_ROOT
 */
public static File getPTF_ROOT(String ptf) throws Exception
{
   // With WVS_ROOT unset this becomes a path relative to the working directory.
   return new File(getWVS_ROOT(), FIXES_PATH + File.separatorChar + ptf + File.separatorChar);
}

/** getRESOURCES_PATH
*/
public static File getRESOURCES_PATH(String ptf) throws Exception
{
   return new File(getPTF_ROOT(ptf), RESOURCES_PATH);
}

/** getBackupPath
  *  WVS_ROOT/fixes/<ptf>/backup
*/
public static File getPTFBackupPath(String ptf) throws Exception
{
	Tr.enter(CLASS_NAME, "getBackupPath");

	File backupPath = null;
	File wvs_root = getWVS_ROOT();

	if (wvs_root != null)
	{
		backupPath = new File(wvs_root, FIXES_PATH + File.separatorChar + ptf + File.separatorChar + BACKUP_PATH + File.separatorChar);

		Tr.dbg(CLASS_NAME, "getBackupPath", "WVS_ROOT=" + wvs_root + " backupPath=" + backupPath);
		Tr.exit(CLASS_NAME, "getBackupPath");
		
		return (backupPath);
	}

	String msg = "unable to determine backupPath"; 
	Tr.dbg(CLASS_NAME, "getBackupPath", msg);
	throw new IOException(msg);
}

/** getDirectoryList
 */ 
public static final ArrayList getDirectoryList(File f) throws Exception
{
	Tr.enter(CLASS_NAME, "getDirectoryList");

	File lsF = null;
	ArrayList list = new ArrayList();

	File files[] = f.listFiles();
	for (int i=0; files != null && i < files.length; ++i)
	{
		lsF = files[i];
		if (lsF.isFile())
			list.add(lsF);
		else if (lsF.isDirectory())
			ls(lsF, list, true);
	}

	Tr.exit(CLASS_NAME, "getDirectoryList");

	return list;
}
/** getFileList
 */ 
public static final ArrayList getFileList(File f) throws Exception
{
	Tr.enter(CLASS_NAME, "getFileList");

	File lsF = null;
	ArrayList list = new ArrayList();

	File files[] = f.listFiles();
	if (files != null) {
	   for (int i=0; i < files.length; ++i)
	   {
		   lsF = files[i];
		   if (lsF.isFile())
			   list.add(lsF);
		   else if (lsF.isDirectory())
			   ls(lsF, list, false);
	   }
   }

	Tr.exit(CLASS_NAME, "getFileList");

	return list;
}

/**
 * With addDirs, a directory is added before its contents, which deletion order relies on.
 */
public static final void ls(File f, List list, boolean addDirs)
{
	File lsF = null;
	File files[] = f.listFiles();
	for (int i=0; i < files.length; ++i)
	{
		lsF = files[i];
		if (lsF.isFile())
			list.add(lsF);
		else if (lsF.isDirectory()) {
         if (addDirs) {
            list.add(lsF);
         }
			ls(lsF, list, addDirs);
      }
	}
}

private static final void deletePTFInstallFiles(String ptf) throws Exception
{
   // delete the temp ptf install directory root
   File pftInstallRoot = new File(getPTF_ROOT(ptf).toString(), INSTALL_PATH);
   Tr.dbg(CLASS_NAME, "deletePTFInstallFiles", "pftInstallRoot=" + pftInstallRoot);

   String installPath = getWVS_ROOT().toString();
	ArrayList directoryList = getDirectoryList(pftInstallRoot);
   for (int i=0; directoryList != null && i < directoryList.size(); ++i)
	{
      // must determine each directory independently and then attempt to deleteRecursively to ensure
		// the job gets done and the parent 'install' directory is deleted
      WvsPTFUtils.deleteRecursively((File)directoryList.get(i), installPath);
	}
}

/** deleteRecursively
 * deletes the file, then every empty parent directory up to rootDir
 */
public static final void deleteRecursively(File f, String rootDir)
{
	boolean deleted = f.delete();
	Tr.dbg(CLASS_NAME, "deleteRecursively", "deleted=" + deleted + " file=" + f);

	File parent = f.getParentFile();
	while (parent != null && !parent.toString().equalsIgnoreCase(rootDir))
	{
		if (parent.isDirectory())
		{
			// delete the parent directory if it is now empty
			if (parent.listFiles().length == 0)
			{
				deleted = parent.delete();
				Tr.dbg(CLASS_NAME,"deleteRecursively", "deleted=" + deleted + " parent=" + parent);
			}
		}

		// continue with parents parent	
		parent = parent.getParentFile();
	}
}

/** updateVersion
 * the updateVersion will read the version from the .version file and then update the 
 * .cwvp.properties file; a mismatch with the ptf version is only logged
 */
public static void updateVersion(String ptfVersion, WvsPTFFileService fs) throws Exception
{
	File versionFile = null;
	BufferedReader br = null;

	try {
		// get the version && build info
		versionFile = new File(getRESOURCES_PATH(ptfVersion), VERSION_FILE);

		// Retries for up to about 50 seconds while the file cannot be opened.
		if (checkRead(versionFile))
		{
			br = new BufferedReader(new FileReader(versionFile));
	
			// The first line holds the version and the second the build.
			String version = br.readLine();
			String build = br.readLine();

			if (!version.equalsIgnoreCase(ptfVersion))
				Tr.dbg(CLASS_NAME, "updateVersion", "mismatch of version=" + version + " ptfVersion=" + ptfVersion);

			// update the cwvp.properties 
			UpdateProperties updatelist = new UpdateProperties(new File(getWVS_ROOT(), CWVP_FILENAME), fs);
			updatelist.update(VERSION_PROPERTY,version);
			updatelist.update(BUILD_PROPERTY,build);
			updatelist.save();

			Tr.dbg(CLASS_NAME, "updateVersion", "updateVersion=" + version + " build=" + build);
		}
		else
		{
			Tr.dbg(CLASS_NAME, "updateVersion", "unable to read versionFile=" + versionFile);
		}
	} finally {
		if (br != null) { br.close(); }

		// The version file is deleted whether or not the update succeeded.
		if ((versionFile != null) && versionFile.exists())
		{
			// delete the versionFile
			boolean deleted = versionFile.delete();
			Tr.dbg(CLASS_NAME, "updateVersion", "versionFile deleted=" + deleted);
		}
	}
}

/** getVersion
 */
public static String getVersion() throws Exception
{
	Properties prop = null;
	String version = null;
	File wvsRoot = getWVS_ROOT();

	prop = new Properties();
	FileInputStream propIn = new FileInputStream(new File(wvsRoot, CWVP_FILENAME));
	try {
		prop.load(propIn);
	} finally {
		propIn.close();
	}

	version = prop.getProperty(VERSION_PROPERTY);
	if (version == null)
	{
		// fall back to the trailing version number of the ear's "Product" manifest entry
		JarFile ear = new JarFile(new File(wvsRoot, WVSAPP_EAR));
		Attributes attr = null;
		try {
			attr = ear.getManifest().getMainAttributes();
		} finally {
			ear.close();
		}
		version = attr.getValue("Product");
		Tr.dbg(CLASS_NAME, "getVersion", "Product="+version);
	
		// Keeps the trailing run of digits and dots, e.g. "Voice Server 5.1.3" gives "5.1.3". If
		// every character is a digit or dot, the whole string is kept.
		char c[] = version.toCharArray();
		for (int i=c.length-1; i > -1; i--)
		{
			if (((c[i] > '9') || (c[i] < '0')) && (c[i] != '.'))
			{
				version = new String(c, i+1, c.length-i-1);
				break;
			}
		}
	}

	Tr.dbg(CLASS_NAME, "getVersion", "version="+version);

	return version;	
}

/** versionCheck
 * The versionCheck when passed the PTF version will verify that the installed
 * WVS is compatible. Eg PTF for WVS 1.0.0 will be compatible with WVS 1.0.1, but
 * not with WVS 1.1.0
 */
public static boolean versionCheck(String ptfVersion) throws Exception
{
	boolean success = false;

	// get the current WVS version
	String version = getVersion();
	Tr.dbg(CLASS_NAME, "versionCheck", "version="+version);

	if (version != null)
	{
		String ptfTokenVersion = null;
		// Drops the last component: "5.1.3" gives "5.1", matching an installed "5.1.0" but not
		// "5.2.0". ptfVersion must contain a '.'.
		ptfTokenVersion = ptfVersion.substring(0,ptfVersion.lastIndexOf('.'));
		Tr.dbg(CLASS_NAME, "versionCheck", "ptfVersionToken="+ptfTokenVersion+" version="+version);

		if (version.equals(ptfTokenVersion) || version.startsWith(ptfTokenVersion + "."))
			success = true;
	}
	
	return success;
}

public static boolean checkRead(File f)
{
	boolean canRead = false;

	// exists and canRead are only logged; opening the stream is the actual test.
	Tr.dbg(CLASS_NAME, "checkRead", "exists=" + f.exists() + " canRead=" + f.canRead() + " file=" + f);
	int maxRetries = 10;
	int retry=0;
	FileInputStream fis = null;

	while (!canRead && (retry < maxRetries))
	{
		++retry;
		try {
			fis = new FileInputStream(f);
			try { fis.close(); } catch (IOException ioe) { }
			canRead = true;
		} catch (FileNotFoundException fnfe) {
			Tr.dbg(CLASS_NAME, "checkRead", "exception=" + fnfe.getMessage());
			// Only FileNotFoundException triggers a retry; 10 attempts with 5 seconds after each
			// failure.
			try {Thread.currentThread().sleep(5*1000); } catch (InterruptedException ie) { }
		}
	}

	return canRead;
}

/** dbgFileContents
*/   
public static void dbgFileContents(File file)
{
	try {
		StringBuffer sb = new StringBuffer();
		char buf[] = new char[100];
		FileReader fr = new FileReader(file);

		int c=-1;
		try {
			while ((c=fr.read(buf)) != -1)
				sb.append(buf, 0, c).append('\n');
		} finally {
			fr.close();
		}

		Tr.dbg("file=" + file);
		Tr.dbg(sb.toString());
	} catch (Exception e) {
		Tr.dbg(e);
	}
}

/**
 * Reads resources/file.list, one relative path per line. A missing list throws, as FileReader
 * does.
 */
public static ArrayList getFileList(String ptf) throws Exception
{
	ArrayList fileList = new ArrayList();
   BufferedReader br = null;

   try {
		br = new BufferedReader(new FileReader(new File(getRESOURCES_PATH(ptf), FILE_LIST)));
      String line = null;
      while ((line = br.readLine()) != null) {
         fileList.add(line);
      }
   } finally {
      if (br != null) { br.close(); }
   }

   return fileList;
}

/*
 * Writes resources/file.list with every file below root, relative to root
 */
public static void generateFileList(String root)
{
	File rootF = new File(root);
	List list = new ArrayList();

	ls(rootF, list, false);

   FileWriter fw = null;
   try {
	   fw = new FileWriter(new File(rootF, RESOURCES_PATH + File.separatorChar + FILE_LIST));
	   for (int i=0; i<list.size(); ++i)
	   {
		   File f = (File)list.get(i);
		   String fn = f.toString();

		   // Any path containing "resources", including the list itself, is excluded.
		   if (fn.indexOf(RESOURCES_PATH) == -1)
		   	fw.write(fn.substring((rootF.toString().length()+1)) + '\n');
	   }
   
	   fw.close();
   } catch (Exception e) {
      e.printStackTrace();
   }
}

public static void main(String[] args)
{
	try {
		// args[0] is the PTF root whose file.list is generated.
		WvsPTFUtils.generateFileList(args[0]);
		System.out.println("WvsPTFUtils.main()");
	} catch (Exception e) {
		e.printStackTrace();
	}

}


} // End class
