/*
 * Represents one RTSP request: it parses or builds the start line "METHOD URI VERSION", keeps the
 * method, URI and the media kind derived from the URI, and checks the request against the server's
 * settings. Incoming text goes through setStartLine, and then validate is called with the
 * connection's session ID. validate both classifies the request, setting the type that
 * getRTSPRequestType later returns, and returns SUCCESS or a negative INVALID_ code. createRequest
 * builds an outgoing request and adds cseq, session and date headers through the inherited header
 * store.
 */
package com.ibm.voice.server.rtspbridge.impl;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.common.message.ParseException;
import com.ibm.voice.server.utils.DateConverter;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

class RTSPRequest extends RTSPGenericMessage
{
    /**
     * Results of validate: zero for success and a distinct negative value for each failure, so a
     * caller can map each one to its own response status.
     */
    final static int SUCCESS = 0;
    final static int INVALID_METHOD = -1;
    final static int INVALID_SESSION = -2;
    final static int INVALID_MEDIA_URL = -3;
    final static int INVALID_VERSION = -4;
    final static int INVALID_MEDIA_TYPE = -5;

    /**
     * Media kinds that validate sets from the URI suffix; requestType stays -1 until validate
     * reaches the URI check.
     */
    final static int SYNTH_REQUEST = 50;
    final static int RECO_REQUEST = 51;
    final static int VERIFIER_REQUEST = 52;

    // RTSP Request Methods
    final static String SETUP = "SETUP";
    final static String ANNOUNCE = "ANNOUNCE";
    final static String TEARDOWN = "TEARDOWN";
    final static String DESCRIBE = "DESCRIBE";

    private final static char space = ' ';    

    private final static String CNAME = "RTSPRequest";
    private final static ITracer tracer = LogFactory.createTracer("IBM WVS", "IBM WVS RTSPBridge");
    private final static ILogger logger = LogFactory.createLogger("IBM WVS", "IBM WVS RTSPBridge", "RTSPBridge");

    private String method = null;
    private String requestURI = null;
    private int requestType = -1;
    
    RTSPRequest()
    {
        this(0);
    }
    
    /**
     * The 0 passed by the no-argument constructor is the message type given to RTSPGenericMessage;
     * RTSPResponse passes 1.
     */
    private RTSPRequest(int messageType)
    {
        super(messageType);
    }

    public void setStartLine(String line, boolean multipart) throws ParseException
    {
        super.setStartLine(line, multipart);
        if(!multipart)
        {
            StringTokenizer st = new StringTokenizer(line);
            try
            {
                setMethod(st.nextToken());
                setRequestURI(st.nextToken());
                setVersion(st.nextToken());
            }
            catch(NoSuchElementException e)
            {
                throw new ParseException("Invalid request start line. start-line = {0}", line);
            }
        }
    }

    void setMethod(String method)
    {
        this.method = method;
    }

    String getMethod()
    {
        return this.method;
    }
    
    void setRequestURI(String uri)
    {
        this.requestURI = uri;
    }

    String getRequestURI()
    {
        return this.requestURI;
    }

    void setRTSPRequestType(int type)
    {
        this.requestType = type;
    }

    int getRTSPRequestType()
    {
        return this.requestType;
    }

    /**
     * Checks run in a fixed order and the first failure returns: method, URI suffix, version,
     * session header, then content type. Because the URI check sets the request type, a request
     * rejected for its method keeps type -1, while one rejected at a later step is already
     * classified.
     */
    int validate(ID sid)
    {
        if(tracer.isLevel2())
            tracer.entry(sid, CNAME, "validate");
        
        //Verify rtsp method
        if(!getMethod().equals(SETUP)   && !getMethod().equals(ANNOUNCE)   && 
           !getMethod().equals(TEARDOWN)&& !getMethod().equals(DESCRIBE))
        {
            if(tracer.isLevel2())
                tracer.exit(sid, CNAME, "validate", "invalid method: " + getMethod());
                
            return INVALID_METHOD;
        }
        
        //Determine media type by url
        if(getRequestURI().toLowerCase().endsWith(RTSPServer.synthURL))
            setRTSPRequestType(SYNTH_REQUEST);
        else if(getRequestURI().toLowerCase().endsWith(RTSPServer.recoURL))
            setRTSPRequestType(RECO_REQUEST);
        else if(getRequestURI().toLowerCase().endsWith(RTSPServer.verifierURL))
            setRTSPRequestType(VERIFIER_REQUEST);
        else
        {
            if(tracer.isLevel2())
                tracer.exit(sid, CNAME, "validate", "invalid media url: " + getRequestURI());

            return INVALID_MEDIA_URL;
        }
          
        // The version must equal "RTSP/1.0" exactly; "rtsp/1.0" is rejected.
        if(!getVersion().equals(RTSPServer.RTSP_1_0))
        {
            if(tracer.isLevel2())
                tracer.exit(sid, CNAME, "validate", "invalid rtsp version: " + getVersion());
            return INVALID_VERSION;
        }
        
        //If session and sessionid don't match, return INVALID_SESSION
        String headerSessionId = getHeader("session");

        // SETUP and DESCRIBE may arrive without a Session header, but TEARDOWN and ANNOUNCE must
        // carry one.
        if(headerSessionId == null && !getMethod().equals(SETUP) && !getMethod().equals(DESCRIBE))
        {
            if(tracer.isLevel2())
                tracer.exit(sid, CNAME, "validate", "invalid session: " + headerSessionId);
            if(tracer.isLevel3())
                tracer.trace(sid, 16L, CNAME, "validate", "Session header does not exist for established session!");
                
            return INVALID_SESSION;
        }

        // The connection's session reads as the text "null" until one is established, so any
        // Session header sent before that is rejected, even on SETUP.
        if(headerSessionId != null && sid.getSession().equals("null"))
        {
            if(tracer.isLevel2())
                tracer.exit(sid, CNAME, "validate", "invalid session: " + headerSessionId);
            if(tracer.isLevel3())
                tracer.trace(sid, 16L, CNAME, "validate", "A session id has not yet been established for the session");                

            return INVALID_SESSION;
        }

        if(headerSessionId != null && !sid.getSession().equals("null"))
        {
            // Exact, case-sensitive comparison with the established session.
            if(!headerSessionId.equals(sid.getSession()))
            {
                if(tracer.isLevel2())
                    tracer.exit(sid, CNAME, "validate", "invalid session: " + headerSessionId);
                if(tracer.isLevel3())
                    tracer.trace(sid, 16L, CNAME, "validate", "Request session id does not match established session id: ", sid, headerSessionId);

                return INVALID_SESSION;
            }
        }

        //If Content-Type is neither MRCP or SDP, return INVALID_MEDIA_TYPE
        String contentType = getHeader("content-type");
        // A missing Content-Type passes. A present one must match one of the two MIME strings
        // exactly, so a value with parameters such as "application/sdp; charset=x" fails.
        if(contentType != null)
        {
            if(!contentType.equals(RTSPServer.MRCP_MIME) && !contentType.equals(RTSPServer.SDP_MIME) )
            {
                if(tracer.isLevel2())
                    tracer.exit(sid, CNAME, "validate", "invalid media type: " + contentType);
                
                return INVALID_MEDIA_TYPE;  
            }
        }        

        if(tracer.isLevel2())
            tracer.exit(sid, CNAME, "validate", "success");

        return SUCCESS;
    }
    
    /**
     * Builds the start line as method, space, URL, space, "RTSP/1.0" and parses it back through
     * setStartLine, so the fields are set the same way as for received text. A null cseq or sid
     * leaves that header out, and the date header is always added with the current time.
     */
    static RTSPRequest createRequest(String method, String mediaURL, String cseq, String sid)
    {
        if(tracer.isLevel2())
            tracer.entry(sid, CNAME, "createRequest", method, cseq);

        StringBuffer startLine = new StringBuffer();
        startLine.append(method);
        startLine.append(space);
        startLine.append(mediaURL);
        startLine.append(space);
        startLine.append(RTSPServer.RTSP_1_0);        
        
        RTSPRequest request = new RTSPRequest();
        try {
            // Any ParseException is discarded, so the caller receives the request even if the line
            // could not be split into three tokens.
            request.setStartLine(startLine.toString(), false);
        } catch(ParseException ignored) {}        
        
        if(cseq != null)
            request.setHeader("cseq", cseq);
        if(sid != null)
            request.setHeader("session", sid);
        String date = DateConverter.getDateTimeString(System.currentTimeMillis());
        request.setHeader("date", date);
        if(tracer.isLevel2())
            tracer.exit(sid, CNAME, "createRequest");

        return request;
    }
}
