package com.ibm.voice.server.common;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * The <code>RunTime</code> class will use JNI to invoke and spawn native process
 * from a JAVA application. If the native library fails to load properly, it will
 * default to the Standard JRE Runtime.exec function. 
 */
public final class RunTime
extends Execution
{   
    /**
     * Chosen once at class load: the native launcher if the RunTime library loads, otherwise the
     * JRE one.
     */
    private static Execution execution;
    
    static
    {
        try
        {
            System.loadLibrary("RunTime"); 
            init_runtime();
            execution = new RunTime();
        }
        catch (UnsatisfiedLinkError ule)
        {
            // Only UnsatisfiedLinkError falls back. Any other error from init_runtime fails class
            // initialisation.
            System.err.println("Unable to load the RunTime library:" + ule.getMessage());
            System.err.println("Using Standard JRE library for Supporting RunTime function");
            
            execution = new JRERunTime();
        }
    }

    
    protected RunTime()
    {
    }

    /**
     * This method facilitates the exec'ing of the underlying native process. Provides 
     * similar usability found in with the standard RunTime class.
     * @param command
     * @return {@link Process} 
     */
    public static final Process exec(String command) throws IOException
    {
       return execution._exec(command);
    }
    
    final Process _exec(String command) throws IOException
    {
        // "prog a b" gives _args ["prog", "a", "b", "\0"]. The array size is the remaining tokens
        // plus 2, one for the command and one for the trailing single-NUL string. A blank command
        // makes nextToken throw NoSuchElementException.
        StringTokenizer st = new StringTokenizer(command);
        String _command = st.nextToken();
        String _args[] = new String[st.countTokens()+2];
       
        Process process = null;
        int i=1;
        while(st.hasMoreTokens())
        {
           _args[i++] = st.nextToken();
        }
        _args[0] = _command;
        _args[_args.length-1] =  new String("\0");
        process = new RunTimeProcess(_exec(_command, _args));
        
        // A negative pid from the native call is reported as an IOException.
        if (((RunTimeProcess)process).pid < 0)
        {
           throw new IOException("Unable to start child process:"+ 
                    ((RunTimeProcess)process).pid+" with:"+command);
        }  
        
        return process;
    }    
   
    /**
     * Spawns the native child process.
     * @param command
     * @param arguments
     * @return the pid of the child process
     * @throws IOException
     */
    final native int _exec(String command, String[] arguments) throws IOException;
    
    /**
     * Destroys the native child process.
     * @param pid
     */
    final native static void _destroy(int pid);
    
    
    protected void finalize() throws Throwable
    {
       uninit_runtime();
    }
    
    private final native static void init_runtime();
    
    private final native static void uninit_runtime();   
    
    private final static class JRERunTime extends Execution
    {

        /**
         * Executes the command with the standard JRE Runtime.
         * @param command
         * @return
         * @throws IOException
         */
        Process _exec(String command) throws IOException
        {
            // Runtime.exec(String) also splits on whitespace, so both paths tokenize the same way.
            return java.lang.Runtime.getRuntime().exec(command);
        }
        
    }  
}
