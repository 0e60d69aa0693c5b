package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.sysmgmt.DataCollector;
import com.ibm.voice.server.common.sysmgmt.DataCollectorException;
import com.ibm.voice.server.ip.IPEvent;

import java.util.HashMap;

/**
 * The Stats class provides some statistics about Match, NoMatch, Error,
 * NoInput for each recognizer session and for the overall recognizer system.
 * <p>
 * This class is a singleton.
 * <p>
 * When a session comes up, a call to the setup method is made
 * and when a session goes down, a call to the tearDown method is made.
 * <p>
 * Reco statistics are tracked by calling the recoComplete method.
 */
 
final class Stats implements DataCollector
{
  /**
   * Get the singleton instance
   */ 
  static Stats getInstance()
  {
    // The second null check inside the class lock stops two threads that both saw null from each
    // creating an instance.
    if (singleton == null)
    {
      synchronized (Stats.class)
      {
        if (singleton == null)
        {
          singleton = new Stats();
        }
      }
    }
    return singleton;
  }
  
  private Stats()
  {
  }
  
  //----------------------------------------------------------
  /**
   * Indicate that a session is starting.
   *
   * @param sid  session id.
   */
  void setup(ID sid)
  {
    if (sid != null)
    synchronized (sessions)
    {
      // Calling setup again for the same session replaces its counters, so any counts gathered so
      // far are dropped.
      sessions.put(sid.getSession(), new SessionStats());
    }
  }
  
  //----------------------------------------------------------
  /**
   * Indicate that a session is stopping.
   *
   * @param sid  session id.
   */
  void tearDown(ID sid)
  {
    if (sid != null)
    synchronized (sessions)
    {
      // A session's counts join the system totals only here, so getData never includes sessions
      // that are still running.
      SessionStats sesStats = (SessionStats)sessions.remove(sid.getSession());
      if (sesStats != null)
      {
        match += sesStats.match;
        nomatch += sesStats.nomatch;
        noinput += sesStats.noinput;
        error += sesStats.error;
      }
    }
  }
  
  //----------------------------------------------------------
  /**
   * Indicate that a recognition has finished.
   *
   * @param sid  session id.
   * @param event  the completion event.
   */
  void recoComplete(ID sid, IPEvent event)
  {
    if (event == null || sid == null)
      return;
    // Events for sessions that were never set up, or are already torn down, are not counted.
    synchronized (sessions)
    {
    SessionStats sesStats = (SessionStats)sessions.get(sid.getSession());
    if (sesStats != null)
    {
      // Types 1, 2 and 3 are match, no-match and no-input. Every other type, including timeouts,
      // counts as an error.
      switch (event.getEvType())
      {
        case 1 :
          sesStats.match++;
          break;
        case 2 :
          sesStats.nomatch++;
          break;
        case 3 :
          sesStats.noinput++;
          break;
        default :
          sesStats.error++;
          break;
      }
    }
    }
  }
  
  //----------------------------------------------------------
  /**
   * Return current data for the whole system.
   *
   * @param  filter  the data filter.
   * @return The requested data in a HashMap with the following keys:
   *            reco.stats.match,
   *              reco.stats.nomatch,
   *              reco.stats.noinput,
   *              reco.stats.error
   * @exception  DataCollectorException if could not retrieve data.
   */
  public HashMap getData(int filter) throws DataCollectorException
  {
    synchronized (sessions)
    {
    long l_match = match;
    long l_nomatch = nomatch;
    long l_noinput = noinput;
    long l_error = error;
    long l_total = l_match + l_nomatch + l_noinput + l_error;

    // The same report map is refilled on every call and a copy of it is returned, so callers do
    // not share one instance.
    report.put("reco.stats.match", new Long(l_match));
    report.put("reco.stats.nomatch", new Long(l_nomatch));
    report.put("reco.stats.noinput", new Long(l_noinput));
    report.put("reco.stats.error", new Long(l_error));

    return new HashMap(report);
    }
  }
  
  private long  match   = 0;
  private long  nomatch = 0;
  private long  noinput = 0;
  private long  error   = 0;
  private HashMap sessions = new HashMap();
  private HashMap report = new HashMap(4);
  private static volatile Stats singleton = null;

  private static class SessionStats
  {
    SessionStats()
    {
    }
    int match   = 0;
    int nomatch = 0;
    int noinput = 0;
    int error   = 0;
  }

}
