package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.common.ID;

import java.util.Map;

/**
 * ValidatorFetchTimeout provides a validate() method to check the fetch-timeout
 * header.
 *
 * Returns the value as a Long in milliseconds.
 */
final class ValidatorFetchTimeout implements Validator
{
	private static final long ONE_HOUR_IN_MILLISECONDS = 3600000L;
	private static final long MAXTIMEOUT = ONE_HOUR_IN_MILLISECONDS;
	private static final long DISABLE_MAXTIMEOUT = -1L;


	public Object validate(ID id, String name, String value, Map defaults) throws RuntimeException
	{
	    Long rc = null;

		rc = new Long(value);
		if ((rc.longValue() < DISABLE_MAXTIMEOUT) || (rc.longValue() > MAXTIMEOUT)) {
		StringBuffer sb = new StringBuffer(name).append('=').append(value);
		sb.append(": must be within range of 0 to ").append(MAXTIMEOUT);
		sb.append(" - Timer will be disabled.").toString();

		rc = new Long(DISABLE_MAXTIMEOUT);
		}
		
		return rc;
	}
}
