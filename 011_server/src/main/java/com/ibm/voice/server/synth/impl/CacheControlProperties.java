/*
 * Holds three cache-control limits (max-age, min-fresh and max-stale) as longs, where -1 means the
 * directive was not given. The constructor takes three separate strings and replaces any
 * unparsable one with -1 after logging a warning. create parses one comma-separated header value
 * and rejects the whole value on a bad directive. Values are read back through the getters or
 * rendered either as a list of set fields or as CRLF-ended lines for the speech engine.
 */
package com.ibm.voice.server.synth.impl;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.common.message.mrcp.MRCPConstants;

import java.io.Serializable;
import java.util.StringTokenizer;

class CacheControlProperties implements MRCPConstants, Serializable
{
   
   @Override
   public String toString()
   {
      StringBuffer buf = new StringBuffer();
      
      // Output looks like "max-age = 30 , min-fresh = 5". A separator is written only after a
      // field that is followed by another set field.
      if (this.age != CC_DEFAULT)
      {
         buf.append("max-age");

         buf.append(' ');
         buf.append('=');
         buf.append(' ');

         buf.append(this.age);

         if (this.fresh != CC_DEFAULT || this.stale != CC_DEFAULT)
         {
            buf.append(' ');
            buf.append(',');
            buf.append(' ');
         }
      }

      if (this.fresh != CC_DEFAULT)
      {
         buf.append("min-fresh");

         buf.append(' ');
         buf.append('=');
         buf.append(' ');

         buf.append(this.fresh);

         if (this.stale != CC_DEFAULT)
         {
            buf.append(' ');
            buf.append(',');
            buf.append(' ');
         }
      }

      if (this.stale != CC_DEFAULT)
      {
         buf.append("max-stale");

         buf.append(' ');
         buf.append('=');
         buf.append(' ');

         buf.append(this.stale);

      }

      return buf.toString();
   }
   

   /**
    * Unlike toString, this writes every field, so unset ones appear as -1; e.g. age 30 alone gives
    * "max-age: 30", "min-fresh: -1" and "max-stale: -1", each ended by CRLF.
    */
   String toTTSString()
   {
      StringBuffer buf = new StringBuffer();

      buf.append("max-age");
      buf.append(": ");
      buf.append(this.age);
      buf.append("\r\n");

      buf.append("min-fresh");
      buf.append(": ");
      buf.append(this.fresh);
      buf.append("\r\n");

      buf.append("max-stale");
      buf.append(": ");
      buf.append(this.stale);
      buf.append("\r\n");

      return buf.toString();
   }
   

   final long getAge()
   {
      return this.age;
   }
   

   final long getFresh()
   {
      return this.fresh;
   }

   
   final long getStale()
   {
      return this.stale;
   }
   

   /**
    * Each argument is parsed on its own, so one bad value leaves the others intact. Null or
    * non-numeric input makes parseLong throw, and the catch logs a warning naming the directive
    * and stores -1.
    */
   CacheControlProperties(String age, String fresh, String stale)
   {
      String MN = "constructor";
      Object id = null;

      try 
      {
         this.age = Long.parseLong(age);
      }
      catch(Exception e)
      {
         logger.msg(id, 2L, CN, MN, 
                    "CWVSB0009W", "max-age");
         this.age = CC_DEFAULT;
      }

      try 
      {
         this.fresh = Long.parseLong(fresh);
      }
      catch(Exception e)
      {
         logger.msg(id, 2L, CN, MN, 
                    "CWVSB0009W", "min-fresh");
         this.fresh = CC_DEFAULT;
      }

      try 
      {
         this.stale = Long.parseLong(stale);
      }
      catch(Exception e)
      {
         logger.msg(id, 2L, CN, MN, 
                    "CWVSB0009W", "max-stale");
         this.stale = CC_DEFAULT;
      }

   }
   

   /**
    * Leaves all three fields at -1, so create sets only the directives it finds.
    */
   CacheControlProperties()
   {
   }
   
   
   // Parses "name=value" directives separated by commas; returns null if a
   // directive has no '=' or a value is not a number.
   static CacheControlProperties create(String value)
   {
      CacheControlProperties cc = null;
      
      StringTokenizer tok = new StringTokenizer(value, ",");

      String token = null;
      String dname = null;
      String dvalue = null;
      String age = null;
      String stale = null;
      String fresh = null;

      while(tok.hasMoreTokens())
      {
         token = tok.nextToken();
         token = token.trim();

         int idx = token.indexOf('=');
         // A directive without '=' stops parsing at once, and cc is still null here, so the caller
         // gets null even if earlier directives were valid.
         if (idx == -1) return cc;

         dname = token.substring(0, idx).trim();

         idx++;

         // A directive such as "max-age=" has nothing after '=' and is skipped rather than
         // rejected.
         if (idx < token.length())
         {
            dvalue = token.substring(idx).trim();
            
            // Names are matched by prefix, so "max-ageX=1" also sets age. Unrecognised names are
            // ignored, and a repeated name keeps its last value.
            if (dname.startsWith("max-age"))
            {
               age = dvalue;
            }
            else
            {
               if (dname.startsWith("min-fresh"))
               {
                  fresh = dvalue;
               }
               else
               {
                  if (dname.startsWith("max-stale"))
                  {
                     stale = dvalue;
                  }
               }
            }
         }

      }

      // Numbers are parsed only after all tokens are read, and any failure discards the partly
      // filled object. So "max-age=abc" yields null, while an empty input yields an object with
      // every field at -1.
      try 
      {
         cc = new CacheControlProperties();
         if (age != null)   cc.age = Long.parseLong(age);
         if (fresh != null) cc.fresh = Long.parseLong(fresh);
         if (stale != null) cc.stale = Long.parseLong(stale);
      }
      catch(Exception e)
      {
         cc = null;
      }

      return cc;
   }
   
   
   /**
    * toString compares each field against -1 to decide whether to print it.
    */
   private long age = CC_DEFAULT;
   private long stale = CC_DEFAULT;
   private long fresh = CC_DEFAULT;

   private static final long CC_DEFAULT = -1;
   private static final String CN = "CacheControlProperties";
   private static final ITracer tracer = LogFactory.createTracer("IBM WVS", "IBM WVS Synth");
   /**
    * Static, so the logger is not part of the serialized state.
    */
   private static final ILogger logger = LogFactory.createLogger("IBM WVS", "IBM WVS Synth", "Synth");
}
