package com.ibm.voice.server.common;

import java.io.Serializable;
import java.util.Map;

/**
 * This class represents a session identifier made of a session, a request, a logging tag
 * and a turn.
 * 
 */
public final class ID implements Serializable
{
    /**
     * id session
     */
    private String session;

    /**
     * id request
     */
    private long request;

    /**
     * logging tag associated with this identifer
     */
    private String loggingTag;

    /**
     * turn identifier
     */
    private long turnId;

    /**
     * String representation of this ID
     */
    private String stringRep;

    /**
     * Constant representing the default uninitialized value.
     */
    private static final int INVALID_ID = -1;

    /**
     * Default constructor for a ID.
     */
    public ID()
    {
        // The request and turn start at INVALID_ID (-1). toString always prints the request but
        // drops the turn while it is -1, so a default ID prints "[rid=-1]".
        this.request = INVALID_ID;
        this.session = null;
        this.loggingTag = null;
        this.turnId = INVALID_ID;
        this.stringRep = null;
    }
    
    /**
     * Constructor for a ID
     * 
     * @param session  id session
     */
    public ID(String session)
    {
        // Only the session is set. The request and turn stay at -1 and the logging tag stays null.
        this.session = session;
        this.request = INVALID_ID;
        this.loggingTag = null;
        this.turnId = INVALID_ID;
        this.stringRep = null;
    }

    /**
     * Constructor for a ID
     * 
     * @param session  id session
     * @param request  id request
     */
    public ID(String session,long request)
    {
        this.session = session;
        this.request = request;
        this.loggingTag = null;
        this.turnId = INVALID_ID;
        this.stringRep = null;
    }

    /**
     * Constructor for a ID
     * 
     * @param session  id session
     * @param request  id request
     * @param logtag  id logging tag
     */
    public ID(String session,long request,String logtag)
    {
        this.session = session;
        this.request = request;
        this.loggingTag = logtag;
        this.turnId = INVALID_ID;
        this.stringRep = null;
    }

    /**
     * Constructor for a ID
     * 
     * @param session  id session
     * @param request  id request
     * @param turnId  turn identifier
     */
    public ID(String session, long request, long turnId)
    {
        // This constructor leaves the logging tag null, so toString omits the [ltag=...] part.
        this.session = session;
        this.request = request;
        this.turnId = turnId;
        this.loggingTag = null;
        this.stringRep = null;
    }

    /**
     * Constructor for a ID
     * 
     * @param session  id session
     * @param request  id request
     * @param turnId  turn identifier
     * @param logTag  tag for logging
     */
    public ID(String session, long request, long turnId, String logTag)
    {
        this.session = session;
        this.request = request;
        this.turnId = turnId;
        this.loggingTag = logTag;
        this.stringRep = null;
    }

    /**
     * Returns the request component of this identifier.
     * 
     * @return long - request.
     */
    public final long getRequest()
    {
        return this.request;
    }
    
    /**
     * Returns the session component of this identifier.
     * 
     * @return String - session.
     */
    public final String getSession()
    {
        return this.session;
    }
    
    /**
     * Returns the turn component of this identifier.
     * 
     * @return long - turn.
     */
    public final long getTurnId()
    {
        return this.turnId;
    }

    /**
     * Returns the logging tag component of this identifier.
     * 
     * @return String - logging tag.
     */
    public final String getLoggingTag()
    {
        return this.loggingTag;
    }

    /**
     * Sets the request component of this identifier.
     * 
     * @param r - request identifier
     */
    public final synchronized void setRequest(long r)
    {
        this.request = r;
    }
    
    /**
     * Sets the session component of this identifier.
     * 
     * @param s - session identifier
     */
    public final synchronized void setSession(String s)
    {
        this.session = s;
        this.stringRep = null;
    }

    /**
     * Sets the turn component of this identifier.
     * 
     * @param t - turn identifier
     */
    public final synchronized void setTurnId(long t)
    {
        this.turnId = t;
        this.stringRep = null;
    }

    /**
     * Sets the logging tag component of this identifier.
     * 
     * @param ltag - logging tag string
     */
    public final synchronized String setLoggingTag(String ltag)
    {
        // The cached string is cleared so the next toString includes the new tag. The method
        // returns the tag it was given.
        this.stringRep = null;
        return this.loggingTag = ltag;
    }
    
    /**
     * Returns the String representation of this identifier.
     * 
     * @return String - string representation of identifier.
     */
    public synchronized String toString()
    {
        // The string is built once and cached until a setter clears it. For example, session
        // "abc", request 7, no tag and turn -1 give "[sid=abc][rid=7]".
        if(stringRep == null)
        {
            StringBuffer repStr = new StringBuffer();
	        // A null or empty session is left out entirely rather than printed as "[sid=]".
	        if(this.session != null && this.session.length() > 0)
	        {
		        repStr.append("[sid=");
		        repStr.append(this.session);
		        repStr.append(']');
	        }
            
	        // The request is always printed, even while it still holds -1.
	        repStr.append("[rid=");
	        repStr.append(request);
	        repStr.append(']');
	        if(this.loggingTag != null && this.loggingTag.length() > 0)
	        {
		        repStr.append("[ltag=");
		        repStr.append(this.loggingTag);
		        repStr.append(']');
	        }
            
	        // The turn is shown only when it differs from -1, so a turn really equal to -1 cannot
	        // be told apart from an unset one.
	        if(this.turnId != INVALID_ID)
	        {
	            repStr.append("[turn=");
	            repStr.append(turnId);
	            repStr.append(']');
	        }
            this.stringRep = repStr.toString();
        }
        return stringRep;
    }
    
    /**
     * Returns an ID
     * 
     * @param sid  session id
     * @param sdkKey  session data pool key
     * 
     * @return ID - The associated ID
     */
    public static ID getID(String sid, String sdkKey)
    {
        // This overload leaves the request at -1 and always looks the tag up in the pool.
        return getID(sid, INVALID_ID, null, sdkKey);
    }
    
    /**
     * Returns an ID
     *
     * If no logging tag is supplied, it is looked up in the session data pool
     * under the given key.
     * 
     * @param sid  session id
     * @param rid  request id
     * @param ltag  logging tag string
     * @param dgKey  session data pool key
     * 
     * @return ID - The associated ID
     */
    public static ID getID(String sid, long rid, String ltag, String dgKey)
    {
        // The pool is consulted only when no tag is passed. A non-null tag, even an empty one, is
        // used as given.
        if (ltag == null)
        {
            try
            {
                // A null sid makes SDP.get throw. That error, and a cast failure on a non-Map or
                // non-String value, is swallowed below, and the ID gets a null tag.
                Map sdpProps = SDP.get(sid);
                if(sdpProps != null)
                {
                    Map dgProps = (Map)sdpProps.get(dgKey);
                    if(dgProps != null)
                    {
                        ltag = (String) dgProps.get("logging-tag");
                    }
                }
            }
            catch (Exception e)
            { /* Eat it */}
        }
        // This three-argument constructor leaves the turn at -1, so the result never prints a
        // turn.
        return new ID(sid, rid, ltag);
    }
}
