package com.ibm.voice.server.common.log;

import com.ibm.ras.RASMessageLogger;
import com.ibm.websphere.ras.Manager;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * class to handle logging of common messages
 * 	needs a valid logger
 */
public class RASLogger implements ILogger
{
	/**
	 * Never null once the constructor returns; every failure to obtain it throws LogException
	 * instead.
	 */
	private RASMessageLogger logger;
	/**
	 * Stays null when isMsgFile is false or no bundle is found, and then messages carry only the
	 * key and id.
	 */
	private ResourceBundle msgs;

	private static String LOGGER_ORG_NAME 	 = "IBM";
	private static String LOGGER_PRODUCT_NAME = "WVS";


	/**
	 * create the logger
	 */
	RASLogger(  String group,
				String component,
				String shortname,
				boolean isMsgFile ) throws LogException
	{
		// Only component and shortname are checked; group is not used by this constructor.
		if (component == null || shortname == null)
			throw new LogException("parameter missing in RASLogger constructor");

		Manager mgr = Manager.getManager();
		if (mgr == null)
			throw new LogException("cannot get WAS manager object");

		logger = mgr.createRASMessageLogger(LOGGER_ORG_NAME, LOGGER_PRODUCT_NAME, component, shortname);
		if (logger == null)
			throw new LogException("cannot get WAS logger object");

		// get the messages
    	if (isMsgFile) {
			try {
    			// The exact name is tried first, then the lowercase one, e.g. "Abc" then "abc". If
    			// both fail, the constructor still succeeds, without messages.
    			msgs = ResourceBundle.getBundle(shortname);
			}
			catch (Exception e0) {
				try {
					// just in case msg file is all lower case
					msgs = ResourceBundle.getBundle(shortname.toLowerCase());
				}
				catch (Exception e1) {
					// problem, report and continue without messages
					System.out.println("Cannot find message bundle: " + shortname);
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
					String cname,
					String method,
					String key) {

		// cname and method are not written; empty strings take their place.
		logger.textMessage(type, "", "", formatLogMessage(id, key, null));
	}


	/**
	 * log message using key and 1 param
	 * 	id can be null or invalid to return anything related
	 */
	public void msg(Object id,
					long type,
					String cname,
					String method,
					String key,
					Object parm) {

		// A null parameter is shown as "<null>" so it can be told apart in the formatted text.
		if (parm == null)
			parm = "<null>";

		logger.textMessage(type, "", "", formatLogMessage(id, key, new Object[] { parm }));
	}


	/**
	 * log message using key and 2 params
	 * 	id can be null or invalid to return anything related
	 */
	public void msg(Object id,
					long type,
					String cname,
					String method,
					String key,
					Object parm1,
					Object parm2) {

		if (parm1 == null)
			parm1 = "<null>";

		if (parm2 == null)
			parm2 = "<null>";

		logger.textMessage(type, "", "", formatLogMessage(id, key, new Object[] { parm1, parm2 }));
	}
				

	/**
	 * log message using key and N params
	 * 	id can be null or invalid to return anything related
	 */
	public void msg(Object id,
					long type,
					String cname,
					String method,
					String key,
					Object[] parms) {
		// A null array becomes one "<null>" argument, so placeholder {0} still gets a value.
		if (parms == null)
			logger.textMessage(type, "", "", formatLogMessage(id, key, new Object[] { "<null>" }));
		else
			logger.textMessage(type, "", "", formatLogMessage(id, key, parms));
	}


	/**
	 * log message
	 *  use this only for development until appropriate msg created
	 */
	public void textMessage(Object id,
							long type,
							String cname,
							String method,
							String msg) {
		// Raw text goes straight out with no bundle lookup, prefixed by the id and a space.
		if (id != null)
			msg = id.toString() + " " + msg;

		logger.textMessage(type, "", "", msg);
	}


	/**
	 * log message with 1 param
	 *  use this only for development until appropriate msg created
	 */
	public void textMessage(Object id,
							long type,
							String cname,
							String method,
							String msg,
							Object parm) {
		if (id != null)
			msg = id.toString() + " " + msg;

		logger.textMessage(type, "", "", msg, parm);
	}


	/**
	 * log message with 2 params
	 *  use this only for development until appropriate msg created
	 */
	public void textMessage(Object id,
							long type,
							String cname,
							String method,
							String msg,
							Object parm1,
							Object parm2) {
		if (id != null)
			msg = id.toString() + " " + msg;

		logger.textMessage(type, "", "", msg, parm1, parm2);
	}
			
	
	/**
	 * log message with N params
	 *  use this only for development until appropriate msg created
	 */
	public void textMessage(Object id,
							long type,
							String cname,
							String method,
							String msg,
							Object[] parms) {
		if (id != null)
			msg = id.toString() + " " + msg;

		logger.textMessage(type, "", "", msg, parms);
	}


	/**
	 * log exception
	 */
	public void exception(  Object id,
							long type,
							String cname,
							String method,
							Exception e) {

		// A null id becomes an empty string so toString can be called.
		if (id == null)
			id = "";

		logger.exception(type, "", id.toString(), e);
	}

	
	/**
	 * create message text from message key and params
	 */
	private String formatLogMessage(Object id, String key, Object[] parms)
	{
    // Output shape is "KEY: id text", e.g. key "E1", id "c7", bundle text "failed {0}", parm "x"
    // gives "E1: c7 failed x".
    String msg = "";

		if (key != null)
		{
			msg = key;
			msg = msg + ": ";

			if (id != null) {
				msg = msg + id.toString();
				msg = msg + " ";
			}

			// With no bundle, only the "KEY: id " prefix is returned.
			if (msgs == null)
				return msg;

			String formatmsg = key;
			try {
								formatmsg = msgs.getString(key);
			}
			catch(Exception e) {
								// A key missing from the bundle also yields just the prefix.
								return msg;
			}

			// MessageFormat runs only when parms is non-null; otherwise the bundle text is emitted
			// as is.
			if (parms != null)
								return msg + MessageFormat.format(formatmsg, parms);
			else
								return msg + formatmsg;
		}
		else
		{
			// A null key gives a marker plus the id; parms are dropped.
			msg = "NULL_MESSAGE_KEY_PASSED: ";

			if (id != null)
				msg = msg + id.toString();

		}

		return msg;
	}

}
