/*
 * Checked exception reporting a synthesizer failure with a numeric status from the constants
 * below, an optional cause text and optional headers kept in insertion order.
 */
package com.ibm.voice.server.synth;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class SynthesizerError extends Exception implements Serializable 
{
  public SynthesizerError(int status) {
    super("Error status "+status);
    this.status = status;
    this.cause = null;
  }

  public SynthesizerError(int status, String cause) {
    // Example: status 403 with cause "x" gives "error status = 403, error cause = x"; a null cause
    // leaves only the status part.
    super("error status = "+status+(cause != null ? ", error cause = "+cause : ""));
    this.status = status;
    this.cause = cause;
  }
	
  public String getErrorCause() {
    return cause;
  }
	
  /**
   * Returns null until addHeader has been called at least once.
   */
  public HashMap getHeaders() {
    return headers;
  }
	
  public int getStatus() {
    return status;
  }
	
  public void addHeader(String key, String val) {
    if(headers == null) headers = new LinkedHashMap(); // preserves insertion order
    headers.put(key, val);
   }
	
  /**
   * Both constructors overwrite this initial value.
   */
  private int status = UNKNOWN_ERROR;
  private String cause;
  private HashMap headers;
	
  public static int UNKNOWN_ERROR = 400;
  public static int METHOD_NOT_ALLOWED = 401;
  public static int METHOD_NOT_VALID = 402;
  public static int UNSUPPORTED_PARAM = 403;
  public static int ILLEGAL_PARAM_VALUE = 404;
  public static int NOT_FOUND = 405;
  public static int MISSING_PARAM = 406;
  public static int OPERATION_FAILED = 407;
  public static int UNKNOWN_MESSAGE_ENTITY = 408;
  public static int PARAM_VALUE_UNSUPPORTED = 409;
}
