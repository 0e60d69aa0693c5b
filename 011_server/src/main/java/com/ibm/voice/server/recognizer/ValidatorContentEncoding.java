/*
 * Accepts a Content-Encoding value only when, trimmed and ignoring case, it equals identity, and
 * returns it untrimmed. Any other value is traced at level 1 and rejected with a ConfigException
 * carrying status 403.
 */
package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.common.ID;

import java.util.Map;

/**
 * ValidatorContentEncoding provides a validate() method to check the Content-Encoding header.
 *
*/
final class ValidatorContentEncoding implements Validator, Constants
{
 
public Object validate(ID id, String name, String value, Map defaults) throws ConfigException
   {

   // only "identity" is supported
   if (value.trim().equalsIgnoreCase(IDENTITY))
      {
      return value;
      }
   else
      {
      if (RAS.isL1())
         RAS.l1(id, CN, MN, "Unsupported parameter:"+name);   

      throw new ConfigException(name, value, 403);      
      }
   }
final String IDENTITY = "identity";

final String CN = "ValidatorContentEncoding";
final String MN = "validate";
}
