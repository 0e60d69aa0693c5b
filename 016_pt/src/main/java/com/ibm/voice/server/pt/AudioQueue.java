/*
 * Moves audio between producers and consumers on two worker threads. Buffers given to putBuffer go
 * into sinkq, and the sink thread writes them to the active AudioSink, taking the next one from
 * the sinks list when none is active. In sinkq a one-byte entry is a format change and a null
 * entry ends the active sink. The source thread pulls buffers from the current AudioSource into
 * sourceq, waiting once it holds two, and callers drain it with getBuffer. startAll must run
 * before anything moves.
 */
package com.ibm.voice.server.pt;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class AudioQueue {
    /**
     * Entries for the sink thread: audio arrays, one-byte format markers, or null to end the
     * active sink; its monitor also guards sinks and sink.
     */
    private LinkedList sinkq;
    /**
     * Buffers ready for getBuffer, led by the one-byte format marker that setAudioSource puts
     * first.
     */
    private LinkedList sourceq;
    private LinkedList sinks;
    private volatile Thread sinkHandler;
    private volatile Thread sourceHandler;
    private volatile boolean exitSinkHandler;
    private volatile boolean exitSourceHandler;
    private volatile AudioSink sink;
    private volatile AudioSource source;
    /**
     * Format from the latest marker, given to each newly added sink.
     */
    private volatile byte lastSinkFormat;

    AudioQueue() {
        sinkq = new LinkedList();
        sourceq = new LinkedList();
        sinks = new LinkedList(); // Sink list
    }

    /**
     * The sink waits behind any active one and starts with the last seen format.
     */
    public void setAudioSink(AudioSink s) {
        s.setFormat(lastSinkFormat);
        synchronized (sinkq) {
            sinks.add(s);
            sinkq.notifyAll();
        }
    }

    /**
     * The new format marker goes into sourceq ahead of the data; null clears queued data, and the
     * source thread then drops buffers it still holds from the old source.
     */
    public void setAudioSource(AudioSource s) {
        synchronized (sourceq) {
            source = s;
            if (s != null) {
                byte ba[] = new byte[1];

                ba[0] = (byte) s.getFormat();
                sourceq.add(ba);
            } else {
                sourceq.clear();
            }
            sourceq.notifyAll();
        }
    }

    /**
     * Runs until asked to exit and no sink is active, so a stop still lets the active sink finish
     * what is queued.
     */
    private void sinkHandlerProc() {
        byte buffer[] = null;

        while (!exitSinkHandler || sink != null) {
            synchronized (sinkq) {
                while (sinkq.size() == 0 && !exitSinkHandler) {
                    try {
                        sinkq.wait();
                    } catch (InterruptedException ex) {
                    }
                }

                // A waiting sink becomes active only here, once the queue holds something.
                if (sink == null) {
                    try {
                        sink = (AudioSink) sinks.removeFirst();
                    } catch (NoSuchElementException ex) {
                    }
                }
                if (sink != null) {
                    try {
                        buffer = (byte[]) sinkq.removeFirst();
                    } catch (NoSuchElementException ex) {
                        continue;
                    }
                }
            }
            if (sink != null) {
		if (buffer != null) {
                    // A one-byte array is read as a format marker, so audio buffers must be longer
                    // than one byte.
                    if (buffer.length == 1) {
			lastSinkFormat = buffer[0];
                    	sink.setFormat(lastSinkFormat);
                    } else {
                        sink.putBuffer(buffer); // Write to sink
                    }
                    buffer = null;
                } else {
		    // Clearing sink under the lock and notifying wakes callers blocked in waitFor on the
		    // sink.
		    sink.end();
                    synchronized (sinkq) {
                        sink = null;
                        buffer = null;
                        sinkq.notifyAll();
                    }
                }
            } else if (exitSinkHandler) {
                break;
            }
        }
    }

    private AudioSource getAudioSource() {
        synchronized (sourceq) {
            return source;
        }
    }

    /**
     * Reads the source until its getBuffer returns null, then ends it and clears source unless
     * setAudioSource has already replaced it.
     */
    private void sourceHandlerProc() {
        byte buffer[];

        while (!exitSourceHandler) {
            AudioSource as = getAudioSource();
            if (as != null) {
                buffer = as.getBuffer(); // Get a buffer from the source
		if(buffer != null && as.getFormat() == 65537) {
                	buffer = swapByteOrder(buffer); // Swap to big endian
		}
                if (buffer != null) {
                    synchronized (sourceq) {
                        // Keeps sourceq near two entries so the source is read only a little ahead
                        // of getBuffer, whose notifyAll ends this wait.
                        if (sourceq.size() >= 2) {
                            try {
                                sourceq.wait(); // Wait for spot in sourceq
                            } catch (InterruptedException ex) {
                            }
                        }
                        if (!exitSourceHandler) {
                            // A buffer from a source replaced during the read is discarded.
                            if (source == as) {
                                sourceq.add(buffer);
                            }
                            buffer = null;
                        } else {
                            break;
                        }
                    }
                } else { // End of source
                    as.end();
                    synchronized (sourceq) {
                        if (source == as) {
                            source = null;
                        }
                    }
                }
            } else {
                // With no source, sleeps until setAudioSource or stopSourceThread notifies.
                if (!exitSourceHandler) {
                    synchronized (sourceq) {
                        try {
                            sourceq.wait();
                        } catch (InterruptedException ex) {
                        }
                    }
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Blocks until the active sink has ended, until getBuffer has drained sourceq, or both;
     * interrupts are ignored and the wait goes on.
     */
    public void waitFor(boolean sink, boolean source) {
        if (sink) {
            synchronized (sinkq) {
                while (this.sink != null) {
                    try {
                        sinkq.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
        if (source) {
            synchronized (sourceq) {
                while (sourceq.size() > 0) {
                    try {
                        sourceq.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
    }

    public void putBuffer(byte ba[]) {
        synchronized (sinkq) {
            sinkq.add(ba);
            sinkq.notifyAll();
        }
    }

    /**
     * Returns null when nothing is queued; notifying either way lets the source thread refill.
     */
    public byte[] getBuffer() {
        byte buffer[] = null;

        synchronized (sourceq) {
            if (sourceq.size() != 0) {
                buffer = (byte[]) sourceq.removeFirst();
            }
            sourceq.notifyAll(); // Tell source there's space available
        }
        return buffer;
    }

    /**
     * The null entry makes the sink thread end its active sink and exit, and the join is retried
     * every 200 ms until the thread has died.
     */
    protected synchronized void stopSinkThread() {
        if (sinkHandler == null) {
            return;
        }

        synchronized (sinkq) {
            exitSinkHandler = true;
            sinkq.add(null);
            sinkq.notifyAll();
        }
        while (sinkHandler.isAlive()) {
            try {
                sinkHandler.join(200);
            } catch (InterruptedException ex) {
                synchronized (sinkq) {
                    sinkq.notifyAll(); // Make sure it wakes up
                }
            }
        }
        sinkHandler = null;
    }

    /**
     * Wakes the source thread from either wait; a buffer it has read but not queued is dropped.
     */
    protected synchronized void stopSourceThread() {
        if (sourceHandler == null) {
            return;
        }
        synchronized (sourceq) {
            exitSourceHandler = true;
            sourceq.notifyAll();
        }

        while (sourceHandler.isAlive()) {
            try {
                sourceHandler.join(200);
            } catch (InterruptedException ex) {
                synchronized (sourceq) {
                    sourceq.notifyAll();
                }
            }
        }
        sourceHandler = null;
    }

    protected void startSinkThread() {
        // The exit flag is cleared first so a restarted thread does not stop at once.
        exitSinkHandler = false;
        sinkHandler = new Thread(new Runnable() {
            public void run() {
                sinkHandlerProc();
            }
        });
        sinkHandler.start();
    }

    protected void startSourceThread() {
        exitSourceHandler = false;
        sourceHandler = new Thread(new Runnable() {
            public void run() {
                sourceHandlerProc();
            }
        });
        sourceHandler.start();
    }

    public void stopAll() {
        stopSourceThread();
        stopSinkThread();
    }

    public void startAll() {
        startSourceThread();
        startSinkThread();
    }

    /**
     * Swaps each byte pair, e.g. {1,2,3,4} becomes {2,1,4,3}; expects an even length.
     */
    byte[] swapByteOrder(byte ba[]) {
	byte baResult[] = new byte[ba.length];
	for(int i=0;i<baResult.length;i+=2) {
		baResult[i] = ba[i+1];
		baResult[i+1] = ba[i];
	}
	return baResult;
    }

    private static void log(String s) {
        // Writes to standard output with a "-- " prefix.
        System.out.println("-- " + s);
    }

    public void msg(String s) {}
}
