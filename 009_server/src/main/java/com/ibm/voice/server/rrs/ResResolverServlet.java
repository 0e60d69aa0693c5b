/*
 * Answers HTTP GET requests by turning query parameters into a resource-resolver request, passing
 * it to the shared ResResolver and writing the outcome back as an HTTP response. doGet reads the
 * session and request ids, and serviceRequest builds the request through the set* helpers and the
 * numeric and locale parsing. buildHTTPResponse then picks an error status or a success body from
 * the response state. Parameter problems surface as IllegalArgumentException and become 400
 * responses whose message starts with "IBM:". The same ID goes to every trace call, so the entries
 * for one request can be matched.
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

public class ResResolverServlet extends HttpServlet implements Servlet {
	private static final String CLASS_FILE = "ResResolverServlet.class";

	private static final ITracer tracer = LogFactory.createTracer("IBM WVS",
			"IBM WVS RRServlet");

	private static final ILogger logger = LogFactory.createLogger("IBM WVS", "IBM WVS RRServlet",
			"RRServlet");

	private static final String SESSION_ID = "sessionId";
	private static final String REQUEST_ID = "requestId";
	private static final String BASE_URI = "baseuri";
	private static final String SOURCE_URI = "uri";
	private static final String FETCH_TIMEOUT = "fetchtimeout";
	/**
	 * The value is inverted when applied: async=true turns joining off.
	 */
	private static final String ASYNC = "async"; // join=true/false
	private static final String MAX_AGE = "maxage";
	private static final String MAX_STALE = "maxstale";
	private static final String MIN_FRESH = "minfresh";
	private static final String ACCEPT_LANGUAGE = "accept-language";
	private static final String ACCEPT = "accept";

	// Constants for Fetch Timeout Occurring
	private static final String FETCH_TIMEOUT_STRING = "FetchTimeout";
	/**
	 * Prefix for every 400 message this servlet writes, so clients can tell these from resolver
	 * error codes.
	 */
	private static final String IBM_ERROR_STRING = "IBM:";

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String methodName = "doGet";

		if (tracer.isLevel2()) {
			tracer.entry(null, CLASS_FILE, methodName, req.getQueryString());
		}
		ID id = null;
		try {
			id = getId(req);
		} catch (NumberFormatException nfe) {
			// id is still null here because getId threw, so this trace and the exit below carry no
			// id.
			buildHTTPStatusResponse(resp, 400, IBM_ERROR_STRING + "Invalid Parameter " + REQUEST_ID, id);
			tracer.exit(id, CLASS_FILE, methodName);
			return;
		}

		serviceRequest(req, resp, id);

		tracer.exit(id, CLASS_FILE, methodName);
	}

	/**
	 * A missing requestId becomes 0, and a missing sessionId is passed to ID as null. A
	 * non-numeric requestId such as "abc" makes parseLong throw NumberFormatException, which doGet
	 * turns into a 400.
	 */
	private ID getId(HttpServletRequest req) {
		String sessionId = req.getParameter(SESSION_ID);
		String requestIdString = req.getParameter(REQUEST_ID);
		long requestId = 0L;
		if (requestIdString != null) {
			requestId = Long.parseLong(requestIdString);
		}
		ID id = new ID(sessionId, requestId);
		return id;
	}

	private void serviceRequest(HttpServletRequest req, HttpServletResponse resp, ID id) {
		String methodName = "serviceRequest";
		//The Response from the Resolver
		ResResponse resResponse = null;
		
		tracer.entry(id, CLASS_FILE, methodName);
		try {
			ResResolver rr = ResResolver.getResResolver();

			ResRequest resRequest = buildResResolverRequest(req, id);
			// Make the request
			resResponse = rr.resolve(id, resRequest);
			//Process the response
			buildHTTPResponse(resp, resResponse, id);

		} catch (IllegalArgumentException ise) {
			// NumberFormatException extends IllegalArgumentException, so a non-numeric
			// fetchtimeout such as "5s" also lands here, and the 400 message is "IBM:" followed by
			// parseLong's message.
			buildHTTPStatusResponse(resp, 400, IBM_ERROR_STRING + ise.getMessage(), id);
		}
		tracer.exit(id, CLASS_FILE, methodName);
	}

	private ResRequest buildResResolverRequest(HttpServletRequest req, ID id) {
		String methodName = "buildResResolverRequest";
		tracer.entry(id, CLASS_FILE, methodName);
		//A request for the Resource Resolver
		ResRequest resRequest = new ResRequest();
		// baseuri is optional, while uri and accept are required. The first missing or malformed
		// one throws, so later parameters are never read.
		setBaseURI(req, id, resRequest);
		setSourceURI(req, id, resRequest);
		setAccept(req, id, resRequest);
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

		value = req.getParameter(ASYNC);
		if (value != null)
			resRequest.setJoinEnabled(!Boolean.parseBoolean(value));

		value = req.getParameter(ACCEPT_LANGUAGE);
		if (value != null) {
			Locale myLocale = getXMLLangValue(value);
			resRequest.setLocale(myLocale);
		}
		if (tracer.isLevel2()) {
			tracer.exit(id, CLASS_FILE, methodName, resRequest);
		}
		return resRequest;
	}

	private void buildHTTPResponse(HttpServletResponse resp, ResResponse resResponse, ID id) {
		String methodName = "buildHttpResponse";
		if (tracer.isLevel2()) {
			tracer.entry(id, CLASS_FILE, methodName, resResponse);
		}
		//Response Failed
		if (resResponse.getResponseState() == -1) {
			int statusCode = resResponse.getErrorCode();
			buildHTTPStatusResponse(resp, statusCode, "", id);
		} 
		//Fetch Timeout
		else if (resResponse.getResponseState() == 2) {
			buildHTTPStatusResponse(resp, 416, FETCH_TIMEOUT_STRING, id);
		} 
		//Response Complete (succeeded)
		else if (resResponse.getResponseState() == 1) {
			buildHTTPSuccessResponse(resp, resResponse, id);
		}
		tracer.exit(id, CLASS_FILE, methodName);
	}

	private void buildHTTPStatusResponse(HttpServletResponse resp, int code, String message, ID id) {
		String methodName = "buildHTTPStatusResponse";

		if (tracer.isLevel2()) {
			tracer.entry(id, CLASS_FILE, methodName, "Status Code = " + code + ", Message = " + message);
		}
		try {
			// sendError commits the response. If writing fails, the IOException is only traced and
			// not rethrown.
			resp.sendError(code, message);
		} catch (IOException e) {
			tracer.exception(id, CLASS_FILE, methodName, e);
		}
		tracer.exit(id, CLASS_FILE, methodName);
	}

	private void buildHTTPSuccessResponse(HttpServletResponse resp, ResResponse resResponse, ID id) {
		String methodName = "buildHTTPSuccessResponse";
		tracer.entry(id, CLASS_FILE, methodName);
		int responseType = resResponse.getResourceFlavor();
		// Each header is copied only when the resolver supplied it. Values are cast to String, so
		// a property of another type throws ClassCastException.
		Object cacheControl = resResponse.getHttpProperty("Cache-Control");
		Object contentType = resResponse.getHttpProperty("Content-Type");
		Object expires = resResponse.getHttpProperty("Expires");
		Object lastModified = resResponse.getHttpProperty("Last-Modified");
		Object date = resResponse.getHttpProperty("Date");
		if (cacheControl != null) {
			resp.setHeader("Cache-Control", (String) cacheControl);
		}
		if (contentType != null) {
			resp.setContentType((String) contentType);
		}
		if (expires != null) {
			resp.setHeader("Expires", (String) expires);
		}
		if (lastModified != null) {
			resp.setHeader("Last-Modified", (String) lastModified);
		}
		if (date != null) {
			resp.setHeader("Date", (String) date);
		}
		try {
			ServletOutputStream output = resp.getOutputStream();
			//A resource
			if (responseType == 1) {
				byte[] data = (byte[]) resResponse.getResource();
				resp.setContentLength(data.length);
				output.write(data);
				output.flush();
				output.close();
			} 
			//A Failure (should not happen)
			else if (responseType == 0) {
				// Flavors 0, 2 and any other value only log a message. The output stream is
				// fetched but nothing is written to it.
				logger.msg(id, 4L, CLASS_FILE, methodName, "CWVRR0000E", resResponse.getURI());
			} 
			//The Response was cached (should not happen)
			else if (responseType == 2) {
				logger.msg(id, 4L, CLASS_FILE, methodName, "CWVRR0001E", resResponse.getURI());
			} 
			//Bad flavor (should not happen)
			else {
				logger.msg(id, 4L, CLASS_FILE, methodName, "CWVRR0002E", resResponse.getURI());
			}
		} catch (IOException e) {
			tracer.exception(id, CLASS_FILE, methodName, e);
		}
		if (tracer.isLevel2()) {
			tracer.exit(id, CLASS_FILE, methodName);
		}
	}

	private void setBaseURI(HttpServletRequest req, ID id, ResRequest resRequest) throws IllegalArgumentException {
		String methodName = "setBaseURI";

		tracer.entry(id, CLASS_FILE, methodName);
		URI baseURI = null;

		String uri = req.getParameter(BASE_URI);
		try {

			if (uri != null) {
				// Only a syntactically valid URI is stored. A parse error is traced and rethrown
				// as IllegalArgumentException, so serviceRequest answers 400.
				baseURI = new URI(uri);
				resRequest.setBaseURI(baseURI);
			}
		} catch (URISyntaxException use) {
			tracer.exception(id, CLASS_FILE, methodName, use);
			throw new IllegalArgumentException("Invalid Parameter " + BASE_URI);
		}
		tracer.exit(id, CLASS_FILE, methodName);
	}

	private void setSourceURI(HttpServletRequest req, ID id, ResRequest resRequest) throws IllegalArgumentException {
		String methodName = "setSourceURI";
		tracer.entry(id, CLASS_FILE, methodName);
		URI sourceURI = null;

		String uri = req.getParameter(SOURCE_URI);
		// The source uri is mandatory, and a missing one fails the whole request with 400.
		if (uri == null) {
			tracer.trace(id, 8L, CLASS_FILE, methodName, "Invalid Parameter " + SOURCE_URI + ":"
					+ uri);
			throw new IllegalArgumentException("Invalid Parameter " + SOURCE_URI);

		}
		try {
			sourceURI = new URI(uri);
			resRequest.setSourceURI(sourceURI);

		} catch (URISyntaxException use) {
			tracer.exception(id, CLASS_FILE, methodName, use);
			tracer.trace(id, 8L, CLASS_FILE, methodName, "Invalid Parameter " + SOURCE_URI + ":"
					+ uri);

			throw new IllegalArgumentException("Invalid Parameter " + SOURCE_URI);
		}
		tracer.exit(id, CLASS_FILE, methodName);
	}

	private void setAccept(HttpServletRequest req, ID id, ResRequest resRequest) throws IllegalArgumentException {
		String methodName = "setAccept";
		tracer.entry(id, CLASS_FILE, methodName);

		String accept = req.getParameter(ACCEPT);
		if (accept != null) {
			// The raw accept string is handed over unparsed. An absent parameter is rejected with
			// the same 400 path as a missing uri.
			resRequest.setValidMediaTypes(accept);
			tracer.exit(id, CLASS_FILE, methodName);
			return;
		} else {
			tracer.trace(id, 8L, CLASS_FILE, methodName, "Invalid Parameter " + ACCEPT + ":"
					+ accept);

			throw new IllegalArgumentException("Invalid Parameter " + ACCEPT);

		}

	}

	/*
	 * <p>Get the xml:lang value from the Accept-Language/xml:lang value</p>
	 */
	static Locale getXMLLangValue(String lang) {
		// "en-US" gives Locale("en","US"), and any third token as in "en-US-x" is ignored. "fr"
		// gives Locale("fr"). "-US" gives language "US" and an empty country, because
		// StringTokenizer skips the empty leading token. A null input returns null.
		Locale xmlLang = null;
		if (lang != null) {
			String language;
			String country;
			if (lang.indexOf('-') > -1) {
				StringTokenizer tokenizer = new StringTokenizer(lang, "-");
				language = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
				country = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
				xmlLang = new Locale(language, country);
			} else {
				xmlLang = new Locale(lang);
			}
		}
		return xmlLang;
	}
}
