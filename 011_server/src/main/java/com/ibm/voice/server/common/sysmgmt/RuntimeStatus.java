package com.ibm.voice.server.common.sysmgmt;

/**
 * The status names a component reports; a component keeps its status as an index into STATUS.
 */
public interface RuntimeStatus
{
    public static final String[] STATUS = {
        "started",            // 0
        "stopped",            // 1
        "disabled",           // 2
        "indeterminate",      // 3
        "partiallystarted",   // 4
        "partiallystopped"    // 5
    };
}
