package com.ibm.voice.server.asrbean;

import java.text.SimpleDateFormat;
import java.util.Date;

final class PerfMon
{
  private String id;
  private long timer;
  static Date date = new Date();
  static SimpleDateFormat dateFmt = new SimpleDateFormat("[HH:mm:ss.SSS] ");
  /**
   * Read once at class load from the system property "perfmon"; only "true", ignoring case, turns
   * printing on.
   */
  private static final boolean ON = Boolean.getBoolean("perfmon");

  /**
   * Constructor
   *
   * @param id The id
   */
  PerfMon(String id)
  {
    if (ON)
    {
      this.id = id;
      this.timer = System.currentTimeMillis();
    }
  }

  /**
   * Resets the timer
   */
  final void reset()
  {
    if (ON)
    {
      timer = System.currentTimeMillis();
    }
  }

  /**
   * Prints the id and time since last reset, only if it exceeds the
   * specified threshold.
   *
   * @param thres The threshold (msec)
   */
  final void print(int thres)
  {
    if (ON)
    {
      final long now = System.currentTimeMillis();
      final long diff = now - timer;
      // Strictly greater: with thres 100, an elapsed 100 ms is not printed.
      if (diff>thres)
      {
        synchronized (dateFmt)
        {
          date.setTime(now);
          System.out.println(dateFmt.format(date)+id+ ":elapsed +" + diff);
        }
      }
    }
  }

}
