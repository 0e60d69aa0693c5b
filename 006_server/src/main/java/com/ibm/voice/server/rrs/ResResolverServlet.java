/*
 * Serves GET requests for the resource resolver by turning query parameters into a ResRequest,
 * resolving it through the ResResolver singleton, and writing the outcome as an HTTP reply.
 * Control runs doGet, then getId, then serviceRequest. serviceRequest calls
 * buildResResolverRequest (with the setBaseURI, setSourceURI and setAccept helpers and
 * getXMLLangValue), then resolve, then buildHTTPResponse. Every parameter problem surfaces as an
 * IllegalArgumentException and becomes a 400 reply whose message starts with "IBM:". Resolver
 * outcomes map to the resolver's own error code, to 416 for a fetch timeout, or to a 200 body with
 * copied cache headers.
 */
package com.ibm.voice.server.rrs;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.rr.ResRequest;
import com.ibm.voice.server.rr.ResResolver;
import com.ibm.voice.server.rr.ResResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servler Class for the Generic Resource Resolver.
 * This class uses the Resource Resovler API to process requests and 
 * builds the appriopritae HTTP responses.
 */
public class ResResolverServlet extends HttpServlet implements Servlet {
	private static final String CLASS_NAME = "ResResolverServlet.class";
    private final static ITracer tracer = LogFactory.createTracer(
		"IBM WVS",
		"IBM WVS RRServlet");
    private final static ILogger logger = LogFactory.createLogger(
    	"IBM WVS",
		"IBM WVS RRServlet",
		"RRServlet");
    
    /**
     * Query parameter names read with getParameter, so they must match the caller's parameter
     * names exactly.
     */
    private static final String SESSION_ID = "sessionId";
    private static final String REQUEST_ID = "requestId";    
    private static final String BASE_URI = "baseuri";
    private static final String SOURCE_URI = "uri";
    private static final String FETCH_TIMEOUT = "fetchtimeout";
    private static final String ASYNC = "async";    
    private static final String MAX_AGE = "maxage";
    private static final String MAX_STALE = "maxstale";
    private static final String MIN_FRESH = "minfresh";
    
    private static final String ACCEPT_LANGUAGE = "accept-language";
    private static final String ACCEPT = "accept";
    
    /**
     * Message sent with the 416 reply when the resolver reports a fetch timeout.
     */
    private static final String FETCH_TIMEOUT_STRING = "FetchTimeout";
    /**
     * Prefix for 400 messages caused by bad parameters, which sets them apart from status codes
     * the resolver itself produced.
     */
    private static final String IBM_ERROR_STRING = "IBM:";
    
    /**
     * Process the HTTP request of the following format:
     *
     * sessionId=xxxxx&requestId=1234&fetchtimeout=666&baseuri=yyyyy&uri=zzzzz&accept=aaaaa&maxage=1&maxstale=2&minfresh=3
     *
     * NOTES:
     * - parameters uri and accept must be passed
     * 
     * Validate the HTTP request.
     * Create the Resource Resovler Request
     * Call the API to use the service
     * Process the API reponse
     * Build the HTTP response (note any errors are return as a non-200 HTTP response)
     * 
     * return the HTTP response to the caller.
     * 
     * @param req HttpServletRequest the servlet request object
     * @param resp HttpServletResponse the servlet reponse object
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        final String methodName = "doGet";

        if (tracer.isLevel2()) {
            tracer.entry(null, CLASS_NAME, methodName, req.getQueryString());
        }

        ID id;
        try {
            // A non-numeric requestId makes Long.parseLong throw NumberFormatException, a subclass
            // of IllegalArgumentException, so it is caught here and answered with 400 before any
            // resolving is attempted.
            id = getId(req);
        } catch (IllegalArgumentException iae) {
            buildHTTPStatusResponse(resp, 400, IBM_ERROR_STRING+"Invalid Parameter requestId", null);
            tracer.exit(null, CLASS_NAME, methodName);
            return;
        }
        serviceRequest(req, resp, id);
        
        tracer.exit(id, CLASS_NAME, methodName);
    }
    
    private ID getId(HttpServletRequest req) {
        String sessionId = req.getParameter(SESSION_ID);
        String requestIdString = req.getParameter(REQUEST_ID);
        // A missing requestId defaults to 0, and a missing sessionId is passed on as null.
        long requestId = 0;
        if (requestIdString != null)
            requestId = Long.parseLong(requestIdString);
        
        ID id = new ID(sessionId, requestId);
        
        return id;
    }

    private void serviceRequest(
        HttpServletRequest req,
        HttpServletResponse resp,
        ID id) {
        final String methodName = "serviceRequest";
        ResResponse  resResponse = null;
        
        tracer.entry(id, CLASS_NAME, methodName);        
        // Any IllegalArgumentException thrown while building or resolving, including
        // NumberFormatException from numeric parameters, becomes a 400 reply carrying the
        // exception's message.
        try {
            ResResolver rr = ResResolver.getResResolver();
                
            ResRequest resRequest = buildResResolverRequest(req, id);
                
            resResponse = rr.resolve(id, resRequest);
                
            buildHTTPResponse(resp, resResponse, id);
        } catch (IllegalArgumentException ise) {
        	buildHTTPStatusResponse(resp, 400, IBM_ERROR_STRING+ise.getMessage(), id); 
        }
        tracer.exit(id, CLASS_NAME, methodName);
    }
    
    private ResRequest buildResResolverRequest(HttpServletRequest req, ID id) {
    	final String methodName = "buildResResolverRequest";
    	
    	tracer.entry(id, CLASS_NAME, methodName);
    	
    	ResRequest resRequest = new ResRequest();
    	
    	// baseuri is checked before uri and accept, so when several are bad the 400 message names
    	// the first one that fails.
    	setBaseURI(req, id, resRequest);
    	setSourceURI(req, id, resRequest);
    	setAccept(req, id, resRequest);
            	
    	// fetchtimeout, maxage, maxstale and minfresh are optional, and each is set only when
    	// present. A non-numeric value throws NumberFormatException, and the reply is a 400 with
    	// the parser's message.
    	String value = req.getParameter(FETCH_TIMEOUT);
    	if (value != null)
           resRequest.setFetchTimeout(Long.parseLong(value));
    	
    	value = req.getParameter(MAX_AGE);
    	if (value != null)
    		resRequest.setMaxAge(Long.parseLong(value));
        
    	value = req.getParameter(MAX_STALE);
    	if (value != null)
        	resRequest.setMaxStale(Long.parseLong(value));
            
    	value = req.getParameter(MIN_FRESH);
    	if (value != null)
    		resRequest.setMinFresh(Long.parseLong(value));
    	
    	// Join is the inverse of async. "true" in any letter case disables join, while any other
    	// present value enables it.
    	value = req.getParameter(ASYNC);
    	if (value != null)
    		resRequest.setJoinEnabled(! Boolean.valueOf(value).booleanValue());
            	
    	// Only a present accept-language sets a locale. A malformed value throws from
    	// getXMLLangValue and ends as a 400.
    	value = req.getParameter(ACCEPT_LANGUAGE);
    	if (value != null) {
            Locale myLocale = getXMLLangValue(value);
            resRequest.setLocale(myLocale);
        }
    	
        if (tracer.isLevel2()) {
            tracer.exit(id, CLASS_NAME, methodName, resRequest);
        }
        return resRequest;
    }

    /**
     * Maps the resolver's response state to the reply. A state other than -1, 1 or 2 matches no
     * branch, so this method writes nothing for it.
     */
    private void buildHTTPResponse(HttpServletResponse resp, ResResponse resResponse, ID id) {
        final String methodName = "buildHttpResponse";
        if( tracer.isLevel2()) {
            tracer.entry(id, CLASS_NAME, methodName, resResponse);
        }

        // response states: -1 error, 2 fetch timeout, 1 success
        if (resResponse.getResponseState() == -1) {
        	// For an error state the resolver's own error code is used as the HTTP status, with an
        	// empty message.
        	int statusCode = resResponse.getErrorCode();  
            buildHTTPStatusResponse(resp, statusCode, "", id);
        } else if (resResponse.getResponseState() == 2) {
            buildHTTPStatusResponse(resp, 416, FETCH_TIMEOUT_STRING, id);
        } else if (resResponse.getResponseState() == 1) {
            buildHTTPSuccessResponse(resp, resResponse, id);
        }
        tracer.exit(id, CLASS_NAME, methodName);
    }

    /**
     * Sends an error reply through sendError. An IOException is only traced, so callers always
     * return normally.
     */
    private void buildHTTPStatusResponse(HttpServletResponse resp, int code, String message, ID id) {
        final String methodName = "buildHTTPStatusResponse";

        if (tracer.isLevel2()) {
            tracer.entry(id, CLASS_NAME, methodName, "Status Code = "+code+", Message = "+message);
        }
        try {
            resp.sendError(code, message);

        } catch (IOException e) {
            tracer.exception(id, CLASS_NAME, methodName, e);
        }

        tracer.exit(id, CLASS_NAME, methodName);
    }

    /**
     * Copies selected cached HTTP headers from the resolver response, then writes the body for
     * byte-content resources. Each header value is cast to String, so the properties are expected
     * to hold Strings.
     */
    private void buildHTTPSuccessResponse(HttpServletResponse resp, ResResponse resResponse, ID id) {
        final String methodName = "buildHTTPSuccessResponse";

        tracer.entry(id, CLASS_NAME, methodName);

        int responseType = resResponse.getResourceFlavor();

        Object cc = resResponse.getHttpProperty("Cache-Control");
        Object ct = resResponse.getHttpProperty("Content-Type");
        Object ex = resResponse.getHttpProperty("Expires");
        Object lm = resResponse.getHttpProperty("Last-Modified");
        Object dt = resResponse.getHttpProperty("Date");

        // Headers and content type are set before the output stream is written, because once the
        // body is written the reply may be committed and later headers would not apply.
        if (cc != null) {
           resp.setHeader("Cache-Control", (String)cc);
        }
        if (ct != null) {
           resp.setContentType((String)ct);
        }
        if (ex != null) {
           resp.setHeader("Expires", (String)ex);
        }
        if (lm != null) {
           resp.setHeader("Last-Modified", (String)lm);
        }
        if (dt != null) {
           resp.setHeader("Date", (String)dt);
        }

        try {
            ServletOutputStream output = resp.getOutputStream();
                
            // only resource flavor 1 carries the content bytes
            if (responseType == 1) {
            	// For flavor 1 the resource is cast to a byte array. Its length is set as
            	// Content-Length before writing, so the client gets an exact body size.
            	byte[] data = (byte[]) resResponse.getResource();
            	resp.setContentLength(data.length);
                output.write(data);
            } else if (responseType == 0) {
                // This should never happen.
                logger.msg(id, 4L, CLASS_NAME, methodName, "CWVRR0000E",
                    resResponse.getURI());
            } else if( responseType == 2 ) {
                // this should never happen.
                logger.msg(id, 4L, CLASS_NAME, methodName, "CWVRR0001E",
                    resResponse.getURI());
            } else {
                // this should never happen.
                logger.msg(id, 4L, CLASS_NAME, methodName, "CWVRR0002E",
                    resResponse.getURI());
            }
        } catch (IOException e) {
            tracer.exception(id, CLASS_NAME, methodName, e);
        }       
        if (tracer.isLevel2()) {
            tracer.exit(id, CLASS_NAME, methodName);
        }
    }
    
    /**
     * baseuri is optional: absent leaves the request's base URI unset, and a value that
     * java.net.URI rejects becomes "Invalid Parameter baseuri".
     */
    private void setBaseURI(HttpServletRequest req, ID id, ResRequest resRequest) throws IllegalArgumentException {
        final String methodName = "setBaseURI";
        
    	tracer.entry(id, CLASS_NAME, methodName);
    	
    	URI baseURI = null;
        String uri = req.getParameter(BASE_URI);
        try {
            if (uri != null) {
                baseURI = new URI(uri);
                resRequest.setBaseURI(baseURI);
            }
        } catch (URISyntaxException use) {
        	tracer.exception(id, CLASS_NAME, methodName, use);
        	throw new IllegalArgumentException ("Invalid Parameter baseuri");
        }
        
        tracer.exit(id, CLASS_NAME, methodName);
    }
    /**
     * uri is required: both a missing value and a value that java.net.URI cannot parse throw
     * "Invalid Parameter uri".
     */
    private void setSourceURI(HttpServletRequest req, ID id, ResRequest resRequest) throws IllegalArgumentException {
        final String methodName = "setSourceURI";
        
    	tracer.entry(id, CLASS_NAME, methodName);
    	
    	URI sourceURI = null;
        String uri = req.getParameter(SOURCE_URI);
        if (uri == null) {
        	tracer.trace(id, 8L, CLASS_NAME, methodName, 
        			"Invalid Parameter baseuri:"+uri);
        	throw new IllegalArgumentException ("Invalid Parameter uri");
        }
        try {
        	sourceURI = new URI(uri);
            resRequest.setSourceURI(sourceURI);
        } catch (URISyntaxException use) {
        	tracer.exception(id, CLASS_NAME, methodName, use);
        	tracer.trace(id, 8L, CLASS_NAME, methodName, "Invalid Parameter uri:"+uri);
        	throw new IllegalArgumentException ("Invalid Parameter uri");
        }
        
        tracer.exit(id, CLASS_NAME, methodName);
    }

    /**
     * accept is required and is passed through unparsed as the list of valid media types. A
     * missing value throws "Invalid Parameter accept".
     */
    private void setAccept(HttpServletRequest req, ID id, ResRequest resRequest) throws IllegalArgumentException {
        final String methodName = "setAccept";
        
    	tracer.entry(id, CLASS_NAME, methodName);
    	
        String accept = req.getParameter(ACCEPT);
        if (accept != null) {
        	resRequest.setValidMediaTypes(accept);
        	tracer.exit(id, CLASS_NAME, methodName);
        } else {
        	tracer.trace(id, 8L, CLASS_NAME, methodName, "Invalid Parameter accept:"+accept);
        	throw new IllegalArgumentException ("Invalid Parameter accept");
        }
    }


	/**
	 * Convert a string into a Locale as per the Java API
	 * Locale(String language, String country)
	 * 
	 * @param lang String the language String
	 * @return Locale
	 */
    static Locale getXMLLangValue(String lang) {
        // A null input returns null. Callers here only pass non-null values.
        Locale xmlLang = null;

        if (lang != null) {
            // if this is a hyphen, turn into two values
            if (lang.indexOf('-') > -1) {
                // Hyphen-separated tokens: "en-US" gives two tokens and Locale("en","US"). "en-"
                // or "-" gives fewer than two and throws, and the caller turns that into a 400.
                StringTokenizer st = new StringTokenizer(lang, "-");
                if (st.countTokens() < 2)
                    throw new IllegalArgumentException("Invalid Parameter accept-language");

                String lan = st.nextToken();
                // Tokens after the second are ignored, so "en-US-x" also yields Locale("en","US").
                String cty = st.nextToken();

                xmlLang = new Locale(lan, cty);
            } else {
                // Without a hyphen the whole string becomes the language, with no country.
                xmlLang = new Locale(lang);
            }
        }
        return xmlLang;
    }
}
