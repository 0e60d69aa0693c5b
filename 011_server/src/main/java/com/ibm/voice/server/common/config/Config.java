package com.ibm.voice.server.common.config;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class Config implements ConfigComponentService, ConfigAdminService {

    // WVS properties directory
    protected static final String DIR = System.getProperty("WVS_ROOT",
        "/opt/IBM/WebSphere/VoiceServer") + "/config/";

    // CWV configuration (access levels)
    public static final int PUBLIC = 0;
    public static final int PROTECTED = 1;
    public static final int PRIVATE = 2;
    public static final int ALL = PRIVATE;

    // Config Property file names
    protected static final String FNAMES[] = 
            { DIR + "cwv.properties", 
              DIR + ".cwvs.properties",
              DIR + ".cwvp.properties" };
    protected static final String CODEPAGE_PROPERTIES_FILENAME = DIR + ".codepage.properties";

    protected static Properties props[] = { new Properties(), new Properties(), new Properties() };
    protected static Properties sprops[] = { new Properties(), new Properties(), new Properties() };

    // Common
    protected static final String COMP = "Config";

    protected static final ITracer tracer = LogFactory.createTracer("IBM WVS", "IBM WVS Config");    
    protected static final ILogger logger = LogFactory.createLogger("IBM WVS", "IBM WVS Config", "Config");

    private static final String CNAME = "Config";

    // Config component is loaded
    private boolean loaded = false;
    
    // Parameters whose absence is reported without logging
    private static HashSet optionalParameters = new HashSet();

    static {
        optionalParameters.add("com.ibm.voice.server.mc.rtp-num-fast-packets");
        optionalParameters.add("com.ibm.voice.server.mc.rtp-fast-rate-ms");
    }

    // **************************************************************************
    // PUBLIC methods: Implementation of ConfigComponentService Interface
    // These methods access properties at all levels (up to PRIVATE)
    // **************************************************************************

    // Returns a single property
    public final String get(String name) throws Exception {
        return get(name, PRIVATE);
    }

    // Returns set of properties that match the prefix, where the prefix
    // may contain a trailing *, though the * is ignored.
    public final Map getList(String prefix) throws Exception {
        return getList(prefix, PRIVATE);
    }

    // Add a property
    public final void put(String name, String value) throws Exception {
        put(name, value, false);
    }

    // Save a property with the persistent option
    public final void put(String name, String value, boolean persistent) throws Exception {
        put(name, value, persistent, PRIVATE);
    }

    // Add a set of properties
    public final void put(Properties p, boolean persistent) throws Exception {
        put(p, persistent, PRIVATE);
    }

    // This method no longer implemented!!
    // Use put(...) with the persistent option to write properties back to file.
    public final void store() throws Exception {
        throw new Exception(COMP + ".store() - method no longer supported!"); 
    }

    // Initial load (at startup time)
    public final void load() throws Exception {
        // Load all three property files
        loaded = false;
        for (int i = 0; i <= PRIVATE; i++) {
            load(i);
        }
        if (tracer.isLevel3())
            tracer.trace(null, 16L, COMP, "load",
                    "Dir=" + DIR + " Config Properties", props);
        loaded = true;
    }

    // **************************************************************************
    // PUBLIC methods: Implementation of ConfigAdminService Interface
    // These methods access properties up to the requested level
    // - backup/restore config. properties files
    // **************************************************************************

    // Returns a single property
    // Note that access to the property is based on the public/protected/private
    // level associated with it
    public final String get(String name, int level) throws Exception {
        if (!loaded)
            logNthrow("get",
                "CWVSY3005E", null);

        // Access property with given name
        int rlevel = find(name, level);
        return (String) props[rlevel].get(name);
    }

    // Returns set of properties that match the prefix, where the prefix
    // may contain a trailing *, though the * is ignored.
    // Note that a null prefix is not allowed, or an error is returned
    public final Map getList(String prefix, int level) throws Exception {
        if (tracer.isLevel2())
            tracer.entry(null, COMP, "getList", prefix);
        if (!loaded)
            logNthrow("getList",
                "CWVSY3005E", null);

        // Collect property pairs that match the given pattern.
        // The Map is in alphabetical order
        TreeMap rprops = new TreeMap();
        if (prefix == null)
            logNthrow("getList",
                "CWVSY3002E", null);
        if (prefix.endsWith("*"))
            prefix = prefix.substring(0, prefix.length() - 1);
        for (int i = 0; i <= level; i++) {
            Enumeration enumKeys = props[i].keys();
            while (enumKeys.hasMoreElements()) {
                String name = (String) enumKeys.nextElement();
                if (name.startsWith(prefix)) {
                    rprops.put(name, props[i].get(name));
                }
            }
        }
        if (tracer.isLevel2())
            tracer.exit(null, COMP, "getList", rprops);
        return rprops;
    }

    // Add a property.
    // Note that access to the property is based on the public/protected/private
    // level associated with it
    public final void put(String name, String value, int level) throws Exception {
        put(name, value, false, level);
    }

    // Save a property with the persistent option.
    // Note that access to the property is based on the public/protected/private
    // level associated with it
    public final void put(String name, String value, boolean persistent, int level)
            throws Exception {
        if (tracer.isLevel2())
            tracer.entry(null, COMP, "put-s", new Object[] { name, value,
                    new Boolean(persistent), new Integer(level) });
        if (!loaded)
            logNthrow("put-s",
                "CWVSY3005E", null);

        // Set property value
        int rlevel = find(name, level);
        synchronized (this) {
            props[rlevel].put(name, value);

            // Save the property pair if persistent option is specified
            if (persistent) {
                sprops[rlevel].put(name, value);
                store(rlevel);
            }
        }
        if (tracer.isLevel2())
            tracer.exit(null, COMP, "put-s");
    }

    // Add a set of properties.
    // Note that access severity: public/protected/private level of
    // associated with each property will be defined based on properties
    // already loaded into runtime access-protected structure.
    public final void put(Properties p, boolean persistent, int level) throws Exception {
        if (tracer.isLevel2()) {
            tracer.entry(null, COMP, "put-p", new Object[] { p,
                    new Boolean(persistent), new Integer(level) });
        }
        if (!loaded)
            logNthrow("put-p",
                "CWVSY3005E", null);

        // Set property values - place in properties at appropriate level (public/protected/private)
        // First create new property sets
        Properties tmpProps[] = { new Properties(), new Properties(), new Properties() };
        Enumeration enumKeys = p.keys();
        while (enumKeys.hasMoreElements()) {
            String name = (String) enumKeys.nextElement();
            // Get current access severity of this property
            // and place it in proper properties set (public/protected/private)
            String value = (String) p.get(name);
            int rlevel = find(name, level);
            tmpProps[rlevel].put(name, value);
        }
        // Now place these new properties in currently loaded properties sets 
        synchronized (this) {
            for (int i = 0; i <= level; i++) {
                props[i].putAll(tmpProps[i]);
                // Save the property pair if persistent option is specified
                if (persistent) {
                    sprops[i].putAll(tmpProps[i]);
                    store(i);
                }
            }
        }
        if (tracer.isLevel2())
            tracer.exit(null, COMP, "put-p");
    }

    // Backup config. Properties files
    public synchronized void backup(String fileName) throws Exception {

        if (tracer.isLevel2())
            tracer.entry(null, COMP, "backup", fileName);

        String fname = null;
        try {
            FileOutputStream outFile = new FileOutputStream(fileName);
            ZipOutputStream outZip = new ZipOutputStream(outFile);
            try {
                // First add all 3 levels of configuration properties
                for (int i = 0; i <= Config.PRIVATE; i++) {
                    addToZip(outZip, FNAMES[i]);
                }

                // Add code-page properties file from the config directory
                addToZip(outZip, CODEPAGE_PROPERTIES_FILENAME);
            } finally {
                outZip.close();
            }
        } catch (Exception e) {
            logNthrow("backup",
                "CWVSY3004E", new Object[] { fileName });
        }

        if (tracer.isLevel2())
            tracer.exit(null, COMP, "backup");

    }

    // Add one config file to the zip archive
    private void addToZip(ZipOutputStream outZip, String file) throws FileNotFoundException,
            IOException, Exception {
        ZipEntry inZipEntry = new ZipEntry(file);
        FileInputStream in = new FileInputStream(file);
        try {
            outZip.putNextEntry(inZipEntry);
            copy(in, outZip);
            outZip.closeEntry();
        } finally {
            in.close();
        }
    }

    // Restore config. Properties files
    public synchronized void restore(String fileName) throws Exception {

        if (tracer.isLevel2())
            tracer.entry(null, COMP, "restore", fileName);

        try {
            ZipFile backupZip = new ZipFile(fileName);
            try {
                Enumeration fileEntries = backupZip.entries();
                while (fileEntries.hasMoreElements()) {
                    ZipEntry zipEntry = (ZipEntry) fileEntries.nextElement();
                    if (!isInConfigDir(zipEntry.getName())) {
                        throw new IOException(zipEntry.getName());
                    }
                    InputStream in = backupZip.getInputStream(zipEntry);
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(zipEntry.getName());
                        copy(in, out);
                    } finally {
                        if (out != null)
                            out.close();
                        in.close();
                    }
                }
            } finally {
                backupZip.close();
            }
        } catch (Exception e) {
            logNthrow("restore",
                "CWVSY3004E", new Object[] { fileName });
        }

        if (tracer.isLevel2())
            tracer.exit(null, COMP, "restore");
    }

    // **************************************************************************
    // PRIVATE methods
    // **************************************************************************

    // Whether the given file name lies inside the config directory
    private static boolean isInConfigDir(String name) throws IOException {
        String base = new File(DIR).getCanonicalPath();
        String path = new File(name).getCanonicalPath();
        return path.startsWith(base + File.separator);
    }

    // Get property severity level (public/protected/private).
    // If property is not found up to the requested level, throw an exception.
    private final int find(String name, int rlevel) throws Exception {
        // Based on current level find the property with the given name
        try {
            for (int i = 0; i <= rlevel; i++) {
                if (props[i].containsKey(name)) {
                    return i;
                }
            }
        } catch (Exception e) {
            // do nothing here - the log/throw will be done after the try block
        }

        if (optionalParameters.contains(name)) {
            throw new Exception(name);
        }

        logNthrow("find",
            "CWVSY3001E", new Object[] { name });
        return -1;
    }

    // (re)Load properties files, trimming the values
    private final synchronized void load(int level) throws Exception {
        try {
            FileInputStream in = new FileInputStream(FNAMES[level]);
            try {
                props[level].clear();
                props[level].load(in);
                Enumeration enumKeys = props[level].keys();
                while (enumKeys.hasMoreElements()) {
                    String name = (String) enumKeys.nextElement();
                    String value = (String) props[level].get(name);
                    if (value != null)
                        props[level].put(name, value.trim());
                }
                sprops[level].clear();
                sprops[level].putAll(props[level]);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            logNthrow("load",
                "CWVSY3003E", new Object[] { FNAMES[level] });
        }
    }

    // (re)store properties files
    private final void store(int level) throws Exception {
        if (tracer.isLevel2())
            tracer.entry(null, COMP, "store", new Integer(level));
        try {
            FileOutputStream out = new FileOutputStream(FNAMES[level]);
            try {
                Properties sortprops = new SortedProperties();
                sortprops.putAll(sprops[level]);
                sortprops.store(out, "DO NOT EDIT THIS FILE");
            } finally {
                out.close();
            }
        } catch (Exception e) {
            logNthrow("store",
                "CWVSY3004E", new Object[] { FNAMES[level] });
        }

        if (tracer.isLevel2())
            tracer.exit(null, COMP, "store");
    }

    // Copy from an input stream to an output stream
    private final void copy(InputStream inputStream, OutputStream outputStream) throws Exception {

        // Read buffer
        int bytesRead = 0;
        byte buff[] = new byte[1024];

        try {
            while ((bytesRead = inputStream.read(buff)) != -1) {
                outputStream.write(buff, 0, bytesRead);
            }
        } catch (Exception e) {
            logNthrow("restore",
                "CWVSY3004E", new Object[] { e.toString() });
        }
    }

    // Unified logging/tracing with subsequent exception
    private final void logNthrow(String method, String messageLabelKey, Object[] objs) throws Exception {
        tracer.trace(null, 8L, COMP, method, messageLabelKey, objs);
        logger.msg(null, 4L, COMP, method, messageLabelKey, objs);
        throw new Exception(messageLabelKey);
    }

    // All runtime properties as a sorted string
    public final String toString() {
        Properties all = new SortedProperties();
        for (int i = 0; i <= PRIVATE; i++) {
            all.putAll(props[i]);
        }
        return "Runtime properties: " + all.toString();
    }
}
