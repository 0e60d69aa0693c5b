package com.ibm.voice.server.common.log;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * IAuditLoggerImpl implements the audit log methods of IAuditLogger.
 * Log levels are checked against the registered component logger unless
 * a level was set explicitly; messages are written through the
 * shared MessageLogger.
 * <p>
 */
public class IAuditLoggerImpl implements IAuditLogger, LogConstants
{
    private Logger wasLogger = null;

    // Level is created when setLevel is called, i.e. the level is set
    // by user. Otherwise, Level is referred to wasLogger.
    private Level level = null;
	private static MessageLogger msgLogger = null;

    private static final String TRACE_LEVEL3 = "TYPE_LEVEL3";
    private static final String TRACE_LEVEL2 = "TYPE_LEVEL2";
    private static final String TRACE_LEVEL1 = "TYPE_LEVEL1";
    private static final String TRACE_OFF = "TYPE_NONE";

    /**
     * Maps component name to Logger. Each audit component starts mapped to null so register fills
     * it on first use. Other component names are added the first time they register.
     */
    private static final Map compLoggers;
    static
    {
        compLoggers = new HashMap(Auditcomplist.length);
        for(int i=0; i<Auditcomplist.length; i++){
            compLoggers.put(Auditcomplist[i], null);
        }
 		// A LogException here is swallowed, and msgLogger remains null.
 		try {
 			msgLogger = MessageLogger.getInstance();
 		}
 		catch (LogException loge) {}
    }
	/**
	 * OFF's value, used in isLoggable so OFF-valued messages never pass under an explicit level.
	 */
	private static final int offValue = Level.OFF.intValue();


    /**
     * IAuditLoggerImpl is constructed for a group and component; the
     * component logger is registered on construction.
     *
     * @param String Group The group name. Must not be null.
     * @param String Component The component name. Must not be null.
     *
     * @exception LogException Throws LogException if a parameter is null
     * or the logger cannot be obtained.
     */
    IAuditLoggerImpl(String Group, String Component)
        throws LogException
    {
        wasLogger = register(Group, Component);
    }

    public void logp(Level msglevel,
                     String sourceClass,
                     String sourceMethod,
                     String msg,
                     Object msgParms[])
    {
        // Filtering happens only here; MessageLogger forces its own logger to ALL and lets every
        // level through.
        if (isLoggable(msglevel)) {
			msgLogger.logp(msglevel, sourceClass, sourceMethod, msg, msgParms);
 		}

    }

    // Without an explicitly set level, wasLogger decides.
    public boolean isLoggable(Level logLevel)
    {
        if (level == null)
        {
            return wasLogger.isLoggable(logLevel);
        }

        //need to compare again on the intValue of the given level
        int log = logLevel.intValue();

        if (log >= level.intValue() && log != offValue)
        {
            return true;
        }
        return false;
    }

    // Overrides the level otherwise taken from wasLogger.
    public void setLevel(Level newLevel)
    {
        level = newLevel;
    }


    public Level getLevel()
    {
        //note that if the user calls getLevel() before setLevel()
        //the app might get a null...not the wrong behavior we would want?
        if (level == null)
            return wasLogger.getLevel();
        return level;
    }


    /**
     * Converts Level to Tracing type.
     *
     * @return A string whose value is Tracing type
     */
    public String convertLevel()
    {
        String traceLevel = TRACE_OFF;

        // May be null when wasLogger inherits its level from a parent logger, which yields
        // TYPE_NONE.
        Level level = getLevel();

        if (level != null)
        {
            int l = level.intValue();
            // Only exact FINEST/ALL, FINER and FINE map to trace types; INFO and above, OFF and
            // custom levels all give TYPE_NONE.
            if (l == Level.FINEST.intValue() || l == Level.ALL.intValue())
                traceLevel = TRACE_LEVEL3;
            else if (l == Level.FINER.intValue())
                traceLevel = TRACE_LEVEL2;
            else if (l == Level.FINE.intValue())
                traceLevel = TRACE_LEVEL1;
        }
        return traceLevel;
    }

    /**
     * <p>
     * Returns the Logger associated with the given Component. If no
     * logger currently exists for that component, a new one will be
     * created and registered with the LogManager.
     * <p>
     * @param String Group The name of the broad group or purpose of this set of
                 components.
     * @param String Component A granular component or service used
     * as name for this specific logger.
     *
     * @return Logger logger Logger instance for the component.
     */
    public static Logger register(String Group, String Component)
    throws LogException
    {
        // Group is only checked for null; the cache key and logger name use Component alone, so
        // one component under two groups shares a logger.
        if(Group == null || Component == null){
            throw new LogException("Parameter missing in IAuditLoggerImpl register");
        }

        Logger logger;
        // Check and create under the cache lock so concurrent callers end up with the same cached
        // logger.
        synchronized(compLoggers){
            logger = (Logger)compLoggers.get(Component);
            if(logger == null){
                LogManager mgr = LogManager.getLogManager();
                if(mgr == null){
                    throw new LogException("Cannot get WAS manager object");
                }
                logger = Logger.getLogger(Component);
                if(logger == null){
                    throw new LogException("Cannot get WAS logger object");
                }
                mgr.addLogger(logger);

                // Keeping it here holds a strong reference, since LogManager keeps loggers only
                // weakly; a level set on it survives garbage collection.
                compLoggers.put(Component, logger);
            }
        }
        return logger;
    }
}
