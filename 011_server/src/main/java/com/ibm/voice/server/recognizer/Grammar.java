/*
 * Holds one grammar reference for the recognizer: either a source URI string or inline bytes,
 * together with the MIME part headers that came with it. validate must run before the URI and
 * header getters give meaningful values. It checks the headers through Config, copies each known
 * header into a typed field via setProperties, drops the raw map, parses the source string into a
 * URI, and checks the weight. A field that is already set is never overwritten by a header. The
 * long getters turn an absent value into -1.
 */
package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.gm.GrammarInfo;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Map;

public class Grammar implements GrammarInfo, Serializable, Constants {
	private String sourceUriStr = null;
	private byte[] inlineGrammar = null;
	
	private Map partHeaders = null;
	private String vendorSpecific = null;
	private Long minFresh = null;
	private Long maxAge = null;
	private Long maxStale = null;
	private Long fetchTO = null;
	private Locale spchLang = null;
	private Float weight = null;

	URI baseURI = null;

	URI sourceURI = null;

	String contentType = null;
	URI contentId = null;
	String contentIdStr = null;
	URI contentLocation = null;

	private static final String SESSION_SCHEME = "session";
	private static final String SESSION_COLON = SESSION_SCHEME + ':';

	/**
	 * Source-URI form; the weight stays null unless the three-argument constructor is used, and
	 * inlineGrammar stays null.
	 */
	public Grammar(String sourceUriStr, Map partHeaders) {
		this.sourceUriStr = sourceUriStr;
		this.partHeaders = partHeaders;
	}
	
	public Grammar(String sourceUriStr, Map partHeaders, Float weight) {
		this(sourceUriStr, partHeaders);
		this.weight = weight;
	}
	
	/**
	 * Inline form; sourceUriStr stays null, which is what toString and GrammarCached use to tell
	 * the two forms apart.
	 */
	public Grammar(byte[] inlineGrammar, Map partHeaders) {
		this.inlineGrammar = inlineGrammar;
		this.partHeaders = partHeaders;
	}

	/**
	 * Headers are validated and applied first, then partHeaders is set to null so that a second
	 * call skips them and toString switches to its full form. A URISyntaxException from
	 * setProperties or createUri propagates unchanged.
	 */
	void validate(ID sid) throws URISyntaxException, ConfigException {
		if (this.partHeaders != null) {
			this.partHeaders = Config.validate(sid, this.partHeaders, null);
			setProperties(this.partHeaders);
			this.partHeaders = null;
		}

		// if we got sourceUri but no sourceURI try to create a valid URI
		// from the sourceUriStr. If this'll fail, exits with URISyntaxException
		if (sourceUriStr != null && sourceURI == null) {
			sourceURI = createUri(sourceUriStr);
		}

		try {
			if (weight != null) {
				Config.validate(sid, "weight", weight.toString(), null);
			}
		}
		catch (RuntimeException exc) {
			// Any runtime failure in the weight check is rethrown as a ConfigException carrying
			// the key, the value and code 404.
			throw new ConfigException("weight", weight.toString(), exc, 404);
		}
	}

	@SuppressWarnings("unchecked")
	void setProperties(Map parms) throws URISyntaxException {
		if (baseURI == null) {
			if (parms.containsKey("content-base")) {
				baseURI = new URI((String)parms.get("content-base"));
			}
		}

		if (contentType == null) {
			if (parms.containsKey("content-type")) {
				contentType = (String)parms.get("content-type");
			}
		}

		if (contentId == null) {
			if (parms.containsKey("content-id")) {
				// The raw content-id is put under the session scheme, so "abc@host" becomes
				// "session:abc@host"; both the string and the parsed URI are kept.
				contentIdStr = SESSION_COLON + parms.get("content-id");
				contentId = createUri(contentIdStr);
			}
		}

		if (contentLocation == null) {
			if (parms.containsKey("content-location")) {
				contentLocation = new URI((String)parms.get("content-location"));
			}
		}

		// Each cache field is filled separately, and a null subfield in cc leaves the matching
		// field null.
		if (parms.containsKey("cache-control")) {
			Config.CacheControl cc = (Config.CacheControl)parms.get("cache-control");
			if (this.maxAge == null) {
				this.maxAge = cc.maxAge;
			}
			if (this.maxStale == null) {
				this.maxStale = cc.maxStale;
			}
			if (this.minFresh == null) {
				this.minFresh = cc.minFresh;
			}
		}

		if (spchLang == null) {
			if (parms.containsKey("speech-language")) {
				spchLang = (Locale)parms.get("speech-language");
			}
		}

		if (vendorSpecific == null) {
			if (parms.containsKey("vendor-specific-parameters")) {
				this.vendorSpecific = parms.get("vendor-specific-parameters").toString();
			}
		}

		if (fetchTO == null) {
			if (parms.containsKey("fetch-timeout")) {
				fetchTO = (Long)parms.get("fetch-timeout");
			}
		}
	}

	/**
	 * A plain parse is tried first. If it fails on a string starting with "session:", the
	 * three-argument URI constructor re-parses the rest as a scheme-specific part and quotes
	 * illegal characters, so "session:a b" becomes session:a%20b. Any other bad string rethrows
	 * the original exception.
	 */
	private URI createUri(String uris) throws URISyntaxException {
		URI uri = null;
		try {
			uri = new URI(uris);
		}
		catch (URISyntaxException exc) {
			if (!uris.startsWith(SESSION_COLON))
				throw exc;

			uri = new URI(SESSION_SCHEME,
					uris.substring(SESSION_COLON.length()),
					null);
		}
		return uri;
	}

	public final URI getBaseURI() {
		return baseURI;
	}

	public final URI getContentID() {
		return contentId;
	}

	public final String getContentIdStr() {
		return contentIdStr;
	}

	public URI getContentLocation() {
		return contentLocation;
	}

	/**
	 * The content type is reported only for inline grammars; a URI grammar returns null even when
	 * a content-type header was applied.
	 */
	public final String getContentType() {
		if (inlineGrammar == null) {
			return null;
		}

		return contentType;
	}

	/**
	 * -1 means no value was supplied; getMaxAge, getMaxStale and getMinFresh follow the same rule.
	 */
	public long getFetchTimeout() {
		if (fetchTO == null) {
			return -1;
		}

		return fetchTO;
	}

	public final byte[] getInlineGrammar() {
		return inlineGrammar;
	}

	public long getMaxAge() {
		if (maxAge == null) {
			return -1;
		}

		return maxAge;
	}

	public long getMaxStale() {
		if (maxStale == null) {
			return -1;
		}

		return maxStale;
	}

	public long getMinFresh() {
		if (minFresh == null) {
			return -1;
		}

		return minFresh;
	}

	public final URI getSourceURI() {
		return sourceURI;
	}

	public final String getSourceUriString() {
		return sourceUriStr;
	}
	
	public Float getWeight() {
		return weight;
	}
	
	public final Locale getSpeechLang() {
		return spchLang;
	}

	public String getVendorSpecificValues() {
		return this.vendorSpecific;
	}

	/**
	 * Four shapes are produced. An unvalidated URI grammar shows the raw string and headers. A
	 * validated URI grammar shows all parsed fields. An inline grammar whose headers are still
	 * present shows the bytes and headers. Any other grammar shows all the parsed fields followed
	 * by the inline text. The bytes are decoded with the platform default charset.
	 */
	public String toString() {
		if (sourceUriStr != null) {
			if (sourceURI == null) {
				return new StringBuffer("[sourceURI=").append(sourceUriStr)
					.append("][partHeaders=").append(partHeaders)
					.append(']').toString();
			}
			return new StringBuffer("[baseURI=").append(baseURI)
				.append("][sourceURI=").append(sourceURI)
				.append("][contentType=").append(contentType)
				.append("][contentLoc=").append(contentLocation)
				.append("][contentId=").append(contentId)
				.append("][minFresh=").append(minFresh)
				.append("][maxAge=").append(maxAge)
				.append("][maxStale=").append(maxStale)
				.append("][fetchTimeout=").append(fetchTO)
				.append("][spchLang=").append(spchLang)
				.append("][weight=").append(getWeight())
				.append("][vendorSpecific=").append(getVendorSpecificValues())
				.append(']').toString();
		}

		if (partHeaders != null) {
			return new StringBuffer("[inline=").append(new String(inlineGrammar))
						.append("][partHeaders=").append(partHeaders)
						.append(']').toString();
		}

		return new StringBuffer("[baseURI=").append(baseURI)
				.append("][contentType=").append(contentType)
				.append("][contentLoc=").append(contentLocation)
				.append("][contentId=").append(contentId)
				.append("][minFresh=").append(minFresh)
				.append("][maxAge=").append(maxAge)
				.append("][maxStale=").append(maxStale)
				.append("][fetchTimeout=").append(fetchTO)
				.append("][spchLang=").append(spchLang)
				.append("][weight=").append(getWeight())
				.append("][vendorSpecific=").append(getVendorSpecificValues())
				.append("][inline=").append(new String(inlineGrammar))
				.toString();
	}
}
