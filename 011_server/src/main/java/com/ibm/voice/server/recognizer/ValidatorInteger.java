package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.common.ID;

import java.util.Map;

/**
 * ValidatorInteger provides a validate() method to check an integer tag.
 * The value must lie within the given min/max values.
 */
final class ValidatorInteger implements Validator
{
	private int min, max;
	
	ValidatorInteger(int min, int max)
	{
		this.min = min;
		this.max = max;
	}
	
	public Object validate(ID id, String name, String value, Map defaults) throws RuntimeException
	{
	    Integer rc = null;

		rc = new Integer(value);
		if ((rc.intValue() < min) || (rc.intValue() > max)) {
			String str = new StringBuffer(name).append('=').append(value).append(": value must be within range of ").append(min).append(" to ").append(max).toString();
			throw new IllegalArgumentException(str);
		}

		return rc;
	}
}
