package com.ibm.voice.server.install;

import java.io.File;

/**
 * WvsPTFFileService delegates file operations to WvsPTFUtils.
 */
public class WvsPTFFileService {

	/**
	 * Exceptions propagate; UpdateProperties treats both an exception and false as a failed
	 * rename.
	 */
	public boolean renameFile(File src, File dst)
		throws Exception
	{
		return WvsPTFUtils.renameFile(src, dst);
	}
}
