/*
 * Runs WVSPropertiesConverter in a separate JVM with a prior and a new properties file and checks
 * the merged result, which is written back into the new file. Keys found in both files take the
 * prior value, except wvs-root, which keeps the new one. Keys found only in the new file stay, and
 * keys found only in the prior file are dropped. The per-language ASR pools of 2 and 3 become the
 * single pool-size key with 5, replacing the new file's 1. A single argument makes it exit with 1.
 */
package com.ibm.voice.server.sysmgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.voice.server.JavaRun;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WVSPropertiesConverterTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds Properties from alternating key and value arguments and stores them under the given
     * name in this test's temporary folder. An odd number of arguments fails on kv[i + 1].
     */
    private File write(String name, String... kv) throws Exception
    {
        Properties p = new Properties();
        for (int i = 0; i < kv.length; i += 2)
            p.setProperty(kv[i], kv[i + 1]);
        File f = new File(tmp.getRoot(), name);
        FileOutputStream out = new FileOutputStream(f);
        p.store(out, null);
        out.close();
        return f;
    }

    /**
     * Prefix shared by the per-language ASR keys and the merged pool-size key.
     */
    private static String A = "com.ibm.voice.server.recognizer.asr.";

    @Test
    public void carriesPriorValuesOntoNewKeys() throws Exception
    {
        File prior = write("old.properties",
            "com.ibm.voice.server.synth.pool-size", "7",
            "com.ibm.voice.server.common.wvs-root", "/old/root",
            "only.in.prior", "x",
            A + "en-US.pool", "2", A + "fr-FR.pool", "3");
        File next = write("new.properties",
            "com.ibm.voice.server.synth.pool-size", "1",
            "com.ibm.voice.server.common.wvs-root", "/new/root",
            A + "pool-size", "1", "new.key", "n");

        // The prior file comes first and the new file second, and the new file is the one
        // rewritten. Exit code 0 is required, with the converter's output as the failure message.
        JavaRun r = JavaRun.run(null, null, null, WVSPropertiesConverter.class.getName(),
                                prior.getPath(), next.getPath());
        assertEquals(r.out, 0, r.exit);

        Properties merged = new Properties();
        FileInputStream in = new FileInputStream(next);
        merged.load(in);
        in.close();
        assertEquals("7", merged.getProperty("com.ibm.voice.server.synth.pool-size"));
        assertEquals("/new/root", merged.getProperty("com.ibm.voice.server.common.wvs-root"));
        assertEquals("n", merged.getProperty("new.key"));
        assertEquals(null, merged.getProperty("only.in.prior"));
        // the ASR pool size is the sum of the prior per-language pools
        assertEquals("5", merged.getProperty(A + "pool-size"));
    }

    @Test
    public void wrongArgumentCountExitsWithOne() throws Exception
    {
        JavaRun r = JavaRun.run(null, null, null, WVSPropertiesConverter.class.getName(), "one");
        assertEquals(1, r.exit);
        assertTrue(r.out.contains("Wrong number of arguments"));
    }
}
