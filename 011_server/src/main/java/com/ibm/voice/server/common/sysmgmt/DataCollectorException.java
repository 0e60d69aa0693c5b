package com.ibm.voice.server.common.sysmgmt;

/**
 * A DataCollector could not gather its data.
 */
public class DataCollectorException extends Exception
{
    public DataCollectorException(String msg)
    {
        super(msg);
    }

    public DataCollectorException(Throwable cause)
    {
        super(cause);
    }
}
