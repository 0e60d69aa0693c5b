/*
 * A bounded first-in, first-out queue of ByteBuffer items shared by a receiver service and a
 * logger service, each given this object and run on its own thread by begin. addData waits while
 * the list is full and removeData waits while it is empty, both synchronized on this object. end
 * sets a stop flag, stops and joins both threads, then drops the list and wakes every waiter so
 * neither call stays blocked.
 */
package com.ibm.voice.server.common.log;

import com.ibm.voice.server.common.config.ConfigComponentService;
import com.ibm.voice.server.common.config.ConfigConstants;
import com.ibm.voice.server.common.config.ConfigFactory;

import java.nio.ByteBuffer;
import java.util.Vector;

public class WVSDataService implements LogConstants, ConfigConstants {
	/**
	 * Static, so the capacities read by the most recent constructor apply to every instance.
	 */
	private static int initialCapacity=1024;
	private static int maxCapacity=10240;
	public Vector dataList=null;

	public Thread Receiver=null;
	public Thread Logger=null;

	public WVSReceiverService ReceiverObject=null;
	public WVSLoggerService LoggerObject=null;

	private boolean  reqStop=false;
	
	
	
	/*
     * Data members
     */
    /**
     * Tracing component name.
     *
     * <p><code>String</code><br>.
     */
    protected static final String COMP = "LogTrace";

    /**
     * Tracing class name.
     * 
     * <p><code>String</code><br>.
     */
    private static final String CNAME = "WVSDataService";

    /**
     * Tracing logger object.
     * 
     * <p><code>ILogger</code><br>.
     */
    protected static final ILogger logger =
        LogFactory.createTextLogger("IBM WVS", "IBM WVS " + COMP, COMP);

    
	
	
	
	public WVSDataService() {
		final String MN = "<init>";
		try {
			ConfigComponentService config = ConfigFactory.getConfigComponent();
			Integer IInitialCapacity = new Integer(config.get("com.ibm.voice.server.common.log.logservice-initialcapacity"));
			initialCapacity=IInitialCapacity.intValue();
			IInitialCapacity=null;
			// Floor of 512 on the configured initial capacity.
			if(initialCapacity<512) {
				initialCapacity=512;
			}
			
			Integer IMaxCapacity = new Integer(config.get("com.ibm.voice.server.common.log.logservice-maxcapacity"));
			maxCapacity=IMaxCapacity.intValue();
			IMaxCapacity=null;
			// Keeps the maximum at least 256 above the initial size, e.g. initial 1000 with a
			// configured maximum of 1100 becomes 1256.
			if(maxCapacity<initialCapacity+256) {
				maxCapacity=initialCapacity+256;
			}
	
			dataList = new Vector(initialCapacity,256);
		} catch(Exception e) {
			logger.exception(null, 4L, CNAME, MN, e);
			// If reading or parsing the configuration fails, the list is still built from the
			// current static values.
			if(dataList==null) {
				dataList = new Vector(initialCapacity,256);
			}
	    }
	}
	
	
	public void addData(ByteBuffer byteBufferData){
		final String MN = "addData";
		try {
			synchronized (this) {
				if (dataList!=null){
					// Block the producer while the queue is full
					while (dataList.size()>=maxCapacity){
						// A timed wait lets the producer notice that end cleared the list; the
						// item is then dropped.
						wait(1000);
						if (dataList==null) {
							return;
						}
					}
					dataList.addElement(byteBufferData);
					// Both sides wait on the same monitor, so this wakes one waiter, which may be
					// a producer or a consumer.
					notify();
				}
			}
		} catch(Exception e) {
			logger.exception(null, 4L, CNAME, MN, e);
	    }
	}
	
	public ByteBuffer removeData(){
		final String MN = "removeData";
		ByteBuffer byteBufferData=null;
		try {
			synchronized (this) {
				// Also waits while the list is null, and returns null once a stop has been
				// requested.
				while (dataList==null || dataList.isEmpty()){
					if (reqStop) {
						return (null);
					}
					wait();
				}
				byteBufferData=(ByteBuffer)dataList.remove(0);
				notify();
				return (byteBufferData);
			}
		} catch(Exception e) {
			logger.exception(null, 4L, CNAME, MN, e);
	    }
		return (byteBufferData);
	}
	
	public void begin() {
		final String MN = "begin";
		
		// The services receive the flag's value at this moment, not a reference, so end halts them
		// through their stop calls.
		ReceiverObject = new WVSReceiverService(this,reqStop);
		Receiver = new Thread(ReceiverObject);
		LoggerObject = new WVSLoggerService(this,reqStop);
		Logger = new Thread(LoggerObject);
		
		try {
			Logger.start();
			Receiver.start();
		} catch(IllegalThreadStateException e) {
			logger.exception(null, 4L, CNAME, MN, e);
	    }
		
	}

	public void end() {
		final String MN = "end";
	
		// Set before the list is cleared, so consumers woken by notifyAll return null instead of
		// waiting again.
		reqStop=true;
		
		try {

			if(LoggerObject!=null)		LoggerObject.stop();
			if(ReceiverObject!=null) 	ReceiverObject.stop();
				
			// Each join is limited to one second.
			if(Logger!=null) 			Logger.join(1000);
			if(Receiver!=null) 			Receiver.join(1000);
			if(LoggerObject!=null) 		LoggerObject=null;
			if(ReceiverObject!=null) 	ReceiverObject=null;
			if(Logger!=null) 			Logger=null;
			if(Receiver!=null) 			Receiver=null;
			
			synchronized (this){
				if(dataList!=null) 			dataList=null;
				notifyAll();
			}
		} catch(Exception e) {
			logger.exception(null, 4L, CNAME, MN, e);
	    }
	}

}
