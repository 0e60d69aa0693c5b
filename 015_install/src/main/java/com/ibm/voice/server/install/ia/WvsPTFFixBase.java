/*
 * Moves the installed remtts program from the WVS TTS bin folder into the WVS package folder and
 * marks it executable. The paths are built once in a static block with $lax.nl.env.WVS_ROOT$
 * unresolved, and resolved on each install. A missing origin is logged and skipped. Exceptions are
 * stored in the IBMERR variables rather than thrown, and uninstall does nothing.
 */
package com.ibm.voice.server.install.ia;

import com.ibm.voice.server.install.Tr;
import com.installshield.wizard.service.file.FileService;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class WvsPTFFixBase extends CustomCodeAction implements
    WvsPTFConstants {
    private static final String CN = "WvsPTFFixBase"; //$NON-NLS-1$
    private static final boolean isWindows = System.getProperty(
            "os.name").startsWith("Windows");

    // Where remtts is installed and where it is moved to
    private static final String REMTTS_ORIGIN;
    private static final String REMTTS_DESTINATION;


    static {
        // On Windows both names end in .exe and the target folder is package; elsewhere it is
        // .package. For example, a WVS_ROOT of /opt/WVS on Linux moves
        // /opt/WVS/IBM/ibmtts/bin/remtts to /opt/WVS/.package/remtts.
        StringBuffer buffer = new StringBuffer();
        buffer.append("$lax.nl.env.WVS_ROOT$");
        buffer.append("/IBM/ibmtts/bin/remtts");
        if (isWindows) {
            buffer.append(".exe");
        }
        REMTTS_ORIGIN = buffer.toString();

        buffer = new StringBuffer();
        buffer.append("$lax.nl.env.WVS_ROOT$");
        if (isWindows) {
            buffer.append("/package/remtts.exe");
        } else {
            buffer.append("/.package/remtts");
        }
        REMTTS_DESTINATION = buffer.toString();
    }

    private FileService filesvc = null;

    // Common
    public void install(InstallerProxy ip) throws InstallException {
        Tr.enter(CN, "install");
        // Cleared first so that an earlier action's error is not reported for this one.
        ip.setVariable(IBMERR_TITLE, NULL_VALUE);
        ip.setVariable(IBMERR_LABEL, NULL_VALUE);
        ip.setVariable(IBMERR_MESSAGE, NULL_VALUE);
        try {
            String remttsOrigin = ip.substitute(REMTTS_ORIGIN);
            String remttsDestin = ip.substitute(REMTTS_DESTINATION);
            if (Tr.on) {
                Tr.dbg(CN, "install", "remttsOrigin:"+remttsOrigin);
                Tr.dbg(CN, "install", "remttsDestin:"+remttsDestin);
            }
            filesvc = (FileService) ip
                    .getService(fileServiceClass == null ? (fileServiceClass = classForName("com.installshield.wizard.service.file.FileService"))
                            : fileServiceClass);
            // A missing origin is only logged, and the action ends without setting an error.
            if (!filesvc.fileExists(remttsOrigin)) {
                Tr.dbg(CN, "install", "Skipped: origin does not exist: "
                        + remttsOrigin);
            } else {
                // Move the installed remtts to the package directory
                int rc = filesvc.moveFile(remttsOrigin, remttsDestin, true);
                // 0 means success. Any other code, such as a deferred move, is logged as deferred,
                // and the executable flag is still set on the destination.
                if (rc == 0) {
                    Tr.dbg(CN, "install", "Success: " + remttsDestin);
                } else {
                    Tr.dbg(CN, "install", "Deferred: " + remttsDestin);
                }
                // The return code is not checked here.
                filesvc.setFileExecutable(remttsDestin);
            }
        } catch (Exception ex) {
            // Failures of the service lookup, the move or the permission change end here, and
            // install then returns normally.
            com.ibm.voice.server.install.InstallException iex = new com.ibm.voice.server.install.InstallException(ex);
            Tr.dbg(iex);
            ip.setVariable(IBMERR_TITLE, iex.getTitle());
            ip.setVariable(IBMERR_LABEL, iex.getLabel());
            ip.setVariable(IBMERR_MESSAGE, iex.getMessage());
        }
        Tr.exit(CN, "install");
    }

    public void uninstall(UninstallerProxy up) throws InstallException {
    }

    public String getInstallStatusMessage() {
        return null;
    }

    public String getUninstallStatusMessage() {
        return null;
    }

    static Class fileServiceClass;

    /**
     * NoClassDefFoundError is an Error, so it passes the catch (Exception) in install and
     * propagates to the caller.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
