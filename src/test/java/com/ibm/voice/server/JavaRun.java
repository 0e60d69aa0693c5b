/*
 * Starts a main class in a new JVM with this JVM's java binary and class path, waits for it to
 * exit, and returns its exit code and its stdout and stderr merged and decoded as UTF-8.
 */
package com.ibm.voice.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Runs a main class of the build in its own JVM, as README's commands do. */
public class JavaRun
{
    public int exit;
    public String out;

    public static JavaRun run(File dir, Map<String, String> env, List<String> sysProps,
                              String mainClass, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        // System properties go before the class name, so the child JVM takes them as its own
        // options, not as program arguments.
        if (sysProps != null)
            cmd.addAll(sysProps);
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        if (dir != null)
            pb.directory(dir);
        if (env != null)
            pb.environment().putAll(env);
        Process p = pb.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buf = new byte[4096];
        // Reads to end of stream before waitFor, so a child writing more than the pipe holds, as
        // the iFix scripts in MainTest do, cannot block on its output.
        for (int n; (n = in.read(buf)) > 0;)
            bytes.write(buf, 0, n);
        JavaRun r = new JavaRun();
        r.exit = p.waitFor();
        r.out = bytes.toString("UTF-8");
        return r;
    }
}
