package com.ibm.voice.server.amt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class contains methods to install a fix.
 * The installation is a multi-step process:
 * <ul>
 * <li>1- Check that the fix can be installed</li>
 * <li>2- Run the install script of the fix</li>
 * <li>3- Save the meta data about the fix to an XML file</li>
 * <li>4- Copy the fix scripts and AMT.jar to the ifix directory</li>
 * </ul>
 */
public class FixInstaller {
	
	/**
	 * This method installs a given fix if not installed before.
	 * This method checks that:
	 * <ul>
	 * <li>This fix is not already installed</li>
	 * <li>This fix could be installed over the current version of WVS</li>
	 * <li>The fix meets all of its prerequisites</li>
	 * <li>The fix is not trying to override newer fix</li>
	 * </ul>
	 * @param fix - The fix to be installed.
	 * @return true if the fix was installed.
	 */
	public static boolean install(Fix fix) {
		// Check if the fix is already installed
		if (FixDB.getInstalledFixesIDs().contains(fix.getId())) {
			Log.error("Fix " + fix.getId() +" is already installed, please uninstall before installing this fix again.");
			// Any fix directory that holds a metadata file counts as installed, so a directory
			// left behind blocks reinstalling.
			Log.error("If the fix already uninstalled please remove its directory under "+AMTProperties.get(AMTProperties.WVS_IFIX_DIR)+File.separator+fix.getId());
			return false;
		}

		// A null version means the ear could not be read, and the error is already logged. An
		// empty version matches no source version.
		String vsVersion = getWvsVersion(); // get the WVS Version
		if(vsVersion==null){
			return false;
		}

		// Check if the fix could be installed over the current version of WVS
		if (!fix.getSourceVersions().contains(vsVersion)) {
			StringBuffer message= new StringBuffer();
			message.append("This fix can not be installed over WebSphere Voice Server V").append(vsVersion);
			message.append(" you can install this fix over these versions only: ");
			message.append(Util.printCollection(fix.getSourceVersions()));
			Log.error(message.toString());
			return false;
		}

		// Check if all the prerequisites are met
		Set<String> missPrerequisites = getMissingPrerequisites(fix);
		if (!missPrerequisites.isEmpty()) {
			StringBuffer message= new StringBuffer();
			message.append("Prerequisites fixes: ").append(Util.printCollection(missPrerequisites));
			message.append(" not installed, please install all prerequisites before installing this fix");
			Log.error(message.toString());
			return false;
		}

		// Check if the fix trying to override another newer fix
		List<Fix> newerFixes = new ArrayList<Fix>();
		for (Fix f : FixDB.getInstalledFixes()) {
			/*
			 *  Now for each installed fix check if it's build date is newer 
			 *  than the one being installed and has common files with it
			 */
			if (0 < f.getBuildDate().compareTo(fix.getBuildDate())) {
				// Only fixes built strictly later are counted. A fix with the same build date is
				// not a conflict.
				if (f.hasCommonFilesWith(fix)) {
					newerFixes.add(f);
				}
			}		
		}
		if (!newerFixes.isEmpty()) {
			/*
			  newerFixes holds the installed fixes built after the one being installed
			  that share files with it; they are listed latest installed first
			 */ 
			Collections.sort(newerFixes,FixComparator.INSTALL_DATE_COMPARATOR);
			// Reversing the ascending sort puts the latest installed fix first, which is the order
			// they must be uninstalled in.
			Collections.reverse(newerFixes);
			StringBuffer message= new StringBuffer();
			message.append("Fix installation is trying to override newer fixes, please uninstall the following fixes (in this order) ")
				.append("before installing this fix: ");
			for (Fix f : newerFixes) {
				message.append(f.getId()).append(", ");
			}
			// The list is not empty here, so at least one ", " exists to remove.
			message.delete(message.length() - 2, message.length()); // delete the last ", "
			Log.error(message.toString());
			return false;
		}

		String fixInstallDir = AMTProperties.get(AMTProperties.WVS_IFIX_DIR)+File.separator+fix.getId();

		// The script is named <ID> plus the OS script extension. On Linux the path is made
		// absolute against the working directory instead of being looked up on the PATH.
		String install_cmd = fix.getId()+Util.getOSShellScriptExtesion()+" -install";
		if(Util.getOsName().equals("linux")){
			install_cmd=System.getProperty("user.dir")+"/"+install_cmd;
		}
		// Success is judged next by whether the script created the fix directory.
		NativeExecuter.execAndLog(install_cmd);
		//Verify if the fix has been installed
		File installDir=new File(fixInstallDir);
		if(installDir.exists()&&installDir.isDirectory()){
			// The install date is set before saving so that it is written into the metadata file.
			fix.setInstallDate(new Date());
			// save fix meta data file in the installation directory
			try{
				FixXMLPersistence.getInstance().save(fix, fixInstallDir + File.separator+AMTProperties.get(AMTProperties.FIX_INFO_FILENAME));
			}catch(Exception e){
				// The fix is reported as not installed. FixDB lists only directories that hold
				// this file.
				Log.error("Failed to save fix metadata file to "+fixInstallDir+" : "+e.getMessage());
				return false;
			}

			//Copy ifix_<FIXID> script to $WVS_ROOT/ifix dir and the fix scripts and AMT.jar to the fix dir
			try {
				// All sources are read from the working directory: ifix_<ID>, <ID>, AMT.jar, and
				// on Linux also _<ID>.
				Util.copyFile(new File("ifix_"+fix.getId()+Util.getOSShellScriptExtesion()).getCanonicalPath(), 
						new File(AMTProperties.get(AMTProperties.WVS_IFIX_DIR),"ifix_"+fix.getId()+Util.getOSShellScriptExtesion()).getCanonicalPath());
				Util.copyFile(new File("AMT.jar").getCanonicalPath(), new File(fixInstallDir,"AMT.jar").getCanonicalPath());
				Util.copyFile(new File(fix.getId()+Util.getOSShellScriptExtesion()).getCanonicalPath(), new File(fixInstallDir,fix.getId()+Util.getOSShellScriptExtesion()).getCanonicalPath());
				if(Util.getOsName().equals("linux")){
					Util.copyFile(new File("_"+fix.getId()+Util.getOSShellScriptExtesion()).getCanonicalPath(), new File(fixInstallDir,"_"+fix.getId()+Util.getOSShellScriptExtesion()).getCanonicalPath());
				}
			} catch (IOException e) {
				// A copy failure is only logged, and the method still returns true.
				Log.error("Failed to copy files to ifix dir "+e.getMessage());	
			}
			Log.info("Installation completed successfuly");
			return true;
		}
		Log.error("Failed to install fix, please see log for details");
		return false;
	}
	
	/**
	 * Returns the required IDs that are not installed. The result is empty when nothing is
	 * required.
	 */
	private static Set<String> getMissingPrerequisites(Fix fix){
		Set<String> requiredFixes = fix.getRequiredFixes(); // fixes of fix that must be installed
		Set<String> installedFixes = FixDB.getInstalledFixesIDs();

		Set<String> missingFixes = new HashSet<String>();

		// Required fixes that are not installed
		for (Object o : requiredFixes) {
			if (!installedFixes.contains((String) o)) {
				missingFixes.add((String) o);
			}
		}
		return missingFixes;
	}
	
	/**
	 * This method gets the version of the currently installed WVS.
	 * @return The most specific version of the currently installed WVS.
	 */
	private static String getWvsVersion(){
		String vsVersion = "";
		try {
			java.util.jar.JarFile wvsJar = new JarFile(AMTProperties.get(AMTProperties.WVS_EAR_FILE));
			try {
				JarEntry manFile = wvsJar.getJarEntry("META-INF/MANIFEST.MF");
				Manifest manifest = new Manifest(wvsJar.getInputStream(manFile));
				// The manifest is parsed from the stream before the jar is closed.
				Attributes attrs = manifest.getMainAttributes();
				vsVersion = attrs.getValue("Product");
			} finally {
				wvsJar.close();
			}
		} catch (IOException e) {
			Log.error("Could not get version of currently installed WebSphere Voice Server: "+e.getMessage());
			return null;
		}
		// Get most specific version 
		String versionReformatted = "";
		Pattern pattern = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.\\d+");
		Matcher matcher = pattern.matcher(vsVersion);
		if( matcher.find() ) {
			versionReformatted = matcher.group();
		}
		return versionReformatted;
	}

}
