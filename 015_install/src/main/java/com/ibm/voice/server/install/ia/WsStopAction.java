/*
 * Runs the application server's stopServer script during both install and uninstall. A static
 * block builds the command once, with unresolved installer variables. wsStop resolves each element
 * through the proxy and hands the array to RunScript. Failures never propagate: they are recorded
 * in the IBMERR title, label and message variables, which are cleared to $NULL$ at the start of
 * each run.
 */
package com.ibm.voice.server.install.ia;

import com.ibm.voice.server.install.RunScript;
import com.ibm.voice.server.install.Tr;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.IAProxy;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

public class WsStopAction extends CustomCodeAction implements WvsPTFConstants {
  private static final String CN = "WsStopAction"; //$NON-NLS-1$
  /**
   * Holds two elements, the quoted script path and the server name, both still holding $...$
   * placeholders until substituted.
   */
  private static final String[] STOPSVR;

  static {
    StringBuffer buffer = new StringBuffer();
    // After substitution, a $WAS_HOME$ of /opt/WAS yields /opt/WAS/bin/stopServer. plus
    // RunScript.EXT, between two RunScript.QUOTE strings.
    buffer.append(RunScript.QUOTE);
    buffer.append(WAS_HOME);
    buffer.append(File.separatorChar);
    buffer.append("bin");
    buffer.append(File.separatorChar);
    buffer.append("stopServer.");
    buffer.append(RunScript.EXT);
    buffer.append(RunScript.QUOTE);

    STOPSVR = new String[] { buffer.toString(), WAS_SERVER_NAME };
  }

  // Common
  public void install(InstallerProxy ip) throws InstallException {
    ip.setProgressDescription(getInstallStatusMessage());
    wsStop(ip, false);
  }

  public void uninstall(UninstallerProxy up) throws InstallException {
    up.setProgressDescription(getUninstallStatusMessage());
    wsStop(up, false);
  }

  // Install
  public String getInstallStatusMessage() {
    return "Stopping WebSphere Application Server"; //$NON-NLS-1$
  }

  // Uninstall

  public String getUninstallStatusMessage() {
    return "Stopping WebSphere Application Server"; //$NON-NLS-1$
  }

  // Common
  public long getEstimatedTimeToInstall(InstallerProxy ip) {
    return 100L;
  }

  public long getEstimatedTimeToUninstall(UninstallerProxy up) {
    return 100L;
  }

  // Private
  private void wsStop(IAProxy proxy, boolean install) {
    Tr.enter(CN, "wsStop", "install=" + install); //$NON-NLS-1$ //$NON-NLS-2$

    proxy.setVariable(IBMERR_TITLE, NULL_VALUE);
    proxy.setVariable(IBMERR_LABEL, NULL_VALUE);
    proxy.setVariable(IBMERR_MESSAGE, NULL_VALUE);

    try {
      // A fresh array is filled on each call, so the static template keeps its placeholders for
      // later runs.
      String[] cmd = new String[STOPSVR.length];
      for (int i = 0; i < STOPSVR.length; i++) {
        cmd[i] = proxy.substitute(STOPSVR[i]);
        Tr.dbg(CN, "wsStop", "stopCmd[" + i + "]=" + cmd[i]); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }

      RunScript script = new RunScript();
      script.exec(cmd, true);
    } catch (Exception ex) {
      com.ibm.voice.server.install.InstallException iex = new com.ibm.voice.server.install.InstallException(
          "EAR installation failed", //$NON-NLS-1$

          "EAR installation failed", //$NON-NLS-1$
          "Unable install EAR application", //$NON-NLS-1$
          ex);
      Tr.dbg(iex);
      proxy.setVariable(IBMERR_TITLE, iex.getTitle());
      proxy.setVariable(IBMERR_LABEL, iex.getLabel());
      proxy.setVariable(IBMERR_MESSAGE, iex.getMessage());
    }

    Tr.exit(CN, "wsStop", "install=" + install); //$NON-NLS-1$ //$NON-NLS-2$
  }
}
