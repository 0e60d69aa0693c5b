/*
 * Copies the wvsroot folder into dir, rewrites its engine command line to use this JVM and the
 * build's class folder, then starts WebServer in a child JVM with that root, the run mode and the
 * caller's properties. A daemon thread copies each output line into server.log and into the output
 * buffer and wakes any waiter, and waitFor polls that buffer. The constructor waits up to a minute
 * for WebServer's start line but returns either way, so callers check the output themselves.
 */
package com.ibm.voice.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * The server as README starts it (web.xml in Jetty, the shipped wvsroot, -DWVS_ROOT and
 * -Dwvs.runtime.mode), in its own JVM, run in a folder that holds a copy of wvsroot, so that its
 * logs and caches stay there. Its output goes to server.log in that folder.
 */
public class ServerProcess implements AutoCloseable
{
    public final File root;
    public final int httpPort;
    private final Process process;
    private final StringBuffer output = new StringBuffer();

    public ServerProcess(File dir, String mode, int httpPort, String... sysProps) throws Exception
    {
        this.root = dir;
        this.httpPort = httpPort;
        // Relative to the test JVM's working directory, as are target/classes, target/native and
        // the webapp folder below.
        Path src = new File("wvsroot").toPath();
        try (Stream<Path> files = Files.walk(src)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // Each entry keeps its relative path under dir/wvsroot; REPLACE_EXISTING lets
                // files be copied over ones already there.
                Path to = dir.toPath().resolve("wvsroot").resolve(src.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(to);
                else
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("-DWVS_ROOT=" + new File(dir, "wvsroot").getAbsolutePath());
        cmd.add("-Dwvs.runtime.mode=" + mode);
        cmd.add("-Djava.util.logging.config.file=" + new File(dir, "wvsroot/config/logging.properties").getAbsolutePath());
        // the stand-in engines run from the build's classes, wherever the server runs
        Path engines = dir.toPath().resolve("wvsroot/config/.cwvp.properties");
        // ISO-8859-1 maps each byte to one char and back, so the file keeps every byte except the
        // replaced command text.
        String cwvp = new String(Files.readAllBytes(engines), "ISO-8859-1");
        Files.write(engines, cwvp.replace("java -cp target/classes", System.getProperty("java.home") + "/bin/java -cp "
            + new File("target/classes").getAbsolutePath()).getBytes("ISO-8859-1"));
        // The same grammar compiler property the JGCompile tests pass.
        cmd.add("-Dcom.ibm.speech.grammar.Compiler=com.ibm.speech.grammar.PackageBuilderStandIn");
        cmd.add("-Djava.library.path=" + new File("target/native").getAbsolutePath());
        // The caller's properties come after the fixed ones and before the main class, so the
        // child JVM takes them as its own options.
        cmd.addAll(Arrays.asList(sysProps));
        cmd.add(WebServer.class.getName());
        cmd.add(new File("006_server/src/main/webapp").getAbsolutePath());
        cmd.add(String.valueOf(httpPort));
        process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        final BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        final PrintWriter log = new PrintWriter(new FileWriter(new File(dir, "server.log")), true);
        Thread t = new Thread() {
            public void run() {
                try {
                    // Runs until the child's output closes; an exception just ends the copying.
                    for (String line; (line = in.readLine()) != null;) {
                        log.println(line);
                        // Appending and notifyAll under the buffer's lock pair with the wait in
                        // waitFor.
                        synchronized (output) {
                            output.append(line).append('\n');
                            output.notifyAll();
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        t.setDaemon(true);
        t.start();
        waitFor("WEBSERVER STARTED", 60000);
    }

    /** Waits until the server has printed text; false after the timeout. */
    public boolean waitFor(String text, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        synchronized (output) {
            while (output.indexOf(text) < 0) {
                long left = end - System.currentTimeMillis();
                // Gives up at the deadline or once the process is no longer alive, returning
                // whether the text has arrived by then.
                if (left <= 0 || !process.isAlive() && output.indexOf(text) < 0)
                    return output.indexOf(text) >= 0;
                // Waits at most 200 ms so the deadline and the process state are rechecked even
                // when no output comes.
                output.wait(Math.min(left, 200));
            }
        }
        return true;
    }

    public String output()
    {
        synchronized (output) {
            return output.toString();
        }
    }

    /** Stops the server the way Jetty's shutdown hook does, which destroys the servlets. */
    public void close() throws Exception
    {
        process.destroy();
        // Blocks until the child has exited, so the caller goes on only once the server is gone.
        process.waitFor();
    }
}
