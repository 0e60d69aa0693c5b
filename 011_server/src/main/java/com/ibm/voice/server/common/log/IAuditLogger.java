package com.ibm.voice.server.common.log;

import java.util.logging.Level;

/**
 * IAuditLogger defines the audit log methods supported by the unified
 * logging facility. These methods provide for the logging of messages from
 * the component using the logger and hide all details
 * related to specific methods on the platform.
 * <p>
 * The purpose of the logger methods is to log application events to the runtime
 * environment. This is the "what's happening in my application" channel,
 * as opposed to error conditions or tracing. It should be used to record
 * normal behavior in an application, to log application milestones. It is
 * not intended to be used for the recording of errors.
 * <p>
 * The message is a key that identifies the message text in the
 * audit resource bundle.
 * <p>
 */
public interface IAuditLogger
{
    /**
     * Check if a given log Level is loggable.
     *
     * @param Level The logging level to be checked.
     *
     * @return boolean Returns true if the Level is loggable.
     */
    public boolean isLoggable(Level level);

    /**
     * Get the current logging Level.
     *
     * @return Instance of Level representing current level.
     */
    public Level getLevel();

    /**
     * Set the current logging Level.
     *
     * @param Instance of Level representing the new level.
     */
    public void setLevel(Level newLevel);

    /**
     * Log a message, specifying source class and method, with an
     * array of object arguments.
     * <p>
     * If the logger is currently enabled for the given message
     * level then the message is forwarded to the audit message logger.
     *
     * @param Level The msg log level.
     * @param sourceClass Name of class that issued the logging request.
     * @param sourceMethod Name of method that issued the logging request.
     * @param msg The message.
     * @param Object array Array params for the log message.
     */
    public void logp(Level msglevel,
                     String sourceClass,
                     String sourceMethod,
                     String msg,
                     Object msgParms[]);

    //returns a string whose value is a Trace type suitable for use by WAS.
    public String convertLevel();

}
