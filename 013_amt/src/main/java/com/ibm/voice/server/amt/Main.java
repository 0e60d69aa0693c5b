/*
 * Command-line entry point that takes exactly one option, checks that WVS_ROOT and WAS_HOME are
 * set, then lists, installs or uninstalls a fix. Listing runs before setEnv, so it opens no log
 * file; every other path first sends file logging to WVS_ROOT/log/<amt.fix.id>_AMT.log. Install
 * reads the fix description named by fix.info.filename and exits with status 1 if it cannot be
 * loaded or installed.
 */
package com.ibm.voice.server.amt;

import java.io.File;

public class Main 
{

	public static void main( String[] args ) {

		// Any argument count other than one, including none, prints usage and exits with status 0.
		if (args.length != 1) {
			printHelp();
			System.exit(0);
		}

		if (!checkEnv()) {
			return;
		}

		// Options match regardless of case, so -LIST also works.
		if (args[0].equalsIgnoreCase("-list")) {
			listFixes();			
			return;
		} 

		setEnv(); 

		if (args[0].equalsIgnoreCase("-install")) {
			Fix fix = null;
			try {
				fix = getFixFromFile(AMTProperties.get("fix.info.filename"));
			} catch (Exception e) {
				Log.error("Can't read " + AMTProperties.get("fix.info.filename") + e.getMessage());
				System.exit(1);
			}
			// A fix that failed to load arrives here as null and counts as a failed install.
			if (!installFix(fix)) {
				System.exit(1);
			}
		} else if (args[0].equalsIgnoreCase("-uninstall")) {
			// The uninstall result does not affect the exit status.
			uninstallFix();
		} else {
			// An unknown option still reaches this point after the log file is set up.
			printHelp();
		}
	}

	private static void setEnv() {
		Log.setFilename(AMTProperties.getEnvVariable("WVS_ROOT") + File.separator + 
				"log" + File.separator + AMTProperties.get("amt.fix.id") + "_AMT.log");
		Log.trace("Working Directory = "+ System.getProperty("user.dir"));
		Log.trace("amt.fix.id = "+ AMTProperties.get("amt.fix.id"));
	}

	private static boolean checkEnv() {
		if (AMTProperties.getEnvVariable("WVS_ROOT") == null) {
			System.out.println("WVS_ROOT environment property was not found, Please configure " + 
					"WebSphere Voice Server wvs.setenv according to the WVS InfoCenter");
			return false;
		}
		if (AMTProperties.getEnvVariable("WAS_HOME") == null) {
			System.out.println("WAS_HOME environment property was not found, Please run WebSphere "+
					"Application Servers setupCmdLine" + Util.getOSShellScriptExtesion() +
			" to setup the WAS Command line environment");
			System.out.println("WebSphere Application Servers setupCmdLine" + Util.getOSShellScriptExtesion() +
			" is located in WAS_HOME/bin directory");
			return false;
		}
		return true;
	}


	private static boolean installFix(Fix ifix) {		
		if (ifix != null)
			return FixInstaller.install(ifix);
		else
			return false;
	}
	private static boolean uninstallFix() {

		return FixUninstaller.uninstall();

	}

	/**
	 * Load errors are logged and turned into a null return rather than thrown to the caller.
	 */
	private static Fix getFixFromFile(String filename) {
		Fix fix;
		try {
			fix = FixXMLPersistence.
			getInstance().load(filename);
		} catch (Exception e) {
			Log.error(e.getMessage());
			return null;
		}
		return fix;
	}

	private static boolean listFixes() {	
		System.out.println(FixLister.listFixes());
		return true;
	}

	private static void printHelp() {
		System.out.println("Usage: ifix_" + AMTProperties.get("amt.fix.id") +Util.getOSShellScriptExtesion() + " [OPTION]");
		System.out.println("Valid options are: ");
		System.out.println("  -install\tInstall iFix.");
		System.out.println("  -uninstall\tUninstall iFix.");
		System.out.println("  -list\t\tList installed iFixes.");
	}
}
