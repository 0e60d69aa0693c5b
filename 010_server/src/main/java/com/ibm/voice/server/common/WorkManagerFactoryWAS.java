package com.ibm.voice.server.common;

import com.ibm.voice.server.sysmgmt.WVSThreadComponentImpl;

import java.util.HashMap;

/**
 * WVS Work Manager Factory Class for WAS, which
 * hands Work to the WVS thread component
 * transparently to WVS classes.
 */
public class WorkManagerFactoryWAS
    extends WorkManagerFactory
{
	/**
	 * Class name recorded in every entry, exit and exception trace line of this factory.
	 */
	private static final String CNAME = "WorkManagerFactoryWAS";

	/********************************************************************/
	/* Public Methods
	/********************************************************************/
	/**
	 * Issue Work request to a thread in the pool.
	 * @param	work	Work object, encapsulating Work to perform
	 * @exception	WorkException	Work Manager failure 
	 */
    public void scheduleWork(Work work) throws WorkException {
    	// Level checks keep the entry and exit arguments from being built when tracing is off. The
    	// exit trace is written only on success, because a failure leaves through the catch.
    	if (tracer.isLevel2())
        tracer.entry(null, CNAME, "scheduleWork", work);
    	try {	
    		// Work runs on the WVS thread component rather than a pool owned here. Any exception
    		// becomes a WorkException that keeps only the message text, not the original
    		// exception.
    		WVSThreadComponentImpl.execute(work);
    	}
    	catch(Exception e) {
    		throw new WorkException("WorkManagerFactoryWAS.scheduleWork() exception="+e.getMessage());
    	}
    	if (tracer.isLevel2())
        tracer.exit(null, CNAME, "scheduleWork");
        
    }

	/********************************************************************/
	/* Protected Methods
	/********************************************************************/
	/**
	 * Return the thread pool data collected for the given filter.
	 * @param	filter	Level of detail of the data.
	 * @return	Thread pool data.
	 */
	protected HashMap _getData(int filter) {
    // Unlike the other accessors, this has no catch, so exceptions from the thread component reach
    // the caller unchanged.
    if (tracer.isLevel2())
        tracer.entry(null, CNAME, "_getData", new Integer(filter));
        HashMap info = WVSThreadComponentImpl.getData(filter);
        if (tracer.isLevel2())
            tracer.exit(null, CNAME, "_getData", info);
        return info;
    }

	/**
	 * Return the configured Maximum number of threads in the pool.
	 * @return	Current Maximum number of threads in the pool.
	 * @exception	WorkException	Work Manager failure
	 */
    protected int _getMaximumPoolSize() throws WorkException {
    	if (tracer.isLevel2())
        tracer.entry(null, CNAME, "getMaximumPoolSize");
    	// The 0 is never returned on failure, because the catch always throws.
    	int num = 0;
    	try {
    		num = WVSThreadComponentImpl.getMaximumPoolSize();
    	}
    	catch(Exception e) {
    		throw new WorkException("WorkManagerFactoryWAS.getMaximumPoolSize() exception="+e.getMessage());
    	}
    	if (tracer.isLevel2())
        tracer.exit(null, CNAME, "getMaximumPoolSize", new Integer(num));
        return num;
    }

	/**
	 * Dynamically set the Maximum number of threads in the pool
	 * @param	num		New Maximum number of threads.
	 * @exception	WorkException	Work Manager failure
	 */
    protected void _setMaximumPoolSize(int num) throws WorkException {
    	if (tracer.isLevel2())
        tracer.entry(null, CNAME, "setMaximumPoolSize", new Integer(num));
    	try {	
    		// The value is passed straight to the thread component. Any range rule, such as the
    		// minimum staying at or below the maximum, is applied there and not here.
    		WVSThreadComponentImpl.setMaximumPoolSize(num);
    	}
    	catch(Exception e) {
    		throw new WorkException("WorkManagerFactoryWAS.setMaximumPoolSize() exception="+e.getMessage());
    	}
    	if (tracer.isLevel2())
        tracer.exit(null, CNAME, "setMaximumPoolSize");
        
    }

	/**
	 * Return the configured Minimum number of threads in the pool.
	 * @return	Current Minimum number of threads in the pool.
	 * @exception	WorkException	Work Manager failure
	 */
    protected int _getMinimumPoolSize() throws WorkException {
    	if (tracer.isLevel2())
        tracer.entry(null, CNAME, "getMinimumPoolSize");
    	int num = 0;
    	try {	
    		num = WVSThreadComponentImpl.getMinimumPoolSize();
    	}
    	catch(Exception e) {
    		throw new WorkException("WorkManagerFactoryWAS.getMinimumPoolSize() exception="+e.getMessage());
    	}
    	if (tracer.isLevel2())
        tracer.exit(null, CNAME, "getMinimumPoolSize", new Integer(num));
        return num;
    }

	/**
	 * Dynamically set the Minimum number of threads in the pool
	 * @param	num		New Minimum number of threads.
	 * @exception	WorkException	Work Manager failure
	 */
    protected void _setMinimumPoolSize(int num) throws WorkException {
    	if (tracer.isLevel2())
        tracer.entry(null, CNAME, "setMinimumPoolSize", new Integer(num));
    	try {	
    		// As with the maximum, the value reaches the thread component unchanged.
    		WVSThreadComponentImpl.setMinimumPoolSize(num);
    	}
    	catch(Exception e) {
    		throw new WorkException("WorkManagerFactoryWAS.setMinimumPoolSize() exception="+e.getMessage());
    	}
    	if (tracer.isLevel2())
        tracer.exit(null, CNAME, "setMinimumPoolSize");
        
    }

	/**
	 * Return the configured priority of the threads in the pool.
	 * @return	The priority of threads in the pool.
	 * @exception	WorkException	Work Manager failure
	 */
    protected int _getThreadPriority() throws Exception {
    	if (tracer.isLevel2())
        tracer.entry(null, CNAME, "getThreadPriority");
    	int priority = 0;
    	try {	
    		priority = WVSThreadComponentImpl.getThreadPriority();
    	}
    	catch(Exception e) {
    		throw new WorkException("WorkManagerFactoryWAS.getThreadPriority() exception="+e.getMessage());
    	}
    	if (tracer.isLevel2())
        tracer.exit(null, CNAME, "getThreadPriority", new Integer(priority));
        return priority;
    }

	/**
	 * Dynamically set the priority of threads in the pool
	 * @param	priority	New priority of threads.
	 * @exception	WorkException	Work Manager failure
	 */
    protected void _setThreadPriority(int priority) throws Exception {
    	if (tracer.isLevel2())
        tracer.entry(null, CNAME, "setThreadPriority", new Integer(priority));
    	try {	
    		// The value goes to the thread component as given, and any limit on priority is
    		// applied there.
    		WVSThreadComponentImpl.setThreadPriority(priority);
    	}
    	catch(Exception e) {
    		throw new WorkException("WorkManagerFactoryWAS.setThreadPriority() exception="+e.getMessage());
    	}
    	if (tracer.isLevel2())
        tracer.exit(null, CNAME, "setThreadPriority");
        
    }

}
