/*
 * Picks a Sleeper implementation once, when the class loads: after loading the native library it
 * chooses by operating system name and falls back to JRESleeper for other systems. The static
 * sleep and timeStampMillis calls delegate to that one shared sleeper.
 */
package com.ibm.voice.server.mc.impl;

/**
 * Real time sleep and time stamp services, delegated to a platform specific Sleeper.
 *
 */
public class RTCsleep extends com.ibm.voice.server.mc.impl.Sleeper {
   
	private static Sleeper sleeper;
  
	static {
		try {
		  System.loadLibrary("RTCsleep");
		  init_sleep();
      // Lower-casing the name lets the substring checks match however the platform capitalises it.
      String os = System.getProperty("os.name").toLowerCase();
      if(os.indexOf("windows") != -1) {
        sleeper = new WIN32Sleeper();
      }
      else if(os.indexOf("linux") != -1) {
        sleeper = new LINUXSleeper();
      }
      else if(os.indexOf("aix") != -1) {
        sleeper = new AIXSleeper();
      }
      else {
        System.err.println("Defaulting to JRESleeper for unsupported os:" + os);
        sleeper = new JRESleeper();
      }
		}
		catch(UnsatisfiedLinkError ule) {
		  System.out.println("RTCsleep:wvs: Using IBM JRE for real time services:" + ule.getMessage());
		  sleeper = new JRESleeper();
		}
	}  
  
	protected RTCsleep() {        
	}
    
	public static final long sleep(long ms) {
    return sleeper._sleep(ms);
	}
  
	public static final long timeStampMillis() {
		return sleeper._timeStampMillis();
	}
  
	native long _sleep(long ms);     
	native long _timeStampMillis();
    
	/**
	 * Calls the native uninit for each instance that is finalized.
	 */
	protected void finalize() throws Throwable {
		uninit_sleep();
	}

	private static final native void init_sleep();
	private static final native void uninit_sleep();
}
