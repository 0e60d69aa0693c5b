/*
 * Controls the synthesizer lifecycle. init picks a factory, this class when wvs.runtime.mode is
 * j2se and otherwise a reflectively loaded J2EE subclass, then runs its _init; destroy runs
 * _destroy and clears the flag. getInstance and getDataCollector refuse to work until init has
 * succeeded. The initialized flag and the factory reference are static state guarded by the class
 * lock. A static block also builds a factory at class load, which init replaces.
 */
package com.ibm.voice.server.synth;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.common.sysmgmt.DataCollector;
import com.ibm.voice.server.synth.impl.SynthesizerBase;

public class SynthesizerFactory 
{
  public static void init() throws Exception {
    final String MN = "init";
    Object id = null;

    // A missing property counts as j2ee, and the comparison ignores case, so "J2SE" also selects
    // this class.
    String mode = System.getProperty("wvs.runtime.mode","j2ee");
    final String J2EE_FACTORY = "com.ibm.voice.server.synth.SynthesizerFactoryJ2EE";
    synchronized(SynthesizerFactory.class) {
      if(!initialized) {
        if ((mode != null) && mode.equalsIgnoreCase("j2se")) {
          factory = new SynthesizerFactory();
        } else {
          // On failure, the error is logged and rethrown.
          try {
            factory = (SynthesizerFactory)Class.forName(J2EE_FACTORY).newInstance();
          } catch (Exception e) {
              logger.exception(id, 4L, CN, MN, e);
              logger.textMessage(id, 4L, CN, MN, "Failed to create synthesizer factory: "+J2EE_FACTORY);
              throw e;
          } 
        }
        // If _init throws, initialized stays false, so a later init call retries from the start.
        factory._init();
        initialized = true;
     }
    }
  }


  public static void destroy() throws Exception {
    synchronized(SynthesizerFactory.class) {
      if(initialized && factory != null) {

        try {
          factory._destroy();
        }
        finally {
          // Cleared even when _destroy throws, so a following init runs again; the factory
          // reference is kept.
          initialized = false;
        }
      }
    }
  }


  protected void _init() throws Exception{
    SynthesizerBase.init();
  }

  protected void _destroy() throws Exception{
    SynthesizerBase.destroy();
  }

  //---------------------------------------------

 public static Synthesizer getInstance()
          throws SynthesizerException
 {
     // Only the flag check holds the lock; createInstance runs outside it.
     synchronized(SynthesizerFactory.class) {
  	if (!initialized)
  	    throw new SynthesizerException("Synthesizer has not been initialized.");
     }
     // Throws SynthesizerException when SynthesizerImpl cannot be instantiated.
     return factory.createInstance();
  }

  //---------------------------------------------
  
  public final static DataCollector getDataCollector() throws SynthesizerException {
    synchronized(SynthesizerFactory.class) {
      if (!initialized)
    	  throw new SynthesizerException("Synthesizer has not been initialized.");
    }
    // May be null, because a failure to load the collector class is swallowed in the static block
    // below.
    return collector;
  }

  //---------------------------------------------
  
 protected Synthesizer createInstance()
          throws SynthesizerException
 {
   final String MN = "createInstance";
   Object id = null;

   final String SYNTH_IMPL = "com.ibm.voice.server.synth.impl.SynthesizerImpl";
   Synthesizer synth = null;
         
   try {
     // The base implementation builds a new SynthesizerImpl on every call; subclasses can override
     // this protected method.
     synth = (Synthesizer)Class.forName(SYNTH_IMPL).newInstance();      
   } catch (Exception e) {
       logger.exception(id, 4L, CN, MN, e);
       String emsg = "Failed to instantiate synthesizer: "+SYNTH_IMPL;

       logger.textMessage(id, 4L, CN, MN, "Failed to instantiate synthesizer: "+SYNTH_IMPL);
       throw new SynthesizerException(emsg);
   }
   return synth;
 }


  //---------------------------------------------

  private final static String CN = "SynthesizerFactory";	 
  /**
   * Declared before the static block, so the logger already exists when that block logs a failure.
   */
  private final static ILogger logger = LogFactory.createLogger("IBM WVS", "IBM WVS Synth", "Synth");
  private static boolean initialized = false;
  private static SynthesizerFactory factory;
  
  static {
    final String MN = "static";
    Object id = null;

    String mode = System.getProperty("wvs.runtime.mode","j2ee");
    final String J2EE_FACTORY = "com.ibm.voice.server.synth.SynthesizerFactoryJ2EE";
  
    if ((mode != null) && mode.equalsIgnoreCase("j2se")) {
      factory = new SynthesizerFactory();
    } else {
      
 	// Here a failure is only logged, not thrown, so class loading still succeeds and init makes
 	// its own attempt.
 	try {
          factory = (SynthesizerFactory)Class.forName(J2EE_FACTORY).newInstance();
        } catch (Exception e) {
            logger.exception(id, 4L, CN, MN, e);
            logger.textMessage(id, 4L, CN, MN, "Failed to create synthesizer factory: "+J2EE_FACTORY);
        } 
     }
    }
    
    // ====== Try and load the collector.
  private final static String SYNTH_COLLECTOR_IMPL = "com.ibm.voice.server.synth.impl.SynthesizerDataCollector";
  private static DataCollector collector;

    static {
       try {
           collector = (DataCollector)Class.forName(SYNTH_COLLECTOR_IMPL).newInstance();
       } catch (Throwable t) {
           // do nothing if either the class isn't there, or it didn't instantiate correctly.
       }
    }

}
