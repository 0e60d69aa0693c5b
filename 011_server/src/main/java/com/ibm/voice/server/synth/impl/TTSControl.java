/*
 * Starts an external TTS control process and connects to it over a loopback socket. The
 * constructor lazily creates one listener shared by every instance and passes it with
 * CONNECT_TIMEOUT to the inherited connect. _connect listens on a free loopback port and launches
 * the command from buildCmdLine with that port. It then waits up to the timeout for the process to
 * connect back and returns the accepted channel. _disconnect deregisters the launched process, and
 * _parse hands incoming buffers to InputMessage.parse.
 */
package com.ibm.voice.server.synth.impl;

import com.ibm.voice.server.common.ProcessLauncher;
import com.ibm.voice.server.common.WorkException;
import com.ibm.voice.server.common.comm.ControlChannel;
import com.ibm.voice.server.common.comm.ControlChannelListener;
import com.ibm.voice.server.common.comm.Message;
import com.ibm.voice.server.common.comm.MessageException;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

abstract class TTSControl extends ControlChannel
	{
	TTSControl() throws IOException, WorkException
		{
		// Double-checked locking: the volatile field lets the second check see a fully built
		// listener, so only one listener is ever created for all instances.
		if (cclistener == null)
			{
			synchronized (TTSControl.class)
				{
				if (cclistener == null)
					cclistener = new ControlChannelListener();
				}
			}
		super.connect(CONNECT_TIMEOUT, cclistener);
		}

	protected SocketChannel _connect(int timeout) throws IOException
		{
		String MN = "_connect";
		Object id = null;
		ServerSocketChannel svrChannel = null;
		SelectionKey svrKey = null;
		Selector selector = null;
		SocketChannel channel = null;
		tracer.entry(id, CN, MN);
		try
			{
			svrChannel = ServerSocketChannel.open();
			svrChannel.configureBlocking(false);
			// Binding to port 0 of the loopback address takes any free port, reachable from this
			// host alone. That port number is the only way the child process learns where to
			// connect.
			svrChannel.socket().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			int localPort = svrChannel.socket().getLocalPort();

			String cmd = buildCmdLine(localPort);
			if (tracer.isLevel1())
				{
				String tmsg = "Launching process: " + cmd;
				tracer.trace(id, 2048L, CN, MN, tmsg);
				}
			// Use a port number as PID.
			String pid = "TTS:" + localPort;
			// The launcher is kept in the field so _disconnect can deregister it; with port 40123
			// its id is "TTS:40123".
			process = new ProcessLauncher(pid, cmd);

			selector = Selector.open();
			svrKey = svrChannel.register(selector, SelectionKey.OP_ACCEPT);

			// wait for the launched process to connect back
			if (selector.select(timeout) == 0)
				throw new SocketTimeoutException("timeout on select");
			// The key is cancelled and nulled once a connection is ready, so the finally block
			// does not cancel it a second time.
			svrKey.cancel();
			svrKey = null;

			// The server channel is non-blocking, but select has just reported a pending
			// connection, so accept returns it.
			channel = svrChannel.accept();
			if (selector != null)
				try
					{
					selector.close();
					}
				catch (IOException ioe)
					{/* ignore */
					}
			}
		catch (SocketTimeoutException e)
			{

			// The timeout is traced here and rethrown unchanged, so the caller sees a
			// SocketTimeoutException and not a general IOException.
			tracer.trace(id, 2048L, CN, MN, "timeout on select");
			disconnect(true);
			throw e;

			}
		catch (IOException ioe)
			{
			if (ioe.getClass() != SocketTimeoutException.class)
				tracer.trace(id, 2048L, CN, MN, "IOException", ioe);

			disconnect(true);
			throw (ioe);

			}
		finally
			{
			//
			// always cleanup server connection resources
			//
			if (svrKey != null)
				{
				svrKey.cancel();
				svrKey = null;
				}
			if (selector != null)
				try
					{
					selector.close();
					}
				catch (IOException ioe)
					{/* ignore */
					}
			// The listening socket is closed on every path; the accepted channel is separate and
			// stays open for the caller.
			if (svrChannel != null)
				try
					{
					svrChannel.close();
					}
				catch (IOException ioe)
					{/* ignore errors on socket close */
					}
			}
		tracer.exit(id, CN, MN);
		return channel;
		}

	/**
	 * Process disconnection of ControlChannel
	 */
	protected void _disconnect(boolean nice)
		{
		String MN = "_disconnect";
		Object id = null;
		if (tracer.isLevel2())
			tracer.entry(id, CN, MN, new Boolean(nice));
		// Nulling the field after deregistering means a second disconnect does nothing.
		if (process != null)
			{
			process.deregister();
			process = null;
			}
		tracer.exit(id, CN, MN);
		}

	/**
	 * Returns the message parsed from the buffer
	 */
	protected Message _parse(ByteBuffer buffer) throws MessageException
		{
		return InputMessage.parse(buffer);
		}

	/**
	 * A configured command "CMD" and port 40123 give "CMD -p 40123".
	 */
	private String buildCmdLine(int localPort)
		{
		StringBuffer cmd = new StringBuffer();
		cmd.append(Config.getTTSCtrlCmd());
		cmd.append(" -p ");
		cmd.append(localPort);
		return cmd.toString();
		}

	//
	// Attributes
	//
	private ProcessLauncher process = null;
	static volatile ControlChannelListener cclistener = null;
	/**
	 * Read once at class load from the system property tts.connect.timeout, in milliseconds, with
	 * 10000 as the default.
	 */
	protected static int CONNECT_TIMEOUT = Integer.getInteger("tts.connect.timeout", 10000).intValue();

	// Tracing and logging
	private final static String CN = "TTSControl";
	private final static ITracer tracer = LogFactory.createTracer("IBM WVS", "IBM WVS Synth");
	private final static ILogger logger = LogFactory.createLogger("IBM WVS", "IBM WVS Synth", "Synth");
	}
