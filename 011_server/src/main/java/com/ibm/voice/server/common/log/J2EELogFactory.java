package com.ibm.voice.server.common.log;

//This factory creates J2EELoggers for both traces and messages.
class J2EELogFactory extends LogFactory
{
    /**
     * Each call returns a new instance; this field only holds the most recent one. A null return
     * means construction threw LogException.
     */
    private J2EELogger logger;
    
    public J2EELogFactory() 
    {
    }
    
    protected ITracer getTracer(String group,
                                String component)
    {
        try {
            String shortname = "";
            int i = component.indexOf(group);
            // The short name is the last space-separated word of component, e.g. "IBM WVS ASRENG"
            // gives "ASRENG"; a component without spaces is used whole.
            i = component.trim().lastIndexOf(" ");
            if(i>=0){
                shortname = component.substring(i).trim();
            }
            else{
                shortname = component;
            }     
            // Tracers are built with Interfaces false, so no message bundle is loaded.
            logger = new J2EELogger(group,
                                    component,
                                    shortname, false);
            return logger;
        }
        catch (LogException loge) {
            //todo: add trace of this occurance to some previously defined location
            return null;
        }
    }
    
    protected ILogger getLogger(String group,
                                String component,
                                String shortname)
    {
        try {
            // Only this method loads the message bundle named by shortname; text loggers and
            // tracers log raw text.
            logger = new J2EELogger(group,
                                    component,
                                    shortname, true);
            return logger;
        }
        catch (LogException loge) {
            //todo: add trace of this occurance to some previously defined location
            return null;
        }
    }
    
    
    protected ILogger getTextLogger(String group,
                                    String component,
                                    String shortname)
    {
        try {
            logger = new J2EELogger(group,
                                    component,
                                    shortname, false);
            return logger;
        }
        catch (LogException loge) {
            //todo:add trace of this occurance to some previously defined location
            return null;
        }
    }
}
