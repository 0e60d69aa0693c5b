/*
 * Provides shared comparators that sort fixes in ascending order by build date or by install date.
 * They are used with Collections.sort and reversed by callers when the newest fix must come first.
 */
package com.ibm.voice.server.amt;

import java.util.Comparator;

/**
 * This class contains several comparators to be used with sorting
 *
 */
public abstract class FixComparator {

	public static class BuildDateComparator implements Comparator<Fix>{
		public int compare(Fix o1, Fix o2) {
			return o1.getBuildDate().compareTo(o2.getBuildDate());
		}
	}
	public static class InstallDateComparator implements Comparator<Fix>{
		public int compare(Fix o1, Fix o2) {
			return o1.getInstallDate().compareTo(o2.getInstallDate());
		}
	}

	/**
	 * Both comparators hold no state, so a single shared instance of each serves every sort.
	 */
	public static final BuildDateComparator BUILD_DATE_COMPARATOR = new BuildDateComparator();
	public static final InstallDateComparator INSTALL_DATE_COMPARATOR = new InstallDateComparator();

}
