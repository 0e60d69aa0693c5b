package com.ibm.voice.server.recognizer;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * User facing class to represent a results object.
 * <p>
 * The result of a recognition has a number of attributes:
 * <ul>
 * <li> Status code (integer)
 * <li> Collection of name-value pairs
 * <li> Data
 * </ul>
 * The name-value pairs and the data depend upon the constructor and setters called.
 * 
 */
public final class Result implements Constants, Serializable
{

  private int     statusCode;
  private Map     properties;
  private byte[]  data;

  /**
   * default constructor - also the default status is 200.
   */
  Result()
  {
    // Starts with status 200 and no property map; the map is created on the first addProperty or
    // addProperties call.
    this(200, null);
  }

  //------------------------------------------------------------------------------
  /**
   * constructor - status and no data.
   *
   * @param status  the status of the result.
   */
  Result(int status)
  {
    this(status, null);
  }

  //------------------------------------------------------------------------------
  /**
   * constructor - just a message map.
   *
   * @param properties  a map of name-value pairs
   */
  Result(Map properties)
  {
    this(200, properties);
    data = null; 
  }

  //------------------------------------------------------------------------------
  /**
   * constructor - status and message map.
   *
   * @param status      the status to report.
   * @param properties  a map of name-value pairs.
   */
  Result(int status, Map properties)
  {
    statusCode = status;
    // Keeps the caller's map itself rather than a copy, so later addProperty calls write into that
    // map, and entries the caller adds afterwards also show up here.
    this.properties = properties;
    data = null; 
  }
  
  //-------------------------------------------------------------------------------
  /**
   * Get the status code for this Result
   *
   * @return  the status code
   */
  public int getStatusCode()
  {
    return statusCode;
  }

  /**
   * Set the status code
   *
   * @param  statusCode  the status code
   */
  void setStatusCode(int statusCode)
  {
    this.statusCode = statusCode;
  }
  
  //-------------------------------------------------------------------------------
  /**
   * Set the status and completion cause.
   *
   * @param  statusCode  the status code
   * @param  completionCause the completion cause.
   */
  void setStatusAndCompCause(int statusCode, String completionCause)
  {
    this.statusCode = statusCode;
    addProperty("completion-cause", completionCause);
  }

  //-------------------------------------------------------------------------------
  /**
   *
   * get the properties as a map.
   *
   * @return the properties for this result
   */
  public Map getProperties()
  {
    return properties;
  }

  //-------------------------------------------------------------------------------
  /**
   * Execute an addProperty 
   * 
   * @param name the name of the property
   * @param value the value for the property
   */
  void addProperty(Object name, Object value)
  {
    // Created lazily, so getProperties returns null until at least one property has been added.
    if (properties == null)
      properties = new HashMap(5);
    properties.put(name, value);
  }
  
  //-------------------------------------------------------------------------------
  /**
   * Add a map of properties to properties collection 
   * 
   * @param props A map of name/value pairs.
   */
  void addProperties(Map props)
  {
    // When there is no map yet, the entries are copied into a new HashMap, so the caller's map is
    // never stored here.
    if (properties == null)
      properties = new HashMap(props);
    else
      properties.putAll(props);
  }

  //-------------------------------------------------------------------------------
  /**
   * Get any data associated with this result, this is normally a NLSML document.
   *
   * @return the data associated with the result if any. (e.g. a NLSML document)
   */
  public byte[] getData()
  {
    return data;
  }

	//-------------------------------------------------------------------------------
  /**
   * Set the data (and content-type), for this Result.
   *
   * @param mimeType  the mime type of the data.
   * @param data      the data.
   */
  void setData(String mimeType, byte[] data)
  {
    // content-length is the byte count as a decimal string, e.g. 512 bytes gives "512". The array
    // itself is stored, not a copy.
    addProperty("content-type", mimeType);
    addProperty("content-length", String.valueOf(data.length));
    this.data = data; 
  }

  //-------------------------------------------------------------------------------
  /**
   * Set the data (and content-type), for this Result.
   *
   * @param mimeType  the mime type of the data.
   * @param data      the data.
   */
  void setData(String mimeType, ByteBuffer data)
  {
    // Takes only the bytes between the buffer's position and limit, and leaves the position at the
    // limit. For example, position 10 and limit 110 give 100 bytes and content-length "100".
    byte[] bytearray = new byte[data.remaining()];
    data.get(bytearray);
    addProperty("content-type", mimeType);
    addProperty("content-length", String.valueOf(bytearray.length));
    this.data = bytearray; 
  }
  
  public String toString()
  {
    String decodedData = null;
    StringBuffer sb = new StringBuffer();
    sb.append("Result: status=").append(statusCode);
    if(properties != null) {
      Iterator iter = properties.entrySet().iterator();
      while(iter.hasNext()) {
      	Map.Entry element = (Map.Entry)iter.next();
        sb.append('\n').append(element);
      }
    }
    if(data != null) {
    	// properties is not null here, because data is only ever set by setData, which always adds
    	// content-type first.
    	String cType = (String) properties.get("content-type");
    	if (cType != null) {
    	  // Everything after "charset=" is taken as the charset name, e.g. "application/x-nlsml;
    	  // charset=UTF-8" gives "UTF-8". If the name is unknown, the byte array object itself is
    	  // appended instead of its decoded text.
    	  int i = cType.indexOf("charset=");
    	  if (i > 0) {
    	    String charset = cType.substring(i + "charset=".length());
    	    try {
    	      decodedData = new String(data, charset);
    	    } catch (UnsupportedEncodingException ue) {}
    	  }
    	}
    	sb.append("\n");
    	if (decodedData != null) 
    	  sb.append(decodedData);
    	else
    	  sb.append(data);
    }
    return sb.toString();
  }
}
