package com.ibm.voice.server.mc.impl;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

/**
 * This class is a real time packet pacer. It send packets with the same interval, and is used by the outbound RTP processing.
 */
public class RTPPacer implements Runnable {
	private static final ITracer tracer = LogFactory.createTracer("IBM WVS",
			"IBM WVS MediaConv");
	private static final ILogger logger = LogFactory.createLogger("IBM WVS",
			"IBM WVS MediaConv", "MediaConv");
	private static final String CNAME = "RTPPacer";
	public static final int DEFAULT_PACKET_DELAY = 20; // 20 ms.
	private long interval = 0;
	private volatile boolean running = true;
	private RTPTask[] tasks;
	private RTPTask[] addTasks;
	private static final Object addLock = new Object();

	/**
	 * Starts the pacer thread at once. numEngines fixes the number of active slots and the number
	 * of pending slots.
	 */
	public RTPPacer(long interval, int numEngines) {
		if (tracer.isLevel2()) {
			tracer.entry(null, CNAME, "constructor", new Object[] {
					new Long(interval), new Integer(numEngines) });
		}
		this.interval = interval;
		tasks = new RTPTask[numEngines];
		addTasks = new RTPTask[numEngines];
		Thread main = new Thread(this);
		main.start();
		main.setPriority(Thread.MAX_PRIORITY);
		main.setName("wvs.timer(" + interval + "ms)");
		if (tracer.isLevel2()) {
			tracer.exit(null, CNAME, "constructor");
		}
	}

	public final void run() {
		if (tracer.isLevel2()) {
			tracer.entry(null, CNAME, "run");
		}
		long last = 0;
		while (running) {
			// Each cycle sleeps for interval, then gives every active task one send call.
			RTCsleep.sleep(interval);
			// Iterate through tasks and run them
			for (int i = 0; running && i < tasks.length; i++) {
				RTPTask task = tasks[i];
				if (task != null) {
					// A task flagged remove is dropped here and frees its slot; it gets no further
					// send calls.
					if (task.remove) {
						tasks[i] = null;
					} else {
						task.send();
					}
				}
			}
			// Check for additional tasks to be added
			synchronized(addLock) {
			for (int a = 0; running && a < addTasks.length; a++) {
				if (addTasks[a] != null) {					
					// If space available on tasks list, then add
					for (int i = 0; running && i < tasks.length; i++) {
						if (tasks[i] == null) {
							tasks[i] = addTasks[a];
							addTasks[a] = null;
							break;
						}
					}
				}
			}
			}
		}
		if (tracer.isLevel2()) {
			tracer.exit(null, CNAME, "run");
		}
	}

	/**
	 * Schedule task for execution at fixed rate
	 * @param task The task to be scheduled
	 */
	public final void scheduleAtFixedRate(RTPTask task) {
		if (tracer.isLevel2()) {
			tracer.entry(null, CNAME, "scheduleAtFixedRate", task);
		}
		task.reset();
		synchronized(addLock) {
			// Add the task to the pending tasks; the pacer thread moves it to the active tasks
			for (int a = 0; running && a < addTasks.length; a++) {
				if (addTasks[a] == null) {
					addTasks[a] = task;
					break;
				}
			}		
		}
		if (tracer.isLevel2()) {
			tracer.exit(null, CNAME, "scheduleAtFixedRate", task);
		}
	}

	/**
	 * Stops the pacer thread after its current cycle and drops all active and pending tasks; later
	 * calls do nothing.
	 */
	public final void cancel() {
		if (tracer.isLevel2()) {
			tracer.entry(null, CNAME, "cancel");
		}
		if (running) {
			running = false;
			for (int i = 0; i < tasks.length; i++) {
				tasks[i] = null;
				addTasks[i] = null;
			}
		}
		if (tracer.isLevel2()) {
			tracer.exit(null, CNAME, "cancel");
		}
	}

	protected void finalize() {
		cancel();
	}

}
