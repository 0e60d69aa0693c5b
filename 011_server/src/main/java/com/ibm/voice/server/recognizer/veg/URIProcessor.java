package com.ibm.voice.server.recognizer.veg;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.rr.ResRequest;
import com.ibm.voice.server.rr.ResResolver;
import com.ibm.voice.server.rr.ResResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * The <code>URIProcessor</code> defines the mechanism for fetching and accessing a resource identified
 * by an URI.  The fetch mechanism depends on the URI's scheme.  The supported schemes are
 * http and file.
 * <p>
 */
public final class URIProcessor {
	/**
	 * This is the single shared instance, created lazily by getProcessor. The class has no
	 * instance fields, so every call works only on its arguments.
	 */
	private static URIProcessor up = null;

	private static final String SCHEME_FILE = "file";		
	private static final String CLIENT_NAME="IBM WebSphere Voice Server";
	private static final String USER_AGENT="User-Agent";
	private static final String CONTENT_LENGTH="Content-Length";
	private static final String CONTENT_TYPE="Content-Type";
	private static final String ENCODING_TYPE="Encoding-Type";
	private static final String PLAIN="text/plain";
	private static final String DEFAULT_CHARSET="UTF8";
	private static final String CHARSET="charset";
	private static final String ANYMEDIATYPE="*/*";
	private static final String CN="URIProcessor";
	private static final String PUT="PUT";
	private static final String DELETE="DELETE";

	private URIProcessor(){
		
	}

	/**
	 * This method checks if the resource identified by uri exists, without retrieving it.
	 * @param uri The location of the resource.
	 * @return true if successfully accessed uri, false otherwise.
	 */
	public boolean exists(ID id, URI uri, String mediaType){
		// The scheme check ignores case. Any other scheme, or a missing one, takes the HTTP path.
		if (isFileURI(uri)){
		    return accessFileURI(id,uri);
		}
		else{
			return accessHttpURI(id,uri,mediaType);
		}	
	}
	
	/**
	 * This method checks if the resource identified by uri exists, without retrieving it.
	 * @param uri The location of the resource.
	 * @return true if successfully accessed uri, false otherwise.
	 */
	public boolean exists(ID id, URI uri){
		if (isFileURI(uri)){
		    return accessFileURI(id,uri);
		}
		else{
			return accessHttpURI(id,uri,null);
		}	
	}	
	
	/**
	 * Sends a HEAD request and reports whether the server answered 200.
	 */
	private boolean accessHttpURI(ID id, URI uri, String mediaType){
		final String MN="accessHttpURI";
		RAS.enter(id, CN, MN);
		HttpURLConnection conn=null;
		URL url = null;
		boolean status=false;
		// Any failure, including a URI that cannot form a URL, is traced at l3 and reported as
		// false rather than thrown.
		try{
			url =new URL(uri.toString());			
			conn =(HttpURLConnection)(url.openConnection());
			conn.setRequestMethod("HEAD");
			conn.setRequestProperty(CONTENT_TYPE, mediaType==null?ANYMEDIATYPE:mediaType);
			int statusCode = conn.getResponseCode();
			// Only 200 counts as existing; any other status code gives false.
			if (statusCode == HttpURLConnection.HTTP_OK){
				status = true;
			}
		}catch (Exception e){
			RAS.l3(id,CN,MN,"Access URI exception "+uri+" exception:"+e.toString());
		}
		finally{
            url = null;
			if (conn != null){
				conn.disconnect();
				conn=null;
			}
		}
		RAS.exit(id, CN, MN);
		return status;
	}
	
    private boolean accessFileURI(ID id,URI uri){
    	// A directory also counts as existing. A file URI with an authority, query or fragment
    	// makes new File throw IllegalArgumentException, which is not caught here.
    	File f1 = new File(uri);		
   	 	return f1.exists();
    }
    
	/**
	 * This method attempts to store the resource identified by uri into a datasource.
	 * @param uri The location of the resource.
	 * @param stream The iputstream that contains the resource to be stored.
	 * @param id The id associated by the calling thread, used for tracing purposes.
	 */
	public void put(ID id, URI uri, InputStream stream) throws PersonalGrammarIOException{
	    put(id,uri,stream,null,DEFAULT_CHARSET);
	}

	
	/**
	 * This method attempts to store the resource identified by uri into a datasource.
	 * @param uri The location of the resource.
	 * @param stream The iputstream that contains the resource to be stored.
	 * @param id The id associated by the calling thread, used for tracing purposes.
	 */
	public void put(ID id, URI uri, InputStream stream, String mediaType, String charset) throws PersonalGrammarIOException{
	        if (isFileURI(uri)){
	            putFileURI(id, uri, stream);
	        }
	        else{
	        	putHttpURI(id, uri, stream, mediaType, charset);
	        }
	}

	/**
	 * This method stores the data in a file URI.  If the URI identifies an existing file, the data replaces the file.
	 * @uri the location of the file
	 * @id the id associated by the calling thread, used for tracing purposes.
	 */
	private void putFileURI(ID id, URI uri, InputStream stream) throws PersonalGrammarIOException{
	    final String MN="putFileURI";
        RAS.enter(id, CN, MN);

	    File file=new File(uri);
	    /* open the file, creating it if it does not exist */
		FileOutputStream out = null;
		try {
			// FileOutputStream creates a missing file and truncates an existing one. A copy that
			// fails partway can therefore leave the old content already gone.
			out=new FileOutputStream(file);
			copy(stream,out);				
		} catch (Exception e) {
			RAS.error(id, CN, MN,"CWVRB0064E", "Resource, {0}, could not be created or modified.  {1}",new Object[] {uri,"File Exception: "+e.toString()});
			// Every failure, including one wrapped by copy, becomes a PersonalGrammarIOException
			// that carries only the cause's message.
			throw new PersonalGrammarIOException("Fetch Error:Code="+e.getMessage()+":URI="+uri.toString());
		}
		finally {
			// Close failures are only traced, so they never turn a completed copy into an error.
			try {
				if(out!=null) {
				    out.close();
				    out=null;
				}
				file=null;
			} catch (IOException ioe) {
			    RAS.trc.exception(id,CN,MN,ioe);
		    }
		}

        RAS.exit(id, CN, MN);
	}

	/**
	* This method stores the data in an http URI.  If the URI identifies an existing resource, the data replaces the resource.
	* @param uri the location of the resource.
	* @param stream the inputstream with the source data. 
	* @param id the id associated by the calling thread, used for tracing purposes.
	*/
	private void putHttpURI(ID id, URI uri, InputStream stream, String mediaType, String charset) throws PersonalGrammarIOException{
	    final String MN="put";
	    RAS.enter(id, CN, MN);
		int code=0;
		OutputStream dos=null;
		HttpURLConnection conn=null;
		URL url = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try{
			// The whole body is buffered before the connection opens, so Content-Length is known.
			// A large body is held fully in memory.
			copy(stream,baos);
			url = new URL(uri.toString());			
			conn=(HttpURLConnection)(url.openConnection());
			setupHttpHeaders(conn, "PUT", baos.size(), mediaType, charset);
			dos = conn.getOutputStream();
			dos.write(baos.toByteArray());
			dos.flush();
			// getResponseCode returns 4xx and 5xx codes without throwing, so those reach the range
			// check below. Only transport failures land in the catch.
			code = conn.getResponseCode();
		    url = null;					
		} catch (Exception e) {
			RAS.error(id,CN,MN,"CWVRB0064E", "Resource, {0}, could not be created or modified.  {1}",new Object[] {uri,"Exception: "+e.toString()});
			throw new PersonalGrammarIOException("Fetch Error:Code="+e.getMessage()+":URI="+uri);
		}
		finally{
            url = null;
            try { baos.close(); } catch (IOException ioe) { /* ignore */ }
            baos = null;
			if (conn != null){
				conn.disconnect();
				conn = null;
			}
			if (dos != null){
				try {
				    dos.close();
				} catch (IOException io) {
				}
				dos = null;
			}
		}
		if(RAS.isL3())
			RAS.l3(id, CN, MN, "PUT URI "+uri+" statusCode:"+code);

		// Codes 200 through 299 inclusive are accepted, while 199 or 300 throw with the code
		// attached. A code of 0 cannot get here, because any earlier failure has already thrown.
		if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE){
			RAS.error(id,CN,MN,"CWVRB0064E", "Resource, {0}, could not be created or modified.  {1}",new Object[] {uri,"HTTP Error Code: "+code});
			throw new PersonalGrammarIOException("Fetch Error:Code="+code+":URI="+uri, code);			
		}

		RAS.exit(id, CN, MN);
		
	}    
    
	/**
	 * This method attempts to delete the resource identified by uri.
	 * @param uri The location of the resource.
	 * @param id The id associated by the calling thread, used for tracing purposes.
	 */
	public void delete(ID id, URI uri) throws PersonalGrammarIOException{
	    delete(id,uri,null);
	}

	
	
	/**
	 * This method attempts to delete the resource identified by uri.
	 * @param uri The location of the resource.
	 * @param id The id associated by the calling thread, used for tracing purposes.
	 */
	public void delete(ID id, URI uri, String mediaType) throws PersonalGrammarIOException{
			if (isFileURI(uri)){
				deleteFile(id,uri);
			}
			else{
				deleteHttp(id,uri,mediaType);
			}
			
	}
	
	private void deleteFile(ID id, URI uri) throws PersonalGrammarIOException{
	    final String MN="deleteFile";
        RAS.enter(id, CN, MN);

		// File.delete returns false for a missing file as well as for one it could not remove.
		// Deleting an absent file therefore throws, and so does deleting a non-empty directory.
		boolean success=new File(uri).delete();
		if (!success){		
			RAS.error(id,CN,MN,"CWVRB0063E", "Resource, {0}, could not be deleted.  {1}",new Object[] {uri,"No further information."});
			throw new PersonalGrammarIOException("Fetch Error:Code="+"No further information"+":URI="+uri);
		}

        RAS.exit(id, CN, MN);
	}
	
	private final void deleteHttp(ID id, URI uri, String mediaType) throws PersonalGrammarIOException{
	    final String MN="delete";
	    RAS.enter(id, CN, MN);
		
		int code=0;
		URL url = null;
		HttpURLConnection conn = null;
		try {
		    url = new URL(uri.toString());
			conn = (HttpURLConnection) (url.openConnection());
			setupHttpHeaders(conn, DELETE, 0, mediaType, null);
			code = conn.getResponseCode();
		}
		catch(Exception e){
			RAS.error(id,CN,MN,"CWVRB0063E", "Resource, {0}, could not be deleted.  {1}",new Object[] {uri,"Exception: "+e.toString()});
			throw new PersonalGrammarIOException("Fetch Error:Code="+e.getMessage()+":URI="+uri);
		}
		finally{
			if (url != null){
				url =null;
			}
			if (conn != null){
				conn.disconnect();
				conn=null;
			}
		}

		if (RAS.isL3())
		    RAS.l3(id,CN,MN,"DELETE URI "+uri+" statusCode:"+code);

		if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE){
			RAS.error(id,CN,MN,"CWVRB0063E", "Resource, {0}, could not be deleted.  {1}",new Object[] {uri,"HTTP Error Code: "+code});
			throw new PersonalGrammarIOException("Fetch Error:Code="+code+":URI="+uri, code);
		}

        RAS.exit(id, CN, MN);
		
	}
	
	public final InputStream get(ID id, URI uri) throws  PersonalGrammarFetchException {
	    return get(id,uri,null,false);
	}

    public final InputStream get(ID id, URI uri, boolean cache) throws  PersonalGrammarFetchException {
        return get(id,uri,null,cache);
    }

    public final InputStream get(ID id, URI uri, String mediaType, boolean cache) throws  PersonalGrammarFetchException {
        final String MN="resolveResource(String uri, ID id)";
		RAS.enter(id, CN, MN);
        InputStream is=null;
        ResRequest resRequest=null;
        
        try{    	
	        ResResolver rr = ResResolver.getResResolver();	        
			resRequest = new ResRequest();
			resRequest.setSourceURI(uri);
			resRequest.setValidMediaTypes(mediaType==null?ANYMEDIATYPE:mediaType);
			resRequest.setCachingEnabled(cache);		
			resRequest.setMaxAge(0);
			ResResponse response = rr.resolve(id, resRequest);
				
			// States -1 and 2 throw. For any other state a stream is returned only when the flavor
			// is 1; otherwise the result is null, so callers must check for null.
			if (response.getResponseState() == -1){
				RAS.error(id, CN, MN,"CWVRB0061E", "Resource, {0}, {1}",new Object[] {response.getURI(),"fetch error: "+response.getErrorCode()});
		        throw new PersonalGrammarFetchException("Fetch Error:Code="+response.getErrorCode()+":URI="+response.getURI(),response.getErrorCode());
			}else if (response.getResponseState() == 2){
				RAS.error(id, CN, MN,"CWVRB0062E", "Resource, {0}, fetch timeout",response.getURI());    			
		        throw new PersonalGrammarFetchException("Fetch Timeout:URI="+response.getURI());
			}else if (response.getResourceFlavor() == 1){
				byte[] data = (byte[])response.getResource();
				is = new ByteArrayInputStream(data);
			}
        }catch(IllegalArgumentException iae){
        	// Only IllegalArgumentException is converted here; other runtime exceptions from the
        	// resolver pass through unchanged.
        	throw new PersonalGrammarFetchException(iae.getMessage());
        }
        finally{
        	resRequest=null;
        }
        
        RAS.exit(id, CN, MN);
        return is;
    }
    
	
	/**
	 * Sets the request method and the content, encoding, agent and length headers.
	 */
	private final void setupHttpHeaders(HttpURLConnection conn, String method, long contentLength, String mediaType, String charset) throws Exception{
		conn.setRequestMethod(method);
		conn.setDoInput(true);
		// Output is enabled for every method, DELETE included, and DELETE sends a Content-Length
		// of 0.
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		StringBuffer contentType = new StringBuffer();
		contentType.append(mediaType!=null?mediaType:ANYMEDIATYPE);
		if (charset != null){
			contentType.append(';');
			contentType.append(CHARSET);
			contentType.append('=');
			contentType.append(charset);
		}
		conn.setRequestProperty(CONTENT_TYPE, contentType.toString());
		conn.setRequestProperty(ENCODING_TYPE, PLAIN);
		conn.setRequestProperty(USER_AGENT, CLIENT_NAME);				
		conn.setRequestProperty(CONTENT_LENGTH,Long.toString(contentLength));			
	}
		
    /**
     * This method checks if the scheme of the specfied uri is file.
     * @uri The URI for which the scheme is checked.
     * @return true if the scheme is "file" and false if the scheme is anything but file.
     */
	private final boolean isFileURI(URI uri){
		String scheme = uri.getScheme();
		if ((scheme!=null)&&(scheme.equalsIgnoreCase(SCHEME_FILE))) return true;
		else return false;
	}

	
	public static final URIProcessor getProcessor() {
		// The check is repeated under the class lock, so two threads arriving together create only
		// one instance.
		if (up==null) {
			synchronized(URIProcessor.class) {
				if(up==null) up=new URIProcessor();
			}
		}
		return up;
	}
    
	@Override
	public final String toString(){
		StringBuffer sb = new StringBuffer("[URIProcessor ");
		sb.append("(version=").append("20060508").append(") ");
		sb.append(']');
		return sb.toString();
	}	

	/**
	 * Copies in 1024-byte chunks and returns the byte count; 2500 bytes take reads of 1024, 1024
	 * and 452. Read or write errors become PersonalGrammarFetchException. The input is closed
	 * after a full read, and the output is left open for the caller.
	 */
	private final int copy(InputStream is, OutputStream os) throws Exception{
		int bytesRead=0;
		int total=0;
		byte[] buff = new byte[1024];
        try {
	        while((bytesRead=is.read(buff))!=-1){
	        	total+=bytesRead;
	            os.write(buff,0,bytesRead);
	        }
        } catch (Exception e) {
        	throw new PersonalGrammarFetchException("Error accessing streams", e);
        }
	  	is.close();
		return total;
	}       
}
