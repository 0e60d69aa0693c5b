/*
 * Identifies one unit of server work for journal messages by session, request number, optional
 * logging tag and recognition turn, with -1 marking an unset request or turn. toString and
 * toAuditString build their strings lazily and cache them. Every setter runs synchronized and
 * clears each cache that holds its field, so the next call rebuilds the string. getID fills in a
 * missing logging tag from the session's SDP properties.
 */
package com.ibm.voice.server.common;

import java.io.Serializable;
import java.util.Map;

/**
 * This class is an wrapper class for unique ID Numbers within the WVS journal messages.
 * It contains a unique tag representing the session, a request number,
 * an optional logging tag and a recognition turn number.
 */
public final class ID
implements
    Serializable
{
    /**
     * Session String ID. 
     */
    private String session;
    
    /**
     * Request tag.
     */
     private long request;
    
    /**
     * Dynamic Logging Tag 
     */
     private String loggingTag;

    /**
     * Recognition turn ID. 
     */
     private long turnId;

    /**
     * Formatting String. 
     */
     private String cachedString;
     
     /**
      * For audit logging.
      */
     private String audit;

    /**
     * Marks an unset request or turn. toString leaves out a turn equal to -1 but still prints
     * rid=-1, and toAuditString leaves an empty field between its commas.
     */
    private static final int INVALID_ID = -1;

    public ID()
    {
        request = INVALID_ID;
        session = null;// default session tag is null
        loggingTag = null;// default logging tag is null
        turnId = INVALID_ID;
        cachedString = null;
    }

    public ID(String session)
    {
        this.session = session;
        request = INVALID_ID;
        loggingTag = null;
        turnId = INVALID_ID;
        cachedString = null;
    }

    public ID(String session, long request)
    {
        this.session = session;
        this.request = request;
        loggingTag = null;
        turnId = INVALID_ID;
        cachedString = null;
    }

    public ID(String session, long request, String logtag)
    {
        this.session = session;
        this.request = request;
        this.loggingTag = logtag;
        this.turnId = INVALID_ID;
        cachedString = null;
    }

    public ID(String session, long request, long turnId)
    {
        this.session = session;
        this.request = request;
        this.turnId = turnId;
        loggingTag = null;
        cachedString = null;
    }      
    
    public ID(String session, long request, long turnId, String logTag)
    {
        this.session = session;
        this.request = request;
        this.turnId = turnId;
        loggingTag = logTag;
        cachedString = null;
    }    
    
    public final long getRequest()
    {
        return request;
    }

    public final String getSession()
    {
        return session;
    }

    public final long getTurnId()
    {
        return turnId;
    }
    
    public final String getLoggingTag()
    {
        return loggingTag;
    }

    /**
     * Only the toString cache is cleared here, because the audit string does not contain the
     * request number.
     */
    public final synchronized void setRequest(long request)
    {
        this.request = request;
        cachedString = null;
    }

    public final synchronized void setSession(String session)
    {
        this.session = session;
        cachedString = null;
        audit = null;
    }
        
    public final synchronized void setTurnId(long turnId)
    {
        this.turnId = turnId;
        cachedString = null;
        audit = null;
    }
    
    public final synchronized String setLoggingTag(String ltag)
    {
        cachedString = null;
        audit = null;
        this.loggingTag = ltag;
        return ltag; 
    }

    /**
     * Formatted as: "[sid=...][rid=...][ltag=...][turn=...]" 
     */
    public synchronized String toString()
    {
        // The string is built once and reused until a setter clears it. For example, session "s1",
        // request 7, no tag and turn -1 give "[sid=s1][rid=7]".
        if (cachedString == null)
        {
            StringBuffer repStr = new StringBuffer();
            if (session != null && session.length() > 0)
            {
                repStr.append("[sid=");
                repStr.append(session);
                repStr.append(']');
            }
            repStr.append("[rid=");
            repStr.append(request);
            repStr.append(']');
            if (loggingTag != null && loggingTag.length() > 0)
            {
                repStr.append("[ltag=");
                repStr.append(loggingTag);
                repStr.append(']');
            }
            if (turnId  != INVALID_ID)
            {
                repStr.append("[turn=");
                repStr.append(turnId);
                repStr.append(']');
            }
            cachedString = repStr.toString();
        }
        return cachedString;
    }
    
    /**
     * Returns a String that can be used by audit logging.
     * @return String
     */
    public synchronized String toAuditString()
    {
		// Empty fields keep their commas, so the field positions stay fixed. Session "s1", turn 3
		// and no tag give "s1,3,", and an ID with nothing set gives ",,".
		if (audit == null)
		{
			StringBuffer repStr = new StringBuffer();
			if (session != null && session.length() > 0)
			{
				repStr.append(session);
			}
			repStr.append(",");
			if (turnId != INVALID_ID)
			{
				repStr.append(turnId);
			}
			repStr.append(",");
			if (loggingTag != null && loggingTag.length() > 0)
			{
				repStr.append(loggingTag);
			}
			audit = repStr.toString();
		}
		return audit;    	
    }
    
    /**
     * Common interface for building an ID based on the SID.
     */
    public static ID getID(String sid, String sdkKey)
    {
      // The request stays -1, and the logging tag is always looked up from SDP.
      return getID(sid, INVALID_ID,null,sdkKey);
    }
    
    /**
     * A null ltag is replaced by the "logging-tag" entry of the map stored under sdpKey in the
     * session's SDP properties. Any exception, such as SDP.get rejecting a null sid or a value of
     * the wrong type, is swallowed and leaves the tag null.
     */
    public static ID getID(String sid, long rid, String ltag, String sdpKey)
    {
        Map properties = null;
        Map sUIProps = null;
        if(ltag == null)
        {
           try
           {              
              properties = SDP.get(sid);
              if(properties != null)
              {
                sUIProps = (Map)properties.get(sdpKey);
                if(sUIProps != null)
                {
                    ltag = (String)sUIProps.get("logging-tag");
                }
              }
           }
           catch (Exception se)
           {
           }
        }
        return new ID(sid, rid, ltag);
    }
    
}
