/*
 * Builds a text listing of the installed fixes from FixDB. It writes a header line, then one line
 * per fix holding its ID and install date, each padded by the pre and post strings. Dates use the
 * XML date format, and lines follow the iteration order of the set.
 */
package com.ibm.voice.server.amt;

import java.util.Set;

/**
 * This class provides functionality to list all installed fixes.
 *
 */
public class FixLister {

	private static String pre = " ";
	private static String post = "\t";
	private static String sep = "|";

	public static String listFixes(){
		StringBuffer buff = new StringBuffer();
		appendHeader(buff);
		Set<Fix> fixes = FixDB.getInstalledFixes();
		for(Fix fix: fixes){
			buff.append(pre).append(fix.getId()).append(post);
			String date_format = AMTProperties.get(AMTProperties.XML_DATE_FORMAT);
			buff.append(pre).append(Util.stringFromDate(fix.getInstallDate(),date_format)).append(post);
			buff.append("\n");
		}
		appendFooter(buff);
		return buff.toString();
	}
	
	private static void appendHeader(StringBuffer buff){
		buff.append(post).append("Installed Fixes").append("\n");
	}
	/**
	 * The footer adds nothing, so the listing ends with the newline of its last fix line.
	 */
	private static void appendFooter(StringBuffer buff){
	}
}
