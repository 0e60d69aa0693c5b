package com.ibm.voice.server.gm;

import java.net.URI;
import java.util.Locale;

/**
 * A public interface that represents the attributes of a grammar.
 * 
 * <dl>
 *  <dt>sourceURI</dt>
 *      <dd> The URI of the grammar document</dd>
 *  <dt>contentType</dt>
 *      <dd> The Grammar Type (i.e. 'application/srgs+xml') </dd>
 *  <dt>contentID</dt>
 *      <dd> The content ID of the grammar </dd> 
 * </dl>   
 */
public interface GrammarInfo
{
  /**
   * Sentinel value for a time that is not known.
   */
  public static final long TIME_VALUE_UNKNOWN = -1;

  URI  getBaseURI();
  URI  getContentID();
  URI  getContentLocation();
  String  getContentType();
  long getFetchTimeout();
  byte[] getInlineGrammar();
  long getMaxAge();
  long getMaxStale();
  long getMinFresh();
  URI  getSourceURI();
  Float getWeight();
  Locale getSpeechLang();
  String getVendorSpecificValues();
  String toString();
}
