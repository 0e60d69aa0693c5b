package com.ibm.voice.server.gm;

/**
 * This exception is thrown  when a GrammarMgr method is called
 * outside of its valid lifecycle.
 * <p>
 * The default constructor requires no arguments. A detailed 
 * message String may optionally supplied which will be prepended
 * to the exceptions message. A Throwable may be carried by this
 * exception to get access to the original exception's stack
 * trace.
 * </p> 
 * <p>
 * The GrammarMgrStateException is a type of runtime exception. It is thrown
 * when a Grammar Manager is not properly initialized 
 * </p>
 * <p>
 * getMessage() -> This method returns the detail 
 * message string of the exception. If nothing passed in the
 * constructor, this method will return null. 
 * </p>
 */
public class GrammarMgrStateException extends RuntimeException
{ 
  /**
   * Constructs a GrammarMgrStateException with no detail message.
   */
  public GrammarMgrStateException()
  {
    // Unchecked because it extends RuntimeException, so methods that throw it need not declare it.
    // getMessage returns null here.
    super();
  }


  /**
   * Constructs a GrammarMgrStateException with the specified detail message.
   *
   * @param message the detail message.
   */
  public GrammarMgrStateException(String message)
  {
    // The message is stored as given. getCause stays null unless initCause is called later.
    super(message);
  }


  /**
   * Constructs a GrammarMgrStateException with the specified detail message
   * and the Throwable detailing the error as carried by this exception.
   * 
   * @param message the detail message (which is saved for later retrieval by
   *        the {@link Throwable#getMessage()} method).
   * @param cause   the cause (which is saved for later retrieval by the
   *        {@link Throwable#getCause()} method). (A <code>null</code> value is
   *        permitted, and indicates that the cause is nonexistant or unknown.)
   */
  public GrammarMgrStateException(String message, Throwable cause)
  {
    // Both values are stored as given. A null cause is allowed.
    super(message, cause);
  }


  /**
   * Constructs a GrammarMgrStateException with the semantics
   * discussed for the constructor GrammarMgrStateException(String, Throwable).
   * 
   * @param cause  the cause (which is saved for later retreival by the
   *        <code>getCause()</code> method). (A <code>null</code> valid value
   *        is permitted, and indicates that the cuase is nonexistent or
   *        unknown.)
   */  
  public GrammarMgrStateException(Throwable cause)
  {
    // Throwable sets the message to cause.toString(), or to null when cause is null. A cause
    // printed as "java.io.IOException: x" becomes the message.
    super(cause);
  }
}
