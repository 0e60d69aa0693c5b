package com.ibm.voice.server.asrbean;

import com.ibm.voice.server.common.ProcessLauncher;
import com.ibm.voice.server.common.comm.ControlChannel;
import com.ibm.voice.server.common.comm.Message;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.text.MessageFormat;

/**
 * Channel to a separately launched control process. This side listens, and the child connects back
 * on the port it is given.
 */
abstract class Control extends ControlChannel
{
	protected Control(int resourceId)
	{
		super(49152);

		this.resourceId = resourceId;
		restartNbr = 0;
	}

	protected SocketChannel _connect(int timeout)
		throws SocketTimeoutException, IOException
	{
		final Object ID = null;
		final String MN = "_connect";

		ServerSocketChannel svrChannel = null;
		SocketChannel       channel    = null;
		SelectionKey        svrKey     = null;
		Selector            selector   = null;
		String cmd = null;
		RAS.enter(ID, CN, MN);

		try {

			// Create the server socket channel and get a port
			// allocated from the range available to the user

			svrChannel = ServerSocketChannel.open();
			// Non-blocking mode is required before the channel can be registered with a Selector.
			svrChannel.configureBlocking(false);	
			
			// Binding to port 0 of the loopback address picks a free ephemeral port, reachable
			// from this host alone, which is handed to the child on its command line.
			svrChannel.socket().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));

			// Format the command to start the Control process with the
			// port number as one of the command parameters

			Object par[] = { String.valueOf(svrChannel.socket().getLocalPort()) };
			// The command text from Config gets the port as argument {0}.
			cmd = MessageFormat.format(Config.getAsrControlCmd(),par);

			if (RAS.isL1()) {
				RAS.l1(ID, CN, MN, "launching:" + cmd);
			}

			// Launch the Control process

			process = new ProcessLauncher("ASR:" + getResourceId(),cmd);

			// Wait for a connection to come in or a timeout to occur

			RAS.l3(ID, CN, MN, "waiting for connection");

			selector = Selector.open();
			svrKey = svrChannel.register(selector,SelectionKey.OP_ACCEPT);

			// select returns 0 only on timeout. The child is then killed so it does not outlive
			// the failed connect. A timeout of 0 waits without limit.
			if (selector.select(timeout) == 0) {

				// Timed out waiting for the connection, kill the
				// process and throw

				process.destroy();
				process = null;

				throw new SocketTimeoutException("timeout on select:" + this);
			}

			channel = svrChannel.accept();

		} finally {

			// Runs on every path. Only one connection is ever accepted, so the listener is always
			// closed. The accepted channel stays open for the caller.
			if (svrKey != null) {				
				svrKey.cancel();
				svrKey = null;
			}

			if (selector != null) {
				try {
					selector.close();
				} catch (IOException ioe) {
				}
			}
			
			// Close the server side channel

			if (svrChannel != null) {
				try {
					svrChannel.close();
				} catch (IOException ioe) {
				}
			}
		}
		RAS.exit(null, CN, MN);
		return channel;
	}

	protected void _disconnect(boolean nice)
	{
		final String MN = "_disconnect";
		RAS.enter(null,CN,MN);

		if (process != null) {

			// A nice disconnect leaves the process to end on its own. Otherwise it gets 200 ms
			// before being destroyed.
			if (nice) {
				RAS.l1(null,CN,MN,"Deregistering ASRControl process...");
				process.deregister();
				process = null;

			} else {
				// Give the Control process a short time to exit on its own
				// before destroying it
				RAS.l1(null,CN,MN,"Destroying ASRControl process...");
				try { Thread.sleep(200); } catch (InterruptedException ie) {}
				process.destroy();
				process = null;
			}
		}//end if
		// Counted even when no process exists, so every disconnect yields a new resource id.
		restartNbr++;
		RAS.exit(null,CN,MN);
        
	}

	protected Message _parse(ByteBuffer buffer)
		throws ControlMsgException
	{
		ControlMsg rc = null;

		// Try and read a complete message. If an entire message has
		// not been received, ControlMsg.load returns null and the
		// buffer is restored to its previous state.

		ByteBuffer bufferDup = buffer.duplicate();
		rc = ControlMsg.load(null,buffer);
		if(rc == null){
			RAS.l1(null,CN,"_parse","Data hasn't been read, reseting buffer.");
			buffer.position(bufferDup.position());
        		buffer.limit(bufferDup.limit());
		}
		return rc;
	}
	protected int getResourceId(){
		// Resource 7 after 3 restarts gives 703. The count wraps at 100, so restart 103 also gives
		// 703.
		return resourceId * 100 + restartNbr % 100;
	}
	private ProcessLauncher process      = null;

	private int resourceId;
	private int restartNbr;
	
	private static final String CN = "Control";
}
