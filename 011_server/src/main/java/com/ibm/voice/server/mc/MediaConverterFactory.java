/*
 * Creates media converter objects once a one-time initialization has picked and started a factory.
 * A call to init chooses a plain factory in j2se runtime mode or loads a J2EE subclass by name
 * otherwise, then starts the shared media converter base. getInstance and getDataCollector throw
 * until init has succeeded, and destroy reverses init so it can run again.
 */
package com.ibm.voice.server.mc;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.common.sysmgmt.DataCollector;
import com.ibm.voice.server.mc.impl.MediaConverterBase;
import com.ibm.voice.server.mc.impl.MediaConverterDataCollector;

/**
 * Represents a factory object which creates media converter objects.
 */
public class MediaConverterFactory {
    public static final String COPYRIGHT =
        "Licensed Materials - Property of Example Corp\n\n" +
        "\"Restricted Materials of Example Corp\"\n\n" +
        "%PRODUCT%ID\n\n" +
        "(C) Copyright Example Corp. 2003, 2004  All rights reserved.\n" +
        "US Government Users Restricted Rights - Use, duplication or\n" +
        "disclosure restricted by GSA ADP Schedule Contract with\n" +
        "Example Corp.";

    private static final String CNAME = "MediaConverterFactory";
    private static final ITracer tracer = LogFactory.createTracer("IBM WVS", "IBM WVS MediaConv");
    private static final ILogger logger = LogFactory.createLogger("IBM WVS", "IBM WVS MediaConv", "MediaConv");

    /**
     * Holds the factory chosen by initialize; getInstance and destroy call through it.
     */
    static MediaConverterFactory factory = null;
    private static boolean initialized = false;
    private static DataCollector collector;
    static {
        // The collector is built when the class loads, independent of init, but getDataCollector
        // hands it out only after init has succeeded.
        collector = new MediaConverterDataCollector();
    }
    
    /**
     * Create an instance.  This is the default implementation.
     */
    protected MediaConverter createInstance() throws MediaConverterException {
            
        //default implementation
        MediaConverter mc = null;
        // On failure the error is logged and null is returned, so callers of getInstance may get
        // null rather than an exception.
        try{
            mc = new MediaConverterBase();
        }
        catch(Exception e){
            logger.textMessage(null, 4L, CNAME, "createInstance", "Failed to instantiate MediaConverterImpl");
            logger.exception(null, 4L, CNAME, "createInstance", e);
        }
        
        return mc;
    }
    
    public static void destroy(){
        synchronized(MediaConverterFactory.class){
            // Does nothing unless initialized; clearing the flag lets a later init start the base
            // again.
            if(initialized){
                factory._destroy();
                initialized = false;
            }
        }
    }
    
    public static final DataCollector getDataCollector() throws MediaConverterException{
        
        synchronized(MediaConverterFactory.class){
            if(!initialized){
                throw new MediaConverterException("MediaConverter has not been initialized.");
            }
        }
        
        return collector;
    }

    public static MediaConverter getInstance() throws MediaConverterException {
    
        synchronized(MediaConverterFactory.class){
            if(!initialized){
                throw new MediaConverterException("MediaConverter has not been initialized.");
            }
        }
        
        // Called outside the lock; with the default factory each call builds a new
        // MediaConverterBase.
        return factory.createInstance();
    }

    public static void init(){
        // The first check skips locking once initialized; the second, under the lock, ensures only
        // one thread runs initialize.
        if(!initialized){
            synchronized(MediaConverterFactory.class){
                if(!initialized){
                    initialized = initialize();
                }
            }
        }
    }
        
    private static boolean initialize(){
        // Any value other than j2se, ignoring case, including the default, selects the J2EE
        // factory.
        String mode = System.getProperty("wvs.runtime.mode", "j2ee");
        String  J2EE_FACTORY =
            MediaConverterFactory.class.getName() + "J2EE";

        if(tracer.isLevel2()){
            tracer.entry(null, CNAME, "initialize", "mode="+mode);
        }

        try{
            //use the default factory only in j2se mode, otherwise load the J2EE factory
            if(mode.equalsIgnoreCase("j2se")){
                factory = new MediaConverterFactory();
            }
            else{
                // The class name is this class's name with J2EE appended; it must be a
                // MediaConverterFactory subclass with an accessible no-argument constructor, or
                // the exception is caught below.
                factory = (MediaConverterFactory)Class.forName(J2EE_FACTORY).newInstance();
            }
            factory._init();
            if(tracer.isLevel2()){
                tracer.exit(null, CNAME, "initialize", factory);
            }
        }
        catch(Exception e){
            logger.textMessage(null, 4L, CNAME, "initialize", "Failed to create MediaConverter factory: " + J2EE_FACTORY);
            logger.exception(null, 4L, CNAME, "initialize", e);

            // Returning false leaves initialized false, so a later init call tries again.
            return false;
        }
        
        return true;
    }
    
    /**
     * Subclasses may override _init and _destroy; the defaults start and stop the static
     * MediaConverterBase lifecycle.
     */
    protected void _init(){
        MediaConverterBase.init();
    }
    
    protected void _destroy(){
        MediaConverterBase.destroy();
    }
}
