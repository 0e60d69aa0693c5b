package com.ibm.voice.server.install;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class RunScript
{
	private static final String CN = "RunScript";
	/**
	 * Evaluated once at class load from os.name.
	 */
	public static final boolean isWindows = System.getProperty("os.name").startsWith("Windows");
	public static final String QUOTE = isWindows ? "\"" : "";
	/**
	 * Host script extension; also used to strip the extension from the traced command name.
	 */
	public static final String EXT =  isWindows ? "bat" : "sh";

	/**
	 * The normalize method returns a String that is converted to a normalize path for the host operating system.
	 * If host os is Windows all '/' are converted to '\'.
	 *
	 * @param script the String to normalize according to the host operating system.
	 * @return a normalized String.
	 */
	private String normalize(String script)
	 {
		Tr.enter(CN, "normalize", script);
		if (isWindows)
			script = script.replace('/', '\\').trim();

		Tr.exit(CN, "normalize", script);
		return script;
	}

	/**
	 * The exec method executes the specified command.
	 *
	 * @param args an array of argument to pass to Runtime.exec().
	 * @param failOnError if true, exec will fail if the script's return code is non-zero.
	 * @throws InstallException when the command could not be run or failed.
	 */
	public int exec(String[] args, boolean failOnError)
		throws InstallException
	{
		return exec(args, null, failOnError);
	}

	/**
	 * The exec method executes the specified command.
	 *
	 * @param args an array of argument to pass to Runtime.exec().
	 * @param cfgProps a Properties object to load with the command's stdout.
	 * @param failOnError if true, exec will fail if the script's return code is non-zero.
	 * @throws InstallException when the command could not be run or failed.
	 */
	public int exec(String[] args, Properties cfgProps, boolean failOnError)
		throws InstallException
	{
		InputStream stdout = null;
		InputStream stderr = null;

		// on Windows converts the script name's forward slashes to back slashes.
		args[0] = normalize(args[0]);

		// used for trace dbg:
		String cmd = new File(args[0]).getName();
		// Short name used as the trace source, e.g. "/tmp/setup.sh" is traced as "setup".
		if (cmd.endsWith("." + EXT))
			cmd = cmd.substring(0, cmd.length()-EXT.length()-1);
		else if (cmd.lastIndexOf('.') > -1)
			cmd = cmd.substring(0, cmd.lastIndexOf('.'));
		try
		{
			Tr.dbg(CN, "exec", new StringBuffer("--- exec: ").append(Arrays.asList(args)).toString());
			Process proc = Runtime.getRuntime().exec(args);
			stdout = new TraceInputStream(proc.getInputStream(), cmd, "out");
			final InputStream err = stderr = new TraceInputStream(proc.getErrorStream(), cmd, "err");
			// stderr is read on its own thread while stdout is read here, so neither pipe can fill
			// and block the script.
			Thread errReader = new Thread() {
				public void run() {
					try {read(err);} catch (IOException ioe) {Tr.dbg(ioe);}
				}
			};
			errReader.start();

			// With cfgProps, the script's stdout is parsed as properties. Either way the stream is
			// read to its end, so every line gets traced.
			if (cfgProps != null)
				cfgProps.load(stdout);
			else
				read(stdout);

			errReader.join();

			// The timer starts only after both streams reach end of file; a process still running
			// 30 seconds later is destroyed.
			ProcessTimerTask ptt = new ProcessTimerTask(proc);

			new Timer().schedule(ptt, 30000);
			int code = proc.waitFor();
			ptt.cancel();

			Tr.dbg(CN, "execute", new StringBuffer("--- exitcode: ").append(code).toString());
			// A non-zero exit code is returned to the caller unless failOnError is set.
			if (code != 0 && failOnError)
				throw new InstallException("Error", "Script failed", new StringBuffer(cmd).append(" failed: returned ").append(code).append(".").toString());

			return code;
		} catch (Exception ioE)
		{
			// Every failure, including the InstallException thrown just above, is wrapped again
			// here as an internal error with the original as its cause.
			throw new InstallException(ioE);
		} finally
		{
			// close both streams, tracing any text left over.
			try {if (stdout != null) stdout.close();} catch (Exception ex){}
			try {if (stderr != null) stderr.close();} catch (Exception ex){}
		}
	}

	/**
	 * The read method reads to the end of the InputStream.
	 *
	 * @param is the InputStream to read from.
	 * @throws IOException if read failed.
	 */
	private void read(InputStream is) throws IOException
	{
		// The data is discarded; reading only drives TraceInputStream, which logs each line.
		byte[] buffer = new byte[128];

		while (is.read(buffer) > -1)
			;
	}

	/**
	 * Destroys the process if it has not exited when the timer fires.
	 */
	private static final class ProcessTimerTask
		extends java.util.TimerTask
	{
			Process proc = null;
		ProcessTimerTask(Process proc) 
		{ 
			this.proc = proc;
		}

		public void run()
		{
			try
			{
				Tr.dbg(CN, "run", "proc timer task runnning....");
				Thread.currentThread().interrupt();
				// exitValue throws if the process is still running
				int exitCode = proc.exitValue();
				Tr.dbg(CN, "run", new StringBuffer("exitCode=").append(exitCode).toString());
			} catch ( RuntimeException rx )
			{
				Tr.dbg(rx);
				proc.destroy();
				Tr.dbg(CN, "run",  "destoyed and notified proc");
			}
		}

		public boolean cancel()
		{
			boolean rc = super.cancel();
			Tr.dbg(CN, "cancel", new StringBuffer("rc=").append( rc ).toString());
			return rc;
		}
	}

	/**
	 * The TraceInputStream class trace's the command's output stream.
	 */
	private static final class TraceInputStream extends InputStream
	{
		/**
		 * Holds the current partial line between reads.
		 */
		private final ByteArrayOutputStream os = new ByteArrayOutputStream(200);
		private final InputStream proxy;
		private final String cmd;
		private final String meth;
		
		TraceInputStream(InputStream proxy, String cmd, String meth)
		{
			this.proxy = proxy;
			this.cmd = cmd;
			this.meth = meth;
		}
		
		/**
		 * Only the single-byte read is overridden, so bulk reads also pass through here byte by
		 * byte. CR and LF are dropped; LF writes out the buffered line.
		 */
		public int read() throws IOException
		{
			byte b = (byte)proxy.read();
			if (b == -1 || b == '\r' || b == '\n') 
			{
				if (b == '\n')
				{
					// dbg out the line of text up to the newline.
					Tr.dbg(cmd, meth, os.toString());
					// reset the buffer.
					os.reset();
				}

				// don't buffer EOF, NL and CR.
			} else
			{
				// append the line of text.
				os.write(b);
			}

			return b;
		}
		
		/**
		 * Writes a last line that had no trailing newline, then closes the underlying stream.
		 */
		public void close() throws IOException
		{
			// just in case the source stream doesn't have a final call with b == '\n', output any left over text.
			if (os.size() > 0)
				Tr.dbg(cmd, meth, os.toString());

			os.reset();			
			proxy.close();
		}
	}
}
