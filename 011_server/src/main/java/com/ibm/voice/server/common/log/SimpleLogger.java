package com.ibm.voice.server.common.log;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

/**
 * simple logger writing formatted messages to stdout
 */
public class SimpleLogger implements ILogger
{
	// default is stdout
	private PrintStream out  = System.out;

	/**
	 * Holds shortname, not the component argument; this is the name shown in the prefix column.
	 */
	private String component;
	private ResourceBundle msgs;

	// msgs use this as base path
	private static final String BASE_MSG_FILE_PATH = "com.ibm.voice.server.common.nls.";

	// thread name field width
	private static final int T_FIELD_MAX = 8;

	// component name field width
	private static final int C_FIELD_MAX = 12;

	// string of spaces used to fill out fields
	private static final String SPACE_STR = "            ";

	// date format for the log timestamp
	private SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd HH:mm:ss:SSS z");


	/**
	 * create the logger
	 */
	SimpleLogger(  String group,
								String component,
								String shortname,
								boolean isMsgFile  ) throws LogException
	{
		// group is never used and component is only checked for null.
		if (component == null || shortname == null)
			throw new LogException("parameter missing in SimpleLogger constructor");

		this.component = shortname;

		// get the messages
    	if (isMsgFile) {
			try {
    			// The exact name is tried first, then the lowercase one. If both fail, a notice
    			// goes to out and the logger works without messages.
    			msgs = ResourceBundle.getBundle(shortname);
			}
			catch (Exception e0) {
				try {
					// just in case msg file is all lower case
					msgs = ResourceBundle.getBundle(shortname.toLowerCase());
				}
				catch (Exception e1) {
					// problem, report and continue without messages
					out.println("Cannot find message bundle: " + shortname);
				}
			}
		}
	}


	/**
	 * log message using key
	 * 	id can be null
	 */
	public void msg(Object id,
					long type,
					String className,
					String method,
					String key) {

		// className and method are accepted but never written.
		out.println(formatLogMessage(id, type, className, method, key, null));
	}


	/**
	 * log message using key and 1 param
	 * 	id can be null or invalid to return anything related
	 */
	public void msg(Object id,
					long type,
					String className,
					String method,
					String key,
					Object parm) {

		// Null parameters print as "<null>" rather than the "null" string concatenation would
		// give.
		if (parm == null)
			parm = "<null>";

		out.println(formatLogMessage(id, type, className, method, key, new Object[] { parm }));
	}


	/**
	 * log message using key and 2 params
	 * 	id can be null or invalid to return anything related
	 */
	public void msg(Object id,
					long type,
					String className,
					String method,
					String key,
					Object parm1,
					Object parm2) {

		if (parm1 == null)
			parm1 = "<null>";

		if (parm2 == null)
			parm2 = "<null>";

		out.println(formatLogMessage(id, type, className, method, key, new Object[] { parm1, parm2 }));
	}
				

	/**
	 * log message using key and N params
	 * 	id can be null or invalid to return anything related
	 */
	public void msg(Object id,
					long type,
					String className,
					String method,
					String key,
					Object[] parms) {
		if (parms == null)
			out.println(formatLogMessage(id, type, className, method, key, new Object[] { "<null>" }));
		else
			out.println(formatLogMessage(id, type, className, method, key, parms));
	}


	/**
	 * log message
	 *  use this only for development until appropriate msg created
	 */
	public void textMessage(Object id,
							long type,
							String className,
							String method,
							String msg) {

		out.println(formatLogTextMessage(id, type, className, method, msg, null));
	}


	/**
	 * log message with 1 param
	 *  use this only for development until appropriate msg created
	 */
	public void textMessage(Object id,
							long type,
							String className,
							String method,
							String msg,
							Object parm) {

		// These parameters are appended to the text, not substituted into placeholders.
		if (parm == null)
			parm = "<null>";

		out.println(formatLogTextMessage(id, type, className, method, msg, new Object[] { parm }));
	}


	/**
	 * log message with 2 params
	 *  use this only for development until appropriate msg created
	 */
	public void textMessage(Object id,
							long type,
							String className,
							String method,
							String msg,
							Object parm1,
							Object parm2) {

		if (parm1 == null)
			parm1 = "<null>";

		if (parm2 == null)
			parm2 = "<null>";

		out.println(formatLogTextMessage(id, type, className, method, msg, new Object[] { parm1, parm2 }));
	}
			
	
	/**
	 * log message with N params
	 *  use this only for development until appropriate msg created
	 */
	public void textMessage(Object id,
							long type,
							String className,
							String method,
							String msg,
							Object[] parms) {

		if (parms == null)
			out.println(formatLogTextMessage(id, type, className, method, msg, new Object[] { "<null>" }));
		else
			out.println(formatLogTextMessage(id, type, className, method, msg, parms));
	}


	/**
	 * log exception
	 */
	public void exception(  Object id,
							long type,
							String className,
							String method,
							Exception e) {

		// A null exception still yields a log line and no stack trace.
		if (e == null) {
			out.println(formatLogTextMessage(id, type, className, method, "exception is null", null));
		}
		else {
			out.println(formatLogTextMessage(id, type, className, method, e.getMessage(), null));
			// The stack trace follows the message line on the same stream.
			e.printStackTrace(out);
		}
	}

	
	/**
	 * create message text from message key and params
	 */
	private String formatLogMessage(Object id, long type, String className, String method, String key, Object[] parms)
	{
		// Every line starts with the timestamp, thread and component prefix, then "KEY: id text"
		// as in the RAS logger.
		String msg = getLogPrefix(type);

		if (key != null)
		{
			msg = msg + key;
			msg = msg + ": ";

			if (id != null) {
				msg = msg + id.toString();
				msg = msg + " ";
			}

			if (msgs == null)
				return msg;

			String formatmsg = key;
			try {
				formatmsg = msgs.getString(key);
			}
			catch(Exception e) {
				return msg;
			}

			if (parms != null)
				return msg + MessageFormat.format(formatmsg, parms);
			else
				return msg + formatmsg;
		}
		else
		{
			msg = msg + "NULL_MESSAGE_KEY_PASSED: ";

			if (id != null)
				msg = msg + id.toString();

		}

		return msg;
	}


	/**
	 * create message text from raw text and params
	 */
	private String formatLogTextMessage(Object id, long type, String className, String method, String msgtext, Object[] parms)
	{
		// Params are appended space-separated in order, e.g. text "open" with {"a", 3} gives "open
		// a 3".
		String msg = getLogPrefix(type);

		if (id != null) {
			msg = msg + id.toString();
			msg = msg + " ";
		}

		// A null text is replaced by the same marker used for a null message key.
		if (msgtext != null)
			msg = msg + msgtext;
		else
			msg = msg + "NULL_MESSAGE_KEY_PASSED";

		if (parms != null) {
			for (int i=0; i < parms.length; i++) {
				msg = msg + " ";
				msg = msg + parms[i];
			}
		}

		return msg;
	}


	/**
	 * get the timestamp, thread name, etc.
	 */
	private String getLogPrefix(long type)
	{
		// Builds "[yy/MM/dd HH:mm:ss:SSS z] thread   component    X ".
		String msg = "[";

		String str = null;
		int len = 0;

		// add date and time
		synchronized (sdf) { msg = msg + sdf.format(new Date()); }

		msg = msg + "] ";

		// add thread name
		str = Thread.currentThread().getName();
		// The thread field is exactly 8 characters wide: "main" gets 4 trailing spaces and
		// "Worker-Thread-1" is cut to "Worker-T". With a null name the field is left out, but the
		// separator space is still added.
		if (str != null) {
			len = str.length();
			if (len < T_FIELD_MAX) {
				msg = msg + str;
				// Padding comes from SPACE_STR, so T_FIELD_MAX and C_FIELD_MAX must not exceed its
				// length, or substring throws.
				msg = msg + SPACE_STR.substring(0, T_FIELD_MAX - len);
			}
			else {
				msg = msg + str.substring(0, T_FIELD_MAX);
			}
		}

		msg = msg + " ";

		// add component
		str = component;
		// The component column uses the same rule with width 12.
		if (str != null) {
			len = str.length();
			if (len < C_FIELD_MAX) {
				msg = msg + str;
				msg = msg + SPACE_STR.substring(0, C_FIELD_MAX - len);
			}
			else {
				msg = msg + str.substring(0, C_FIELD_MAX);
			}
		}

		msg = msg + " ";

		// add log type identifier
		msg = msg + getLogChar((int)type);

		msg = msg + " ";

		return msg;
	}


	/**
	 * return character code for type of log entry
	 */
	private char getLogChar(int type)
	{
		// type is cast from long to int before matching. Only 1, 2 and 4 map to 'A', 'W' and 'E';
		// every other value, including combinations, gives a blank.
		char ch = ' ';
		switch (type)
		{
			case 1 :
				ch = 'A';
				break;
				
			case 2 :
				ch = 'W';
				break;
				
			case 4 :
				ch = 'E';
				break;
				
			default :
				ch = ' ';
		}
		return ch;
	}
}
