package com.ibm.voice.server.resmgr;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * The Submit class represents an HTML FORM submission.
 *<p>
 * An application can create a Submit object by providing a HashMap of name-value pairs.
 * Each of these objects can be placed in the form's submit data list.
 * <p>
 */
public final class Submit {


	/**
	 * A static variable that indicates
	 * the media type used for a URL encoded HTML FORM submission.
	 */
	public static int APPURLENC_VALUE    = 44;
	/**
	 * A static variable that indicates
	 * the media type used for a MIME encoded HTML FORM submission.
	 */
	public static int APPMULTIP_VALUE    = 45;



	/**
	* Create a default URL encoded submission.
	*/
	public Submit( HashMap namesAndValues ) {
		// The default media type is URL encoding.
		this( APPURLENC_VALUE, namesAndValues );
	}


	/**
	* Create a submission.
	*
	* A Submit object knows how it is to be sent.
	*
	* @param mediaType The media type of submission
	* @param namesAndValues Each member is keyed by it's name
	*/
	public Submit( int mediaType, HashMap namesAndValues ) {
		this.mediaType = mediaType;
		// The map is kept by reference, so later changes to it show up in the encoded output.
		this.namesAndValues = namesAndValues;

		// Any other mediaType keeps the URL-encoded string from the field initializer, while
		// mediaType holds the given value.
		if (mediaType==APPURLENC_VALUE)
			this.mediaTypeStr = APPURLENC_STRING;
		else if (mediaType==APPMULTIP_VALUE)
			this.mediaTypeStr = APPMULTIP_STRING;

	}



    /**
     * An application can specify the request method
     * to the resource manager.
     * 
     * @param value The request method.
     */
    public void setRequestMethod(int value)
    {
        method = value; 
    }



	/**
	 * @return Return the method.
	 */
	public int getRequestMethod() {
		return method;
	}


	/**
	 * For debugging purposes
	 */
	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append( super.toString() );
		s.append( '[' );
		s.append( "(mediatype="+mediaTypeStr+")," );
		s.append( "(method="+method+")," );
		s.append( "(namesandvalues="+this.namesAndValues+")" );
		s.append( ']' );
		return s.toString();
	}



	static String APPURLENC_STRING = "application/x-www-form-urlencoded";
	static String APPMULTIP_STRING = "multipart/form-data"; 

	static String MESSAGE_BOUNDARY = "&&&&&&&&&";
	
	// application-dependent name value tuples
	// values can be String or FormData
	HashMap namesAndValues = null;

	String  mediaTypeStr = APPURLENC_STRING;
	int 	mediaType = APPURLENC_VALUE;
	int     method = 2;



	protected void finalize() {
		namesAndValues=null;
		mediaTypeStr = null;
	}


	/**
	 * How the String valued items will be encoded.
	 * The names are encoded in the same way.
	 */
	String getEncodedStr( String charset ) throws UnsupportedEncodingException {

		StringBuffer strEncoded = new StringBuffer();

		// The map must be non-null, its keys must be Strings, and its values must be non-null.
		// Output follows HashMap iteration order, not insertion order.
		Set keySet = this.namesAndValues.keySet();
		Iterator i = keySet.iterator();

		while ( i.hasNext() ) {
			String name = (String)i.next();
			Object o = this.namesAndValues.get(name);
			// File parts are left out here, so only String-like values are URL encoded.
			if (o instanceof FormData)
				continue;
			String value = o.toString();
			if ( strEncoded.length() > 0 )
				strEncoded.append( '&' );
			strEncoded.append( URLEncoder.encode( name, charset ) );
			strEncoded.append( '=' );
			// URLEncoder turns a space into '+', so {a="x y"} gives "a=x+y". Pairs are joined with
			// '&'.
			strEncoded.append( URLEncoder.encode( value, charset ) );
		}

		return strEncoded.toString();
	}






	/**
	 * A form variable can be of type file. This class
	 * wraps the InputStream.  The media type indicates what
	 * type of file.
	 */
	public static final class FormData {

		/**
		 * Construct a FormData object.
		 * @param is The form input stream.
		 * @param mediaType The media type of this FormData object.
		 */
		public FormData( InputStream is, String mediaType ) {
			this.inputStream = is;
			this.mediaType = mediaType;
		}

		/**
		 * Construct a FormData object. Assume the media type is text/plain
		 * @param is The form input stream.
		 */
		public FormData( InputStream is) {
			// A stream passed without a media type is sent as text/plain.
			this( is, "text/plain" );
		}

		public String toString() {
			StringBuffer s = new StringBuffer();
			s.append( super.toString() );
			s.append( '[' );
			s.append( "(mediatype="+mediaType+")," );
			s.append( "(inputstream="+inputStream+")" );
			s.append( ']' );
			return s.toString();
		}

		InputStream inputStream = null;
		String  mediaType ="text/plain";


		protected void finalize() {
			inputStream = null;
			mediaType=null;
		}
	}
}
