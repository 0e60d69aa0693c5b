/*
 * Builds an install under a temporary folder, a WVS_ROOT with a log folder and an ear whose
 * manifest carries the installed version, and runs amt.Main in a child JVM from an iFix folder,
 * with WVS_ROOT and WAS_HOME in its environment and the iFix ID as a system property. Each iFix
 * folder holds a FixInfo.xml and a shell script that creates or removes WVS_ROOT/ifix/ID. The
 * tests then check the console output, the exit code and whether that folder holds a FixInfo.xml.
 */
package com.ibm.voice.server.amt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.voice.server.JavaRun;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** amt.Main on a made-up fix layout: a WVS_ROOT with its ear, and one folder per fix. */
public class MainTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    private Map<String, String> env = new HashMap<String, String>();

    @Before
    public void layout() throws Exception
    {
        root = tmp.newFolder("wvs");
        new File(root, "ear").mkdirs();
        new File(root, "log").mkdirs();
        Manifest mf = new Manifest();
        mf.getMainAttributes().putValue("Manifest-Version", "1.0");
        mf.getMainAttributes().putValue("Product", "Voice Server 6.1.0.2");
        new JarOutputStream(new FileOutputStream(new File(root, "ear/wvsapp.ear")), mf).close();
        env.put("WVS_ROOT", root.getPath());
        env.put("WAS_HOME", tmp.newFolder("was").getPath());
    }

    /** A fix folder: its FixInfo.xml and the script that installs (with much on stderr) and uninstalls it. */
    private File fix(String id, String built, String version, String requires, String file)
        throws Exception
    {
        File dir = tmp.newFolder(id);
        // One optional required ID, one source version and one file; BuildDate decides which of
        // two iFixes listing the same file is the newer.
        String xml = "<Fix><ID>" + id + "</ID><BuildDate>" + built + "</BuildDate><RequiredFixes>"
            + (requires == null ? "" : "<ID>" + requires + "</ID>") + "</RequiredFixes>"
            + "<SourceVersions><Version>" + version + "</Version></SourceVersions>"
            + "<Files><File>" + file + "</File></Files></Fix>";
        Files.write(new File(dir, "FixInfo.xml").toPath(), xml.getBytes("UTF-8"));
        File sh = new File(dir, id + ".sh");
        // The install branch writes 10000 lines to stderr before its success line, so the run must
        // drain the output to finish; any other first argument removes the folder.
        Files.write(sh.toPath(), ("#!/bin/sh\nif [ \"$1\" = -install ]; then mkdir -p \"$WVS_ROOT/ifix/"
            + id + "\"; yes warning | head -n 10000 >&2; echo installed " + id + "; else rm -rf \"$WVS_ROOT/ifix/" + id
            + "\"; echo removed " + id + "; fi\n").getBytes("UTF-8"));
        sh.setExecutable(true);
        return dir;
    }

    private JavaRun amt(File dir, String id, String option) throws Exception
    {
        // The iFix folder is the working directory and the ID comes as -Damt.fix.id, so the same
        // folder serves install, list and uninstall.
        return JavaRun.run(dir, env, Arrays.asList("-Damt.fix.id=" + id), Main.class.getName(), option);
    }

    private boolean installed(String id)
    {
        // The script creates only the folder, so this file is there only when the command itself
        // has put it in place.
        return new File(root, "ifix/" + id + "/FixInfo.xml").exists();
    }

    @Test(timeout = 120000)
    public void installListUninstall() throws Exception
    {
        File a = fix("FIXA", "2024-01-01 10:00", "6.1.0.2", null, "lib/a.jar");
        JavaRun r = amt(a, "FIXA", "-install");
        assertTrue(r.out, r.out.contains("installed FIXA"));
        assertTrue(installed("FIXA"));
        // Each install also leaves a log under WVS_ROOT/log named after the ID.
        assertTrue(new File(root, "log/FIXA_AMT.log").exists());

        r = amt(a, "FIXA", "-list");
        assertTrue(r.out, r.out.contains("Installed Fixes") && r.out.contains(" FIXA\t"));

        r = amt(a, "FIXA", "-install");
        assertTrue(r.out, r.out.contains("already installed"));
        // A refused second install exits with 1.
        assertEquals("a refused install exits 1", 1, r.exit);

        r = amt(a, "FIXA", "-uninstall");
        assertTrue(r.out, r.out.contains("removed FIXA"));
        assertFalse(installed("FIXA"));
    }

    @Test
    public void versionAndPrerequisitesAreChecked() throws Exception
    {
        File other = fix("FIXV", "2024-01-01 10:00", "6.0.0.0", null, "lib/v.jar");
        assertTrue(amt(other, "FIXV", "-install").out.contains("can not be installed over"));
        assertFalse(installed("FIXV"));

        File a = fix("FIXA", "2024-01-01 10:00", "6.1.0.2", null, "lib/a.jar");
        File b = fix("FIXB", "2024-02-01 10:00", "6.1.0.2", "FIXA", "lib/b.jar");
        JavaRun r = amt(b, "FIXB", "-install");
        assertTrue(r.out, r.out.contains("Prerequisites fixes: FIXA not installed"));
        assertFalse(installed("FIXB"));

        amt(a, "FIXA", "-install");
        amt(b, "FIXB", "-install");
        assertTrue(installed("FIXB"));
        r = amt(a, "FIXA", "-uninstall");
        // FIXB requires FIXA, so removing FIXA is refused with FIXB named, and FIXA stays
        // installed.
        assertTrue(r.out, r.out.contains("required by other fixes") && r.out.contains("FIXB"));
        assertTrue(installed("FIXA"));
    }

    @Test
    public void olderFixMayNotOverrideNewerOne() throws Exception
    {
        File newer = fix("FIXN", "2024-05-01 10:00", "6.1.0.2", null, "lib/same.jar");
        File older = fix("FIXO", "2024-01-01 10:00", "6.1.0.2", null, "lib/same.jar");
        amt(newer, "FIXN", "-install");
        JavaRun r = amt(older, "FIXO", "-install");
        // Both iFixes list lib/same.jar and FIXO's BuildDate is the earlier, so it is refused
        // while FIXN is installed.
        assertTrue(r.out, r.out.contains("trying to override newer fixes") && r.out.contains("FIXN"));
        assertFalse(installed("FIXO"));
    }

    @Test
    public void wrongArgumentsShowHelp() throws Exception
    {
        // With no option and no working folder the command prints its help and exits with 0.
        JavaRun r = JavaRun.run(null, env, null, Main.class.getName());
        assertEquals(0, r.exit);
        assertTrue(r.out.contains("-install\tInstall iFix."));
    }
}
