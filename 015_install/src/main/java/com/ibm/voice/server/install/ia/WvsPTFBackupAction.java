/*
 * Backs up PTF files at install time and runs the PTF cleanup at uninstall time. Both go through
 * WvsPTFUtils, with an IAFileService wrapping the installer's FileService. backup reports success
 * as a boolean and stores any failure in the IBMERR variables. Only install acts on a failure: it
 * aborts with code -1 when the installer runs silently.
 */
package com.ibm.voice.server.install.ia;

import com.ibm.voice.server.install.Tr;
import com.ibm.voice.server.install.WvsPTFUtils;
import com.installshield.wizard.service.file.FileService;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.IAProxy;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class WvsPTFBackupAction extends CustomCodeAction implements WvsPTFConstants {
  private static final String CN = "WvsPTFBackupAction"; //$NON-NLS-1$

  /**
   * Holds the FileService class once it has been looked up; it is shared by all instances and
   * filled on first use.
   */
  static Class fileServiceClass;

  // Common
  public void install(InstallerProxy ip) throws InstallException {
    ip.setProgressDescription(getInstallStatusMessage());

    boolean rc = backup(ip, true);

    String installerUI = ip.substitute(INSTALLER_UI);
    Tr.dbg(CN, "install", "rc=" + rc + " installerUI=" + installerUI);
    // equalsIgnoreCase makes "silent" or "Silent" match too. In an interactive run, a failed
    // backup leaves its error in the IBMERR variables and installation goes on.
    if (!rc && installerUI.equalsIgnoreCase(SILENT_INSTALL)) {
      Tr.enter(CN, "install", "Aborting installation due to an error");
      ip.abortInstallation(SILENT_INSTALL_FAILURE);
    }

  }

  public void uninstall(UninstallerProxy up) throws InstallException {
    up.setProgressDescription(getUninstallStatusMessage());

    // The result is ignored, so a failed cleanup never stops the uninstall.
    backup(up, false);
  }

  // Install
  public String getInstallStatusMessage() {
    return "Backing up installation files"; //$NON-NLS-1$
  }

  // Uninstall

  public String getUninstallStatusMessage() {
    return "Replacing backup installation files"; //$NON-NLS-1$
  }

  // Common
  public long getEstimatedTimeToInstall(InstallerProxy ip) {
    return 100L;
  }

  public long getEstimatedTimeToUninstall(UninstallerProxy up) {
    return 100L;
  }

  // Private
  private boolean backup(IAProxy proxy, boolean install) {
    boolean result = false;
    // Cleared first so that an error left by an earlier action is not reported as one from this
    // run.
    proxy.setVariable(IBMERR_TITLE, NULL_VALUE);
    proxy.setVariable(IBMERR_LABEL, NULL_VALUE);
    proxy.setVariable(IBMERR_MESSAGE, NULL_VALUE);

    String ptfVersion = proxy.substitute(WVSPTF_VERSION);
    Tr.dbg(CN, "backup", "install=" + install + " ptfVersion=" + ptfVersion); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    try {
      // Same as proxy.getService(FileService.class), with the class
      // looked up by name and cached
      FileService fileService = (FileService) proxy
          .getService(fileServiceClass == null ? (fileServiceClass = classForName("com.installshield.wizard.service.file.FileService"))
              : fileServiceClass);
      IAFileService iaFileService = new IAFileService(fileService);

      if (install) {
        String datadir = proxy.substitute(USER_INSTALL_DIR);
        Tr.dbg(CN, "backup", "userInstallPath=" + datadir); //$NON-NLS-1$ //$NON-NLS-2$
        WvsPTFUtils.ptfBackup(ptfVersion, datadir, iaFileService);
      } else {
        WvsPTFUtils.ptfCleanup(ptfVersion, iaFileService);
      }
      // Reached only when the backup or cleanup call returned without throwing.
      result = true;
    } catch (Exception ex) {
      com.ibm.voice.server.install.InstallException iex = new com.ibm.voice.server.install.InstallException(
          "Installation failed", //$NON-NLS-1$
          "Installation failed", //$NON-NLS-1$
          "Unable to install PTF files", //$NON-NLS-1$
          ex);
      Tr.dbg(iex);
      proxy.setVariable(IBMERR_TITLE, iex.getTitle());
      proxy.setVariable(IBMERR_LABEL, iex.getLabel());
      proxy.setVariable(IBMERR_MESSAGE, iex.getMessage());
    }

    return result;
  }

  /**
   * Turns ClassNotFoundException into NoClassDefFoundError. That is an Error rather than an
   * Exception, so backup's catch block does not catch it and it leaves install or uninstall
   * uncaught.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
