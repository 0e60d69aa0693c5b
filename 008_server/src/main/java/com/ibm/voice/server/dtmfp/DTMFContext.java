package com.ibm.voice.server.dtmfp;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.Work;
import com.ibm.voice.server.common.WorkException;
import com.ibm.voice.server.common.WorkManagerFactory;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.common.message.MessageException;
import com.ibm.voice.server.common.message.ParseException;
import com.ibm.voice.server.ip.CacheListener;
import com.ibm.voice.server.ip.Grammar;
import com.ibm.voice.server.ip.IPEvent;
import com.ibm.voice.server.ip.IPEventError;
import com.ibm.voice.server.ip.IPEventResults;
import com.ibm.voice.server.ip.InputProcessor;
import com.ibm.voice.server.ip.InputProcessorListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is the DTMF InputProcessor context class.
 */
abstract class DTMFContext
	implements InputProcessor, SelectionListener, TimerListener
{
	/**
	 * Tracing/Debugging
	 */
	private static final String CNAME = "DTMFContext";
	private static final ITracer tracer	= LogFactory.createTracer("IBM WVS", "IBM WVS DTMFBean");
	private static final ILogger logger = LogFactory.createTextLogger("IBM WVS", "IBM WVS DTMFBean", "DTMFBean");
	
	/**
	 * dtmf states
	 */
    static final int ERROR = -4;
    static final int HALTED = -3;
    static final int NOINPUT = -2;
    static final int NOMATCH = -1;
	static final int READY = 0;
	static final int IN_PROGRESS = 1;
	static final int IN_PROGRESS_TIMEOUT = 2;
	static final int MATCH = 3;
    
	/**
	 * selector and timer
     */
    static DTMFSelector DTMF_SELECTOR = null;
    static Timer TIMER = null;
        
    /**
     * temporary buffer for reading data from mc
     */
    private ByteBuffer buffer = ByteBuffer.allocate(204);
    
    /**
     * this lock is used when accessing the channel
     */
    private Object _channelMutex = new Object();
    
    /**
	 * The state lock is used to prevent async timer and key processing
     */
    Object stateLock = new Object();
    
    /**
	 * The thread lock is used for multiple requests on channel
     */
    Object threadLock = new Object();
    
    /**
     * Indicate whether destroyed
     */
    static boolean destroyed = false;
    
    /**
     * bean State
     */
    int beanState;

    /**
     * dtmf states
     */
	int dtmfState;
    
    /**
     * current unfinished no input timer and last nodtmf timer
     */
    NoInputTimer currentNoInputTimer = null;
    DTMFTimer lastDTMFTimer = null;
    
    /**
     * cache listener
     */
    CacheListener cacheListener = null;
    
    /**
     * This context id
     */
	 ID contextID = null;
    
    /**
     * This is a reference to the dtmf processor
     */
    DTMFProcessor dtmfProcessor = null;
    
    /**
     * This is a reference to the IP listener
     */
    InputProcessorListener inputProcessorListener = null;
    
    /**
     * This is the socket channel
     */
    SocketChannel channel = null;
    
    /**
     * This is the selection key
     */
    SelectionKey key = null;
    
    /**
     * recognition mode: "normal", otherwise hotword mode
     */
    String recoMode = null;    

    /**
     * Creates a dtmf processor
     */
    void createDTMFProcessor(Grammar[] gramArray) throws VVGPException        
    {
		dtmfProcessor = new DTMFProcessor(contextID, gramArray, cacheListener);
    }
    
    /**
     * Creates the socket channel and registers it with the dtmf selector
     */
    void createSocketChannel(int port) throws Exception
    {        
        // The connect is blocking. The channel is switched to non-blocking only afterwards,
        // because a selector accepts only non-blocking channels.
        InetSocketAddress socketAddr = new InetSocketAddress("localhost", port);        
        channel = SocketChannel.open(socketAddr);
        // A new connection starts with an empty buffer, not with a cut message of the last one.
        buffer.clear();
        
		synchronized (_channelMutex) {
	        
	        // set channel mode to be non-blocking
			// register channel with dtmf selector so we can be notified when data comes into the channel
			if (channel != null) {
				channel.configureBlocking(false);
				// The context is attached to the key so the selector can call back channelSelected
				// for this channel.
				key = channel.register(DTMFContext.DTMF_SELECTOR.getSelector(), SelectionKey.OP_READ, this);
			}
		}
    }
    
    /**
     * Sets the session id
     */
    void setSessionID(ID id)
    {
		contextID = id;
    }
       
    /**
     * Set bean state
     */
    void setBeanState(int newState)
    {
        beanState = newState;
    }
    
    /**
     * Sets the dtmf state
     */       
	void setDTMFState(int state)
    {
		dtmfState = state;
    }
    
    /**
     * Sets the input processor listener
     */
    void setInputProcessorListener(InputProcessorListener iL)
    {
        inputProcessorListener = iL;        
    }
    
    /**
     * Sets recognition mode.
     */
    void setRecoMode(String mode)
    {
        recoMode = mode;
		if (tracer.isLevel3()) {
			tracer.trace(contextID, 16L, CNAME, "setRecoMode",
                       "DTMFBean recognition mode is: " + mode);
		}
    }
        
    /**
     * Get state message
     */
    final String getStateString() 
    {
        // beanState is used as an index, so it must stay within the bounds of STATE_MSG.
        return STATE_MSG[beanState];
    }
    
    /**
     * Send request message over the socket
     */
    void sendRequest(String[][] headers) throws IOException, MessageException
    {        
        DTMFMsg request = DTMFMsg.createRequest();
        // Each header is a two-element pair: name at index 0, value at index 1.
        for (int hCount = 0; hCount < headers.length; hCount++)             
            request.setHeader(headers[hCount][0], headers[hCount][1]);
		synchronized (_channelMutex) {
	        // Once cleanUp has run, requests are dropped and only traced.
	        if (channel != null) {
	        	channel.write(ByteBuffer.wrap(request.getBytes()));
	        	if (tracer.isLevel3()) {
	    			tracer.trace(contextID, 16L, CNAME, "sendRequest",
	                           "The request sent to mc: " + request.toString());
	        	}
	        }
	        else if (tracer.isLevel3()) {
	    		tracer.trace(contextID, 16L, CNAME, "sendRequest",
	                "Channel is null, socket is probably closed. Request that was NOT sent to mc: " + request.toString());
	        }
		}
    }
   
    /**
     * Read channel for data
     */
    byte[] readChannel() throws IOException
    {
        int length = - 1;
		synchronized (_channelMutex) {
			if (channel != null) {
				length = channel.read(buffer);
			}
		}
        // The buffer is reused across reads. A -1 read with nothing buffered is end of stream, and
        // a null channel leaves length at -1, so it also throws. Otherwise the bytes up to the last
        // blank line are copied out, and a message not yet complete stays buffered for the next
        // read (all is handed on at end of stream or when the buffer is full).
        buffer.flip();
        if (length == -1 && !buffer.hasRemaining()) {
            throw new IOException("end of stream");
        }
        int end = buffer.limit();
        while (end >= 4 && !(buffer.get(end - 4) == '\r' && buffer.get(end - 3) == '\n'
                && buffer.get(end - 2) == '\r' && buffer.get(end - 1) == '\n')) {
            end--;
        }
        if (end < 4) {
            end = (length == -1 || buffer.limit() == buffer.capacity()) ? buffer.limit() : 0;
        }
        byte[] data = new byte[end];
        buffer.get(data);
        buffer.compact();
        return data;
    }
       
    /**
     * Get the response messages for the data.
     */
    Object[] getResponses(byte[] data) throws ParseException
    {
        Object[] sipMsgs = (Object[])null;
        sipMsgs = DTMFMsg.parseResponses(data);
		if (tracer.isLevel3()) {
			tracer.trace(contextID, 16L, CNAME, "getResponse", 
                       "The response sent from mc: ", sipMsgs);
		}
        return sipMsgs;
    }
    
    /**
     * Start up the no input timer
     */
    void startNoInputTimer(long timeout) 
    {
		// A no-input timer only starts from READY. The unlocked check is a fast exit, and the
		// state is checked again under stateLock.
		if (dtmfState != READY) {
            return;
		}
        synchronized (stateLock) {
			if (dtmfState != READY) {
                return;
			}
            NoInputTimer tmpTimer = new NoInputTimer(this, this);
            // When destroyed, currentNoInputTimer is left unchanged and nothing is scheduled.
            if (!destroyed) {
                currentNoInputTimer = tmpTimer;
                TIMER.schedule(tmpTimer, timeout);
            }
			if (tracer.isLevel3()) {
				tracer.trace(contextID, 16L, CNAME, 
                           "startNoInputTimer","The noinput timer " +
                           "is started: " + String.valueOf(timeout));
			}
        }
    }

    /**
     * Start up the dtmf timer
     */
    void startDTMFTimer(long timeout) 
    {
		// Only the newest DTMF timer may fire. The previous one is cancelled, and dtmfTimerFired
		// also checks for IN_PROGRESS_TIMEOUT.
		if (lastDTMFTimer != null) {
			lastDTMFTimer.cancel();
		}
		DTMFTimer tmpTimer = new DTMFTimer(this, this);
		lastDTMFTimer = tmpTimer;
		// Once destroyed is set, the task is created but never scheduled, so it never fires.
		if (!destroyed) {
			TIMER.schedule(tmpTimer, timeout);
		}

		if (tracer.isLevel3()) {
			tracer.trace(contextID, 16L, CNAME, 
                       "startDTMFTimer","The dtmf timer " +
                       "is started: " + String.valueOf(timeout));
		}
    }
        
    /**
     *
     *  After a key has been pressed, process it. If it says we are
	 *  done, return an IPEvent indicating that we have a result;
	 *  if it matches partially; indicating we must start a timeout;
	 *  otherwise, return null to indicate that we are in progress.
     *
     */
    IPEvent processKey(String key) 
    {
		if (tracer.isLevel2()) {
			tracer.entry(contextID, CNAME, "processKey", key);
		}
        
        IPEvent ipe = null;

        try {
            CompiledGram cgram = dtmfProcessor.processKey(key);
            Grammar gi = cgram.getGrammarInfo();
            DTMFResult[] result = new DTMFResult[1];
            result[0] = new DTMFResult();
            result[0].setSourceURI(gi.getContentID());
            result[0].setInterpretation(cgram.getSIScript());
            result[0].setInput(dtmfProcessor.getKeysPressed());
            ipe = endDueToMatch(result);
        }
        catch (DTMFProcException dpe) {
            // Error types 3 and other VVGPExceptions end recognition with an error event, while
            // type 2 is a no-match.
            if (dpe.getType() == 3) {
                ipe = endDueToError("processKey", 7, dpe);
            }
            else if (dpe.getType() == 2) {                
                // Any recoMode other than "normal" is treated as hotword mode. There a no-match
                // discards the keys and keeps listening instead of ending.
                if (recoMode.equals("normal")) {
                    ipe = endDueToNoMatch();
                }
                else {
                    if (tracer.isLevel3()) {
                        tracer.trace(contextID, 16L, CNAME, "processKey", "DTMFBean in hotword mode; " +
                                   "clearing the following keys: " + dtmfProcessor.getKeysPressed());
                    }
                    dtmfProcessor.clearKeysAndSetGrammars();
                    setDTMFState(IN_PROGRESS);
                }
            }
            else if (dpe.getType() == 1) {
                startDTMFTimer(dpe.getTimeout());
                setDTMFState(IN_PROGRESS_TIMEOUT);
            }
        }
        catch (VVGPException vo) {
            ipe = endDueToError("processKey", 5, vo);
        }
		if (tracer.isLevel2()) {
			tracer.exit(contextID, CNAME, "processKey");
		}
        return ipe;        
    }
        
    /**
     *
     *  After a timeout, notify the gram processor; note that a
     *  timeout implies a no-match (because it is only called if we
     *  had an earlier partial match).
     *
     */
    IPEvent processTimeout() 
    {
		if (tracer.isLevel2()) {
			tracer.entry(contextID, CNAME, "processTimeout");
		}
        
        IPEvent ipe = null;

        try {
            CompiledGram cgram = dtmfProcessor.processTimeout();
            Grammar gi = cgram.getGrammarInfo();
            DTMFResult[] result = new DTMFResult[1];
            result[0] = new DTMFResult();
            result[0].setSourceURI(gi.getContentID());
            result[0].setInterpretation(cgram.getSIScript());
            result[0].setInput(dtmfProcessor.getKeysPressed());
            ipe = endDueToMatch(result);
        }
        catch (DTMFProcException dpe) {
            if (dpe.getType() == 3) {
                ipe = endDueToError("processTimeout", 7, dpe);
            }
            else if (dpe.getType() == 2) {
                if (recoMode.equals("normal")) {
                    ipe = endDueToNoMatch();
                }
                else {
                    if (tracer.isLevel3()) {
                        tracer.trace(contextID, 16L, CNAME, "processTimeout", "DTMFBean " +
                                   "in hotword mode; clearing the following keys: " + dtmfProcessor.getKeysPressed());
                    }
                    dtmfProcessor.clearKeysAndSetGrammars();
                    setDTMFState(IN_PROGRESS);
                }
            }
            else if (dpe.getType() == 1) {
				// This should really never happen (since this method
                // should never be called unless there was an earlier
                // in progress match); if it does, bad things have
                // probably happened.
                ipe = endDueToError("processTimeout", 7, dpe);
            }
        }
        catch (VVGPException vo) {
            ipe = endDueToError("processTimeout", 5, vo);
        }
		if (tracer.isLevel2()) {
			tracer.exit(contextID, CNAME, "processTimeout");
		}
        return ipe;
    }
    
	/** 
	 * Indicates that we got an exception while processing 
	 */
    IPEvent endDueToError(String method, int errorCode, Exception ex)
    {
		// The terminal state is set first, so the double-checked guards in timers, workers and
		// channelSelected stop acting on this context.
		setDTMFState(ERROR);
		logger.exception(contextID, 4L, CNAME, method, ex);
		if (tracer.isLevel2()) {
			tracer.entry(contextID, CNAME, "endDueToError",ex);
		}
        try {
            String[][] stopHeaders = {{"command", "stop"}};
            // A failed stop is only logged. The error event is still returned and cleanUp still
            // runs.
            sendRequest(stopHeaders);
        }
        catch (Exception ex2) {
			logger.exception(contextID, 4L, CNAME, "endDueToError", ex2);
        }
        IPEvent ipError = new IPEventError(errorCode, ex);
		cleanUp();
		if (tracer.isLevel2()) {
			tracer.exit(contextID, CNAME, "endDueToError");
		}
        return ipError;
    }

    /** 
	 * Indicates that we are done due to a no match
     */
    IPEvent endDueToNoMatch()
    {
		setDTMFState(NOMATCH);
		if (tracer.isLevel2()) {
			tracer.entry(contextID, CNAME, "endDueToNoMatch");
		}
        try {
            String[][] stopHeaders = {{"command", "stop"}};
            sendRequest(stopHeaders);
        }
        catch (Exception ex2) {
			logger.exception(contextID, 4L, CNAME, "endDueToNoMatch", ex2);
        }

        // stop sent to media client to stop receiving keys. 
        DTMFResult[] inputResult = new DTMFResult[1];
        inputResult[0] = new DTMFResult();
        // The keys must be read before cleanUp, which sets dtmfProcessor to null.
        inputResult[0].setInput(dtmfProcessor.getKeysPressed());
        IPEvent ipNoMatch = new IPEventResults(2, null, inputResult);

		cleanUp();
		if (tracer.isLevel2()) {
			tracer.exit(contextID, CNAME, "endDueToNoMatch");
		}
        return ipNoMatch;
    }

	/** 
	 * Indicates that we are done due to a timeout (no input at start of dtmf)
     */
    IPEvent endDueToNoInput()
    {
		// Reached only from noInputTimerFired, which holds stateLock and has seen READY.
		setDTMFState(NOINPUT);
		if (tracer.isLevel2()) {
			tracer.entry(contextID, CNAME, "endDueToNoInput");
		}
        try {
            String[][] stopHeaders = {{"command", "stop"}};
            sendRequest(stopHeaders);
        }
        catch (Exception ex2) {
			logger.exception(contextID, 4L, CNAME, "endDueToNoInput", ex2);
        }
		cleanUp();
		if (tracer.isLevel2()) {
			tracer.exit(contextID, CNAME, "endDueToNoInput");
		}
        return IPEvent.EV_NO_INPUT;
    }

	/** 
	 * Indicates that we have a recognition result
     */
    IPEvent endDueToMatch(DTMFResult[] dtmfResult) 
    {
		setDTMFState(MATCH);
		if (tracer.isLevel2()) {
			tracer.entry(contextID, CNAME, "endDueToMatch");
		}
        try {
				 //want to send recognition-match to mc
            String[][] stopHeaders = {{"command", "recognition-match"}};
            sendRequest(stopHeaders);
        }
        catch (Exception ex2) {
			logger.exception(contextID, 4L, CNAME, "endDueToMatch", ex2);
        }
		// Built before cleanUp; the result array was filled by the caller while dtmfProcessor was
		// still set.
		IPEvent ipe = new IPEventResults(1,
										 null, dtmfResult);
		cleanUp();
		if (tracer.isLevel2()) {
			tracer.exit(contextID, CNAME, "endDueToMatch");
		}
        return ipe;
    }
		
	/**
	 * This is the clean up routine
	 */
    void cleanUp()
    {
		if (tracer.isLevel2()) {
			tracer.entry(contextID, CNAME, "cleanUp");
		}
		// Closing and nulling happen under _channelMutex, so sendRequest and readChannel see
		// either the open channel or null, never a closed one in between.
		synchronized (_channelMutex) {
			if (key != null) {
				key.cancel();
			}
			try {
				if (channel != null) {
					channel.close();
				}
			}
			catch (IOException ex) {
				logger.exception(contextID, 4L, CNAME, "cleanUp", ex);
			}
			try {
				if (dtmfProcessor != null) {
					dtmfProcessor.removeAll(cacheListener);
				}
			}
			catch (VVGPException ex) {
				logger.exception(contextID, 4L, CNAME, "cleanUp", ex);
			}
			// After this, contextID is null, so tracing below and any later trace calls on this
			// context pass a null ID.
			setBeanState(1);
			lastDTMFTimer = null;
			contextID = null;
			dtmfProcessor = null;
			channel = null;
			key = null;
			inputProcessorListener = null;
		}
		if (tracer.isLevel2()) {
			tracer.exit(contextID, CNAME, "cleanUp");
		}
    } 

	/**
	 * 
	 * Process input on the selector thread. Takes data from selector
	 * and puts it onto a thread from a thread pool to be processed.
	 *  
	 * @see com.ibm.voice.server.dtmfp.SelectionListener#channelSelected(SelectionKey)
	 */     
	public boolean channelSelected(SelectionKey sk) {
		// Take local copies first, because any end* call below runs cleanUp, which nulls contextID
		// and inputProcessorListener before the event is reported.
		ID ctxid = contextID;		
		InputProcessorListener ipl = inputProcessorListener;
		if (tracer.isLevel2()) {
			tracer.entry(ctxid, CNAME, "channelSelected");
		}
		
		byte[] data = (byte[]) null;
		try {
			// read data coming in on the channel
			data = readChannel();
			if (tracer.isLevel3()) {
				tracer.trace(ctxid, 16L, CNAME, "channelSelected",
						"data on channel: " + (data == null ? "null" : new String(data)));
			}
		}
		catch (Exception ex) {
			IPEvent ipe = null;
			// The state is checked once without the lock and again under stateLock, because timers
			// and workers may end recognition at the same time. Only the thread that still sees an
			// active state produces the event.
			if (dtmfState == READY || dtmfState == IN_PROGRESS || dtmfState == IN_PROGRESS_TIMEOUT) {
				synchronized (stateLock) {
					if (dtmfState == READY || dtmfState == IN_PROGRESS || dtmfState == IN_PROGRESS_TIMEOUT) {
						ipe = endDueToError("channelSelected", 7, ex);
					}
				}
			}
			// The listener is called after stateLock is released, and only by the thread that
			// ended recognition.
			if (ipe != null) {
				ipl.processEvent(ipe, ctxid, this);
			}
			else if (tracer.isLevel3()) {
				tracer.exception(ctxid, CNAME, "channelSelected", ex);
			}
			if (tracer.isLevel2()) {
				tracer.exit(ctxid, CNAME, "channelSelected");
			}
			// False signals that this selection was not fully processed.
			return false;
		}		
				
		boolean firstKey = false;
		Object[] responses = (Object[])null;
		if (dtmfState == READY || dtmfState == IN_PROGRESS || dtmfState == IN_PROGRESS_TIMEOUT) {			
        	synchronized (stateLock) {
				if (dtmfState == READY || dtmfState == IN_PROGRESS || dtmfState == IN_PROGRESS_TIMEOUT) {
					// The first data in READY cancels the no-input timer. If that timer has
					// already fired, its own READY check under stateLock makes it do nothing.
					if (dtmfState == READY) {
						// stop the no input timer
						if (currentNoInputTimer != null) {
							currentNoInputTimer.cancel();
							currentNoInputTimer = null;
						}
						firstKey = true;
					}
                    setDTMFState(IN_PROGRESS);
				}
        	}
		}

		// If recognition has already ended, the data just read is dropped and the method still
		// returns true.
		if (dtmfState == IN_PROGRESS || dtmfState == IN_PROGRESS_TIMEOUT) {
			// tell input processor listener that input has started
			if (firstKey) {
				ipl.processEvent(IPEvent.EV_INPUT_STARTED, ctxid, this);
			}
			
			try {
				// get messages for each response (i.e. dtmf keypress)
				responses = getResponses(data);
			}
			catch (Exception ex) {
				IPEvent ipe = null;
				if (dtmfState == IN_PROGRESS || dtmfState == IN_PROGRESS_TIMEOUT) {
					synchronized (stateLock) {
						if (dtmfState == IN_PROGRESS || dtmfState == IN_PROGRESS_TIMEOUT) {
							ipe = endDueToError("channelSelected", 7, ex);
						}
					}
				}
				if (ipe != null) {
					ipl.processEvent(ipe, ctxid, this);
				}
				else if (tracer.isLevel3()) {
					tracer.exception(ctxid, CNAME, "channelSelected", ex);
				}
				if (tracer.isLevel2()) {
					tracer.exit(ctxid, CNAME, "channelSelected");
				}
				return false;
			}			

			// process each dtmf keypress
			for (int respCount = 0; respCount < responses.length; respCount++) {
				DTMFMsg sipMsg = (DTMFMsg)responses[respCount];
				String cmd = sipMsg.getValue("command");
				// After a teardown, any later messages in the same read are not processed.
				if (cmd.equalsIgnoreCase("teardown")) {
					if (tracer.isLevel3()) {
						tracer.trace(ctxid, 16L, CNAME, "channelSelected", "Teardown has " +
                        "been issued by MC");
					}
					break;
				}
				
				// Whether in IN_PROGRESS or IN_PROGRESS_TIMEOUT, the key is processed

				String key = sipMsg.getValue("digit");
				try {
					// The selector thread holds threadLock from scheduling until wait(), and
					// wait() releases it, so the worker can reach its notify() only after this
					// thread is waiting and the wakeup cannot be missed. Keys therefore go to
					// workers one at a time, in arrival order.
					synchronized (threadLock) {
						// Key is processed on a worker thread
						WorkManagerFactory.getInstance().scheduleWork(new ProcessDTMFKey(key, this));
						// wait until the worker has picked up this key before retrieving the next one
						threadLock.wait();
					}
				}
				catch (WorkException we) {
					IPEvent ipe = null;
					if (dtmfState == IN_PROGRESS || dtmfState == IN_PROGRESS_TIMEOUT) {
						synchronized (stateLock) {
							if (dtmfState == IN_PROGRESS || dtmfState == IN_PROGRESS_TIMEOUT) {
								ipe = endDueToError("channelSelected", 7, we);
							}
						}
					}
					if (ipe != null) {
						ipl.processEvent(ipe, ctxid, this);
					}
					else if (tracer.isLevel3()) {
						tracer.exception(ctxid, CNAME, "channelSelected", we);
					}
					if (tracer.isLevel2()) {
						tracer.exit(ctxid, CNAME, "channelSelected");
					}
					return false;
				}
				catch (InterruptedException ie) {
					IPEvent ipe = null;
					if (dtmfState == IN_PROGRESS || dtmfState == IN_PROGRESS_TIMEOUT) {
						synchronized (stateLock) {
							if (dtmfState == IN_PROGRESS || dtmfState == IN_PROGRESS_TIMEOUT) {
								ipe = endDueToError("channelSelected", 7, ie);
							}
						}
					}
					if (ipe != null) {
						ipl.processEvent(ipe, ctxid, this);
					}
					else if (tracer.isLevel3()) {
						tracer.exception(ctxid, CNAME, "channelSelected", ie);
					}
					if (tracer.isLevel2()) {
						tracer.exit(ctxid, CNAME, "channelSelected");
					}
					return false;
				}
			}
		}

		if (tracer.isLevel2()) {
			tracer.exit(ctxid, CNAME, "channelSelected");
		}
		// true to indicate that processing of the selector request is complete
		return true;
	}

	/**
	 * If timer fires then report EV_NO_INPUT. Only do this if still in READY state.
	 * @see com.ibm.voice.server.dtmfp.TimerListener#noInputTimerFired()
	 */
	public void noInputTimerFired() {
		InputProcessorListener ipl = inputProcessorListener;
		IPEvent ipe = null;
		ID ctxid = contextID;
		
		// Re-checked under stateLock, because the first key may move the state out of READY at the
		// same time.
		if (dtmfState == READY) {
			synchronized (stateLock) {
				if (dtmfState == READY) {
					if (tracer.isLevel2()) {
						tracer.entry(ctxid, CNAME, "noInputTimerFired");
					}
					ipe = endDueToNoInput();
					if (tracer.isLevel2()) {
						tracer.exit(ctxid, CNAME, "noInputTimerFired");
					}
				}
			}
		}
		if (ipe != null) {
			ipl.processEvent(ipe, ctxid, this);
		}
	}

	/**
	 * If timer fires then process the timeout. Only do this if still in IN_PROGRESS_TIMEOUT state.
	 * @see com.ibm.voice.server.dtmfp.TimerListener#dtmfTimerFired()
	 */
	public void dtmfTimerFired() {
		InputProcessorListener ipl = inputProcessorListener;
		IPEvent ipe = null;
		ID ctxid = contextID;
		
		// A timer that was replaced or outlived recognition finds another state here and does
		// nothing.
		if (dtmfState == IN_PROGRESS_TIMEOUT) {
			synchronized (stateLock) {
				if (dtmfState == IN_PROGRESS_TIMEOUT) {
					if (tracer.isLevel2()) {
						tracer.entry(ctxid, CNAME, "dtmfTimerFired");
					}
					ipe = processTimeout();
					if (tracer.isLevel2()) {
						tracer.exit(ctxid, CNAME, "dtmfTimerFired");
					}
				}
			}
		}
		if (ipe != null) {
			ipl.processEvent(ipe, ctxid, this);
		}
	}

	/**
	 * Work to do for processing key.
	 */
	class ProcessDTMFKey implements Work {
		DTMFContext dtmfContext = null;
		String keyPressed = null;
		
		ProcessDTMFKey(String key, DTMFContext context) {
			dtmfContext = context;
			keyPressed = key;
		}
		
		public void run() {
			InputProcessorListener ipl = dtmfContext.inputProcessorListener;
			IPEvent ipe = null;
			ID ctxid = dtmfContext.contextID;
			synchronized (dtmfContext.threadLock) {
				// request for next read request from mc can be processed
				dtmfContext.threadLock.notify();
				// in case key has been pressed and processed since (eg a timeout). 
				if (dtmfContext.dtmfState == DTMFContext.IN_PROGRESS || dtmfContext.dtmfState == DTMFContext.IN_PROGRESS_TIMEOUT) {
					synchronized (dtmfContext.stateLock) {
						if (dtmfContext.dtmfState == DTMFContext.IN_PROGRESS || dtmfContext.dtmfState == DTMFContext.IN_PROGRESS_TIMEOUT) {
							ipe = dtmfContext.processKey(keyPressed);
						}
					}
				}
			}
			if (ipe != null) {
				ipl.processEvent(ipe, ctxid, dtmfContext);
			}
		}		
	}

	/**
	 * Listener class for no input timer.
	 */
	static class NoInputTimer extends TimerTask
	{
		final DTMFContext dtmfContext;
		TimerListener timerListener = null;
		
		NoInputTimer(DTMFContext dc, TimerListener tl) {
			dtmfContext = dc;
			timerListener = tl;
		}
		
		public void run()
		{
			// An exception escaping a TimerTask would stop the shared java.util.Timer thread and
			// all tasks on it, so it is logged here.
			try {
				timerListener.noInputTimerFired();
			}
			catch (Exception ex) {
				DTMFContext.logger.exception(dtmfContext.contextID, 4L, "DTMFContext:NoInputTimer", "run", ex);
			}
		}
	}

	/**
	 * Listener class for dtmf timer.
	 */
	static class DTMFTimer extends TimerTask
	{
		final DTMFContext dtmfContext;
		TimerListener timerListener = null;
		
		DTMFTimer(DTMFContext dc, TimerListener tl) {
			dtmfContext = dc;
			timerListener = tl;
		}
		
		public void run()
		{
			// Logged for the same reason as in NoInputTimer: the shared Timer thread must not be
			// killed.
			try {
				timerListener.dtmfTimerFired();
			}
			catch (Exception ex) {
				DTMFContext.logger.exception(dtmfContext.contextID, 4L, "DTMFContext:DTMFTimer", "run", ex);
			}
		}
	}
}
