package com.ibm.voice.server.siv;

import java.util.Hashtable;
import java.util.Map;

/**
 * Represents a client view of a SIV connection.
 */

public interface SivConnection
{

  /**
   * Closes this connection handle
   * @exception Exception Thrown by underlying implementation
   */               
  public void close () throws Exception;
  

  /**
   * Initializes this connection, readying it for performing sessions.
   * @param params Connection initialization parameters as Map.
   * @exception Exception thrown by the underlying Siv Adapter
   */ 
  public void init (Map params) throws Exception;


  /**
   * Powers down this connection, preparing it for graceful
   * subsequent shutdown.
   * @exception Exception Thrown by underlying implementation
   */ 
  public void destroy () throws Exception;
  
  /**
   * Starts a new session on this connection.
   * @param ID Session identifier
   * @param params Map containing session options
   * @exception Exception When implementations cannot process the  parameter set
   */


  public void startSession(Object ID, Hashtable params) throws Exception;
  
  /**
   * Ends the session on this connection.
   * @param ID Session identifier
   * @param params Map containing session close options
   * @exception Exception Thrown by underlying implementation
   */
  public void endSession(Object ID, Hashtable params) throws Exception;

  public void verify (Object ID, Hashtable params) throws Exception;

  /**
   * The returned event's type is always EV_NONE, EV_VERIFICATIONCOMPLETE or EV_STARTOFSPEECH,
   * because SivEvent rejects any other value.
   */
  public SivEvent waitForEvent () throws Exception;
  
  public SivResult stop(Object ID, Hashtable params) throws Exception;

  public boolean queryVoicePrint(Object ID, Hashtable params) throws Exception;
  
  public void deleteVoicePrint(Object ID, Hashtable params) throws Exception;
  
  public void verifyFromBuffer (Object ID) throws Exception;
  
  public void verifyRollBack (Object ID) throws Exception;
  
  public void startInputTimers (Object ID) throws Exception;
  
  public void clearBuffer (Object ID, Hashtable params) throws Exception;
  
  /**
   * SivStateException is declared separately so callers can tell an inconsistent connection state
   * apart from other failures.
   */
  public SivResult getResult(Object ID) throws SivStateException, Exception;
  
  /**
   * startBuffering takes options in the same Hashtable form as the other session calls, while
   * endBuffering takes only the ID.
   */
  public void startBuffering(Object ID,Hashtable params) throws Exception; 
  public void endBuffering(Object ID) throws Exception; 
  

} // End interface SivConnection
