/*
 * Opens a server socket on a port picked by the system, publishes a tcp URI for it in the
 * session's SDP table, and then, on the thread that calls run, accepts one client at a time and
 * hands each chunk it reads to the subclass's processMedia. Each accepted connection is one turn:
 * stopTurn ends a turn by closing the client socket, which makes the blocked read fail so the loop
 * goes back to accept. teardown clears running and closes the server socket, so the pending accept
 * fails and run returns.
 */
package com.ibm.voice.server.mc.impl;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.SDP;
import com.ibm.voice.server.common.Work;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

/**
 * This class reads audio data from a java socket. Each packet is handed to processMedia of the class that extends this class.
 */
public abstract class MediaSocket implements Work {
	protected static final ITracer tracer = LogFactory.createTracer("IBM WVS",
			"IBM WVS MediaConv");
	protected static final ILogger logger = LogFactory.createLogger("IBM WVS",
			"IBM WVS MediaConv", "MediaConv");
	protected ID id = null;
	protected String sid = null;
	private String sdpServerKey = null;
	protected boolean running = true;
	protected boolean turnDone = false;
	ServerSocket sSocket = null;
	private Socket sClient = null;
	private int bufferSize = 0;
	int port = 0;
	int sport = 0;
	private static final String CNAME = "MediaSocket";

	MediaSocket(String sid, String sdpServerKey, int bufferSize) throws IOException {
		this.sid = sid;
		this.sdpServerKey = sdpServerKey;
		this.bufferSize = bufferSize;
		this.id = new ID(sid);
		if (tracer.isLevel2()) {
			tracer.entry(this.id, CNAME, "constructor", new Object[] {  sid,  sdpServerKey, new Integer(bufferSize)});
		}
		// Port 0 lets the system choose a free port, which is then read back into sport for
		// traces.
		sSocket = new ServerSocket(0); // get dynamic port
		sport = sSocket.getLocalPort();
		sSocket.setReuseAddress(true);		
		
		StringBuffer buf = new StringBuffer().append("tcp://").append(MediaConverterBase.COMMON_HOSTADDRESS).append(':').append(sSocket.getLocalPort());		
		// All sockets of one session share a single Hashtable in SDP, created by whichever socket
		// gets there first.
		Hashtable h = (Hashtable)SDP.get(sid);
		if (h==null) {
			h = new Hashtable();
			SDP.put(sid,h);
		}
		h.put(sdpServerKey, buf.toString());
		if (tracer.isLevel2()) {
			tracer.exit(this.id, CNAME, "constructor");
		}
	}
	

	public void run() {
		if (tracer.isLevel2()) {
			tracer.entry(this.id, CNAME, "run");
		}
		Thread thread = Thread.currentThread();
		String origName = thread.getName();
		thread.setName(new StringBuffer().append(origName).append(
				": session=").append(this.id).toString());
		thread.setPriority(Thread.MAX_PRIORITY);
		while (running) {
			try {
				if (tracer.isLevel3()) {
					tracer.trace(this.id, 8192L, CNAME, "run", "server socket="+sport+".waiting on socket accept...");
				}
				sClient = sSocket.accept();
				sClient.setKeepAlive(true);
				port = sClient.getPort();
				if (tracer.isLevel3()) {
		    		tracer.trace(this.id, 8192L, CNAME, "run", "got client socket accept. port=" + port);
		    	}
				DataInputStream reader = new DataInputStream(sClient.getInputStream());
		    	// Resets the turn for the new client; if teardown ran between accept and here, the
		    	// client is closed at once so the read loop ends.
		    	synchronized (this) {
		    		turnDone = false;
		    		if (!running) {
		    			stopTurn();
		    		}
		    	}
		    	while (!turnDone) {		    		
					if (tracer.isLevel3()) {
			    		tracer.trace(this.id, 8192L, CNAME, "run", "waiting on read using port " + port + "...");
			    	}
		    		// A new buffer per read lets processMedia keep the array, and nBytes marks how
		    		// much of it is valid, since read may return fewer than bufferSize bytes.
		    		byte[] buf = new byte [bufferSize];
		    		int nBytes = reader.read(buf, 0, bufferSize);		    		
		    		// End of stream means the client closed; throwing reuses the catch path that
		    		// ends the turn.
		    		if (nBytes == -1) {
		    			throw new IOException(); // client has died...
		    		}
		    		processMedia(buf, nBytes);
		    	} 
		    }
		    catch (Throwable t) {
		    	// Any failure, including a read or accept broken by close, ends the current turn;
		    	// the outer loop then either accepts again or exits if teardown cleared running.
		    	stopTurn();
		     }
		} // while
		thread.setName(origName);
		thread.setPriority(Thread.NORM_PRIORITY);
		if (tracer.isLevel2()) {
			tracer.exit(this.id, CNAME, "run");
		}
	}

	public synchronized void teardown() {
		if (tracer.isLevel2()) {
			tracer.entry(this.id, CNAME, "teardown", "running=" + running+" server port="+sport+" client port="+port);
		}
		// Clearing running before closing the server socket makes the accept failure end the run
		// loop instead of looping.
		if (running) {
			running = false;
			stopTurn();
			if (sSocket != null) {
				try {
					sSocket.close();
				}
				catch (IOException ie) {	
				}
			}
		}
		if (tracer.isLevel2()) {
			tracer.exit(this.id, CNAME, "teardown");
		}
	}

	public synchronized void stopTurn() {
		if (tracer.isLevel2()) {
			tracer.entry(this.id, CNAME, "stopTurn", "running=" + running +
					" turnDone=" + turnDone+" server port="+sport+" client port="+port);
		}

		// The turnDone check stops the client from being closed twice when both the read loop and
		// teardown end the same turn.
		if (!turnDone) {
			turnDone = true;
			close();
		}
		if (tracer.isLevel2()) {
			tracer.exit(this.id, CNAME, "stopTurn");
		}
	}
	public void close() {
		if (sClient != null) {
			try {
				sClient.close();
			}
			catch (IOException ie) {	
			}
		}
	}
	abstract void processMedia(byte[] buf, int nBytes) throws IOException;

	protected void finalize() throws Throwable {
		this.id = null;
		this.sid = null;
		this.sdpServerKey = null;
		sSocket = null;
		sClient = null;
		super.finalize();
	}
	
	

}
