package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.common.ID;
import java.util.Map;

/**
 * ValidatorBoolean provides a validate() method to check a boolean tag: "true" or "false", in
 * any case.
 */
final class ValidatorBoolean implements Validator
{
	public Object validate(ID id, String name, String value, Map defaults) throws RuntimeException
	{
		if (value != null && value.trim().equalsIgnoreCase("true"))
			return Boolean.TRUE;
		if (value != null && value.trim().equalsIgnoreCase("false"))
			return Boolean.FALSE;
		throw new IllegalArgumentException(new StringBuffer(name).append('=').append(value)
			.append(": value must be true or false").toString());
	}
}
