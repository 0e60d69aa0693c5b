/*
 * Static wrapper around the package-named logger. Every trace call checks the on flag first except
 * dbg(Throwable), which always logs at SEVERE. Loading the class first installs LogFormatter's
 * console setup and then sets the logger to FINEST; setFileHandler can add one file handler on
 * top.
 */
package com.ibm.voice.server.install;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tr is TRace.
 */
public class Tr
{
	/**
	 * Runs before the next static block, so the logging configuration is in place before the
	 * logger is fetched; a failure is only printed.
	 */
	static
	{
		try
			{LogFormatter.install();}
		catch (Exception ex)
			{ex.printStackTrace(System.err);}
	}

	private static final String NAME = "com.ibm.voice.server.install";

	private static final Logger logger;
	public static final boolean on;

	static
	{
		logger = Logger.getLogger(NAME);
		logger.setLevel(Level.FINEST);
		// Evaluated once at class load; because the level was just set to FINEST, FINE is loggable
		// and on is true.
		on = logger.isLoggable(Level.FINE);
	}

	static boolean fileHandlerSet = false;

	/**
	 * The setFileHandler method adds a FileHandler for the specified trace file to the logger.
	 *
	 * @param fileName a String that specifies the trace file, relative to the root directory.
	 * @return true if installed, otherwise false.
	 */
	public synchronized static boolean setFileHandler(String fileName)
	{
		// already installed?
		if (!fileHandlerSet)
		{
			try
			{
				// The name is resolved under the file system root, and the handler appends to an
				// existing file.
				File traceFile = new File(new File("/"), fileName);
				FileHandler fh = new FileHandler(traceFile.toString(), true);
				// use the LogFormatter to install.
				fh.setFormatter(new LogFormatter());
				logger.addHandler(fh);
				fileHandlerSet = true;
			} catch (Exception ex)
			{
				Tr.dbg(ex);
				ex.printStackTrace();
			}
		}

		// Stays false while no handler has been added, and a failed attempt leaves it clear so a
		// later call tries again.
		return fileHandlerSet;
	}

	public static void dbg(String debugMsg)
	{
		if (on)
			logger.fine(debugMsg);
	}

	public static void dbg(String CN, String MN, String debugMsg)
	{
		if (on)
			logger.logp(Level.FINE, CN, MN, debugMsg);
	}

	public static void dbg(Throwable th)
	{
		// The first stack frame becomes the logged source class and method.
		StackTraceElement ste = th.getStackTrace()[0];
		logger.logp(Level.SEVERE, ste.getClassName(), ste.getMethodName(), th.getMessage(), th);
	}

	public static void dbg(String prefix, Object[] oa)
	{
		if (on)
		{
			for (int i = 0; i < oa.length; i++)
				logger.fine(prefix+"["+i+"]:"+oa[i]);
		}
	}

	public static void dbg(String cn, String mn, String prefix, long[] loa)
	{
		if (on)
		{
			String name = prefix;
			name += "[";
			for (int i = 0; i < loa.length; i++)
			{
				// E.g. prefix ids with {1,2} logs ids[1,2]; an empty array logs ids[].
				name += loa[i];
				if ((i + 1) < loa.length)
					name += ",";
			}
			name += "]";
			logger.logp(Level.FINE, cn, mn, name);
		}
	}

	public static void enter(String cn, String mn)
	{
		if (on)
			logger.entering(cn, mn);
	}

	public static void enter(String cn, String mn, Object o)
	{
		if (on)
			logger.entering(cn, mn, o);
	}

	public static void enter(String cn, String mn, Object[] oa)
	{
		if (on)
			logger.entering(cn, mn, oa);
	}

	public static void exit(String cn, String mn)
	{
		if (on)
			logger.exiting(cn, mn);
	}

	public static void exit(String cn, String mn, Object rc)
	{
		if (on)
			logger.exiting(cn, mn, rc);
	}

	/**
	 * Logs with no source class, passing cn as the method name.
	 */
	public static void exit(String cn, boolean rc)
	{
		if (on)
			logger.exiting(null, cn, new Boolean(rc));
	}
}
