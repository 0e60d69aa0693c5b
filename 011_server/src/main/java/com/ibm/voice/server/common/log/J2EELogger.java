package com.ibm.voice.server.common.log;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * J2EELogger 
 * Logger and tracer backed by java.util.logging.
 */
public class J2EELogger implements ILogger, ITracer, LogConstants
{
    /**
     * Loggers with the same computed name are shared, since Logger.getLogger returns the existing
     * logger for a name.
     */
    private Logger logger;
    /**
     * Stays null when Interfaces is false or no bundle is found; formatLogMessage then emits only
     * the key and id.
     */
    private ResourceBundle msgs;

    //Hard coded default Org/Product name
    private static String ORG_NAME = "IBM";
    private static String PRODUCT_NAME = "WVS";
 
    /**
     * In mapTracerLevel a type maps to FINE when all its bits lie in fineMask, else to FINER when
     * all lie in finerMask, else to FINEST.
     */
    final static long fineMask = 0x4C08;
    final static long finerMask = 0x1007;
    final static long finestMask = 0x23F0;
    
    /**
     * Indexed by the logger message type; out-of-range types are mapped to SEVERE by
     * mapLoggerLevel instead of indexing here.
     */
    static final Level[] levels =
    {
        null,         /* Off */
        Level.INFO,   /* Info */
        Level.WARNING,/* Warning */
        Level.SEVERE, /* Error */
        Level.SEVERE  /* Severe */
    };

    /**
     * J2EELogger is constructed for a group, component and short name;
     * the short name also names the resource bundle for the messages
     * generated via the logger instance.
     *
     * @param String ShortName The resource bundle name to use for NLS
     * of messages (key translation). Must not be
     * null.
     * @param boolean Interfaces Whether the message bundle is loaded.
     *
     * @exception LogException Throws LogException if a parameter is null
     * or the logger cannot be obtained.
     */
    J2EELogger(String Group,
               String Component,
               String ShortName,
               boolean Interfaces)
    throws LogException
    {
        if(Group == null || Component == null || ShortName == null){
            throw new LogException("Parameter missing in J2EELogger constructor");
        }
 
        String shortname = ShortName;       
        // Strips the group prefix "IBM WVS ", so "IBM WVS ASRENG" becomes "ASRENG".
        String prefix = ORG_NAME + " " + PRODUCT_NAME + " ";
        if(shortname.startsWith(prefix)){
            shortname = shortname.substring(prefix.length(),
                                            shortname.length());
        }
        
        LogManager mgr = LogManager.getLogManager();
        if(mgr == null){
            throw new LogException("Cannot get WAS manager object");
        }

        // Groups other than ASR, TTS and SIV, including WVS_GROUP_NAME, fall under COMMON.
        String comp_name = "COMMON";
        if (Group.equals(ASR_WVS_GROUP_NAME)){
            comp_name = "ASR";
            // Upper-casing ASR short names also changes the bundle name looked up below.
            shortname = shortname.toUpperCase();
        }
        else if (Group.equals(TTS_WVS_GROUP_NAME)){
            comp_name = "TTS";
        }
        else if (Group.equals(SIV_WVS_GROUP_NAME)){
            comp_name = "SIV";
        }
        
        // e.g. group ASR_WVS_GROUP_NAME with short name "asreng" gives "IBM.WVS.ASR.ASRENG".
        String wvsUnit = ORG_NAME + "." + PRODUCT_NAME +
                         "." + comp_name + "." + shortname;
       
        logger = Logger.getLogger(wvsUnit);
        if (logger == null) {
            throw new LogException("Cannot get WAS logger object");
        }
        
        mgr.addLogger(logger);
        
        // The exact short name is tried first, then its lower-case form; if both fail only a
        // console line is printed and msgs stays null.
        if(Interfaces){
            try{
                msgs = ResourceBundle.getBundle(shortname);
            }
            catch(Exception e){
                try{
                    msgs = ResourceBundle.getBundle(shortname.toLowerCase());
                }
                catch(Exception e2){
                    System.out.println("Cannot find message bundle: " + shortname);
                }
            }
        }         
    }

    //
    // LOGGER interface methods
    //

    /**
     * Log a type and id'ed message with no parms.
     *
     * @param Object id An object that uniquely identifies this specific message
     * within the calling class.
     * @param long type Indicates the type of message to log:
     * Info Warning Error Severe Config
     * @param String className The name of the class that contains the
     * msg logger calling routine.
     * @param String method The name of the method within the class in which this
     * msg is being logged or called from.
     * @param String key A unique key which represents the message being
     * issued (i.e. "CannotOpenFile").
     *
     * @return void
     */
    public void msg(Object id,
                    long type,
                    String className,
                    String method,
                    String key)
    {
        Level level = mapLoggerLevel(type);
        // className and method are not passed on; records from the msg methods carry empty source
        // strings.
        logger.logp(level,
                    "",
                    "",
                    formatLogMessage(id,key,null));
    }

    /**
     * Log a type and id'ed message with one parm.
     *
     * @param Object id An object that uniquely identifies this specific message
     * within the calling class.
     * @param long type Indicates the type of message to log:
     * Info Warning Error Severe Config
     * @param String className The name of the class that contains the
     * msg logger calling routine.
     * @param String method The name of the method within the class in which this
     * msg is being logged or called from.
     * @param String key A unique key which represents the message being
     * issued (i.e. "CannotOpenFile").
     * @param Object param Parameter inserted into the message format.
     *
     * @return void
     */
    public void msg(Object id,
                    long type,
                    String className,
                    String method,
                    String key,
                    Object param)
    {
        // Null parameters become the text "<null>" so the message shows them distinctly instead of
        // "null".
        if (param == null) param = "<null>";
        Level level = mapLoggerLevel(type);
        Object tmpParm[] = new Object[1];
        tmpParm[0] = param;
        logger.logp(level,
                    "",
                    "",
                    formatLogMessage(id,key,tmpParm));

        tmpParm = null;

    }

    /**
     * Log a type and id'ed message with two parms.
     *
     * @param Object id An object that uniquely identifies this specific message
     * within the calling class.
     * @param long type Indicates the type of message to log:
     * Info Warning Error Severe Config
     * @param String className The name of the class that contains the
     * msg logger calling routine.
     * @param String method The name of the method within the class in which this
     * msg is being logged or called from.
     * @param String key A unique key which represents the message being
     * issued (i.e. "CannotOpenFile").
     * @param Object param1 Parameter inserted into the first slot of message format.
     * @param Object param2 Parameter inserted into the second slot of message format.
     *
     * @return void
     */
    public void msg(Object id,
                    long type,
                    String className,
                    String method,
                    String key,
                    Object param1,
                    Object param2)
    {
        if (param1 == null) param1 = "<null>";
        if (param2 == null) param2 = "<null>";

        Level level = mapLoggerLevel(type);

        Object tmpParm[] = new Object[2];
        tmpParm[0] = param1;
        tmpParm[1] = param2;

        logger.logp(level,
                    "",
                    "",
                    formatLogMessage(id,key,tmpParm));

        tmpParm = null;
    }

    /**
     * Log a type and id'ed message with an undetermined number of
     * parameters in the message parameter array.
     *
     * @param Object id An object that uniquely identifies this specific message
     * within the calling class.
     * @param long type Indicates the type of message to log:
     * Info Warning Error Severe Config
     * @param String className The name of the class that contains the
     * msg logger calling routine.
     * @param String method The name of the method within the class in which this
     * msg is being logged or called from.
     * @param String key A unique key which represents the message being
     * issued (i.e. "CannotOpenFile").
     * @param Object[] params Array of parameter inserted into the specified
     * number of slots in the message format.
     *
     * @return void
     */
    public void msg(Object id,
                    long type,
                    String className,
                    String method,
                    String key,
                    Object[] parms)
    {
        Level level = mapLoggerLevel(type);
        // A null array is logged as a single "<null>" parameter, so a bundle text with {0} still
        // gets a value.
        if(parms == null){
            Object tmpParm[] = new Object[1];
            tmpParm[0] = "<null>";
            logger.logp(level,"","",formatLogMessage(id,key,tmpParm));
            tmpParm = null;
        }
        else{
            logger.logp(level,"","",formatLogMessage(id,key,parms));
        }
    }

    /**
     * Log a type and id'ed message String.
     *
     * @param Object id An object that uniquely identifies this specific message
     * within the calling class.
     * @param long type Indicates the type of message to log:
     * Info Warning Error Severe Config
     * @param String className The name of the class that contains the
     * msg logger calling routine.
     * @param String method The name of the method within the class in which this
     * msg is being logged or called from.
     * @param String msg The text of the message decriptive message.
     * @return void
     */
    public void textMessage(Object id,
                            long type,
                            String className,
                            String method,
                            String msg)
    {
        //todo: should we prefix for TEXT MESSAGE?
        if(id != null){
            // The id precedes the text, separated by one space.
            msg = id.toString() + " " + msg;
        }

        Level level = mapLoggerLevel(type);

        logger.logp(level, "", "", msg);

    }

    /**
     * Log a type and id'ed message with one parm. See note on
     * textMessage(id,type,className,method,msg)
     *
     * @param Object id An object that uniquely identifies this specific message
     * within the calling class.
     * @param long type Indicates the type of message to log:
     * Info Warning Error Severe Config
     * @param String className The name of the class that contains the
     * msg logger calling routine.
     * @param String method The name of the method within the class in which this
     * msg is being logged or called from.
     * @param String msg The text of the message.
     * @param Object param Parameter inserted into the message format.
     *
     * @return void
     */
    public void textMessage(Object id,
                            long type,
                            String className,
                            String method,
                            String msg,
                            Object param)
    {
        //todo: should we prefix for TEXT MESSAGE?
        if(id != null){
            msg = id.toString() + " " + msg;
        }

        Level level = mapLoggerLevel(type);
        // The parameter is added as a "{0}" placeholder on its own line and filled in by the
        // handler's formatter. Because msg becomes part of that pattern, braces or quotes in it
        // are then read by MessageFormat too.
        logger.logp(level, "", "", msg + "\n{0}", param);
    }

    /**
     * Log a type and id'ed message with two parms. See note on
     * textMessage(id,type,className,method,msg) concatenation problems.
     *
     * @param Object id An object that uniquely identifies this specific message
     * within the calling class.
     * @param long type Indicates the type of message to log:
     * Info Warning Error Severe Config
     * @param String className The name of the class that contains the
     * msg logger calling routine.
     * @param String method The name of the method within the class in which this
     * msg is being logged or called from.
     * @param String msg The text of the message.
     * @param Object param1 Parameter inserted into the first slot of message format.
     * @param Object param2 Parameter inserted into the second slot of message format.
     *
     * @return void
     */
    public void textMessage(Object id,
                            long type,
                            String className,
                            String method,
                            String msg,
                            Object param1,
                            Object param2)
    {

        //todo: should we prefix for TEXT MESSAGE?
        if(id != null){
            msg = id.toString() + " " + msg;
        }

        Level level = mapLoggerLevel(type);

        Object tmpParm[] = new Object[2];
        tmpParm[0] = param1;
        tmpParm[1] = param2;
        // Each parameter goes on its own line; nulls are not replaced here as they are in msg.
        logger.logp(level, "", "", msg +
                    "\n{0}" +
                    "\n{1}", tmpParm);
        tmpParm = null;
    }

    /**
     * Log a type and id'ed message with an undetermined number of
     * parameters in the message parameter array. See note on
     * textMessage(id,type,className,method,msg) concatenation problems.
     *
     * @param Object id An object that uniquely identifies this specific message
     * within the calling class.
     * @param long type Indicates the type of message to log:
     * Info Warning Error Severe Config
     * @param String className The name of the class that contains the
     * msg logger calling routine.
     * @param String method The name of the method within the class in which this
     * msg is being logged or called from.
     * @param String msg The text of the message.
     * @param Object[] params Array of parameter inserted into the specified number of
     * slots in the message format.
     *
     * @return void
     */
    public void textMessage(Object id,
                            long type,
                            String className,
                            String method,
                            String msg,
                            Object[] params)
    {
        //todo: should we prefix for TEXT MESSAGE?
        if(id != null){
            msg = id.toString() + " " + msg;
        }

        Level level = mapLoggerLevel(type);

        // The parameters go in as "{i}" placeholders rather than
        // being concatenated into the text.
        String msgIParms = "";
        // params must be non-null; three params give the suffix "\n{0}\n{1}\n{2}".
        for (int i = 0; i < params.length ; i++) {
            msgIParms += "\n{"+i+"}";
        }
          
        logger.logp(level, "", "", msg + msgIParms, params);
    }

    /**
     * Log exception Associated with logger component(log openFile error)
     * ILogger connected methods
     */
    public void exception(Object id,
                          long type,
                          String className,
                          String method,
                          Exception e)
    {
        // The message is the id text, or empty when id is null; the exception travels as the
        // record's thrown value.
        logger.logp(mapLoggerLevel(type), "", "", (
                        id == null ? "" : id.toString()), e);
    }

    /**
     * Log event
     */
    public void event(Object id,
                      String className,
                      String method,
                      String eventName,
                      Object source,
                      Object target,
                      Object data)
    {
        // The check skips building the XML when FINE is off; 2048 (0x800) lies within fineMask, so
        // trace logs it at FINE.
        if (logger.isLoggable(Level.FINE)) {
            trace(id,
                  2048L,
                  className,
                  method,
                  createEvent(id, eventName, source, target, data));
        }
    }

    //
    // TRACER interface methods
    //

    /**
     * Create XML event message
     */
    String createEvent(Object id,
                       String eventName,
                       Object source,
                       Object target,
                       Object data)
    {
        StringBuffer msg = new StringBuffer();
        // Values are appended through String.valueOf as they are; null shows as "null".
        msg.append("<listener id=\"").append(id).append('"');
        msg.append(" event=\"").append(eventName).append('"');
        msg.append(" observer=\"").append(source).append('"');
        msg.append(" handler=\"").append(target).append("\">");

        if (data != null) {
            // data goes on its own line after the opening tag, separated by CRLF.
            msg.append("\r\n").append(data);
        }

        msg.append("</listener>");
        return msg.toString();
    }

    /**
     * Trace method entry.
     *
     * @param id Id used to differentiate between instances of the class
     * @param className Name of the class
     * @param method Nethod contained within the class
     */
    public void entry(Object id, String className, String method)
    {
        // entering logs at FINER, so checking FINER first avoids building the method string when
        // it would be dropped.
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(className,mstr(method,id));
        }
    }

    /**
     * Trace method entry with name/value parameter.
     *
     * @param id Id used to differentiate between instances of the class
     * @param className Name of the class
     * @param method Nethod contained within the class
     */
    public void entry(Object id,
                      String className,
                      String method,
                      Object parm)
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(className,mstr(method,id), parm);
        }
    }


    /**
     * Trace method entry with two parameters.
     *
     * @param id Id used to differentiate between instances of the class
     * @param className Name of the class
     * @param method Nethod contained within the class      
     */
    public void entry(Object id,
                      String className,
                      String method,
                      Object parm1,
                      Object parm2)
    {
        Object tmpParm[] = new Object[2];
        tmpParm[0] = parm1;
        tmpParm[1] = parm2;
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(className,mstr(method,id), tmpParm);
        }
        tmpParm = null;
    }

    /**
     * Trace method entry with an undetermined number of
     * parameters in the message parameter array.
     *
     * @param id Id used to differentiate between instances of the class
     * @param className Name of the class
     * @param method Nethod contained within the class      
     */
    public void entry(Object id,
                      String className,
                      String method,
                      Object[] parms)
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(className,mstr(method,id), parms);
        }
    }

    /**
     * Trace method exit.
     *
     * @param id Id used to differentiate between instances of the class
     * @param className Name of the class
     * @param method Method contained within the class      
     */
    public void exit(Object id,
                     String className,
                     String method)
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(className,mstr(method,id));
        }
    }

    /**
     * Trace method exit.
     *
     * @param id Id used to differentiate between instances of the class
     * @param className Name of the class
     * @param method Method contained within the class      
     */
    public void exit(Object id,
                     String className,
                     String method,
                     byte ret)
    {
        if (logger.isLoggable(Level.FINER)) {
            // Primitive return values are boxed or turned into strings because exiting takes an
            // Object.
            Byte bRet = new Byte(ret);
            logger.exiting(className,mstr(method,id),bRet);
            bRet = null;
        }
    }

    public void exit(Object id,
                     String className,
                     String method,
                     short ret)
    {
        if (logger.isLoggable(Level.FINER)) {
            Short sRet = new Short(ret);
            logger.exiting(className,mstr(method,id),sRet);
        }
    }

    public void exit(Object id,
                     String className,
                     String method,
                     int ret)
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(className,mstr(method,id),String.valueOf(ret));
        }
    }

    public void exit(Object id,
                     String className,
                     String method,
                     long ret)
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(className,mstr(method,id),String.valueOf(ret));
        }
    }

    public void exit(Object id,
                     String className,
                     String method,
                     float ret)
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(className,mstr(method,id),String.valueOf(ret));
        }
    }

    public void exit(Object id,
                     String className,
                     String method,
                     double ret)
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(className,mstr(method,id),String.valueOf(ret));
        }
    }

    public void exit(Object id,
                     String className,
                     String method,
                     char ret)
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(className,mstr(method,id),String.valueOf(ret));
        }
    }

    public void exit(Object id,
                     String className,
                     String method,
                     boolean ret)
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(className,mstr(method,id),String.valueOf(ret));
        }
    }

    public void exit(Object id,
                     String className,
                     String method,
                     Object ret)
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(className,mstr(method,id),ret);
        }
    }

    /**
     * Trace a message and an id.
     *
     * @param id Id used to differentiate between instances of the class
     * @param className Name of the class
     * @param method Nethod contained within the class
     */
    public void trace(Object id,
                      long type,
                      String className,
                      String method,
                      String message)
    {
        // Trace types use the bit-mask mapping, not the table the msg methods use.
        Level level = mapTracerLevel(type);
        // Checked first so the mstr concatenation is skipped when the level is off.
        if (logger.isLoggable(level)) {
            logger.logp(level,className,mstr(method,id),message);
        }
    }

    /**
     * Trace a message, an id, and name/value pair. 
     *
     * @param id Id used to differentiate between instances of the class
     * @param className Name of the class
     * @param parm Parameter inserted into format string.
     */
    public void trace(Object id,
                      long type,
                      String className,
                      String method,
                      String message,
                      Object parm)
    {
        Level level = mapTracerLevel(type);
        if (logger.isLoggable(level)){
            logger.logp(level,
                        className,
                        mstr(method,id),
                        message + "\n{0}",
                        parm);
        }
    }


    /**
     * Trace a message, an id, and two message parameters
     * 
     * @param id Id used to differentiate between instances of the class
     * @param className Name of the class
     * @param parm1 First parameter inserted into format string.
     * @param parm2 Second parameter inserted into format string.
     */
    public void trace(Object id,
                      long type,
                      String className,
                      String method,
                      String message,
                      Object parm1,
                      Object parm2)
    {
        Level level = mapTracerLevel(type);
        if (logger.isLoggable(level)) {
            logger.logp(level,
                        className,
                        mstr(method,id),
                        message+
                        "\n{0}"+
                        "\n{1}",
                        new Object[]{parm1,parm2});
        }
    }

    /**
     * Trace a message, an id, and a message paramater array
     * 
     * @param id Id used to differentiate between instances of the class
     * @param className Name of the class
     * @param parms Parameter array inserted into format string.
     */      
    public void trace(Object id,
                      long type,
                      String className,
                      String method,
                      String message,
                      Object[] parms)
    {
        Level level = mapTracerLevel(type);
        if (logger.isLoggable(level)) {
            String msgIParms = "";
            // parms must be non-null; its length sets the number of "{i}" placeholders, one per
            // line.
            for (int i = 0; i < parms.length ; i++) {
                msgIParms += "\n{"+i+"}";
            }
            logger.logp(level,
                        className,
                        mstr(method,id),
                        message + msgIParms,
                        parms);
        }
    }


    /**
     * Trace exception class, id, and message. Typically we would log these
     * via the logger methods since they are meant to be "events", but users
     * might want to turn this off outside of tracing as well.
     */
    public void exception(Object id,
                          String className,
                          String method,
                          Exception e)
    {
        if (logger.isLoggable(Level.FINE)) {
            // Always FINE with an empty message and no type; unlike the logger exception overload,
            // className and method are kept.
            logger.logp(Level.FINE, className, mstr(method,id),"",e);
        }
    }

    public boolean isLoggable(long type)
    {
        // Uses the tracer mapping, so e.g. type 0 reports whether FINE is loggable.
        return logger.isLoggable(mapTracerLevel(type));
    }

    /**
     * isLevel[1|2|3] is mapped to FINE|FINER|FINEST.
     */
    public boolean isLevel1()
    {
        return logger.isLoggable(Level.FINE);
    }

    public boolean isLevel2()
    {
        return logger.isLoggable(Level.FINER);
    }

    public boolean isLevel3()
    {
        return logger.isLoggable(Level.FINEST);
    }

    //
    // Utility methods
    //

    /**
     * Combine the method name and the id into one string.
     */
    private String mstr(String method,Object id)
    {
        // Gives "method id" when both are set, either one alone when the other is null, and null
        // when both are; e.g. "run" and 7 give "run 7".
        if (method == null) {
            if (id != null) return id.toString();
            return null;
        }
        if (id == null) {
            if (method != null) return method;
            return null;
        }
        StringBuffer _buf = new StringBuffer(method);
        if(id != null){
            _buf.append(' ');
            _buf.append(id.toString());
        }
        return _buf.toString();
    }

    /**
     * Format a specific message.
     *
     * @param parms Values for replacement in key message.
     *
     * @return The formatted message
     */
    private String formatLogMessage(Object id,
                                    String key,
                                    Object parms[])
    {
        String msg = "";
        String formatmsg = null;
        // Output starts with "key: ", followed by "id " when an id is given.
        if(key != null){
            msg = key;
            msg += ": ";
            if(id != null){
                msg += id.toString();
                msg += " ";
            }

            // Without a bundle, or when the key is missing from it, only that prefix is returned.
            if(msgs == null){
                return msg;
            }
            formatmsg = key;
            try{
                formatmsg = msgs.getString(key);
            }
            catch(Exception e){
                return msg;
            }

            if(parms != null){
                // e.g. key "CannotOpenFile", id "A1", bundle text "Cannot open {0}" and parms
                // {"x.txt"} give "CannotOpenFile: A1 Cannot open x.txt".
                return msg + MessageFormat.format(formatmsg, parms);
            }
            return msg + formatmsg;
        }
        // A null key still produces a line, so the call stays visible in the log.
        msg = "NULL_MESSAGE_KEY_PASSED: ";
        if(id != null){
            msg += id.toString();
        }
        return msg;
    }

    public static Level mapLoggerLevel(long type)
    {
        // The type is used as an array index; negatives and values of 5 or more map to SEVERE.
        if (type>=levels.length || type<0)
            return Level.SEVERE;
        return levels[(int)type];
    }

    public static Level mapTracerLevel(long type)
    {
        // Zero passes this test, so type 0 maps to FINE. A type mixing bits of both masks, such as
        // 0x801, matches neither and falls to FINEST.
        if ((type & fineMask) == type)
        {
            return Level.FINE;
        }
        else
        {
            if ((type & finerMask) == type)
                return Level.FINER;
            else
                return Level.FINEST;
        }
    }


}
