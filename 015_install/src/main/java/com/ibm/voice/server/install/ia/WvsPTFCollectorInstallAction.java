/*
 * Rebuilds WVS's collector.jar with installation paths written into its default.inventory entry,
 * then copies the result into the WAS lib folder. install renames the jar to collector.jar.1 and
 * streams that copy, entry by entry, into a new jar at the original path, with InventoryStream
 * rewriting the inventory. It then copies the new jar to WAS and deletes the .1 file. Failures are
 * stored in the IBMERR variables instead of being thrown, and uninstall does nothing.
 */
package com.ibm.voice.server.install.ia;

import com.ibm.voice.server.install.Tr;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

public class WvsPTFCollectorInstallAction extends CustomCodeAction implements
    WvsPTFConstants
{
    public String getInstallStatusMessage() {
        return "updating collector.jar";
    }

    // Install
    public long getEstimatedTimeToInstall(InstallerProxy ip) {
        return 10;
    }

    // Uninstall
    public String getUninstallStatusMessage() {
        return null;
    }

    private static final String CN = "WvsCollectorInstall";

    /**
     * Placeholders in the inventory text; each is replaced at most once per line by the matching
     * resolved path.
     */
    private static final String KEY_WVS_ROOT = "<WVS_ROOT>";

    private static final String KEY_WVS_TTS_ROOT = "<WVS_TTS_ROOT>";

    private static final String KEY_OS_TEMP_DIR = "<OS_TEMP_DIR>";

    private static final String WVS_ROOT = "$lax.nl.env.WVS_ROOT$";

    private static final String WVS_TTS_ROOT = WVS_ROOT + "/IBM/ibmtts";

    private static final String OS_TEMP_DIR = "$TEMP_DIR$";

    private static final String COLLECTOR_WVS = WVS_ROOT
            + "/lib/collector.jar";

    private static final String COLLECTOR_WAS = "$lax.nl.env.WAS_HOME$"
            + "/lib/collector.jar";

    private static final String DEFAULT$INVENTORY = "com/ibm/websphere"
            + "/rastools/collector/default.inventory";

    private static final boolean isWindows = System.getProperty("os.name")
            .startsWith("Windows");

    /**
     * Set in install and read by copyJar, so copyJar works only after install has looked the
     * service up.
     */
    private FileService filesvc = null;

    public void install(InstallerProxy ip) throws InstallException {
        Tr.enter(CN, "aInstall");
        ip.setVariable(IBMERR_TITLE, NULL_VALUE);
        ip.setVariable(IBMERR_LABEL, NULL_VALUE);
        ip.setVariable(IBMERR_MESSAGE, NULL_VALUE);
        try {
            String wvscp = ip.substitute(COLLECTOR_WVS);
            String wascp = ip.substitute(COLLECTOR_WAS);
            String wvsroot = ip.substitute(WVS_ROOT);
            String wvstts = ip.substitute(WVS_TTS_ROOT);
            String ostemp = ip.substitute(OS_TEMP_DIR);
            if (isWindows) {
                File rtsv = new File(wvsroot);
                // Resolves the paths to absolute canonical form. An IOException thrown here lands
                // in the outer catch like any other failure.
                wvsroot = rtsv.getCanonicalPath();
                rtsv = new File(wvstts);
                wvstts = rtsv.getCanonicalPath();
            }
            if (Tr.on) {
                Tr.dbg(CN, "aInstall", "WVS_ROOT:" + wvsroot);
                Tr.dbg(CN, "aInstall", "WVS_TTS_ROOT:" + wvstts);
                Tr.dbg(CN, "aInstall", "OS_TEMP_DIR:" + ostemp);
                Tr.dbg(CN, "aInstall", "COLLECTOR_WVS:" + wvscp);
                Tr.dbg(CN, "aInstall", "COLLECTOR_WAS:" + wascp);
            }
            filesvc = (FileService) ip.getService(fileServiceClass == null ?
                                                  (fileServiceClass =
                                                   classForName("com.installshield.wizard.service.file.FileService"))
                                                  : fileServiceClass);
            String oldwvscp = wvscp + ".1";
            // Renaming first frees the original path for the rebuilt jar and keeps the old
            // contents as the source to read from.
            int rc = filesvc.moveFile(wvscp, oldwvscp, true);
            if (0 == rc) {
                try {
                    updateJar(oldwvscp, wvscp, wvsroot, wvstts, ostemp);
                    copyJar(wvscp, wascp);
                }
                catch (Exception ex) {
                    // Errors from the restore are swallowed so that the original failure is the
                    // one rethrown to the outer catch.
                    try { filesvc.moveFile(oldwvscp, wvscp, true); } catch (Exception mex) { }
                    throw ex;
                }
                // The renamed original is deleted only after both updateJar and copyJar return. If
                // either throws, collector.jar.1 is moved back to the original path.
                rc = filesvc.deleteFile(oldwvscp);
                Tr.dbg(CN,
                        "aInstall",
                        "deleted: " + oldwvscp + " rc=" + this.getString(rc));
                this.filesvc = null; // No longer needed
            }
            else {
                Tr.dbg(CN, "aInstall", "Failed to move " + wvscp + " to "
                        + oldwvscp);
                // A non-zero code, including 1 (logged as DEFERRED), counts as failure, and
                // nothing is updated.
                throw new com.ibm.voice.server.install.InstallException("Error", "Rename Error",
                        "failed to rename collector.jar");
            }
        }
        catch (Exception ex) {
            // Whether the cause is a rename error or an I/O error from the jar work, it is wrapped
            // so that every failure reaching here reports this title and label.
            com.ibm.voice.server.install.InstallException iex = new com.ibm.voice.server.install.InstallException(
                    "Collector installation failed", //$NON-NLS-1$
                    "Collector installation failed", //$NON-NLS-1$
                    "Unable install updated collector", //$NON-NLS-1$
                    ex);
            Tr.dbg(iex);
            ip.setVariable(IBMERR_TITLE, iex.getTitle());
            ip.setVariable(IBMERR_LABEL, iex.getLabel());
            ip.setVariable(IBMERR_MESSAGE, iex.getMessage());
        }
        Tr.exit(CN, "aInstall");
    }

    public void uninstall(UninstallerProxy up) throws InstallException {
    }

    private void updateJar(String src, String dst, String wvsroot,
            String wvstts, String ostemp) throws com.ibm.voice.server.install.InstallException, IOException {

        // Paths in the inventory use forward slashes
        wvsroot = wvsroot.replace('\\', '/');
        // replaceFirst treats backslashes in a replacement string as escapes, so this conversion
        // also keeps Windows paths intact there; for example, C:\WVS becomes C:/WVS.
        wvstts = wvstts.replace('\\', '/');
        ostemp = ostemp.replace('\\', '/');

        JarFile src_jar = null;
        JarOutputStream dst_jar = null;
        OutputStream out = null;
        InputStream in = null;
        int nLength = 1024;
        byte buf[] = new byte[nLength];
        int i;
        try {
            Tr.dbg(CN, "updateJar", "Opening: " + src);
            // If this constructor throws, src_jar stays null, and the catch-all around
            // src_jar.close in finally absorbs the resulting NullPointerException.
            src_jar = new JarFile(src);
            Tr.dbg(CN, "updateJar", "Opening: " + dst);
            out = new FileOutputStream(dst);
            dst_jar = new JarOutputStream(out);
            Enumeration e = src_jar.entries();
            while (e.hasMoreElements()) {
                JarEntry entry = ((JarEntry) e.nextElement());
                final String entryName = entry.getName();
                in = src_jar.getInputStream(entry);
                if (entryName.equals(DEFAULT$INVENTORY)) {
                    // A fresh entry drops the size and CRC recorded for the original text, which
                    // would no longer match the rewritten bytes.
                    entry = new JarEntry(DEFAULT$INVENTORY);
                    in = new InventoryStream(in, wvsroot, wvstts, ostemp);
                }
                // Clears the compressed size copied from the source so the output stream computes
                // its own; a stale value would make ZipOutputStream reject the entry.
                entry.setCompressedSize(-1);
                dst_jar.putNextEntry(entry);
                while ((i = in.read(buf)) != -1) {
                    dst_jar.write(buf, 0, i);
                }
                // Closing the wrapper also closes the entry stream beneath it. in is then nulled
                // so the finally block does not close it again.
                in.close();
                in = null;
            }
        }
        finally {
            close(in);
            Tr.dbg(CN, "updateJar", "Closing: " + dst);
            close(dst_jar);
            close(out);
            Tr.dbg(CN, "updateJar", "Closing: " + src);
            try { src_jar.close(); } catch (Exception ex) { }
        }
    }

    /**
     * Line-by-line filter over the inventory text. Each line is read, its placeholders are
     * replaced, and its bytes plus a newline are served one at a time. An idx of -1 marks end of
     * input, and a fully consumed buffer triggers loading the next line.
     */
    private static class InventoryStream extends InputStream {
        private final InputStream is;
        private final BufferedReader isr;
        private byte[] buf;
        private int idx;
        private String wvsroot;
        private String wvstts;
        private String ostemp;
        InventoryStream(InputStream in, String wvsroot, String wvstts,
            String ostemp) {
            super();
            is = in;
            isr =  new BufferedReader(new InputStreamReader(in));
            buf = new byte[0];
            idx = 0;
            this.wvsroot = wvsroot;
            this.wvstts = wvstts;
            this.ostemp = ostemp;
        }
        public int read() throws IOException {
            // The initial empty buffer makes the first read load a line. An empty source line
            // still yields one byte, "\n", so a loaded buffer is never empty.
            if (idx > -1 && buf.length - idx == 0) readAhead();
            // Masks to 0..255 so that a byte such as 0xFF is not returned as -1, which would look
            // like end of stream.
            return (idx == -1) ? -1 : (buf[idx++] & 0xff);
        }
        private void readAhead() throws IOException {
            String line = isr.readLine();
            if (line == null) idx = -1;
            else {
                // For example, "root=<WVS_ROOT>/bin" with wvsroot /opt/WVS becomes
                // "root=/opt/WVS/bin", before "\n" is appended.
                line = line.replaceFirst(KEY_WVS_ROOT, wvsroot);
                line = line.replaceFirst(KEY_WVS_TTS_ROOT, wvstts);
                line = line.replaceFirst(KEY_OS_TEMP_DIR, ostemp);
                // readLine drops the original terminators, so every line, including the last, ends
                // with a single \n. The text is decoded and re-encoded in the platform default
                // charset.
                buf = (line +"\n").getBytes();
                idx = 0;
            }
        }
        public void close() throws IOException { is.close(); }
    };

    /**
     * Both close helpers accept null and ignore IOException, so cleanup in finally cannot replace
     * an earlier failure.
     */
    private static void close(InputStream s) {
        try { if (s != null) s.close(); }
        catch (IOException ex) {}
    }
    private static void close(OutputStream s) {
        try { if (s != null) s.close(); }
        catch (IOException ex) {}
    }

    private void copyJar(String src, String dst) throws ServiceException {
        // The return code is only logged; a non-zero result does not stop install.
        int rc = filesvc.copyFile(src, dst, true);
        Tr.dbg(CN, "copyJar", "cp " + src + " " + dst + " rc=" + getString(rc));
    }
    static private String getString(int rc) {
        // For example, 0 gives "SUCCESS", 1 gives "DEFERRED" and 2 gives "2".
        switch (rc) {
            case 0: return "SUCCESS";
            case 1: return "DEFERRED";
        }
        return String.valueOf(rc);
    }

    static Class fileServiceClass;

    /**
     * NoClassDefFoundError is not an Exception, so a missing class escapes install's catch block
     * instead of being recorded in the IBMERR variables.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}
