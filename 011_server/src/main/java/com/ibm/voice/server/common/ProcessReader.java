/*
 * Background worker that drains the stderr and stdout pipes of registered ProcessLauncher
 * children. Text from stderr is logged as message CWVCC0005E, and text from stdout is traced only
 * when trace level 1 is on. start schedules run on the WorkManager, and register and deregister
 * queue processes under the procList lock and wake the loop. On each pass the loop handles one
 * pending removal, or reads one registered process in round-robin order, and then sleeps 250 ms.
 * stop clears the running flag, so the loop ends after its current pass.
 */
package com.ibm.voice.server.common;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Thread class used to continually read the Error stream from all the child programs registered with 
 * Runtime.exec.
 */

final class ProcessReader
implements
	Work
{
	void start() throws WorkException
	{
		WorkManager executor = WorkManagerFactory.getInstance();
		executor.scheduleWork(this);
		trc.trace(null, 2048L, CN, "start", "thread scheduled");
		
	}
	
	void stop()
	{
		running = false;
		trc.trace(null, 2048L, CN, "stop", "stop requested");
		
	}
	
	void register(ProcessLauncher proc)
	{
		synchronized(procList)
		{
			procList.add(proc);
			
			if (trc.isLevel1())
			{
				trc.trace(null,  2048L, CN, "register", "procList.size=" + procList.size());
			}
		
			// Wakes run if it is waiting on an empty list, so the new process is read without
			// waiting out the 500 ms timeout.
			procList.notify();
		}
	}

	/**
	 * Also called from readStreams after a failed read, which can put a process on removeList
	 * while run is already removing it.
	 */
	void deregister(ProcessLauncher proc)
	{
		synchronized(procList)
		{
			removeList.add(proc);
			procList.notify();
		}
	}

	public void run()
	{
		int index = 0;
		ProcessLauncher proc = null;
		
		try
		{
			running = true;
			
			while (running)
			{
				synchronized(procList)
				{
					if (removeList.size() > 0)
					{
						proc = (ProcessLauncher)removeList.remove(0);
						// Read any remaining output before dropping the process.
						readStreams(proc);
						procList.remove(proc);
						// Drops the entry a failed read queues again, so it is not read once more.
						removeList.remove(proc);
					}
					else if (procList.size() == 0)
					{
						// Wait with a timeout so the loop keeps checking the running flag.
						procList.wait(500);
					}
					else
					{
						// After removals, index can be past the end of the list. For example, with
						// three processes, index reaches 3 after the third read and goes back to
						// 0.
						if (procList.size() <= index)
						{
							// Wrap around to the first registered process.
							index = 0;
						}

						proc = (ProcessLauncher) procList.get(index++);
						readStreams(proc);
					}
				}

				// Can't allow a completely tight loop in any case
				Thread.sleep(250);
			}
		}
		catch (InterruptedException e)
		{
			// An interrupt ends the loop, and finally clears running so the flag shows the reader
			// has stopped.
			trc.exception(null, CN, "run", e);
		}
		finally 
		{
			running = false;
		}
	}
	
	/**
	 * @param proc
	 */
	private void readStreams(ProcessLauncher proc)
	{
		if (proc != null)
		{
		    try
		    {
		        // Stderr is read before stdout. An IOException from either is traced and queues
		        // the process for removal, and a stderr failure also skips the stdout read.
		        readStream(proc, proc.getErrorStream(), true);
		        readStream(proc, proc.getInputStream(), false);
		    }
		    catch (IOException e)
		    {
		        trc.exception(null, CN, "readStreams", e);
		        deregister(proc);
		    }
		}
	}

    private void readStream(ProcessLauncher proc, InputStream is, boolean stderr) throws IOException
    {
        String MN = "readStream";
        int bytes = 0;
        
        if (is != null)
        {
			// Asking available() first limits the read to what is already buffered, so the loop
			// does not wait on a silent child. For example, with 1500 bytes pending, the 1024-byte
			// buffer grows to 1500 and one read takes them all.
			bytes = is.available();
			if (bytes > 0)
			{
                if (bytes > buffer.length)
				{
					// Grow the buffer to fit the available data.
                    buffer = new byte[bytes]; 
				}
                bytes = is.read(buffer);
                if (bytes > 0)
                {
        			if (stderr)
        			{
        			    strBuffer.setLength(0);
        			    strBuffer.append(proc.getID());
						strBuffer.append(": ").append(new String(buffer, 0, bytes));
        			    log.msg(null, 4L, CN, MN, "CWVCC0005E",
        					    strBuffer.toString());
        			}
        			else if (trc.isLevel1())
        			{
           			    strBuffer.setLength(0);
        			    strBuffer.append(proc.getID());
        			    strBuffer.append(": Output Stream: ");
        			    strBuffer.append(new String(buffer, 0, bytes));
        			    trc.trace(null, 2048L, CN, MN, strBuffer.toString());
        			}
                }
            }
        }    
    }

	private volatile boolean running = false;
	private ArrayList procList = new ArrayList();
	private ArrayList removeList = new ArrayList();
	/**
	 * The read buffer and string buffer are shared across processes. They are used only by run,
	 * while it holds the procList lock.
	 */
	private byte[] buffer = new byte[1024];
	private StringBuffer strBuffer = new StringBuffer(1024);
	
	private static final String CN = "ProcessReader";
	private static final String GROUP = "IBM WVS";
	private static final String COMPONENT = "Common";
	private static final String SHORTNAME = "Common";
	
	private static final ITracer trc = LogFactory.createTracer(GROUP, COMPONENT);
	private static final ILogger log = LogFactory.createLogger(GROUP, COMPONENT, SHORTNAME);
 }
