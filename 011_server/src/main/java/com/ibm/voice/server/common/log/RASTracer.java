package com.ibm.voice.server.common.log;

import com.ibm.ras.RASTraceLogger;
import com.ibm.websphere.ras.Manager;

/**
 * handles tracing
 */
public class RASTracer implements ITracer
{

  private static String TRACER_ORG_NAME 	 = "IBM";
  private static String TRACER_PRODUCT_NAME = "WVS";

  private RASTraceLogger tracer;


	/**
	 * create the tracer
	 */
	RASTracer( 	String group,
							String component,
							String name) throws LogException
	{
		// Gives "IBM WVS ", e.g. name "IBM WVS Foo" is registered as "Foo".
		String prefix = TRACER_ORG_NAME + " " + TRACER_PRODUCT_NAME + " ";

		// name is not checked here but must be non-null, since startsWith is called on it.
		if (group == null || component == null)
			throw new LogException("parameter missing in RASTracer constructor");

		Manager mgr = Manager.getManager();
		if (mgr == null)
			throw new LogException("cannot get WAS manager object");

		// trim the org/product prefix from the name, if present
		if (name.startsWith(prefix))
			name = name.substring(prefix.length(), name.length());

		// The tracer must exist before it can be added to the group below.
		tracer = mgr.createRASTraceLogger(TRACER_ORG_NAME, TRACER_PRODUCT_NAME, component, name);
		if (tracer == null)
			throw new LogException("cannot get WAS tracer object");

		// add tracer to the given group
		mgr.addLoggerToGroup(tracer, group);
	}


	/**
	 * entry trace
	 */
	public void entry(  Object id,
						String cname,
						String method)
	{
		// The level check comes first so mstr does no string building when this detail is not
		// logged. All entry and exit calls use detail 4; exception uses 8.
		if (isLoggable(4L))
			tracer.entry(4L, cname, mstr(method, id));
	}


	/**
	 * entry trace with 1 parm
	 */
	public void entry(  Object id,
						String cname,
						String method,
						Object parm)
	{
		if (isLoggable(4L))
			tracer.entry(4L, cname, mstr(method, id), parm);
	}


	/**
	 * entry trace with 2 parms
	 */
	public void entry(  Object id,
						String cname,
						String method,
						Object parm1,
						Object parm2)
	{
		if (isLoggable(4L))
			tracer.entry(4L, cname, mstr(method, id), parm1, parm2);
	}


	/**
	 * entry trace with N parms
	 */
	public void entry(  Object id,
						String cname,
						String method,
						Object[] parms)
	{
		if (isLoggable(4L))
			tracer.entry(4L, cname, mstr(method, id), parms);
	}


	/**
	 * exit trace
	 */
	public void exit(   Object id,
						String cname,
						String method)
	{
		if (isLoggable(4L))
			tracer.exit(4L, cname, mstr(method, id));
	}


	/**
	 * exit trace with byte ret value
	 */
	public void exit(   Object id,
						String cname,
						String method,
						byte retValue)
	{
		// Primitive return values are boxed because the tracer takes Object arguments.
		if (isLoggable(4L))
			tracer.exit(4L, cname, mstr(method, id), new Byte(retValue));
	}


	/**
	 * exit trace with short ret value
	 */
	public void exit(   Object id,
						String cname,
						String method,
						short retValue)
	{
		if (isLoggable(4L))
			tracer.exit(4L, cname, mstr(method, id), new Short(retValue));
	}


	/**
	 * exit trace with int ret value
	 */
	public void exit(   Object id,
						String cname,
						String method,
						int retValue)
	{
		if (isLoggable(4L))
			tracer.exit(4L, cname, mstr(method, id), new Integer(retValue));
	}


	/**
	 * exit trace with long ret value
	 */
	public void exit(   Object id,
						String cname,
						String method,
						long retValue)
	{
		if (isLoggable(4L))
			tracer.exit(4L, cname, mstr(method, id), new Long(retValue));
	}


	/**
	 * exit trace with float ret value
	 */
	public void exit(   Object id,
						String cname,
						String method,
						float retValue)
	{
		if (isLoggable(4L))
			tracer.exit(4L, cname, mstr(method, id), new Float(retValue));
	}


	/**
	 * exit trace with double ret value
	 */
	public void exit(   Object id,
						String cname,
						String method,
						double retValue)
	{
		if (isLoggable(4L))
			tracer.exit(4L, cname, mstr(method, id), new Double(retValue));
	}


	/**
	 * exit trace with char ret value
	 */
	public void exit(   Object id,
						String cname,
						String method,
						char retValue)
	{
		if (isLoggable(4L))
			tracer.exit(4L, cname, mstr(method, id), new Character(retValue));
	}


	/**
	 * exit trace with boolean ret value
	 */
	public void exit(   Object id,
						String cname,
						String method,
						boolean retValue)
	{
		if (isLoggable(4L))
			tracer.exit(4L, cname, mstr(method, id), new Boolean(retValue));
	}


	/**
	 * exit trace with object ret value
	 */
	public void exit(   Object id,
						String cname,
						String method,
						Object retValue)
	{
		if (isLoggable(4L))
			tracer.exit(4L, cname, mstr(method, id), retValue);
	}


	/**
	 * generic debug trace
	 */
	public void trace(  Object id,
						long detail,
						String cname,
						String method,
						String msg)
	{
		// The caller's detail is used both for the check and for the record, so the two always
		// agree.
		if (isLoggable(detail))
			tracer.trace(detail, cname, mstr(method, id), msg);
	}


	/**
	 * generic debug trace with 1 parm
	 */
	public void trace(  Object id,
						long detail,
						String cname,
						String method,
						String msg,
						Object parm)
	{
		if (isLoggable(detail))
			tracer.trace(detail, cname, mstr(method, id), msg, parm);
	}


	/**
	 * generic debug trace with 2 parms
	 */
	public void trace(  Object id,
						long detail,
						String cname,
						String method,
						String msg,
						Object parm1,
						Object parm2)
	{
		if (isLoggable(detail))
			tracer.trace(detail, cname, mstr(method, id), msg, parm1, parm2);
	}


	/**
	 * generic debug trace with N parms
	 */
	public void trace(  Object id,
						long detail,
						String cname,
						String method,
						String msg,
						Object[] parms)
	{
		if (isLoggable(detail))
			tracer.trace(detail, cname, mstr(method, id), msg, parms);
	}


	/**
	 * exception trace
	 */
	public void exception(  Object id,
							String cname,
							String method,
							Exception e)
	{
		if (isLoggable(8L))
			tracer.exception(8L, cname, mstr(method, id), e);
	}


	/**
	 * use this just before outputting much trace info to determine if it's worth it
	 */
	public boolean isLoggable(long detail)
	{
		// Callers can use this before assembling expensive arguments and skip the work when it
		// returns false.
		return tracer.isLoggable(detail);
	}


	/**
	 * check to see if tracing is at level 1
	 * 	mainly for debugging
	 */
	public boolean isLevel1()
	{
		// isLevel1, isLevel2 and isLevel3 each pass one fixed value: 2048, 4096 and 8192.
		return tracer.isLoggable(2048L);
	}


	/**
	 * check to see if tracing is at level 2
	 * 	mainly for debugging
	 */
	public boolean isLevel2()
	{
		return tracer.isLoggable(4096L);
	}


	/**
	 * check to see if tracing is at level 3
	 * 	mainly for debugging
	 */
	public boolean isLevel3()
	{
		return tracer.isLoggable(8192L);
	}


	/**
	 * convenience method to build the method identification string passed to tracer
	 */
	private String mstr(String method, Object id)
	{
		// Joins method and id with a space, e.g. "run" and 42 give "run 42". If either is null,
		// the other is returned alone; if both are null, the result is null.
		if (method == null) {
			if (id != null)
				return id.toString();
			else
				return null;
		}
		if (id == null) {
			if (method != null)
				return method;
			else
				return null;
		}

		StringBuffer buf = new StringBuffer(method);
		if (id != null) {
			buf.append(' ');
			buf.append(id.toString());
		}
		return buf.toString();
	}
}
