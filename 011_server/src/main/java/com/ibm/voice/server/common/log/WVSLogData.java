package com.ibm.voice.server.common.log;

/**
 * The logger and tracer that the log services write an engine component's messages to. Either one
 * is made only when asked for; getLogger or getTracer then gives null.
 */
public class WVSLogData
{
    private ILogger logger;
    private ITracer tracer;

    public WVSLogData(String group, String component, String shortname,
                      boolean withLogger, boolean withTracer)
    {
        if (withLogger)
            logger = LogFactory.createTextLogger(group, component, shortname);
        if (withTracer)
            tracer = LogFactory.createTracer(group, component);
    }

    public ILogger getLogger()
    {
        return logger;
    }

    public ITracer getTracer()
    {
        return tracer;
    }
}
