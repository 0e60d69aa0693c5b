/*
 * Represents one RTSP response: it parses or builds the status line "VERSION CODE PHRASE" and
 * keeps the status code and reason phrase. Received text is parsed through setStartLine, and then
 * validate reports whether the peer answered 200. createResponse builds an outgoing response from
 * a status code. It picks the phrase from the STR_ constants and adds cseq, session and date
 * headers. createHeaderAttribute formats a single name=value piece for use inside a header value.
 */
package com.ibm.voice.server.rtspbridge.impl;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.common.message.ParseException;
import com.ibm.voice.server.utils.DateConverter;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class RTSPResponse extends RTSPGenericMessage
{
    public static final String COPYRIGHT = 
        "Licensed Materials - Property of IBM\n\n" +
        "\"Restricted Materials of IBM\"\n\n" +
        "%PRODUCT%ID\n\n" +
        "(C) Copyright IBM Copr. 2003, 2004  All rights reserved.\n" +
        "US Government Users Restricted Rights - Use, duplication or\n" +
        "disclosure restricted by GSA ADP Schedule Contract with\n" +
        "IBM Corp.";

    /**
     * Status codes handled by createResponse; each listed error code has a matching STR_ phrase
     * below.
     */
    final static int SEND_NO_RESPONSE = -1;
    final static int OK = 200;
    final static int BAD_REQUEST = 400;
    final static int METHOD_NOT_ALLOWED = 405;
    final static int REQUEST_TIMEOUT = 408;
    final static int GONE = 410;
    final public static int UNSUPP_MEDIA_TYPE = 415;
    final static int SESSION_NOT_FOUND = 454;
    final static int INTERNAL_SERV_ERR = 500;
    final static int VER_NOT_SUPPORTED = 505;

    final static String STR_OK = "OK";
    final static String STR_BAD_REQUEST = "Bad Request";
    final static String STR_METHOD_NOT_ALLOWED = "Method Not Allowed";
    final static String STR_REQUEST_TIMEOUT = "Request Time-out";
    final static String STR_GONE = "Gone";
    final static String STR_UNSUPP_MEDIA_TYPE = "Unsupported Media Type";
    final static String STR_SESSION_NOT_FOUND = "Session Not Found";
    final static String STR_INTERNAL_SERV_ERR = "Internal Server Error";
    final static String STR_VER_NOT_SUPPORTED = "RTSP Version Not Supported";

    private final static String CNAME = "RTSPResponse";
    private final static ITracer tracer = LogFactory.createTracer("IBM WVS", "IBM WVS RTSPBridge");
    private final static ILogger logger = LogFactory.createLogger("IBM WVS", "IBM WVS RTSPBridge", "RTSPBridge");

    private final static char space = ' ';    
    
    /**
     * Stays -1 until a status line is parsed or built.
     */
    private int statusCode = -1;
    private String reasonPhrase = null;

    RTSPResponse()
    {
        this(1);
    }

    /**
     * Message type 1 goes to RTSPGenericMessage; requests use 0.
     */
    private RTSPResponse(int messageType)
    {
        super(messageType);
    }
    
    /**
     * The parent records the line first. A non-multipart line is then split into the version, the
     * numeric code and the rest of the line. nextToken with an empty delimiter set returns
     * everything that is left, so "RTSP/1.0 454 Session Not Found" gives the phrase "Session Not
     * Found" after trim. A line with nothing after the code throws NoSuchElementException, which
     * becomes ParseException.
     */
    public void setStartLine(String line, boolean multipart) throws ParseException
    {
        super.setStartLine(line, multipart);
        if(!multipart)
        {
            StringTokenizer st = new StringTokenizer(line);
            try
            {
                setVersion(st.nextToken());
                setStatusCode(Integer.parseInt(st.nextToken()));
                setReasonPhrase(st.nextToken("").trim());
            }
            catch(NoSuchElementException e)
            {
                 throw new ParseException("Invalid request start line. start-line = {0}", line);
            }      
        }
    }
    
    int getStatusCode()
    {
        return this.statusCode;
    }

    void setStatusCode(int code)
    {
        this.statusCode = code;
    }

    String getReasonPhrase()
    {
        return this.reasonPhrase;
    }

    void setReasonPhrase(String phrase)
    {
        this.reasonPhrase = phrase;
    }

    /**
     * Only status 200 counts as valid; every other code returns false, including other 2xx codes.
     */
    boolean validate()
    {
        if(getStatusCode() != OK)
            return false;
        
        return true;
    }

    /**
     * The switch picks the phrase from the code. 200 and any code not listed fall to the default
     * and get "OK", so 454 gives "RTSP/1.0 454 Session Not Found" but 202 gives "RTSP/1.0 202 OK".
     */
    static RTSPResponse createResponse(int reasonCode, String cseq, String sid)
    {
        if(tracer.isLevel2())
            tracer.entry(sid, CNAME, "createResponse", String.valueOf(reasonCode), cseq);

        StringBuffer startLine = new StringBuffer();
        startLine.append(RTSPServer.RTSP_1_0);
        startLine.append(space);
        startLine.append(String.valueOf(reasonCode));
        startLine.append(space);

        switch (reasonCode)
        {
            case BAD_REQUEST:
                startLine.append(STR_BAD_REQUEST);
                break;
            case METHOD_NOT_ALLOWED:
                startLine.append(STR_METHOD_NOT_ALLOWED);
                break;
            case REQUEST_TIMEOUT:
                startLine.append(STR_REQUEST_TIMEOUT);
                break;
            case UNSUPP_MEDIA_TYPE:
                startLine.append(STR_UNSUPP_MEDIA_TYPE);
                break;
            case SESSION_NOT_FOUND:
                startLine.append(STR_SESSION_NOT_FOUND);
                break;
            case GONE:
                startLine.append(STR_GONE);
                break;    
            case INTERNAL_SERV_ERR:
                startLine.append(STR_INTERNAL_SERV_ERR);
                break;
            case VER_NOT_SUPPORTED:
                startLine.append(STR_VER_NOT_SUPPORTED);
                break;                        
            default:
                startLine.append(STR_OK);
        }

        RTSPResponse response = new RTSPResponse();

        try {
            // The line is parsed back so that statusCode and reasonPhrase match the text; any
            // ParseException is discarded.
            response.setStartLine(startLine.toString(), false);
        } catch(ParseException pe) {}

        // A null cseq or sid leaves that header out; the date header always carries the current
        // time.
        if(cseq != null)
            response.setHeader("cseq", cseq);
        if(sid != null)
            response.setHeader("session", sid);
        String date = DateConverter.getDateTimeString(System.currentTimeMillis());
        response.setHeader("date", date);

        if(tracer.isLevel2())
            tracer.exit(sid, CNAME, "createResponse");
        
        return response;
    }

    /**
     * Returns name=value with an optional leading semicolon for appending parameters, e.g.
     * ("timeout", "60", true) gives ";timeout=60". Neither part is escaped or checked.
     */
    static StringBuffer createHeaderAttribute(String name, String value, boolean addSemiColon)
    {
        StringBuffer attribute =  new StringBuffer();
        if(addSemiColon) {
            attribute.append(';');
        }
        attribute.append(name);
        attribute.append('=');
        attribute.append(value);        
        return attribute;           
    }
}
