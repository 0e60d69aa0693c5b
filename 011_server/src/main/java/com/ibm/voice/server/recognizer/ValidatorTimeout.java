package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.common.ID;

import java.util.Map;

/**
 * ValidatorTimeout provides a validate() method to check the no-input and request
 * tags.
 *
 * Returns the value as a Long containing milliseconds.
 */
final class ValidatorTimeout implements Validator
{
	private static final long ONE_YEAR_IN_MILLISECONDS = 365L * 24L * 3600L * 1000L;
	private static final long MAXTIMEOUT = ONE_YEAR_IN_MILLISECONDS;

	public Object validate(ID id, String name, String value, Map defaults) throws RuntimeException
	{
	    Long rc = null;

		rc = new Long(value);
		if ((rc.longValue() < 0) || (rc.longValue() > MAXTIMEOUT)) {
			String str = new StringBuffer(name).append('=').append(value)
				.append(": must be within range of 0 to ").append(MAXTIMEOUT).toString();
			throw new IllegalArgumentException(str);
		}
		return rc;
	}
}
