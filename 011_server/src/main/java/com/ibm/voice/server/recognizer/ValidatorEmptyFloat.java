package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.common.ID;

import java.util.Map;

/**
 * ValidatorEmptyFloat provides a validate() method to check a header as a float attribute.
 * If the value is empty, null is returned instead.
 * 
 * The value must lie within the given min/max values, specified during construction.
 */
final class ValidatorEmptyFloat extends ValidatorFloat
{
ValidatorEmptyFloat(float min, float max)
    {
    super(min, max);
    }
    
@Override
public Object validate(ID id, String name, String value, Map defaults) throws RuntimeException
   {
   if (value.equals(""))
      return null;
   else
      return super.validate(id, name, value, defaults);
   }   
}
