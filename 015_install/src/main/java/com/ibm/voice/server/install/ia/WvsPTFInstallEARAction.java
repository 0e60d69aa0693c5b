/*
 * Deploys the EAR application by building a wsadmin command line and running it through RunScript
 * from an installer custom action. Both install and uninstall call installEAR, which clears the
 * IBMERR installer variables, runs the command through runScript and, on any exception, fills
 * those variables with the error text instead of throwing. runScript resolves each argument in two
 * passes: installer variables first, then a leading WVS_ROOT token in substitute. Only install
 * acts on the boolean result, aborting the installer when the step failed in silent mode.
 */
package com.ibm.voice.server.install.ia;

import com.ibm.voice.server.install.RunScript;
import com.ibm.voice.server.install.Tr;
import com.ibm.voice.server.install.WvsPTFUtils;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.IAProxy;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

/**
 * Install or uninstall the EAR Application
 */ 
public class WvsPTFInstallEARAction extends CustomCodeAction implements WvsPTFConstants {
  //***************************************************************************************
  //***************************************************************************************
  //                                   Class Initializers
  //***************************************************************************************
  //***************************************************************************************
  private static final String CN = "WvsPTFInstallEARAction";

  //***************************************************************************************
  //***************************************************************************************
  //                                      Constants
  //***************************************************************************************
  //***************************************************************************************
  private final static String[] WSADMIN_INSTALL = { 
      RunScript.QUOTE
      + "$WAS_HOME$" 
      + File.separatorChar
      + "bin" 
      + File.separatorChar
      + "wsadmin." 
      + RunScript.EXT
      + RunScript.QUOTE, "-conntype", 
      "NONE", "-lang", 
      "jacl", "-f", 
      "$USER_INSTALL_DIR$/resources/wvsapp.jacl",
      "install", 
      "WVS_ROOT/ear/wvsapp.ear"
      };

  //***************************************************************************************
  //***************************************************************************************
  //                                   Public interfaces
  //                                       CustomCodeAction
  //***************************************************************************************
  //***************************************************************************************
  public void install(InstallerProxy ip) throws InstallException {
    ip.setProgressDescription(getInstallStatusMessage());
    // installEAR never throws; a false result means the IBMERR variables now describe the failure.
    boolean rc = installEAR(ip, true);
    String installerUI = ip.substitute("$INSTALLER_UI$");
    Tr.dbg(CN, "install", "rc=" + rc + " installerUI=" + installerUI);
    // Only a silent install is aborted; in other modes the failure stays in the IBMERR variables
    // and the installer carries on.
    if (!rc && installerUI.equalsIgnoreCase("SILENT")) 
    {
      Tr.enter(CN, "install", "Aborting installation due to an error");
      ip.abortInstallation(-1);
    }
  }

  public void uninstall(UninstallerProxy up) throws InstallException {
    up.setProgressDescription(getUninstallStatusMessage());
    // The result is discarded, so a failed EAR step never stops an uninstall.
    installEAR(up, false);
  }

  public String getInstallStatusMessage() {
    return "Deploying updated EAR";
  }

  public String getUninstallStatusMessage() {
    return "Removing updated EAR";
  }

  public long getEstimatedTimeToInstall(InstallerProxy ip) {
    return 100;
  }

  public long getEstimatedTimeToUninstall(UninstallerProxy up) {
    return 100;
  }

  //***************************************************************************************
  //***************************************************************************************
  //                                    Private implementation
  //***************************************************************************************
  //***************************************************************************************
  private boolean installEAR(IAProxy ip, boolean install) {
    boolean rc = false;
    Tr.enter(CN, "installEAR", "install=" + install);
    // Reset the shared error variables to $NULL$ first so text left by an earlier action is not
    // read as this action's failure.
    ip.setVariable("IBMERR.title", "$NULL$");
    ip.setVariable("IBMERR.label", "$NULL$");
    ip.setVariable("IBMERR.message", "$NULL$");
    try 
    {
      // Any exception from resolving or running the command, including one from locating WVS_ROOT,
      // goes to the catch below and rc stays false.
      runScript(WSADMIN_INSTALL, ip);
      rc = true;
    }
    catch (Exception e) 
    {
      com.ibm.voice.server.install.InstallException ie = 
        new com.ibm.voice.server.install.InstallException(
            "EAR installation failed", 
            "EAR installation failed", 
            "Unable install EAR application", 
            e);
      Tr.dbg(ie);
      // The error is published through installer variables rather than rethrown, so callers learn
      // of it only from the returned flag.
      ip.setVariable("IBMERR.title", ie.getTitle());
      ip.setVariable("IBMERR.label", ie.getLabel());
      ip.setVariable("IBMERR.message", ie.getMessage());
    }
    Tr.exit(CN, "installEAR", "install=" + install);
    return rc;
  }

  void runScript(String[] cmd, IAProxy ip) throws Exception {
    String[] cmd2 = new String[cmd.length];
    for (int i = 0; i < cmd.length; i++) 
    {
      // Order matters: ip.substitute expands $VAR$ tokens such as $WAS_HOME$ and
      // $USER_INSTALL_DIR$, then substitute handles the bare WVS_ROOT prefix, which is not written
      // as an installer variable.
      cmd2[i] = substitute(ip, ip.substitute(cmd[i]));
      Tr.dbg(CN, "runScript", "cmd[" + i + "]=" + cmd2[i]);
    }
    new RunScript().exec(cmd2, true);
  }

  private String substitute(IAProxy ip, String cmd) throws Exception {
    String rc = cmd;
    // Only arguments that begin with WVS_ROOT are rewritten here; all others go straight to the
    // separator replace below.
    if (cmd.startsWith("WVS_ROOT")) 
    {
      File root = WvsPTFUtils.getWVS_ROOT();
      int wvsRootLength = "WVS_ROOT".length();
      if (cmd.length() > wvsRootLength) 
      {
        // substitute WVS_ROOT
        int i = cmd.indexOf("WVS_ROOT");
        // Because startsWith passed, i is 0 and start is 8, so arg is whatever follows the token,
        // such as /ear/wvsapp.ear.
        int start = i + wvsRootLength;
        String arg = cmd.substring(start);
        // For example, a root of C:\WVS and arg /ear/wvsapp.ear give C:\WVS\ear\wvsapp.ear,
        // quoted, which the replace below turns into C:/WVS/ear/wvsapp.ear.
        rc = RunScript.QUOTE + (new File(root, arg)).toString() + RunScript.QUOTE;
      } 
      else 
      {
        // substitute with root AND quote it for white space etc
        rc = RunScript.QUOTE + root.toString() + RunScript.QUOTE;
      }
    }
    // to ensure that we have the right file sep char
    rc = rc.replace('\\', '/');
    // The replace applies to every argument, so backslashes in a resolved $WAS_HOME$ path become
    // forward slashes too.
    return rc;
  }
}
