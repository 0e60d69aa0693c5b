/*
 * Small static helpers for date text, joining strings, copying a file through the operating
 * system's copy command, and telling Windows apart from other systems. The OS test reads the
 * os.name property, and callers use it to pick the copy command and the .bat or .sh script suffix.
 */
package com.ibm.voice.server.amt;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

public class Util {

	public static Date dateFromString(String date, String format) throws ParseException {
		if (date == null) {
			return null;
		}

		SimpleDateFormat formatter = 
			new SimpleDateFormat(format);
		return formatter.parse(date);
	}

	/**
	 * A null date gives null instead of throwing; a new SimpleDateFormat is built on each call.
	 */
	public static String stringFromDate(Date date, String format) {
		if (date == null) {
			return null;
		}

		SimpleDateFormat formatter = 
			new SimpleDateFormat(format);
		return formatter.format(date);
	}
	
	/**
	 * Joins with ", ": for [a, b] the buffer becomes "a, b, " and its last two characters are
	 * removed, giving "a, b"; an empty collection gives "".
	 */
	public static String printCollection(Collection<String> l) {
		StringBuffer retval = new StringBuffer();
		for (String s : l) {
			retval.append(s).append(", ");
		}
		// drop the trailing separator, if any
		if (retval.length() >= 2) {
			retval.delete(retval.length() - 2, retval.length());
		}
		return retval.toString();
	}
	
	/**
	 * Returns once the copy process has finished. It does not check its result.
	 */
	public static void copyFile(String from, String to) throws IOException {
		
		String[] cmds = null;
		// Any system not detected as Windows, not only Linux, uses cp.
		if(getOsName().equals("windows")){
			cmds = new String[]{"cmd", "/c", "copy", "/Y", from, to};
		}else{
			cmds = new String[]{"cp", "-f", from, to};
		}
		Process p = Runtime.getRuntime().exec(cmds);
		try {
			p.waitFor();
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller; the copy process may then still be
			// running.
			Thread.currentThread().interrupt();
		} finally {
			// The streams are closed whether waiting finished normally or was interrupted.
			p.getOutputStream().close();
			p.getInputStream().close();
			p.getErrorStream().close();
		}
	}
	
	/**
	 * Returns "windows", "linux", or an empty string for any other system.
	 */
	public static String getOsName(){
		String os = "";
		if (System.getProperty("os.name").toLowerCase().indexOf("windows") > -1) {
			os = "windows";			
		} else if ( System.getProperty("os.name").toLowerCase().indexOf("linux") > -1){
			os = "linux";
		}
		return os;
	}
	
	public static String getOSShellScriptExtesion(){
		String ext;
		if(getOsName().equals("windows")){
			ext = ".bat";			
		} else{
			ext = ".sh";
		}
		return ext;
	}
}
