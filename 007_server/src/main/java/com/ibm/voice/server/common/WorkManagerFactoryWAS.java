/*
 * Adapts the work-manager factory to a thread component by forwarding each operation to a static
 * method of WVSThreadComponentImpl. The operations are scheduling work, reading pool data, and
 * getting or setting the pool sizes and thread priority. No state is kept here, so every instance
 * works on the same pool. Failures from the component are rethrown as WorkException, except in
 * _getData, and the message names this class and the operation. Entry and exit trace records are
 * written only when the inherited tracer is at level 2.
 */
package com.ibm.voice.server.common;

import com.ibm.voice.server.sysmgmt.WVSThreadComponentImpl;

import java.util.HashMap;

public class WorkManagerFactoryWAS extends WorkManagerFactory {
/**
 * Prefixes every trace record and every WorkException message built in this class.
 */
private static final String CNAME = "WorkManagerFactoryWAS";

/**
 * If the component throws, control leaves through the catch and the exit trace is skipped, so a
 * level-2 trace shows an entry with no matching exit.
 */
public void scheduleWork(Work work) throws WorkException {
    if (tracer.isLevel2()) tracer.entry(null, CNAME, "scheduleWork", work);

    try {
        WVSThreadComponentImpl.execute(work);
    }
    catch (Exception e) {
        // Only the cause's message text is carried over; a failure with message "full" reaches the
        // caller as "WorkManagerFactoryWAS.scheduleWork() exception=full".
        throw new WorkException(CNAME+".scheduleWork() exception="+e.getMessage());
    }

    if (tracer.isLevel2()) tracer.exit(null, CNAME, "scheduleWork");
}

/**
 * There is no try/catch here, so anything the component throws reaches the caller unwrapped; what
 * the map holds for a given type is decided by the component.
 */
protected HashMap _getData(int type) {
    if (tracer.isLevel2()) tracer.entry(null, CNAME, "_getData", new Integer(type));
    HashMap data = WVSThreadComponentImpl.getData(type);
    if (tracer.isLevel2()) tracer.exit(null, CNAME, "_getData", data);
    return data;
}

protected int _getMaximumPoolSize() throws WorkException {
    if (tracer.isLevel2()) tracer.entry(null, CNAME, "getMaximumPoolSize");
    
    // Zero is never returned as a fallback, because a failed read throws instead.
    int max = 0;
    try {
        max = WVSThreadComponentImpl.getMaximumPoolSize();
    }
    catch (Exception e) {
        // Trace and error names drop the leading underscore so they match the public operation
        // names.
        throw new WorkException(CNAME+".getMaximumPoolSize() exception="+e.getMessage());
    }
    if (tracer.isLevel2()) tracer.exit(null, CNAME, "getMaximumPoolSize", new Integer(max));
    return max;
}

protected void _setMaximumPoolSize(int max) throws WorkException {
    if (tracer.isLevel2()) tracer.entry(null, CNAME, "setMaximumPoolSize", new Integer(max));
    
    try {
        WVSThreadComponentImpl.setMaximumPoolSize(max);
    }
    catch (Exception e) {
        throw new WorkException(CNAME+".setMaximumPoolSize() exception="+e.getMessage());
    }
    if (tracer.isLevel2()) tracer.exit(null, CNAME, "setMaximumPoolSize");
}

protected int _getMinimumPoolSize() throws WorkException {
    if (tracer.isLevel2()) tracer.entry(null, CNAME, "getMinimumPoolSize");
    
    int min = 0;
    try {
        min = WVSThreadComponentImpl.getMinimumPoolSize();
    }
    catch (Exception e) {
        throw new WorkException(CNAME+".getMinimumPoolSize() exception="+e.getMessage());
    }
    if (tracer.isLevel2()) tracer.exit(null, CNAME, "getMinimumPoolSize", new Integer(min));
    return min;
}

protected void _setMinimumPoolSize(int min) throws WorkException {
    if (tracer.isLevel2()) tracer.entry(null, CNAME, "setMinimumPoolSize", new Integer(min));
    
    try {
        WVSThreadComponentImpl.setMinimumPoolSize(min);
    }
    catch (Exception e) {
        throw new WorkException(CNAME+".setMinimumPoolSize() exception="+e.getMessage());
    }
    if (tracer.isLevel2()) tracer.exit(null, CNAME, "setMinimumPoolSize");
}

protected int _getThreadPriority() throws Exception {
    if (tracer.isLevel2()) tracer.entry(null, CNAME, "getThreadPriority");
    
    int priority = 0;
    try {
        priority = WVSThreadComponentImpl.getThreadPriority();
    }
    catch (Exception e) {
        throw new WorkException(CNAME+".getThreadPriority() exception="+e.getMessage());        
    }
    if (tracer.isLevel2()) tracer.exit(null, CNAME, "getThreadPriority", new Integer(priority));
    return priority;
}

protected void _setThreadPriority(int priority) throws Exception {
    if (tracer.isLevel2()) tracer.entry(null, CNAME, "setThreadPriority", new Integer(priority));

    try {
        WVSThreadComponentImpl.setThreadPriority(priority);
    }
    catch (Exception e) {
        throw new WorkException(CNAME+".setThreadPriority() exception="+e.getMessage());
    }
    if (tracer.isLevel2()) tracer.exit(null, CNAME, "setThreadPriority");
}
}
