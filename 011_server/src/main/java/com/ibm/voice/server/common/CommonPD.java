/*
 * Base class for problem-determination reports, switched on only when the system property wvs.pd
 * is "true". In that case the static initializer creates the shared tracer and time formatter, and
 * each instance built afterwards gets its own reusable 512-character report buffer. Subclasses
 * must check isPdEnabled before calling PD_report or getTimeWithMillis, because the tracer,
 * formatter and buffer all stay null while reporting is off.
 */
package com.ibm.voice.server.common;

import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CommonPD
{
     protected CommonPD()
     {
          if (pd != null)
          {
               rBuffer =  new StringBuffer(512);
          }
     }

     protected final String getTimeWithMillis(long timestamp)
     {
          // "HH" is a 24-hour clock, so 13:05:07.042 formats as 13:05:07.042.
          return sdf.format(new Date(timestamp));
     }

     protected final void PD_report(ID sid, StringBuffer strbuffer)
     {
          // Clearing the reused buffer keeps text from an earlier report out of this one.
          rBuffer.setLength(0);
          rBuffer.append(SEP_LINE);        
          rBuffer.append("Session: ").append(sid).append('\n');
          rBuffer.append(strbuffer);
          rBuffer.append(SEP_LINE);        
          // The buffer must be filled in before trace is called, so the traced text starts and
          // ends with the separator line.
          pd.trace(sid, 2048L, "PD", "PD_report", rBuffer.toString());
     }

     protected final boolean isPdEnabled()
     {
          return pd != null;
     }

     /**
      * Returns false when reporting is off or for any level other than 1, 2 or 3; for level 2 it
      * returns whatever pd.isLevel2() reports.
      */
     protected final boolean isPdEnabled(int level)
     {
          if (pd == null)
          {
               return false;
          }
          switch (level)
          {
               case 1:
                    return pd.isLevel1();
               case 2:
                    return pd.isLevel2();
               case 3:
                    return pd.isLevel3();
               default:
                    return false;
          }
     }

     private StringBuffer rBuffer = null;

     private static final String SEP_LINE = "\n================================\n";
     private static SimpleDateFormat sdf = null;
     private static ITracer pd = null;
     static
     {
          if (Boolean.getBoolean("wvs.pd"))
          {
               pd = LogFactory.createTracer("IBM WVS ASR", "PD");
               sdf = new SimpleDateFormat("HH:mm:ss.SSS");
          }
     }
}
