/*
 * Wraps a numeric process id as a java.lang.Process. Its streams are null, exitValue reports 0 and
 * waitFor always throws, so destroy, which hands the id to RunTime._destroy, is its only working
 * action.
 */
package com.ibm.voice.server.common;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A class used to provide a P.I.D. 
 * 
 */
final class RunTimeProcess extends Process {


    int pid;
    
    RunTimeProcess(int pid)
    {
        super();
        this.pid = pid;
    }
    public OutputStream getOutputStream()
    {    
        return null;
    }
    
    public InputStream getInputStream()
    {    
        return null;
    }
    
    public InputStream getErrorStream()
    {    
        return null;
    }
    
    public int waitFor()
        throws InterruptedException
    {    
        // Callers must catch this instead of blocking, because waiting is never supported here.
        throw new InterruptedException("Not supported!");
    }
    
    public int exitValue()
    {    
        return 0;
    }
    /**
     * Destroy this process.  
     */
    public void destroy()
    {    
        RunTime._destroy(pid);
    }
    
    public String toString()
    {
	    return new String("[RunTimeProcess (pid=" + this.pid + ") ]");
    }
    
}
