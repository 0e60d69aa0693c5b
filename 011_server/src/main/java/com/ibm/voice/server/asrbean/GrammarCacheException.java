/*
 * Checked exception that the grammar maps and GrammarCache raise when a grammar is already loaded
 * or capacity is exceeded.
 */
package com.ibm.voice.server.asrbean;

/**
 * Exception for grammar cache operations.
 *
 */
class GrammarCacheException extends Exception
{
  private static final long serialVersionUID = 1L;

  public GrammarCacheException(String message)
  {
    super(message);
  }

  public GrammarCacheException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
