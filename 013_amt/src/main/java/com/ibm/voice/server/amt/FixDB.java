package com.ibm.voice.server.amt;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;
import java.util.Set;

/**
 * This class represents a database of installed fixes, from
 * which other classes can read out installed fix(es).
 *
 */
public class FixDB {
	// The list of currently installed fixes 
	// (null initially and so will be loaded only when first needed)
	private static Set<Fix> installedFixes=null;
	
	/**
	 * This method returns the set of fixes whose meta data files are found
	 * in the sub directories of the given directory.
	 * 
	 * @param ifixDir - The directory the fixes are installed under.
	 * @return The set of fixes loaded from the given directory.
	 */
	private static Set<Fix> getInstalledFixes(String ifixDir){
		// A missing ifix directory, or a path that is a file, gives an empty set rather than an
		// error.
		Set<Fix> xInstalledFixes = new HashSet<Fix>();
		File ifix_dir = new File(ifixDir);
		if(!ifix_dir.isDirectory()){
			return xInstalledFixes;
		}
		FileFilter dirFilter = new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		};
		// Each subdirectory is treated as one fix. Plain files at this level are ignored.
		File[] registers = ifix_dir.listFiles(dirFilter);
		for(File f: registers){
			File fixInfoFile = new File(f,AMTProperties.get(AMTProperties.FIX_INFO_FILENAME));
			if(!fixInfoFile.exists()){
				continue;
			}
			// Set to "" first so the log message still works if getCanonicalPath throws.
			String filePath = "";
			try {
				filePath = fixInfoFile.getCanonicalPath();
				Fix fix = FixXMLPersistence.getInstance().load(filePath);
				xInstalledFixes.add(fix);
			} catch (Exception e) {
				Log.error("Failed to load fix from file "+filePath+" : "+e.getMessage());
			}
		} // end for
		return xInstalledFixes;
	}
	
	/**
	 * This method returns the set of fixes installed under WVS_ROOT\ifix directory.
	 * The set is loaded on the first call and cached afterwards.
	 * @return The set of fixes installed under WVS_ROOT\ifix directory.
	 */
	public static Set<Fix> getInstalledFixes(){
		// Loaded once per run. Later changes under the ifix directory are not seen by this run.
		if(null==installedFixes){
			installedFixes=getInstalledFixes(AMTProperties.get(AMTProperties.WVS_IFIX_DIR));
		}		
		return installedFixes;
	}
	

	/**
	 * This method returns the set of identifiers (IDs) for the fixes installed under WVS_ROOT\ifix directory.
	 * @return The set of identifiers (IDs) for the fixes installed under WVS_ROOT\ifix directory.
	 */
	public static Set<String> getInstalledFixesIDs(){
		Set<Fix> fixes = getInstalledFixes();
		Set<String> fixesIDs = new HashSet<String>();
		for(Fix fix: fixes){
			fixesIDs.add(fix.getId());		
		}
		return fixesIDs;
	}

	/**
	 * This method checks whether a given fix is currently installed.
	 * @return true if the fix is installed.
	 */
	public static boolean isInstalled(Fix fix){
		// Uses Fix.equals, so the stored metadata must match the given fix, not only its ID.
		return getInstalledFixes().contains(fix);
	}

	/**
	 * This method returns the fix with given ID installed under WVS_ROOT\ifix.
	 * @return The fix with the given ID installed under WVS_ROOT\ifix else null if it's not installed.
	 */
	public static Fix getInstalledFix(String FixID){
		// If the same ID appears more than once, the first one in set order is returned.
		for(Fix fix: getInstalledFixes()){
			if(fix.getId().equals(FixID)){
				return fix;
			}		
		}
		return null;
	}
	
}
