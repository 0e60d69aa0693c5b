/*
 * Builds a small install tree in temporary folders, with a voice server root and an application
 * server home, then runs the package tools and the installer main class against it as separate
 * JVMs. layout writes properties files, an ear whose manifest gives the installed level, a
 * collector jar with path placeholders, old and new jar files, and two shell scripts that log
 * their calls to calls.txt. It then runs WvsPTFUtils to write resources/file.list. The tests check
 * what install changes and uninstall restores, that a package for another level changes nothing,
 * and that RunScript copes with heavy error output.
 */
package com.ibm.voice.server.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.voice.server.JavaRun;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The fix's installer actions under the stand-in installer, on a made-up install. */
public class InstallerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Both are set per test by layout; env hands them to the installer as WVS_ROOT and WAS_HOME.
     */
    File wvs, was;
    Map<String, String> env = new HashMap<String, String>();

    static final String INVENTORY = "com/ibm/websphere/rastools/collector/default.inventory";

    /**
     * Creates any missing parent folders first, and returns the file so a caller can chain
     * setExecutable.
     */
    File file(File dir, String name, String text) throws Exception
    {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    String read(File dir, String name) throws Exception
    {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
    }

    /**
     * Splits on newlines into a TreeSet, so list files compare regardless of line order or
     * duplicates; split drops trailing empty strings, and the result reads like "[a, b]".
     */
    static String sorted(String lines)
    {
        return new java.util.TreeSet<String>(java.util.Arrays.asList(lines.split("\n"))).toString();
    }

    /**
     * A null manifest takes the constructor without one, as for collector.jar, whose only content
     * is the inventory entry.
     */
    void jar(File f, Manifest m, String entry, String text) throws Exception
    {
        f.getParentFile().mkdirs();
        try (JarOutputStream out = m == null ? new JarOutputStream(new FileOutputStream(f)) : new JarOutputStream(new FileOutputStream(f), m)) {
            out.putNextEntry(new JarEntry(entry));
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Before
    public void layout() throws Exception
    {
        wvs = tmp.newFolder("wvs");
        was = tmp.newFolder("was");
        env.put("WVS_ROOT", wvs.getPath());
        env.put("WAS_HOME", was.getPath());
        file(wvs, "config/.cwvs.properties", "com.ibm.voice.server.common.message.filter=\nother=1\n");
        file(wvs, "config/.cwvp.properties", "com.ibm.voice.server.mc.rtp-send-size=160\n");
        // the installed level comes from the ear's Product
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        m.getMainAttributes().putValue("Product", "Voice Server 5.1.2");
        jar(new File(wvs, "ear/wvsapp.ear"), m, "x.txt", "x");
        // The inventory holds three placeholders that install must replace with real paths.
        jar(new File(wvs, "lib/collector.jar"), null, INVENTORY, "root=<WVS_ROOT>/log\ntts=<WVS_TTS_ROOT>/v\ntmp=<OS_TEMP_DIR>/c\n");
        file(wvs, "lib/old.jar", "old");
        file(wvs, "fixes/5.1.3/VoiceServer/lib/old.jar", "new");
        file(wvs, "fixes/5.1.3/VoiceServer/lib/added.jar", "added");
        file(wvs, "fixes/5.1.3/VoiceServer/IBM/ibmtts/bin/remtts", "tts");
        // Each script appends its own name and arguments to calls.txt, so the test can read back
        // which application server commands ran and in what order; they are made executable so
        // they can be run.
        for (String script : new String[] { "stopServer", "wsadmin" })
            file(was, "bin/" + script + ".sh", "#!/bin/sh\necho \"" + script + " $@\" >> " + was + "/calls.txt\n").setExecutable(true);
        // The resources folder must exist before WvsPTFUtils writes file.list into it.
        new File(wvs, "fixes/5.1.3/resources").mkdirs();
        // JavaRun.run starts the class in its own JVM with the 5.1.3 directory as its argument;
        // r.out serves as the failure message.
        JavaRun r = JavaRun.run(null, null, null, WvsPTFUtils.class.getName(), new File(wvs, "fixes/5.1.3").getPath());
        assertEquals(r.out, 0, r.exit);
    }

    @Test
    public void installThenUninstall() throws Exception
    {
        // Names in file.list are relative to the 5.1.3 directory, one per file under VoiceServer.
        assertEquals("[VoiceServer/IBM/ibmtts/bin/remtts, VoiceServer/lib/added.jar, VoiceServer/lib/old.jar]",
                     sorted(read(wvs, "fixes/5.1.3/resources/file.list")));
        // a root given with a trailing separator lists the same names
        JavaRun r = JavaRun.run(null, null, null, WvsPTFUtils.class.getName(), new File(wvs, "fixes/5.1.3").getPath() + File.separator);
        assertEquals("[VoiceServer/IBM/ibmtts/bin/remtts, VoiceServer/lib/added.jar, VoiceServer/lib/old.jar]",
                     sorted(read(wvs, "fixes/5.1.3/resources/file.list")));
        // install swaps in the new lib/old.jar and keeps the replaced copy under backup. Files
        // with no installed copy go into delete.list by absolute path, so that uninstall can
        // remove them.
        r = JavaRun.run(null, env, null, "standin.Installer", "install", "5.1.3");
        assertEquals(r.out, 0, r.exit);
        assertEquals("new", read(wvs, "lib/old.jar"));
        assertEquals("old", read(wvs, "fixes/5.1.3/backup/VoiceServer/lib/old.jar"));
        assertEquals("[" + new File(wvs, "IBM/ibmtts/bin/remtts") + ", " + new File(wvs, "lib/added.jar") + "]",
                     sorted(read(wvs, "fixes/5.1.3/resources/delete.list")));
        // remtts ends up in .package, marked executable, and not at its path under the root.
        assertTrue(new File(wvs, ".package/remtts").canExecute() && !new File(wvs, "IBM/ibmtts/bin/remtts").exists());
        // install sets the message filter, adds the dictionary timeout and keeps the other keys,
        // while .cwvp.properties is left empty.
        String cwvs = read(wvs, "config/.cwvs.properties");
        assertTrue(cwvs, cwvs.contains("message.filter=com.ibm.voice.server.common.message.OutboundMessageFilter\nother=1\n")
                         && cwvs.contains("dict.destroytimeout=1000") && cwvs.contains("mc.rtp-send-size=160"));
        assertEquals("", read(wvs, "config/.cwvp.properties"));
        // The collector jar is written into the application server's lib with each placeholder
        // replaced: <WVS_ROOT> by the root, <WVS_TTS_ROOT> by a folder under it, and <OS_TEMP_DIR>
        // by java.io.tmpdir.
        try (JarFile j = new JarFile(new File(was, "lib/collector.jar"))) {
            // The \A delimiter makes Scanner return the whole entry as one token.
            String inventory = new java.util.Scanner(j.getInputStream(j.getEntry(INVENTORY)), "UTF-8").useDelimiter("\\A").next();
            assertEquals("root=" + wvs + "/log\ntts=" + wvs + "/IBM/ibmtts/v\ntmp=" + System.getProperty("java.io.tmpdir") + "/c\n", inventory);
        }
        // The server is stopped before wsadmin installs the ear using the generated jacl script.
        assertEquals("stopServer server1\nwsadmin -conntype NONE -lang jacl -f " + wvs + "/fixes/5.1.3/resources/wvsapp.jacl install "
                     + wvs + "/ear/wvsapp.ear\n", read(was, "calls.txt"));

        // uninstall restores old.jar from the backup and deletes what delete.list named, along
        // with the backup folder. It also puts both properties files back, with one keepalive key
        // appended to .cwvs.properties.
        r = JavaRun.run(null, env, null, "standin.Installer", "uninstall", "5.1.3");
        assertEquals(r.out, 0, r.exit);
        assertEquals("old", read(wvs, "lib/old.jar"));
        assertFalse(new File(wvs, "lib/added.jar").exists() || new File(wvs, "fixes/5.1.3/backup").exists());
        assertEquals("com.ibm.voice.server.common.message.filter=\nother=1\ncom.ibm.voice.server.rtspbridge.keepalive=false\n",
                     read(wvs, "config/.cwvs.properties"));
        assertEquals("com.ibm.voice.server.mc.rtp-send-size=160\n", read(wvs, "config/.cwvp.properties"));
    }

    @Test
    public void aFixForAnotherLevelIsRefused() throws Exception
    {
        // Only a file.list is given for level 6.0.1, while the ear's Product attribute reads
        // 5.1.2.
        file(wvs, "fixes/6.0.1/resources/file.list", "VoiceServer/lib/old.jar\n");
        JavaRun r = JavaRun.run(null, env, null, "standin.Installer", "install", "6.0.1");
        // The refusal is checked both by the output and by nothing having changed: old.jar is
        // untouched and no script ran.
        assertTrue(r.out, r.exit != 0 && r.out.contains("Incorrect Environment Settings: Unable to validate installation prerequisites"));
        assertEquals("old", read(wvs, "lib/old.jar"));
        assertFalse(new File(was, "calls.txt").exists());
    }

    /**
     * The timeout fails the test if exec blocks, and exec must return 0 for the script.
     */
    @Test(timeout = 60000)
    public void aScriptNamedAsItsShellWithMuchErrorOutputRuns() throws Exception
    {
        // more on stderr than a pipe holds, written before stdout ends
        assertEquals(0, new RunScript().exec(new String[] {"sh", "-c", "yes warning | head -n 10000 >&2; echo done"}, true));
    }
}
