package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.common.ID;

import java.util.Map;
import java.util.StringTokenizer;

/**
 * ValidatorCacheControl provides a validate() method to check the Cache-Control header.
 *
 * Supported directives:
 *
 *    "max-age" "=" delta-seconds
 *    "max-stale" "=" delta-seconds
 *    "min-fresh" "=" delta-seconds
 *
 * Returns the value as a Config.CacheControl containing three longs (max-age,
 * max-stale, min-fresh). Anything not in the header keeps its default value.
 */
final class ValidatorCacheControl implements Validator, Constants
{
public Object validate(ID id, String name, String value, Map defaults) throws RuntimeException
   {
   Config.CacheControl rc = null;
   StringTokenizer st = new StringTokenizer(value, " =,");
   
   // we need an even number of properties
   if (st.countTokens() % 2 == 0)
      {
      // get the starting object
      // from the defaults, if we have any, or just empty values
      if (defaults == null)
         rc = new Config.CacheControl();
      else
         rc = new Config.CacheControl((Config.CacheControl)defaults.get("cache-control"));
      
      // get the parameters
      while (st.hasMoreTokens())
         {
         String s = st.nextToken();
         if (s.equals("max-age"))
            {
            rc.maxAge = new Long(st.nextToken());
            }
         else if (s.equals("max-stale"))
            {
            rc.maxStale = new Long(st.nextToken());
            }
         else if (s.equals("min-fresh"))
            {
            rc.minFresh = new Long(st.nextToken());
            }
         else
            throw (new IllegalArgumentException(name+":invalid property:"+s));
         }
      }
   else
      {
      throw (new IllegalArgumentException(name+" must contain name/value pairs"));
      }
   return rc;   
   } 
}
