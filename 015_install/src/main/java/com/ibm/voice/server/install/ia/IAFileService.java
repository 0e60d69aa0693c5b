/*
 * Adapts file renaming for the installer. With an InstallShield FileService, renameFile copies the
 * source to the destination through that service. With a null service it falls back to the
 * inherited WvsPTFFileService behaviour.
 */
package com.ibm.voice.server.install.ia;

import com.ibm.voice.server.install.Tr;
import com.ibm.voice.server.install.WvsPTFFileService;
import com.installshield.wizard.service.file.FileService;

import java.io.File;

public class IAFileService extends WvsPTFFileService {
  private static final String CN = "IAFileService"; //$NON-NLS-1$

  FileService fileService = null;

  IAFileService(FileService fileService) {
    super();
    this.fileService = fileService;
  }

  public boolean renameFile(File src, File dest) throws Exception {
    boolean success = false;
    String source = src.toString();
    String dst = dest.toString();
    Tr.dbg(CN, "moveFile", "source=" + source + " dest=" + dest); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    if (fileService != null) {
      File parent = dest.getParentFile();
      // Creates any missing parent folders so the copy has a directory to land in.
      parent.mkdirs();

      int rc = fileService.copyFile(source, dst, true);
      // Only 0 counts as success; any other code, such as 1, which other actions log as DEFERRED,
      // leaves the result false.
      if (rc == 0) {
        success = true;
      }
    } else {
      success = super.renameFile(src, dest);
    }

    return success;
  }
}
