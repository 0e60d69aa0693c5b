/*
 * Declares one check of a named string parameter, given the full parameter map, which reports
 * failure by throwing ConfigException.
 */
package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.common.ID;

import java.util.Map;

interface Validator
{
  Object validate(ID id, String paramName, String paramValue, Map paramList)
    throws ConfigException;
}
