package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.common.ID;

import java.util.Map;

/**
 * ValidatorFloat provides a validate() method to check the confidence, sensitivity, etc
 * tags. The value must be a float between the given min and max values.
 *
 * Returns the value as a Float.
 */
class ValidatorFloat implements Validator
{
	private float min, max;
	
	ValidatorFloat(float min, float max)
	{
		this.min = min;
		this.max = max;
	}
	
	public Object validate(ID id, String name, String value, Map defaults) throws RuntimeException
	{
	    Float rc = null;

		rc = new Float(value);
		if ((rc < min) || (rc > max)) {
			String str = new StringBuffer(name).append('=').append(value).append(": value must be within range of ").append(min).append(" to ").append(max).toString();
			throw new IllegalArgumentException(str);
		}

		return rc;
	}
}
