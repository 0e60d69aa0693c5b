/*
 * Runs one NIO Selector loop and dispatches each ready key to the SelectionListener attached to
 * it. Channels register on the selector from getSelector. run polls until stopDTMFSelector is
 * called or an exception ends the loop, and closes the selector on the way out.
 */
package com.ibm.voice.server.dtmfp;

import com.ibm.voice.server.common.Work;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

class DTMFSelector implements Work {

	// logging identification
	
	private static final String CNAME = "DTMFSelector";
	private static final ITracer tracer = LogFactory.createTracer("IBM WVS", "IBM WVS DTMFBean");
	private static final ILogger logger = LogFactory.createTextLogger("IBM WVS", "IBM WVS DTMFBean", "DTMFBean");
	
	
	private static long selectorTimeout = 25L;
	private Selector selector = null;
	/**
	 * volatile so the loop in run sees a stop request made from another thread.
	 */
	private volatile boolean stopSelector = false;

	DTMFSelector() throws IOException {
		if (tracer.isLevel2()) tracer.entry(null, CNAME, "constructor");
		selector = Selector.open();
		if (tracer.isLevel2()) tracer.exit(null, CNAME, "constructor");
	}
	
	Selector getSelector() {
		return selector;
	}
	
	void stopDTMFSelector() {
		stopSelector = true;
	}
	
	public void run() {
		int selected = 0;
		
		if (tracer.isLevel3()) tracer.trace(null, 16L, CNAME, "run", "The DTMFSelector has started");

		try {
			do {
				// Waits at most 25 ms and sleeps 30 ms when nothing is ready, so a stop is noticed
				// within one pass. The body always runs at least once.
				selected = selector.select(selectorTimeout);				
				if (selected > 0) {
					Iterator i = selector.selectedKeys().iterator();
					while (i.hasNext()) {
						SelectionKey selectionKey = (SelectionKey) i.next();
						// Every key must carry a SelectionListener attachment, or the resulting
						// exception ends the loop. A false return cancels the key.
						SelectionListener listener = (SelectionListener) selectionKey.attachment();
						if (!listener.channelSelected(selectionKey)) {
							selectionKey.cancel(); // cancel the selection
						}
						// Selected keys stay in the set until removed, so this stops a key from
						// being dispatched again.
						i.remove();
					}
				} else {
		 			 Thread.sleep(30L);
		 		}
			} while (!stopSelector);
		} catch (Exception e) {
			logger.exception(null, 4L, CNAME, "run", e);
		} finally {
			// closes the selector
			try {
				selector.close(); // release the selector
			} catch (IOException e) {
				logger.exception(null, 4L, CNAME, "run", e);
			}
		}
	}
		
}
