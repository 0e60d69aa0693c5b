/*
 * Signals a cache call made while closed, or configuration made while open.
 */
package com.ibm.voice.server.cachemgr;

public class CacheStateException extends CacheException {

  public CacheStateException(String message) {
    super(message);
  }
}
