package com.ibm.voice.server.amt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class handles the uninstallation of a fix.
 * The uninstallation steps:
 * <ul>
 * <li>Check that no newer or dependent fixes are installed</li>
 * <li>Run the uninstall script that this fix come with</li>
 * </ul>
 *
 */
public class FixUninstaller {

	/**
	 * The fix ID comes only from amt.fix.id, which has no default. When it is unset, no fix
	 * matches and the method returns false.
	 */
	public static boolean uninstall(){
	
		//The fix must be installed
		Fix fix = FixDB.getInstalledFix(AMTProperties.get(AMTProperties.AMT_FIX_ID));
		if(null==fix){
			Log.error("Fix "+AMTProperties.get(AMTProperties.AMT_FIX_ID)+" is not installed.");
			return false;
		}
		
		/*
		  Fixes installed later that share files with this fix
		  must be uninstalled first
		*/
			
		List<Fix> newerFixes = new ArrayList<Fix>();
		Set<Fix> installedFixes = FixDB.getInstalledFixes();
		for (Fix f : installedFixes) {
			/*
			 *  Now check for all installed fixes if it's install date is newer 
			 *  than this fix and has common files with it
			 */
			if (fix.hasCommonFilesWith(f)) {
				// Only strictly later install dates count, so the fix itself, which shares all its
				// files with itself, is excluded.
				if (0 > fix.getInstallDate().compareTo(f.getInstallDate())) {
					newerFixes.add(f);
				}
			}		
		}
		if (!newerFixes.isEmpty()) {
			/* newerFixes is a list of fixes that was installed after the one being uninstalled */
			Collections.sort(newerFixes,FixComparator.BUILD_DATE_COMPARATOR);
			// The list is shown latest built first.
			Collections.reverse(newerFixes);
			StringBuffer message= new StringBuffer();
			message.append("Please uninstall the following fixes before uninstalling this fix: ");
			for (Fix f : newerFixes) {
				message.append(f.getId()).append(", ");
			}
			message.delete(message.length() - 2, message.length()); // delete the last ", "
			Log.error(message.toString());
			return false;
		}
		
		/*
		  Check to make sure there is no other fixes installed
		  that need this fix installed
		 */
		Set<Fix> dependentFixes = new HashSet<Fix>(); //fixes that are dependent on this fix
		for (Fix f : installedFixes) {
			/*
			 *  Now check for all installed fixes if it requires this fix to be installed
			 */
			if (f.getRequiredFixes().contains(fix.getId()) ) {
				// A set is used so that each dependent fix is named once.
				dependentFixes.add(f);
			}		
		}
		if (!dependentFixes.isEmpty()) {
			StringBuffer message= new StringBuffer();
			message.append("This fix is required by other fixes, these fixes should be uninstalled first: ");
			for (Fix f : dependentFixes) {
				message.append(f.getId()).append(", ");
			}
			message.delete(message.length() - 2, message.length()); // delete the last ", "
			Log.error(message.toString());
			return false;
		}
		
		// run the uninstall script of the fix
		String uninstall_cmd = fix.getId()+Util.getOSShellScriptExtesion()+" -uninstall";
		if(Util.getOsName().equals("linux")){
			// On Linux the script is run relative to the working directory.
			uninstall_cmd="./"+uninstall_cmd;
		}
		NativeExecuter.execAndLog(uninstall_cmd);
		// True means the checks passed and the script was run; the script's outcome is not
		// examined here.
		return true;
	}//end uninstall()
}
