package com.ibm.voice.server;

import static org.junit.Assert.fail;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * A test class's server (ServerProcess), in a temporary folder of its own: started before the
 * class's tests, which fail if its init does not finish, and stopped after them.
 */
public class ServerRule extends ExternalResource
{
    public final TemporaryFolder tmp = new TemporaryFolder();
    public ServerProcess process;
    private final String mode;
    private final String[] sysProps;

    public ServerRule(String mode, String... sysProps)
    {
        this.mode = mode;
        this.sysProps = sysProps;
    }

    protected void before() throws Throwable
    {
        tmp.create();
        process = new ServerProcess(tmp.newFolder("run"), mode, 9080, sysProps);
        if (!process.waitFor("CWVSY2003I", 30000)) {
            String out = process.output();
            after();
            fail(out);
        }
    }

    protected void after()
    {
        try {
            process.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        tmp.delete();
    }
}
