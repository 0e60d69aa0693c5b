/*
 * Runs one DTMF recognition at a time for a caller. The static init loads the native library,
 * schedules a shared selector work item and creates a shared Timer, and destroy stops both, so
 * init must run before destroy. Each bean goes from DEALLOCATED to ALLOCATED through allocate and
 * takes its configuration through setParam or setParams. recognize then moves it to PROCESSING: it
 * opens a channel to the port taken from dtmf-uri, builds a processor from the grammars and sends
 * a recognize request. stop halts a running recognition and reports EV_HALTED to the listener, and
 * state changes in recognize, stop and setParam happen under the inherited stateLock.
 */
package com.ibm.voice.server.dtmfp;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.WorkException;
import com.ibm.voice.server.common.WorkManagerFactory;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.common.message.MessageException;
import com.ibm.voice.server.common.sysmgmt.DataCollectorException;
import com.ibm.voice.server.ip.CacheListener;
import com.ibm.voice.server.ip.Grammar;
import com.ibm.voice.server.ip.IPEvent;
import com.ibm.voice.server.ip.InputProcessorListener;
import com.ibm.voice.server.ip.ProcessorStateException;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;

/**
 * ProcessorBean for DTMF input 
 *  Uses VVGP protocol
 */

public class DTMFBean extends DTMFContext {

        // ---- Debug support
        static final String GROUP_NAME = "IBM WVS";
        static final String SHORT_NAME = "DTMFBean";
        static final String COMP_NAME = GROUP_NAME + " " + SHORT_NAME;

        private static final String CNAME = SHORT_NAME;

        // The bean and recognition states, as InputProcessor and DTMFContext name them
        static final int ALLOCATED = STATE_ALLOCATED, DEALLOCATED = STATE_DEALLOCATED, PROCESSING = STATE_PROCESSING;
        /**
         * Aliases for the recognition sub-states; toString maps each one to its printed name.
         */
        static final int DTMF_RECO_READY = READY, DTMF_RECO_IN_PROGRESS = IN_PROGRESS,
            DTMF_RECO_IN_PROGRESS_TIMEOUT = IN_PROGRESS_TIMEOUT, DTMF_RECO_NOINPUT = NOINPUT,
            DTMF_RECO_NOMATCH = NOMATCH, DTMF_RECO_ERROR = ERROR, DTMF_RECO_HALTED = HALTED, DTMF_RECO_MATCH = MATCH;

        /**
         * Every entry and exit trace in this class is guarded by isLevel2, so trace arguments are
         * only built when that level is on.
         */
        private static final ITracer tracer = LogFactory.createTracer(GROUP_NAME, COMP_NAME);
        private static final ILogger logger = LogFactory.createTextLogger(GROUP_NAME, COMP_NAME, CNAME);

        // name of the native OS library
        private static String LIBNAME = "dtmfpjni";

    private static final String
        P_NO_INPUT_TIMEOUT		= "no-input-timeout",
        P_DTMF_INTERDIGIT_TIMEOUT	= "dtmf-interdigit-timeout",
        P_DTMF_TERM_TIMEOUT		= "dtmf-term-timeout",
    	P_DTMF_TERM_CHAR			= "dtmf-term-char",
    	P_DTMF_URI				= "dtmf-uri",
    	P_RECO_START_TIMERS		= "recognizer-start-timers",
    	P_RECO_MODE				= "recognition-mode";

    /**
     * Keys that setParams requires to be present, in the order it applies them.
     */
    private static final String[] SETGETPARAMS = {
        P_NO_INPUT_TIMEOUT,
        P_DTMF_INTERDIGIT_TIMEOUT,
        P_DTMF_TERM_TIMEOUT,
    	P_DTMF_TERM_CHAR,
    	P_DTMF_URI,
    	P_RECO_START_TIMERS,
        P_RECO_MODE
	}; 


	// Params that the DTMFBean understands     
	private long no_Input_Timeout;
	private long dtmf_InterDigit_Timeout;
	private long dtmf_Term_Timeout;
	private String dtmf_Term_Char;
	/**
	 * Port of the media data channel, parsed from the text after the last colon of dtmf-uri and
	 * used when recognize opens the channel.
	 */
	private int dtmf_MC_Port;
	private boolean reco_Start_Timers;
	/**
	 * Lowercased in setParam, so the checks against "normal" ignore the letter case the caller
	 * used.
	 */
	private String recognition_Mode;

	// Holds the params for getParam, setParam, getParams and setParams
	private HashMap params;

	public DTMFBean() {
	  	if (tracer.isLevel2())
			tracer.entry(null, CNAME, "constructor");

	  	// Raw values as passed to setParam, keyed by the name exactly as the caller gave it.
	  	params = new HashMap();
	  	// A new bean must be allocated before params or recognize are accepted.
	  	setBeanState(DEALLOCATED);

	  	if (tracer.isLevel2())
			tracer.exit(null, CNAME, "constructor");
    }

    public static void init() {
	  	if (tracer.isLevel2())
			tracer.entry(null, CNAME, "init");

	   	destroyed = false;
	   	try {
		 	// A load failure is only logged, and init goes on to start the selector and timer.
		 	// UnsatisfiedLinkError needs its own catch because it is an Error, not an Exception.
		 	System.loadLibrary(LIBNAME);
		}catch (Exception e) {
			logger.exception(null, 4L, CNAME, "init", e);
		}catch (UnsatisfiedLinkError ule) {
			logger.exception(null, 4L, CNAME, "init", new Exception(ule));
	   }
	   try {
		 	// Thread for selecting on DTMF socket
		   	DTMF_SELECTOR = new DTMFSelector();
		   	WorkManagerFactory.getInstance().scheduleWork(DTMF_SELECTOR);
	   }catch(IOException ioe) {
		 	logger.exception(null, 4L, CNAME, "init", ioe);
	   }catch (WorkException we) {
		 	logger.exception(null, 4L, CNAME, "init", we);
	   }
	   TIMER = new Timer();

	   if (tracer.isLevel2())
			tracer.exit(null, CNAME, "init");
    }

    public static void destroy() {
	  	if (tracer.isLevel2())
		  tracer.entry(null, CNAME, "destroy");

 	  	// A cancelled java.util.Timer cannot schedule new tasks, so a later init creates a fresh
 	  	// one.
 	  	destroyed = true;
 	  	DTMF_SELECTOR.stopDTMFSelector();
 	  	TIMER.cancel();

 	  	if (tracer.isLevel2())
			tracer.exit(null, CNAME, "destroy");
    }
	  
    /**
	*	Allocate resources for this bean
	*/
	public void allocate() {
	  	if (tracer.isLevel2())
			tracer.entry(null, CNAME, "allocate");

	  	// Only a deallocated bean is allocated, so a second call on an allocated or processing
	  	// bean leaves it and its params unchanged.
	  	if (beanState ==DEALLOCATED) {
			// Clear params left from a previous allocation
			params.clear();
			setBeanState(ALLOCATED);
	  	}

	  	if (tracer.isLevel2())
			tracer.exit(null, CNAME, "allocate");
	}
	  
	/**
	 * Free resources allocated for this bean
	 */
	public void deallocate() {
	  	if (tracer.isLevel2())
			tracer.entry(null, CNAME, "deallocate");

		// A processing bean is not deallocated here and stays PROCESSING.
		if (beanState ==ALLOCATED) {
			setBeanState(DEALLOCATED);
	  	}

	  	if (tracer.isLevel2())
			tracer.exit(null, CNAME, "deallocate");
	}

	  
	/**
	 * Starts the internal no-input timer while processing in normal
	 * recognition mode.
	 */
    public void startRecognitionTimer(ID sessionID) {
	  	if (tracer.isLevel2())
			tracer.entry(sessionID, CNAME, "startRecognitionTimer");

	  	// no-input-timeout applies only to normal reco mode
	  	if ((beanState == PROCESSING) && (recognition_Mode.equals("normal"))) {
	  			startNoInputTimer(no_Input_Timeout);
	  	}

	  	if (tracer.isLevel2())
			tracer.exit(sessionID, CNAME, "startRecognitionTimer");
    }
 
	 public void stop(ID sessionID) {
	  	if (tracer.isLevel2())
			tracer.entry(sessionID, CNAME, "stop");

		// The cheap test outside the lock is repeated inside, because another thread may finish or
		// halt the recognition between the two checks.
		if (beanState == PROCESSING) {
		  	synchronized(stateLock) {
		  		if ((beanState == PROCESSING) &&
		  				(dtmfState == DTMF_RECO_IN_PROGRESS ||
		  				 dtmfState == DTMF_RECO_IN_PROGRESS_TIMEOUT ||
						dtmfState == DTMF_RECO_READY)) {
				    // Marking HALTED while still holding the lock makes a second stop call fail
				    // the inner test and do nothing. Finished outcomes such as MATCH, NOMATCH,
				    // NOINPUT or ERROR are never overwritten here.
				    setDTMFState(DTMF_RECO_HALTED);
				    try {
							String[][] headers = new String[1][2];
							headers[0][0] = "command";
							headers[0][1] = "stop";
							sendRequest(headers);
				      }
				      catch(Exception e) {
				          // A failed stop request is only logged; the listener is still told of
				          // the halt, and the timer and context are still cleaned up.
				          logger.exception(sessionID, 4L, CNAME, "stop", e);

				      }
				      inputProcessorListener.processEvent(IPEvent.EV_HALTED, sessionID, this);
				      // Cancel the pending no-input timer so it cannot fire after the halt, and
				      // clear it so later checks see no timer.
				      if (currentNoInputTimer != null) {
				          currentNoInputTimer.cancel();
				          currentNoInputTimer = null;
				      }
				      cleanUp();
		  		}
		  	}
		}
	  	if (tracer.isLevel2())
			tracer.exit(sessionID, CNAME, "stop");
	}
	    
	/** Starts a recognition
 	 * @param	sessionID		sessionID for this request
 	 * @param	grammars		grammar specification
 	 * @param	rl			listener for recognition events
 	 * @exception	ProcessorStateException
 	 * @exception	DTMFBeanException
 	 */   
	public void recognize(ID sessionID, Grammar[] grammars, InputProcessorListener rl)
	throws ProcessorStateException, DTMFBeanException {
	  if (tracer.isLevel2()) {
		 	tracer.entry(sessionID, CNAME, "recognize");
	  }

	  synchronized (stateLock) {
		  	// Throws ProcessorStateException unless ALLOCATED, so a second recognize while
		  	// PROCESSING is refused.
		  	checkState(ALLOCATED);

		  	// State is set before the channel is opened, so each failure path below calls cleanUp
		  	// before wrapping the cause in DTMFBeanException.
		  	setBeanState(PROCESSING);
		  	setDTMFState(DTMF_RECO_READY);
		  	setSessionID(sessionID);
		  	setInputProcessorListener(rl); 

		  	// Create and open MC data socket for sending and receiving DTMF data 
		  	try {
		  		createSocketChannel(dtmf_MC_Port);
		  	}
		  	catch(Exception e) {
		  		cleanUp();
		  		throw new DTMFBeanException(e);
		  	}   

		  	// Create DTMFProcessor
		  	try {
		  		createDTMFProcessor(grammars);
		  	}catch(VVGPException vvgpe){
		  		cleanUp();
		    	throw new DTMFBeanException(vvgpe);
		  	}
		  	// Set params we only set at recognize time
			dtmfProcessor.setInterdigitTimeout(dtmf_InterDigit_Timeout);
			dtmfProcessor.setTermTimeout(dtmf_Term_Timeout);
			// null when no terminator is set
			dtmfProcessor.setTermChar(dtmf_Term_Char);
					
			// send recognize request to media 
			String[][] headers = new String[4][2];
			headers[0][0] = "command";
			headers[0][1] = "recognize";	
			headers[1][0] = "request-id";
			headers[1][1] = String.valueOf(sessionID.getRequest());
			headers[2][0] = "turn-id";
			headers[2][1] = String.valueOf(sessionID.getTurnId());	
			headers[3][0] = "recognition-mode";
			headers[3][1] = recognition_Mode;		    					

			try {
		  		sendRequest(headers);
		  	}catch(IOException ioe) {
				cleanUp();
				throw new DTMFBeanException(ioe);
		  	} catch (MessageException me) {
				cleanUp();
				throw new DTMFBeanException(me);
		  	}	 
  
		  	setRecoMode(recognition_Mode);

			// When recognizer-start-timers is false, the no-input timer is left for
			// startRecognitionTimer.
			if ((reco_Start_Timers) && (recognition_Mode.equals("normal"))) {
		  		startNoInputTimer(no_Input_Timeout);
			}
	  }

	  if (tracer.isLevel2()) {
		 tracer.exit(sessionID, CNAME, "recognize");
	  }
	}
	 

	public void setParams(ID sessionID, Map newParams) 
	throws ProcessorStateException, DTMFBeanException {
	  if (tracer.isLevel2()) {
		 	tracer.entry(sessionID, CNAME, "setParams");
	  }

	  synchronized (stateLock) {
		  	checkState(ALLOCATED);

		  	// Keys are applied in array order, so a missing key throws after the earlier ones are
		  	// already set. Keys outside the list are ignored.
		  	for (int i = 0 ; i < SETGETPARAMS.length ; i++) {
		    	String key = SETGETPARAMS[i];
		    	// We expect this parameter to be in the map
		    	if (!newParams.containsKey(key)) {
		     	 	throw new DTMFBeanException("Expected parameter does not exist");
		    	}

				Object value = newParams.get(key);
				setParam(sessionID, key, value);
		  }
	  }

	  if (tracer.isLevel2()) {
			tracer.exit(sessionID, CNAME, "setParams");
	  }
	}

	public Map getParams(ID sessionID) throws ProcessorStateException {
	  if (tracer.isLevel2()) {
			tracer.entry(sessionID, CNAME, "getParams");
	  }

	  // Returns the live map, not a copy, so changes the caller makes show up in getParam.
	  checkState(ALLOCATED);

	  if (tracer.isLevel2()) {
			tracer.exit(sessionID, CNAME, "getParams");
	  }

	  return params;

	}

	public void setParam(ID sessionID, String name, Object value)
	throws ProcessorStateException, DTMFBeanException {
	  if (tracer.isLevel2()) {
			tracer.entry(sessionID, CNAME, "setParam", name, value);
	  }

	  synchronized (stateLock) {
		  	checkState(ALLOCATED);

		  	// Names match ignoring case, and each value must have the cast type, for example a
		  	// Long for the timeouts and a Boolean for recognizer-start-timers, or a
		  	// ClassCastException is thrown.
		  	if (name.equalsIgnoreCase(P_NO_INPUT_TIMEOUT)) {
		    	no_Input_Timeout = ((Long)value).longValue();
		  	} else if (name.equalsIgnoreCase(P_DTMF_INTERDIGIT_TIMEOUT)) {
		    	dtmf_InterDigit_Timeout = ((Long)value).longValue();
          	} else if (name.equalsIgnoreCase(P_DTMF_TERM_TIMEOUT)) {
            	dtmf_Term_Timeout = ((Long)value).longValue();
          	} else if (name.equalsIgnoreCase(P_DTMF_TERM_CHAR)) {
            	 // A null value, an empty string and the literal text "null" all mean no
            	 // terminator.
            	 if (value == null) 
              		dtmf_Term_Char = null;
               	else {
            	   	String str = (String) value;
            	   	if ((str.length() == 0) || str.equals("null"))
                     	dtmf_Term_Char = null;
                	else
                     	dtmf_Term_Char = str;
          		} 
          	} else if (name.equalsIgnoreCase(P_DTMF_URI)) {
				String str = (String) value;
				// For example "x:5000 " gives index 1, then "5000 ", which is trimmed and parsed
				// to port 5000. Without a colon the index is -1 and the whole string is parsed,
				// and text that is not a number throws NumberFormatException.
				int index = str.lastIndexOf(":");
				str = str.substring(index+1).trim();
		   		dtmf_MC_Port = Integer.parseInt(str);
          	} else if (name.equalsIgnoreCase(P_RECO_START_TIMERS)) {
            	reco_Start_Timers = ((Boolean)value).booleanValue();
          	} else if (name.equalsIgnoreCase(P_RECO_MODE)) {
            	recognition_Mode = ((String)value).toLowerCase();
          	}  else {
              // An unknown name throws before anything is stored in params.
              throw new DTMFBeanException("Unknown parameter name: " + name);
            }

            // The value is stored under the name as given and in its original form. A name set as
            // "No-Input-Timeout" is not found by getParam("no-input-timeout"), and the recognition
            // mode keeps its original case here.
            params.put(name, value);
	  }

	  if (tracer.isLevel2()) {
			tracer.exit(sessionID, CNAME, "setParam");
	  }
	}
	 
	public Object getParam(ID sessionID, String name)
	throws ProcessorStateException {
	  if (tracer.isLevel2()) {
			tracer.entry(sessionID, CNAME, "getParam");
	  }

	  checkState(ALLOCATED);

	  Object value = null;
	  // Returns null both for names never set and for names set to null, such as a null
	  // dtmf-term-char.
	  if (params.containsKey(name)) {
		 value = params.get(name);
		 if (tracer.isLevel3()) {
			tracer.trace(sessionID, 16L,
						 CNAME,
						 "getParam",
						 "Parameter retrieved: " + name + ";value: " + value);
		 }
	  }

	  if (tracer.isLevel2()) {
		 tracer.exit(sessionID, CNAME, "getParam");
	  }

	  return value;
	}

	public final int getState() {
	  return beanState;
	}

	public final int getMode() {
	  return 1;
	}

	public void setCacheListener(CacheListener listener) {
	  cacheListener = listener;
	}

	public HashMap getData(int filter) throws DataCollectorException {
	  HashMap data = new LinkedHashMap();

	  return data;
	}

	public String toString() {
	  	// The result looks like "DTMFBean@1f (dtmfState=READY) (beanState=...)", with the hash in
	  	// hex and the bean state from getStateString.
	  	StringBuffer strBuf = new StringBuffer("DTMFBean@");
	  	strBuf.append(Integer.toHexString(hashCode()));

	  	String dtmfStateStr = null;
	  	switch (dtmfState) {
		  case DTMF_RECO_READY:
			  	dtmfStateStr = "READY";
			  	break;
		  case DTMF_RECO_IN_PROGRESS:
			  	dtmfStateStr = "IN_PROGRESS";
			  	break;
		  case DTMF_RECO_IN_PROGRESS_TIMEOUT:
			  	dtmfStateStr = "IN_PROGRESS_TIMEOUT";
			  	break;
		  case DTMF_RECO_NOINPUT:
			  	dtmfStateStr = "NOINPUT";
			  	break;
		  case DTMF_RECO_NOMATCH:
			  	dtmfStateStr = "NOMATCH";
			  	break;
		  case DTMF_RECO_ERROR:
			  	dtmfStateStr = "ERROR";
			  	break;
		  case DTMF_RECO_HALTED:
			  	dtmfStateStr = "HALTED";
			  	break;
		  case DTMF_RECO_MATCH:
			  	dtmfStateStr = "MATCH";
			  	break;
		  // Any value outside the eight aliases prints as NONE.
		  default:
			  	dtmfStateStr = "NONE";
			  	break;
	  	}

	  	strBuf.append(" (dtmfState=").append(dtmfStateStr);
	  	strBuf.append(") (beanState=").append(getStateString()).append(')');

	  	return strBuf.toString();
	}

	private void checkState(int check) throws ProcessorStateException {
	  	// Throws only on a mismatch, with a message naming the required state; a check value
	  	// outside the three bean states throws nothing.
	  	if (beanState != check) {
		 	switch (check) {
		  		case PROCESSING:
		       		throw new ProcessorStateException("DTMFBean State must be PROCESSING");
		  		case ALLOCATED:
		       		throw new ProcessorStateException("DTMFBean State must be ALLOCATED");
		  		case DEALLOCATED:
		       		throw new ProcessorStateException("DTMFBean State must be DEALLOCATED");
		 	}
	  	}
	}

}
