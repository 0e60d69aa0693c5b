package com.ibm.voice.server.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The ProcessLauncher class extends the Process class.
 * The purpose of this class is two-fold.
 * <ul>
 * <li>Uniquely identify the process,</li>
 * <li>Register the process for reading the Error and Output streams</li>
 * </ul>
 */
public final class ProcessLauncher
extends Process
{
    /**
     * Wraps the Process started by RunTime.exec and forwards every call to it. It also registers
     * itself with one shared ProcessReader that drains its output.
     */
    public ProcessLauncher(String pid, String execString) throws IOException
    { 
        // The trailing space makes pid "42" appear as "42 : ..." in the reader's log lines. The
        // command is split on whitespace, so quoted arguments are not kept together.
        id = pid+" ";
        // The command string is split into command and arguments using a StringTokenizer
        // with default delimiters " \t\n\r\f".
        proxy = RunTime.exec(execString);
        // proxy must be set before this call, because the reader may start reading its streams at
        // once.
        registered = register(proxy);
    }
    
    private boolean register(Process process)
    {
        boolean rc = false;
        // Without an error stream nothing is registered, and deregister then does nothing.
        if (process != null && process.getErrorStream() != null)
        {
            // Double-checked so that only one reader is created and scheduled for all launchers.
            if (processReader == null)
            {
                synchronized(ProcessLauncher.class)
                {
                    if (processReader == null)
                    {
                        try
                        {
                            ProcessReader reader = new ProcessReader();
                            reader.start();
                            processReader = reader;
                        }
                        catch (WorkException e)
                        {
                            // A scheduling failure escapes the constructor as an unchecked
                            // exception.
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
            processReader.register(this);
            rc = true;
        }
        return rc;
    }

    /**
     * Use the stream if it is necessary to supply input to the process
     * @return
     */
    public OutputStream getOutputStream()
    {
        if (proxy != null)
        {
            return proxy.getOutputStream();
        }
        return null;
    }
    
    /**
     * Use the stream if it is necessary to read output from the process
     * @return
     */
    public InputStream getInputStream()
    {
        if (proxy != null)
        {
            return proxy.getInputStream();
        }    
        return null;
    }
    
    /**
     * Use the stream if it is necessary to get the Error stream 
     * @return
     */
    public InputStream getErrorStream()
    {
        if (proxy != null)
        {
            return proxy.getErrorStream();
        } 
        return null;
    }
    
    /**
     * Synchronously wait for completion of the process
     */
    public int waitFor() throws InterruptedException
    {
        if (proxy != null)
        {
            return proxy.waitFor();
        }    
        // Returns 0 when there is no process, the same as exitValue.
        return 0;
    }
    
    /**
     * Returns the exit value of the process, or 0 if there is no process.
     * @return
     */
    public int exitValue()
    {
        if (proxy != null)
        {
            return proxy.exitValue();
        }    
        return 0;
    }
    
    /**
     * Explicitly destroy the process 
     */
    public void destroy()
    {
        if (proxy != null)
        {
            // Deregistered after destroy. The reader drains what remains before it drops the
            // launcher.
            proxy.destroy();
            deregister();
        }
    }
    
    /**
     * Deregisters the process from the processReader.
     * The reader finishes retrieving any data and then drops the process.
     */
    public void deregister()
    {
        if (registered)
        {
            // Cleared first so that repeated calls deregister only once.
            registered = false;
            if (processReader != null)
            {
                processReader.deregister(this);
            }
        }
    }

    public String getID()
    {
        return id;
    }
      
    private boolean registered = false; 
    private String id = null; 
    private Process proxy = null; 

    private static volatile ProcessReader processReader = null;
}
