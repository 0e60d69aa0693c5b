package com.ibm.voice.server.common.log;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public final class MessageLogger implements LogConstants
{
	/**
	 * Lazy singleton. The constructor publishes itself only after every step succeeds, so a failed
	 * attempt leaves singleton null and the next call tries again.
	 */
	static MessageLogger getInstance() throws LogException
	{
		if (singleton == null) {
			synchronized (MessageLogger.class) {
				if (singleton == null) {
				    // The result is discarded because the constructor assigns singleton itself.
				    new MessageLogger();
			    }
			}
		}
		return singleton;
	}

	private MessageLogger() throws LogException
	{
		LogManager mgr = LogManager.getLogManager();
		if(mgr == null){
			throw new LogException("Cannot get WAS manager object");
		}

		logger = Logger.getLogger(NAME);
		if(logger == null){
			throw new LogException("Cannot get WAS logger object");
		}

		try{
			msgs = ResourceBundle.getBundle(AUDIT1);
		}
		catch(Exception e){
			throw new LogException("Cannot find message bundle: " + AUDIT1);
		}

		mgr.addLogger(logger);
		singleton = this;
	}

    /**
     * Log a message, specifying source class and method, with an
     * array of message parameters.
     *
     * @param Level msglevel The msg log level.
     * @param String sourceClass Name of class that issued the logging request.
     * @param String sourceMethod Name of method that issued the logging request.
     * @param String msg A unique key which represents the message being
     * issued (i.e. "CannotOpenFile").
     * @param Object[] msgParms Array of parameter inserted into the specified number of
     * slots in the message format.
     *
     * @return void
     */
	public void logp(Level msglevel,
	                 String sourceClass,
	                 String sourceMethod,
	                 String msg,
	                 Object[] msgParms)
	{
		// The level is forced to ALL on every call, so this logger never filters; IAuditLoggerImpl
		// filters before calling in.
		logger.setLevel(Level.ALL);
		logger.logp(msglevel,
		            sourceClass,
		            sourceMethod,
		            formatLogMessage(msg,
		            msgParms));
	}

    public final boolean isLoggable(Level level)
	{
		// Always true, matching the ALL level forced in logp.
		return true;
	}

    /**
     * Format a specific message.
     *
     * @param key Key of the message in the resource bundle.
     *
     * @return The formatted message
     */
	private String formatLogMessage(String key,
	                                Object[] parms)
	{
		// Output is "key," followed by the bundle text. e.g. key "RecoStart" with text "Started
		// {0}" and parms {"s1"} gives "RecoStart,Started s1"; a key missing from the bundle gives
		// just "key,".
		String msg = key;
		msg += ",";
		String formatmsg = key;
		try{
			formatmsg = msgs.getString(key);
		}
		catch(Exception e){
			return msg;
		}

		if(parms != null){
			return msg + MessageFormat.format(formatmsg, parms);
		}
		return msg + formatmsg;
	}

	private static volatile MessageLogger singleton = null;
	/**
	 * Static and shared, set once by the constructor.
	 */
	private static Logger logger = null;
	private ResourceBundle msgs;
	private static final String AUDIT1 = "audit1";
	private static final String NAME = "com.ibm.voice.server.audit.audit1";
}
