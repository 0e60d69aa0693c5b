package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.common.ID;

import java.util.Map;

/**
 * ValidatorRecognitionMode provides a validate() method to check the mode
 * header.
 */
public final class ValidatorRecognitionMode implements Validator, Constants
{
 
/**
 * Validator for recogniton mode.
 *
 * @param id ID for tracing.
 * @param name String name of header.
 * @param value String value of header.
 * @param defaults Map of defaults for this validation.
 * @return Object a String set to the supported mode.
 */
public Object validate(ID id, String name, String value, Map defaults) throws ConfigException
   {
   value = value.trim().toLowerCase();
   if (value.equals("normal")
      || value.equals("hotword")
      || value.equals("dictation"))
      {
      return value;
      }
   else
      {
      if (RAS.isL1())
         RAS.l1(id, CN, MN, "Unsupported value:"+name+"="+value);   
      throw new ConfigException(name, value, 403);      
      }
   }
final String CN = "ValidatorRecognitionMode";
final String MN = "validate";
}
