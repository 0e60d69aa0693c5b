package com.ibm.voice.server.common;

/**
 * Example class for invoking native kernel scheduling methods.
 */

public class NativeScheduler 
{
	public static final int NORMAL_PRIORITY  = 0;

	public static final int MAX_PRIORITY     = 1;

	/**
	 * The native methods
	 * @param pid int
	 * @param prio int
	 */
	native void sched_setscheduler(int pid, int prio);
	native int  sched_getscheduler(int pid);
	native int  getpid();
	
	static
	{
		// If the library is missing, this throws UnsatisfiedLinkError and the class cannot be
		// initialised, so every static method fails.
		System.loadLibrary("scheduler");
	}
	
	static final NativeScheduler instance = new NativeScheduler(); 
	
	/**
	 * Set the max priority for a PID.
	 * @param pid
	 */
	public static void setMaxPriority(int pid)
	{
		instance.sched_setscheduler(pid, MAX_PRIORITY);
	}
	
	/**
	 * Set the normal priority for a PID.
	 * @param pid
	 */
	public static void setNormalPriority(int pid)
	{
		instance.sched_setscheduler(pid, NORMAL_PRIORITY);
	}
	
	/**
	 * Get the priority of a PID.
	 * The priority should be one of the constants defined.
	 * @param pid
	 * @return
	 */
	public static int getPriority(int pid)
	{
		// The native result is returned unchecked and is not mapped to the constants.
		return instance.sched_getscheduler(pid);
	}
	
	/**
	 * Get the pid of this JVM.
	 * @return
	 */
	public static int getPid()
	{
		return instance.getpid();
	}
}
