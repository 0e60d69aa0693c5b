package com.ibm.voice.server.resmgr;

import com.ibm.voice.server.cachemgr.CacheException;
import com.ibm.voice.server.cachemgr.CacheObject;
import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.SDP;
import com.ibm.voice.server.utils.BlockingQueue;
import com.ibm.voice.server.utils.FastByteArrayOutputStream;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * Worker thread that takes FetchProperties from the resource manager's shared queue, serves each
 * from the cache or the server, and reports the result to the fetch listener.
 */
final class Fetcher extends Thread {
	private static final String CLASS = "Fetcher";

	private static String CRLF = "\r\n";

	private ResourceManager resourceManager = null;

	private BlockingQueue blockingQueue = null;

	private String contentType = null;

	private ID sid = null;

	private String sessionName = null;

	private int id = 0;

	/**
	 * -1 until an HTTP response code is read.
	 */
	private int responseCode = -1;

	private int redirectCount = 0;

	private CacheObject coToBeCached = null;

	/**
	 * Sentinel compared by identity; the worker thread ends when it takes this object off the
	 * queue.
	 */
	final static FetchProperties FETCHER_END = new FetchProperties();

	private final static String TYPE_AUDIO = "audio/";
	
	private final static String CODEC_DEF = "G711ulaw";

	Fetcher(ResourceManager rm, ThreadGroup group, String name, int id) {
		super(group, name);
		this.id = id;
		resourceManager = rm;
		blockingQueue = resourceManager.blockingQueue;
	}

	public void run() {
		final String METH = "run";
		FetchProperties fp = null;
		int counter = 0;

		if (ResourceManager.tracer.isLevel2()) {
			ResourceManager.tracer.entry(sid, CLASS, METH, "[" + getFetcherRefName()
					+ "]");
		}

		try {
			while ((fp = (FetchProperties) blockingQueue.firstElement()) != FETCHER_END) {

				run(fp);

				fp = null;
				counter++;

			}

			if (ResourceManager.tracer.isLoggable(16L)) {
				ResourceManager.tracer.trace(sid, 16L,
						CLASS, METH, " - processed " + counter + " fetch(s)["
								+ getFetcherRefName() + "]");
			}

			if (ResourceManager.tracer.isLevel2()) {
				ResourceManager.tracer.exit(sid, CLASS, METH + " -"
						+ getFetcherRefName() + "_Fetcher_" + id);
			}

		} catch (InterruptedIOException e) {
			ResourceManager.logger.exception(sid,
					4L, CLASS,
					METH + " - fetcher thread ending due to unrecoverable error - ["
							+ getFetcherRefName() + "]", e);
		} finally {
			// Fields are cleared when the thread ends, normally or on error.
			resourceManager = null;
			blockingQueue = null;
			contentType = null;
			sid = null;
		}
	}

	private void run(FetchProperties fp) {

		final String METH = "run";

		String fetcherURI = null;

		try {
			// Per-fetch state is reset so that redirect counting and a pending cache object never
			// carry over from the previous fetch.
			redirectCount = 0;
			responseCode = -1;
			fetcherURI = fp.getFetchURI();
			coToBeCached = null;

			sid = fp.sid;
			sessionName = fp.fetchSession.sessionName;

			synchronized (fp) {
				// The start notification is sent only while the state is 0 and the session is
				// active. The same check is repeated under the lock in synchFetchFinished and
				// synchFetchError, so each fetch reports at most one outcome.
				if (fp.fetchEvent.getState() == 0
						&& fp.fetchSession.sessionIsActive) {

					/**
					 * Tell the client we've just started the fetch.
					 */
					fp.fetchListener.fetchPerformed(fp.fetchEvent);

					if (ResourceManager.tracer
							.isLoggable(16384L)) {
						ResourceManager.tracer.trace(sid,
								16384L, CLASS, METH,
								" - taken off queue/start of fetch - ["
										+ getFetcherRefName() + "_FetchProperties_"
										+ fp.hashCode() + "_" + fetcherURI + "]");
					}
				}
			}

			/**
			 * If the session is still active and the fetch has not otherwise
			 * had its state set.
			 */

			if (fp.fetchEvent.getState() == 0
					&& fp.fetchSession.sessionIsActive) {

				if (fp.isSubmit()) {
					/*
					 * If a GET request is required and we have query
					 * parameters, add them to the URI.
					 */
					if (fp.isGet()) {

						if (fp.submit.namesAndValues != null) {
							fetcherURI = createNewUriWithQuery(fetcherURI, fp);
						}
					}
				} else if (isBuiltin(fetcherURI)) {

					/*
					 * Strip any query parameters.
					 */
					int queryIndex = fetcherURI.indexOf("?");

					if (queryIndex > -1) {
						fetcherURI = fetcherURI.substring(0, queryIndex);
					}

					fetcherURI = resolveBuiltinURI(fetcherURI, fp.locale
							.toString());
				}

				performCachePolicy(fetcherURI, fp);
			}

			/**
			 * Tell the fetch listener that the fetch has finished and empty the
			 * CacheObject for garbage collection.
			 */
			boolean clientNotified = synchFetchFinished(fp, fetcherURI);

			// Caching follows only a successful notification. If the session ended or the fetch
			// was cancelled, timed out or failed first, synchFetchFinished returns false and the
			// response is not stored.
			if (clientNotified) {
				if (coToBeCached != null) {
					resourceManager.cmSPI.put(coToBeCached);
					coToBeCached = null;

					if (ResourceManager.tracer
							.isLoggable(16L)) {
						ResourceManager.tracer.trace(sid, 16L,
								CLASS, METH, " resource put in cache - ["
										+ getFetcherRefName()
										+ "_FetchProperties_" + fp.hashCode() + "_"
										+ fetcherURI + "]");
					}
				}
			}
		} catch (CacheException ce) {

			// State 1 means the client was already told the fetch finished, so a failing cache put
			// only logs a warning. In any other state the fetch is reported as failed.
			if (fp.fetchEvent.getState() == 1) {
				ResourceManager.logger.msg(sid,
						2L, CLASS, METH,
						"CWVRR5006W", getFetcherRefName() + "_FetchProperties_"
								+ fp.hashCode() + "_" + fetcherURI, ce.getMessage());
			} else {
				ResourceManager.tracer.exception(sid, CLASS, METH, ce);
				ResourceManager.logger.msg(sid,
						4L, CLASS, METH,
						"CWVRR5004E", getFetcherRefName() + "_FetchProperties_"
								+ fp.hashCode() + "_" + fetcherURI, ce.getMessage());

				synchFetchError(fp);
			}

		} catch (FileNotFoundException e) {

			// a missing resource is reported as not found, for a file: URI as for an http one
			responseCode = HttpURLConnection.HTTP_NOT_FOUND;
			ResourceManager.logger.msg(sid, 4L, CLASS,
					METH, "CWVRR5003E", getFetcherRefName() + "_FetchProperties_"
							+ fp.hashCode() + "_" + fetcherURI);

			synchFetchError(fp);

		} catch (Exception e) {
			ResourceManager.tracer.exception(sid, CLASS, METH, e);
			ResourceManager.logger.msg(sid,
					4L, CLASS, METH,
					"CWVRR5004E", getFetcherRefName() + "_FetchProperties_"
							+ fp.hashCode() + "_" + fetcherURI, e.getMessage());

			synchFetchError(fp);

		} catch (Throwable t) {
			ResourceManager.tracer.exception(sid, CLASS, METH, new Exception(t));
			ResourceManager.logger.msg(sid,
					4L, CLASS, METH,
					"CWVRR5004E", getFetcherRefName() + "_FetchProperties_"
							+ fp.hashCode() + "_" + fetcherURI, t.getMessage());

			synchFetchError(fp);

		} finally {

			final int st = fp.fetchEvent.getState();
			final int fl = fp.fetchEvent.dataFlavor;

			// Flavor 2 is stream data. When the state is not 1 (finished), no client will read it,
			// so the event stream and any pending cache stream are closed here.
			if ( st != 1 && fl == 2) {

				/**
				 * The fetch did not finish successfully, so nobody will read
				 * the streams: close them here.
				 */

				if (fp.fetchEvent.data != null) {
					try {
						((InputStream) fp.fetchEvent.data).close();
					} catch (IOException ioe) {}
				}

				if (coToBeCached != null) {
					if (coToBeCached.getDataFlavor() == 2) {
						try {
							((InputStream) coToBeCached.getData()).close();
						} catch (IOException ioe) {}
					}
				}

			}

		}
	}

	private String getFetcherRefName() {
		return "ResourceManager_" + resourceManager.hashCode() + "_FetchSession_"
				+ sessionName + "_Fetcher_" + id;
	}

	private void synchFetchError(FetchProperties fp) {
		synchronized (fp) {
			if (fp.fetchEvent.getState() == 0
					&& fp.fetchSession.sessionIsActive) {

				fp.fetchEvent.setState(-1);
				// errorCode carries the HTTP response code read for this fetch, or -1 if none was read.
				fp.fetchEvent.errorCode = responseCode;

				fp.fetchListener.fetchPerformed(fp.fetchEvent);
			}
		}
	}

	private boolean synchFetchFinished(FetchProperties fp, String fetcherURI) {

		final String METH = "run";

		boolean notified = false;
		FetchProperties.FetchEvent fe = fp.fetchEvent;

		// The timer is cancelled before the state checks, so the timeout cannot act once this
		// fetch has produced its result.
		fp.fetchTimerTask().cancel();

		if (fp.fetchSession.sessionIsActive && fe.getState() == 0) {
			synchronized (fp) {

				/**
				 * Check the state of the session again to avoid a possible
				 * session invalidate having been done by the client between
				 * this synchronized and the previous one.
				 */
				if (fp.fetchSession.sessionIsActive
						&& fe.getState() == 0) {

					fp.fetchEvent.setState(1);

					fp.fetchListener.fetchPerformed(fp.fetchEvent);

					notified = true;

					if (ResourceManager.tracer
							.isLoggable(16384L)) {
						ResourceManager.tracer.trace(sid,
								16384L, CLASS, METH,
								" - end of fetch - [" + getFetcherRefName()
										+ "_FetchProperties_" + fp.hashCode() + "_"
										+ fetcherURI + "(Accept:"
										+ fp.validMediaTypes + ")" + "(Content-Type:"
										+ contentType + ")]");
					}
				}
			}
		}

		return notified;
	}

	/**
	 * Checks whether a cache client's request can be satisfied with it's local
	 * cache entry and if not then whether the resource on the http server is
	 * newer than it's cache entry.
	 * 
	 * @param fp
	 *            the fetch properties object
	 * @param co
	 *            cache entry object
	 * @return true if the cache entry is to be used, false otherwise
	 */
	private boolean performCachePolicy(FetchProperties fp, CacheObject co) {

		/*
		 * get the time the resource expires
		 */
		long expires = co.getExpiration();
		/*
		 * get the time at which the cached response was created
		 */
		long date = Long.parseLong(co.getProperty(HttpHeaders.DATE));
		/*
		 * the cache-control header may specify a specific maximum time that the
		 * resource is valid for
		 */
		String cache_control = co.getProperty(HttpHeaders.CACHE_CONTROL);
		/*
		 * assume cache entry is fresh for now
		 */
		boolean responseIsFresh = true;
		/*
		 * get the current system time
		 */
		long now = System.currentTimeMillis();

		// Ages are in milliseconds. A stored date ahead of the local clock gives a negative age,
		// which is clamped to 0.
		long ageOfEntry = now - date;

		if (ageOfEntry < 0) {
			ageOfEntry = 0;
		}

		/*
		 * Does the client require that the response be fresh at least this
		 * length of time from now.
		 */
		if (fp.minFresh > 0) {
			// Fresh only if the lifetime left exceeds minFresh. For example, date 1000 and expires
			// 61000 give 60000 ms of life. At age 30000 with minFresh 20000, 60000 > 50000 holds;
			// with minFresh 40000 the entry is refused.
			responseIsFresh = ((expires - date) > (ageOfEntry + fp.minFresh));
		}

		/*
		 * max-age=0 means that the client does not want to use a cached entry
		 * go without.
		 */
		if (fp.maxAge == 0) {
			// A maxAge of 0 always forces a server fetch. A negative maxAge sets no age limit.
			return false;
		} else {

			/*
			 * if fp.maxAge > 0 then check if our cached entry is not older than
			 * the maxAge value - if it is then we cannot use the cached entry.
			 */
			if (fp.maxAge > 0) {
				// maxAge, minFresh and maxStale are compared directly with millisecond ages, so
				// they must be in milliseconds.
				if (ageOfEntry > fp.maxAge) {
					return false;
				}
			}

			/*
			 * calculate the life of the resource which starts when it was first
			 * created and ends when it expires - some http servers may report
			 * that resources expire at the point that they are requested, we
			 * can't do anything in this situation except go to the http server.
			 */
			long lifetime = 0;

			if (cache_control != null) {
				lifetime = ResourceManager.getMaxAge(cache_control);
			}

			// A positive max-age from Cache-Control wins; otherwise the lifetime is expires minus
			// date. For example, date 1000 and expires 61000 give 60000. At age 70000 the entry is
			// 10000 stale and is used only when maxStale is at least 10000.
			if (lifetime <= 0) {
				lifetime = expires - date;
			}

			// A zero lifetime means the entry expired as it was served, so the server is always
			// asked.
			if (lifetime == 0) {
				return false;
			}

			if (ageOfEntry > lifetime) {

				/*
				 * If it is stale, then has it been stale for too long a time?
				 */

				if (fp.maxStale <= 0) {
					return false;
				}

				long exceededExpiration = ageOfEntry - lifetime;

				if (exceededExpiration > fp.maxStale) {
					return false;
				}

			}

			/*
			 * Be a bit optimistic and assume that it will expire between now
			 * and the required freshness time.
			 */
			if (!responseIsFresh) {
				return false;
			}

			/*
			 * If cache-control says we must always revalidate then go to the
			 * server
			 */
			if (cache_control != null) {
				// must-revalidate is checked last, so it overrides every freshness result above.
				if (ResourceManager.hasMustReValidate(cache_control)) {
					return false;
				}
			}

		}
		return true;
	}

	/**
	 * Performs the caching policy.
	 * 
	 * @param uri
	 * @param fp
	 */
	private void performCachePolicy(String uri, FetchProperties fp)
			throws CacheException, ResmgrException, IOException {

		boolean useCachedEntry = false;
		CacheObject co = null;
		String cacheKey = null;
		boolean coIsStream = false;

		/*
		 * check whether fp is a cache refresh request - in which case we need
		 * to go to the http server.
		 */

		if (!fp.cacheRefresh) {

			// A refresh skips the lookup. co stays null, so the server is always asked and no
			// If-Modified-Since is sent.
			cacheKey = getCacheKey(fp, uri);

			co = resourceManager.cmSPI.get(cacheKey);

		}

		try {

			if (co != null) {

				coIsStream = co.getDataFlavor() == 2;

				useCachedEntry = performCachePolicy(fp, co);
			}

			if (!useCachedEntry) {

				Object[] rv = fetchFromServer(uri, fp, co);

				useCachedEntry = ((Boolean) rv[IDX_NOT_MODIFIED]).booleanValue();

				/*
				 * If the cached entry was still good then we need to udpate
				 * it's time information
				 */
				if (useCachedEntry && rv[IDX_EXPIRE_PROPS] != null) {

					// A stream entry cannot be updated in place. Its stream is closed, the entry's
					// times are updated, and the entry is fetched again so the data handed on
					// below comes from the updated entry.
					if (!coIsStream) {
						fp.fetchSession.update(cacheKey, (Hashtable) rv[IDX_EXPIRE_PROPS]);
					} else {

						/**
						 * It's a tricky job to update the cache here, support
						 * it in another moment, using broadcasting stream
						 * clients.
						 */
						((InputStream) co.getData()).close();
						fp.fetchSession.update(cacheKey, (Hashtable) rv[IDX_EXPIRE_PROPS]);
						// XXX this is not perfect, the stream client was
						// closed, we should know what was he doing then!
						co = resourceManager.cmSPI.get(cacheKey);
					}

				}

			}

			if (useCachedEntry) {
				// Without requestCacheData only the properties are returned, and a cached stream
				// is then closed in the finally block.
				if (fp.requestCacheData) {
					fp.fetchEvent.setData(co.getData(), co.getDataFlavor());
				}

				fp.fetchEvent.setProperties(co.getProperties());
				fp.fetchEvent.isFromCache = true;
			}

		} finally {

			/*
			 * Close the cached stream unless it has been handed to the client.
			 */
			if (coIsStream && (!useCachedEntry || !fp.requestCacheData)) {
				((InputStream) co.getData()).close();
			}
		}
	}

	/**
	 * Creates a new URL from given URL and query parameters.
	 * 
	 * @param uri
	 *            the input URI
	 * @return the modified URI as a string.
	 */
	private String createNewUriWithQuery(String uri, FetchProperties fp)
			throws UnsupportedEncodingException {

		/*
		 * fetcherURI has to have the fragment after the query, so strip out the
		 * fragment now.
		 */
		String uriStr = new String(uri);
		String fragment = null;
		int indexOfFragment = uriStr.indexOf("#");

		// A '#' at index 0 is not treated as a fragment.
		if (indexOfFragment > 0) {
			fragment = uriStr.substring(indexOfFragment);
			uriStr = uriStr.substring(0, indexOfFragment);
		}

		/*
		 * If the URI already has query parameters then the query (namelist)
		 * parameters are appended, otherwise a new query is started.
		 */
		if (ResourceManager.hasQuery(uriStr)) {
			// For example, "a.vxml?x=1#f" with encoded data "y=2" becomes "a.vxml?x=1&y=2#f".
			// Without a query, "a.vxml#f" becomes "a.vxml?y=2#f".
			uriStr += "&"
					+ fp.submit.getEncodedStr(fp.fetchSession.sessionCharset);
		} else {
			uriStr += "?"
					+ fp.submit.getEncodedStr(fp.fetchSession.sessionCharset);
		}

		/*
		 * Any fragment must come after the query parameters if they have been
		 * added.
		 */
		if (fragment != null) {
			uriStr += fragment;
		}

		return uriStr;

	}

	private String resolveBuiltinURI(String builtinURI, String loc) {

		// For example, builtinURL "base", locale "en_US" and "builtin:grammar/digits" give
		// "base/en_US/grammar/digits". substring(8) drops the 8-character "builtin:" prefix, so
		// the caller must pass a URI that starts with it.
		StringBuffer sb = new StringBuffer(resourceManager.builtinURL);

		if (resourceManager.builtinURL.endsWith("/") == false) {
			sb.append("/");
		}

		sb.append(loc);
		sb.append("/");
		// strip the "builtin:" prefix
		sb.append(builtinURI.substring(8));

		return sb.toString();
	}

	/**
	 * Fetches a requested resource from an HTTP server if it has been modified
	 * since the last time the resource was requested.
	 * 
	 * @param uri
	 *            the URI of the resource.
	 * @param co
	 *            the cache entry object of the resource.
	 * @return true if the cache entry is good, the new expiry time of the
	 *         resource
	 */
	private Object[] fetchFromServer(String uri, FetchProperties fp, CacheObject co)
			throws IOException, ResmgrException, CacheException {

		final String METH = "fetchFromServer";
		final Object[] result = new Object[] { null, null };
		boolean checkForNotModified = false;
		URL url = new URL(uri);
		URLConnection connection = url.openConnection();

		// startsWith("http") also covers https. Other schemes get no HttpURLConnection, so they
		// have no redirect handling, no POST and no response code.
		HttpURLConnection httpConnection = (uri.startsWith("http")) ? (HttpURLConnection) connection
				: null;

		// Redirects are followed manually below.
		if (httpConnection != null) {
			// Redirects are handled below so the redirect limit and the protocol check apply.
			httpConnection.setInstanceFollowRedirects(false);
		}

		if (fp.isSubmit() && fp.isPost()) {

			if (httpConnection != null) {
				prepareForPost(fp, httpConnection);
			} else {

				/*
				 * If fetchURI does not specify http then ignore post request -
				 * we cannot anticipate that httpURLConnection would work with a
				 * non-http URI.
				 */
				fp.submit = null;

				if (ResourceManager.tracer.isLoggable(16L)) {
					ResourceManager.tracer.trace(sid, 16L, CLASS,
							METH, "{0} (", " - ignoring post request for non-HTTP URL - ["
									+ getFetcherRefName() + "_FetchProperties_"
									+ fp.hashCode() + "_" + uri + "]");
				}
			}
		}

		/**
		 * fetchURI is either an http URI wich has already been fetched (hence
		 * it is in the cache) or it is a URI whose protocol is unspecified -
		 * the URL connection class will decide in either case whether the
		 * resource has been modified.
		 */
		if (co != null && resourceManager.ifModifiedSinceEnabled) {

			// The entry's last-modified property is always stored by this method as milliseconds
			// and is never 0.
			long lastmodified = Long
					.parseLong(co.getProperty(HttpHeaders.LAST_MODIFIED));

			/*
			 * Add IfModifiedSince header to check if the resource has been
			 * modified
			 */
			String strDate = ResourceManager.getDateTimeString(lastmodified);

			connection.setRequestProperty(HttpHeaders.IF_MODIFIED_SINCE, strDate);

			checkForNotModified = true;
		}

		if (fp.validMediaTypes != null) {
			connection.setRequestProperty(HttpHeaders.ACCEPT, fp.validMediaTypes);
		}

		connection.setRequestProperty(HttpHeaders.USER_AGENT, "IBM VoiceXML Browser 2.0.1");

		String cookieHeader = fp.fetchSession.getCookies(url.getHost());
		if (cookieHeader != null && !cookieHeader.trim().equals("")) {
			connection.setRequestProperty(HttpHeaders.COOKIE, cookieHeader);

		}


		connection.connect();

		InputStream inputStream = null;
		OutputStream outputStream = null;

		try {
			/*
			 * If some post data get it now before closing connection
			 */
			if (fp.isSubmit() && fp.isPost() && fp.submit.namesAndValues != null) {

				outputStream = connection.getOutputStream();

				if (fp.submit.mediaType == Submit.APPURLENC_VALUE) {

					postUrlEncoded(outputStream, fp);

				} else if (fp.submit.mediaType == Submit.APPMULTIP_VALUE) {

					postFormData(this, outputStream, fp);
				}

			}

			if (httpConnection != null) {
				responseCode = httpConnection.getResponseCode();
			}

			inputStream = connection.getInputStream();

			contentType = connection.getContentType();

			String cache_control = connection
					.getHeaderField(HttpHeaders.CACHE_CONTROL);

			String content_length = connection
					.getHeaderField(HttpHeaders.CONTENT_LENGTH);

			long date = connection.getDate();

			// A missing Date (0) falls back to the local time, and a missing Last-Modified falls
			// back to that date, so neither stored value is 0.
			if (date == 0) {
				date = System.currentTimeMillis();
			}

			long lastmodified = getLastModified(connection);

			if (lastmodified == 0) {
				lastmodified = date;
			}

			long expires = 0;

			String expireStr = connection.getHeaderField(HttpHeaders.EXPIRES);
			// With no Expires header the resource expires defaultExpireTime after its date.
			if (expireStr == null) {
				/*
				 * If none specified, then assume expires in defaultExpireTime
				 */
				expires = date + resourceManager.defaultExpireTime;
			} else {
				expires = connection.getExpiration();
			}

			if (checkForNotModified) {

				if (httpConnection != null) {

					/*
					 * Check if the resource has been cached already. Using a
					 * 'If-Modified-Since' header will make
					 * HTTPURLConnection#getResponseCode() return a code of 304
					 * (Not modified)
					 */
					if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {

						// On 304 only a new DATE and EXPIRES are returned, and the caller updates
						// the entry's times without rereading the body.
						Hashtable h = new Hashtable(2);

						h.put(HttpHeaders.DATE, String.valueOf(date));

						h.put(HttpHeaders.EXPIRES, String.valueOf(expires));

						/*
						 * The cache entry is still good. Don't get it again
						 */
						result[IDX_NOT_MODIFIED] = Boolean.TRUE;
						result[IDX_EXPIRE_PROPS] = h;

						return result;
					}

				} else if (isFile(uri)) {

					/*
					 * if the URI specifies the file protocol, then we cannot
					 * depend on the server to tell us if the resource has been
					 * modified.
					 */

					long ce_lastmodified = Long.parseLong(co
							.getProperty(HttpHeaders.LAST_MODIFIED));

					// A file has no server to answer 304, so the entry is still good only when the
					// timestamps are equal.
					if (ce_lastmodified == lastmodified) {

						/*
						 * The cache entry is still good. Don't get it again
						 */
						result[IDX_NOT_MODIFIED] = Boolean.TRUE;

						return result;
					}
				}
			}

			String host = url.getHost();

			for (int i = 0; true; i++) {
				String headerName = connection.getHeaderFieldKey(i);
				String headerValue = connection.getHeaderField(i);

				// Index 0 can have a null key with a non-null value (the status line), so the loop
				// stops only when both the key and the value are null.
				if (headerName == null && headerValue == null)
					break;

				// Each Set-Cookie value is stored against the host of this request URL. After a
				// redirect, cookies are therefore kept under the target host.
				if (HttpHeaders.SET_COOKIE.equalsIgnoreCase(headerName)) {
					fp.fetchSession.setCookies(host, headerValue);
				}

			}

			if (ResourceManager.tracer.isLoggable(8192L)) {

				StringBuffer allHeaderValues = new StringBuffer(192);

				allHeaderValues.append("Http headers for " + uri);

				for (int i = 0; true; i++) {
					String headerName = connection.getHeaderFieldKey(i);
					String headerValue = connection.getHeaderField(i);

					if (headerName == null && headerValue == null) {
						break;
					}
					allHeaderValues.append("(" + headerName + ":" + headerValue + ")");
				}

				ResourceManager.tracer.trace(sid, 8192L,
						CLASS, METH, "{0} (", allHeaderValues.toString()
								+ getFetcherRefName() + "_FetchProperties_"
								+ fp.hashCode() + "_" + uri + "]");
			}

			if (httpConnection != null) {

				int rc = httpConnection.getResponseCode();

				if (rc == HttpURLConnection.HTTP_MOVED_TEMP
						|| rc == HttpURLConnection.HTTP_MOVED_PERM) {
					// redirectCount is reset at the start of every fetch. Up to five redirects are
					// followed and the sixth throws. Relative Location values are resolved against
					// the current URL, and only http and https targets are accepted.
					if (redirectCount >= 5) {
						throw new ResmgrException("too many redirects");
					}

					redirectCount++;

					String locationURI = httpConnection.getHeaderField("location");

					if (locationURI == null) {
						throw new ResmgrException(
								"no location header specified for redirect");
					}

					final URL locationURL = new URL(url, locationURI);
					final String locationProtocol = locationURL.getProtocol();

					if (!"http".equalsIgnoreCase(locationProtocol)
							&& !"https".equalsIgnoreCase(locationProtocol)) {
						throw new ResmgrException(
								"unsupported protocol in redirect location: "
										+ locationProtocol);
					}

					locationURI = locationURL.toExternalForm();

					if (ResourceManager.tracer.isLoggable(16L)) {
						ResourceManager.tracer.trace(sid, 16L,
								CLASS, METH, "- redirecting to " + locationURI
										+ "- [" + getFetcherRefName()
										+ "_FetchProperties_" + fp.hashCode() + "_"
										+ uri + "]");
					}

					if (outputStream != null) {
						outputStream.close();
						outputStream = null;
					}

					inputStream.close();
					inputStream = null;

					httpConnection.disconnect();
					httpConnection = null;

					// This response's streams are closed first because the recursive call opens
					// its own. No cache entry is passed, so no If-Modified-Since goes to the new
					// location and its response is handled as a new fetch.
					return fetchFromServer(locationURI, fp, null);
				}
			}

			/*
			 * Form the properties object from the url's headers for storing in
			 * the cache
			 */
			Hashtable properties = new Hashtable(10);

			if (contentType != null) {
				properties.put(HttpHeaders.CONTENT_TYPE, contentType);
			}

			if (cache_control != null) {
				properties.put(HttpHeaders.CACHE_CONTROL, cache_control);
			}

			properties.put(HttpHeaders.DATE, String.valueOf(date));
			properties.put(HttpHeaders.EXPIRES, String.valueOf(expires));
			properties.put(HttpHeaders.LAST_MODIFIED, String.valueOf(lastmodified));

			/*
			 * response data must be cached if 1) the request is enabled for
			 * caching, 2) the resource is NOT created from a POST as an
			 * otherwise cacheable resource and the expiration time is not 0,
			 * and 3) cache-control doesn't say not to
			 */

			final boolean mustCacheResource = (fp.cacheEnabled && !fp.isPost()
					&& expires > 0 && !ResourceManager.hasPrivateOrNoCache(cache_control));

			Object cacheData = null;
			int cacheDataFlavor = 3;
			int fetchDataFlavor = 3;

			

			/**
			 * We'll reuse the cache to store the
			 * {{date,expire,last-modified}} hashtable
			 * 
			 * XXX: We should distinguish the CacheObject notion from
			 * non-CacheObject notion.
			 */
			if (mustCacheResource && (fp.cacheEnabledType == 1)) {

				cacheDataFlavor = 1;
				cacheData = CacheObject.CACHE_DIRECTIVES_ONLY;
			}

			/*
			 * Sets filter to the input stream, dependent on the contentType
			 */
			inputStream = setStreamFilter(inputStream, contentType);

			/**
			 * Resources no longer than streamTHold are read fully into memory.
			 */
			final long contentlen = (content_length == null) ? -1
					: Integer.parseInt(content_length);

			Object fetchData;
			
			// An absent Content-Length gives -1, so a response of unknown length is read fully
			// into memory whenever streamTHold is -1 or more. Only longer declared lengths are
			// broadcast as streams.
			if (contentlen <= resourceManager.streamTHold) {

				fetchData = readStream(contentlen, inputStream, fp);

				fetchDataFlavor = 1;

				if (mustCacheResource && (fp.cacheEnabledType != 1)) {
					cacheData = fetchData;
					cacheDataFlavor = 1;
				}

			} else {

				/**
				 * Stream broadcaster, the connection is passed along with the
				 * input stream.
				 */

				BroadcastStreamMgr bcastMgr = new BroadcastStreamMgr(sid, inputStream,
						httpConnection);

				// Each client reads the same network stream, so the cache copy gets the bytes the
				// event copy gets without a second request. Both clients are created before
				// sealClientList is called.
				fetchData = bcastMgr.newClient();
				fetchDataFlavor = 2;

				if (mustCacheResource && (fp.cacheEnabledType != 1)) {
					cacheData = bcastMgr.newClient();
					cacheDataFlavor = 2;
				}

				bcastMgr.sealClientList();

				/*
				 * The broadcaster class takes care of closing inputStream and
				 * httpConnection.
				 */
				inputStream = null;
				// Both locals are cleared because the broadcaster now owns the input stream and
				// the connection. If they stayed set, the finally block below would close the
				// stream and disconnect while broadcast clients are still reading.
				httpConnection = null;

			}

			// State 2 means the client cancelled. The event gets no data, and coToBeCached stays
			// null from the reset in run(fp), so nothing is cached.
			if (fp.fetchEvent.getState() == 2) {

				/**
				 * The client cancelled this request.
				 */
				if (fetchDataFlavor == 2) {
					try {
						((InputStream) fetchData).close();
					} catch (IOException e) {
						/* cannot do anything */
					}
				}

				if (cacheDataFlavor == 2) {
					try {
						((InputStream) cacheData).close();
					} catch (IOException e) {
						/* cannot do anything */
					}
				}

				result[IDX_NOT_MODIFIED] = Boolean.FALSE;

				return result;
			}

			/*
			 * The event has been sent here
			 */
			fp.fetchEvent.setData(fetchData, fetchDataFlavor);
			fp.fetchEvent.setProperties(properties);
			fp.fetchEvent.isFromCache = false;
			// The event and the cache entry use the same key from getCacheKey.
			fp.fetchEvent.cacheKey = getCacheKey(fp, uri);

			/*
			 * and the cache object is filled here
			 */
			if (mustCacheResource) {
				coToBeCached = resourceManager.cmSPI.makeCacheObject();
				coToBeCached.setKey(fp.fetchEvent.cacheKey);
				coToBeCached.setData(cacheData, cacheDataFlavor);
				coToBeCached.setExpiration(expires);
				coToBeCached.setProperties(fp.fetchEvent.fetchInfoProperties);
			} else {
				coToBeCached = null;
				if (ResourceManager.tracer.isLoggable(16L)) {
					ResourceManager.tracer.trace(sid, 16L,
							CLASS, METH, " - resource not put in cache - ["
									+ getFetcherRefName() + "_FetchProperties_"
									+ fp.hashCode() + "_" + uri + "]");
				}
			}

			result[IDX_NOT_MODIFIED] = Boolean.FALSE;

			return result;

		} finally {

			/*
			 * Close whatever streams are still owned here.
			 */

			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					/* cannot do anything */
				}
			}

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					/* cannot do anything */
				}
			}

			/*
			 * The connection must be disconnected, otherwise a later request
			 * for the same resource may get a stale result.
			 */
			if (httpConnection != null) {
				/*
				 * Return the value of the response code now the inputStream is
				 * closed.
				 */
				responseCode = httpConnection.getResponseCode();

				httpConnection.disconnect();
			}
		}
	}

	private byte[] readStream(long len, InputStream inputStream,
			FetchProperties fp) throws IOException {

		int counter = 0;
		int bytesRead = 0;
		byte[] buff = new byte[4096];
		boolean timedOut = false;
		final FastByteArrayOutputStream byteArrayOS;

		// A known length presizes the buffer, so the body is copied without regrowing.
		byteArrayOS = (len > 0) ? new FastByteArrayOutputStream((int)len)
				: new FastByteArrayOutputStream();

		try {
			while ((!timedOut) && ((bytesRead = inputStream.read(buff)) != -1)) {

				byteArrayOS.write(buff, 0, bytesRead);

				// The cancel state is polled every fifth read, at most every 5 x 4096 = 20480
				// bytes. A cancelled read returns null rather than partial data.
				if ((++counter % 5) == 0) {
					timedOut = fp.fetchEvent.getState() == 2;
				}
			}

			if (timedOut) {
				return null;
			} else {
				return byteArrayOS.toByteArray();
			}

		} finally {
			try {
				byteArrayOS.close();
			} catch (IOException e) {
				/* Cannot do anything */
			}

			try {
				inputStream.close();
			} catch (IOException e) {
				/* Cannot do anything */
			}
		}
	}

	/**
	 * Sets up the connection for a POST request with the content type of the
	 * submit.
	 */
	private void prepareForPost(FetchProperties fp,
			HttpURLConnection connection) throws IOException {

		connection.setRequestMethod("POST");

		StringBuffer contentType = new StringBuffer();

		if (fp.submit.mediaType == Submit.APPURLENC_VALUE) {

			contentType.append(Submit.APPURLENC_STRING);
			contentType.append(';');
			contentType.append(HttpHeaders.CHARSET);
			contentType.append('=');
			contentType.append(fp.fetchSession.sessionCharset);

		} else if (fp.submit.mediaType == Submit.APPMULTIP_VALUE) {

			contentType.append(Submit.APPMULTIP_STRING);
			contentType.append(';');
			contentType.append("boundary=");
			// This boundary must match the one postFormData writes between parts.
			contentType.append(Submit.MESSAGE_BOUNDARY);
		}

		connection.setRequestProperty(HttpHeaders.CONTENT_TYPE, contentType
				.toString());

		connection.setDoOutput(true);

	}

	/**
	 * Posts the data according to the format application/x-www-form-urlencoded
	 * to the http url.
	 */
	private void postUrlEncoded(OutputStream os, FetchProperties fp)
			throws IOException {

		String s = fp.submit.getEncodedStr(fp.fetchSession.sessionCharset);
		os.write(s.getBytes());
	}

	/**
	 * Posts the data according to media type multipart/form-data.
	 */

	private void postFormData(Fetcher fetcher, OutputStream os,
			FetchProperties fp) throws IOException {

		final String METH = "postFormData";

		if (ResourceManager.tracer.isLoggable(16L)) {
			ResourceManager.tracer.trace(sid, 16L, CLASS,
					METH, " - sending form data - " + fp.submit.toString() + "["
							+ getFetcherRefName() + "_FetchProperties_"
							+ fp.hashCode() + "]");
		}

		final PrintWriter pw = new PrintWriter(new BufferedWriter(
				new OutputStreamWriter(os, fp.fetchSession.sessionCharset)));
		final Set keySet = fp.submit.namesAndValues.keySet();
		final Iterator i = keySet.iterator();

		while (i.hasNext()) {

			final String name = (String) i.next();
			final Object value = fp.submit.namesAndValues.get(name);

			/*
			 * --[boundary]CRLF
			 */
			pw.print("--" + Submit.MESSAGE_BOUNDARY);
			pw.print(CRLF);

			pw.print(HttpHeaders.CONTENT_DISPOSITION + ": form-data; name=\""
					+ name + "\"");

			/*
			 * A file part gets a filename and its own content type.
			 */
			if (value instanceof Submit.FormData) {

				/*
				 * The field name is used as the filename.
				 */
				pw.print("; filename=\"" + name + "\"");
				pw.print(CRLF);

				String formDataType = ((Submit.FormData) value).mediaType;

				pw.print("Content-Type: " + formDataType + ";charset="
						+ fp.fetchSession.sessionCharset);
				pw.print(CRLF);
				/*
				 * All subsequent lines are the file
				 */
				pw.print(CRLF);
				// The writer is flushed before raw file bytes go straight to os. Otherwise the
				// part headers buffered in the writer would land after the file data.
				pw.flush();

				InputStream formDataValue = ((Submit.FormData) value).inputStream;

				byte[] buff = new byte[1024];

				int bytesRead;

				while ((bytesRead = formDataValue.read(buff)) != -1) {
					os.write(buff, 0, bytesRead);
				}

				/*
				 * CRLF then another boundary
				 */
				pw.print(CRLF);
				continue;
			}

			/*
			 * In all other cases, normal text is sent, which is raw
			 */

			pw.print(CRLF);
			String s = value.toString();
			/*
			 * A blank line, then the value.
			 */
			pw.print(CRLF);
			pw.print(s);
			pw.print(CRLF);

		}

		/*
		 * End with --[boundary]-- CRLF on a separate line
		 */
		pw.print("--" + Submit.MESSAGE_BOUNDARY + "--");
		pw.print(CRLF);

		// Closing the writer also closes os.
		pw.close();
		os.flush();
	}

	private long getLastModified(URLConnection connection) {
		URL url = connection.getURL();
		long lastModified;
		if ((url.getProtocol().equals("http")) || (url.getProtocol().equals("https"))) {
			lastModified = connection.getLastModified();
		} else if (url.getProtocol().equals("file")) {
			// For file URLs the timestamp comes from the file. A missing file gives 0, which then
			// falls back to the response date.
			File file = new File(url.getFile());
			lastModified = file.lastModified();
		} else {
			lastModified = connection.getLastModified();
		}
		return lastModified;
	}

	private boolean isFile(String uri) {
		boolean flag = false;

		if (uri.startsWith("file:")) {
			flag = true;
		}

		return flag;
	}

	private boolean isBuiltin(String uri) {
		boolean flag = false;

		if (uri.startsWith("builtin:")) {
			flag = true;
		}

		return flag;
	}

	private String getCacheKey(FetchProperties fp, String uri) {

		// An explicit cacheEntryKey overrides the URI. Otherwise the final URI is the key,
		// including any appended GET query or resolved builtin location.
		String cacheKey = fp.cacheEntryKey;

		if (cacheKey == null) {
			cacheKey = uri;
		}

		return cacheKey;
	}

	/**
	 * Sets the appropriate stream filter for the connection input stream.
	 * 
	 * @param is
	 *            the InputStream of the fetch
	 * @param mediaType
	 *            the MIME type of the fetch resource.
	 * 
	 * @return the original input stream reference or a codec filter stream
	 *         wrapping the original InputStream.
	 */
	private final InputStream setStreamFilter(InputStream is, String mediaType) {

		if (mediaType != null) {

			/**
			 * Check if the mediaType is audio.
			 */
			if (mediaType.indexOf(TYPE_AUDIO) > -1) {

				try {
					final Object[] parmValues = { is, mediaType };
					is = (InputStream) loadCodecFilter().newInstance(parmValues);
				} catch (InstantiationException ie) {
					ResourceManager.logger.exception(sid, 4L,
							CLASS, "setStreamFilter", ie);
				} catch (IllegalAccessException ia) {
					ResourceManager.logger.exception(sid, 4L,
							CLASS, "setStreamFilter", ia);
				} catch (IllegalArgumentException ag) {
					ResourceManager.logger.exception(sid, 4L,
							CLASS, "setStreamFilter", ag);
				} catch (InvocationTargetException te) {
					ResourceManager.logger.exception(sid, 4L,
							CLASS, "setStreamFilter", te);
				} catch (SecurityException se) {
					ResourceManager.logger.exception(sid, 4L,
							CLASS, "setStreamFilter", se);
				} catch (NoSuchMethodException ne) {
					ResourceManager.logger.exception(sid, 4L,
							CLASS, "setStreamFilter", ne);
				} catch (ClassNotFoundException ce) {
					ResourceManager.logger.exception(sid, 4L,
							CLASS, "setStreamFilter", ce);
				} catch (ExceptionInInitializerError ei) {
					ResourceManager.logger.textMessage(sid, 4L,
							CLASS, "setStreamFilter", ei.getMessage());
				} catch (LinkageError le) {
					ResourceManager.logger.textMessage(sid, 4L,
							CLASS, "setStreamFilter", le.getMessage());
				}

			}

		}

		return is;
	}

	/**
	 * Loads the filter class.
	 * 
	 * The codec comes from the session's "output-codec" property and defaults
	 * to G711ulaw. The filter class name is
	 * <code>com.ibm.voice.server.common.af.[codec]AudioFilterInputStream</code>.
	 * 
	 */
	private final Constructor loadCodecFilter() throws ClassNotFoundException,
			SecurityException, NoSuchMethodException, LinkageError,
			ExceptionInInitializerError {

		final Hashtable sdp = SDP.get(sid.getSession());
		// A missing session description or a missing "output-codec" both fall back to CODEC_DEF.
		String codec = (sdp != null) ? (String) sdp.get("output-codec") : CODEC_DEF;
		Constructor codec_init = null;

		if (codec == null)
			codec = CODEC_DEF;

		codec_init = (Constructor) CODEC_TABLE.get(codec);

		if (codec_init == null) {

			synchronized (Fetcher.class) {

				codec_init = (Constructor) CODEC_TABLE.get(codec);

				if (codec_init == null) {
					final StringBuffer buf = new StringBuffer(
							"com.ibm.voice.server.common.af.");
					final Class[] parms = { InputStream.class, String.class };

					buf.append(codec).append("AudioFilterInputStream");
					final String class_name = buf.toString();

					ResourceManager.tracer.trace(sid, 16L, CLASS,
							"loadCodecFilter", class_name);

					final Class codecClass = Class.forName(class_name);

					codec_init = codecClass.getDeclaredConstructor(parms);

					// The constructor is cached per codec name, so the class is looked up only on
					// first use.
					CODEC_TABLE.put(codec, codec_init);
				}

			}

		}

		return codec_init;
	}

	/**
	 * Maps a codec name to its filter constructor taking (InputStream, String). A Hashtable, so
	 * the unlocked lookup is safe; a missing entry is created under the class lock.
	 */
	private final static Hashtable CODEC_TABLE = new Hashtable(3);

	/**
	 * Slots of the two-element array returned by fetchFromServer.
	 */
	private final static int IDX_NOT_MODIFIED = 0;

	private final static int IDX_EXPIRE_PROPS = 1;

}
