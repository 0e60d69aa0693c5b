/*
 * Adapts the WorkManagerFactory operations to the application server by forwarding each call to
 * static methods of WVSThreadComponentImpl, which holds the actual thread pool. Scheduling work
 * and reading or changing the pool's minimum size, maximum size and thread priority all follow one
 * pattern: trace entry when level-2 tracing is on, delegate, then trace exit. An exception from
 * the delegate is rethrown as a WorkException whose message names the method and carries the
 * original message, so callers see one exception type. _getData differs: it catches nothing, so
 * its failures pass through unchanged.
 */
package com.ibm.voice.server.common;

import com.ibm.voice.server.sysmgmt.WVSThreadComponentImpl;

import java.util.HashMap;

/**
 * WorkManager wrapper for WAS
 */
public class WorkManagerFactoryWAS extends WorkManagerFactory {
	/**
	 * Passed to every trace call and prefixed to each WorkException message.
	 */
	private static final String CNAME = "WorkManagerFactoryWAS";
    
	public void scheduleWork(Work work) throws WorkException {
	    if (tracer.isLevel2()) {tracer.entry(null,CNAME,"scheduleWork", work);}
	    try {
	    	// A failure here leaves the method before the exit trace, so an entry trace can appear
	    	// without a matching exit.
	    	WVSThreadComponentImpl.execute(work);
	    } catch(Exception e) {
	        // Only the message text of e goes into the new exception, giving for example
	        // "WorkManagerFactoryWAS.scheduleWork() exception=<message>".
	        throw new WorkException(CNAME + ".scheduleWork() exception=" + e.getMessage());
	    }
	    if (tracer.isLevel2()) {tracer.exit(null,CNAME, "scheduleWork");}
	}
    
    protected HashMap _getData(int maxNumberToVerify) {
        if (tracer.isLevel2()) {tracer.entry(null,CNAME, "_getData", new Integer(maxNumberToVerify));}
        // No try block surrounds this call, so a runtime exception from getData reaches the caller
        // unwrapped; maxNumberToVerify is passed through without any check.
        HashMap data = WVSThreadComponentImpl.getData(maxNumberToVerify);
        if (tracer.isLevel2()) {tracer.exit(null,CNAME, "_getData", data);}
        return data;
    }

    protected int _getMaximumPoolSize() throws WorkException {
        if (tracer.isLevel2()) {tracer.entry(null,CNAME,"getMaximumPoolSize");}
        // The zero only satisfies Java's definite-assignment rule, since the real value is set
        // inside the try; it is never returned because the catch always throws.
        int maximumPoolSize = 0;
        try {
            maximumPoolSize= WVSThreadComponentImpl.getMaximumPoolSize();
        } catch(Exception e) {
            throw new WorkException(CNAME + ".getMaximumPoolSize() exception=" + e.getMessage());
        }
        if (tracer.isLevel2()) {tracer.exit(null,CNAME, "getMaximumPoolSize", new Integer(maximumPoolSize));}
        return maximumPoolSize;
    }

    protected void _setMaximumPoolSize(int maximumPoolSize) throws WorkException {
        if (tracer.isLevel2()) {tracer.entry(null,CNAME,"setMaximumPoolSize", new Integer(maximumPoolSize));}
        try {
            // No range check is made here; whatever the thread component rejects comes back as a
            // WorkException.
            WVSThreadComponentImpl.setMaximumPoolSize(maximumPoolSize);
        } catch(Exception e) {
            throw new WorkException(CNAME + ".setMaximumPoolSize() exception=" + e.getMessage());
        }
        if (tracer.isLevel2()) {tracer.exit(null,CNAME, "setMaximumPoolSize");}
    }

    protected int _getMinimumPoolSize() throws WorkException {
        if (tracer.isLevel2()) {tracer.entry(null,CNAME,"getMinimumPoolSize");}
        int minimumPoolSize = 0;
        try {
            minimumPoolSize= WVSThreadComponentImpl.getMinimumPoolSize();
        } catch(Exception e) {
            throw new WorkException(CNAME + ".getMinimumPoolSize() exception=" + e.getMessage());
        }
        if (tracer.isLevel2()) {tracer.exit(null,CNAME, "getMinimumPoolSize", new Integer(minimumPoolSize));}
        return minimumPoolSize;
    }

    protected void _setMinimumPoolSize(int minimumPoolSize) throws WorkException {
        if (tracer.isLevel2()) {tracer.entry(null,CNAME,"setMinimumPoolSize", new Integer(minimumPoolSize));}
        try {
            WVSThreadComponentImpl.setMinimumPoolSize(minimumPoolSize);
        } catch(Exception e) {
            throw new WorkException(CNAME + ".setMinimumPoolSize() exception=" + e.getMessage());
        }
        if (tracer.isLevel2()) {tracer.exit(null,CNAME, "setMinimumPoolSize");}
    }
    
    /**
     * Declared to throw Exception, but a delegate failure is still converted to WorkException, as
     * in the pool-size methods.
     */
    protected int _getThreadPriority() throws Exception {
        if (tracer.isLevel2()) {tracer.entry(null,CNAME,"getThreadPriority");}
        int threadPriority = 0;
        try {
            threadPriority= WVSThreadComponentImpl.getThreadPriority();
        } catch(Exception e) {
            throw new WorkException(CNAME + ".getThreadPriority() exception=" + e.getMessage());
        }
        if (tracer.isLevel2()) {tracer.exit(null,CNAME, "getThreadPriority", new Integer(threadPriority));}
        return threadPriority;
    }

    protected void _setThreadPriority(int threadPriority) throws Exception {
        if (tracer.isLevel2()) {tracer.entry(null,CNAME,"setThreadPriority", new Integer(threadPriority));}
        try {
            WVSThreadComponentImpl.setThreadPriority(threadPriority);
        } catch(Exception e) {
            throw new WorkException(CNAME + ".setThreadPriority() exception=" + e.getMessage());
        }
        if (tracer.isLevel2()) {tracer.exit(null,CNAME, "setThreadPriority");}
    }    
}
