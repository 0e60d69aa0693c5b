package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.common.ID;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * Validator for URI headers.
 */
final class ValidatorURI implements Validator
{
 
/**
 * Validate the value for a URI header tag.
 *
 * @param id ID Tracing ID.
 * @param name String name of header.
 * @param value String value of header.
 * @param defaults Map containing default value o the header.
 * @return Object of type URI.
 */
public Object validate(ID id, String name, String value, Map defaults)
  throws RuntimeException, ConfigException
   {
    URI uri = null;
    
    try
        {
        uri = new URI(value);
        //
        // Check that the URI is absolute (has a scheme).
        //
        if (uri.getScheme() == null) {
            handleError(id, name, value);
        }
        }
    catch (URISyntaxException urise)
        {
            handleError(id, name, value);
        }
        
    return uri;
   }

/**
 * Handle the error associated with a failure to validate the given value.
 *
 * @param id ID Tracing ID.
 * @param name String name of the header failing validation.
 * @param value String value of the given header.
 * @throws ConfigException with the given header name and value.
 */
private void handleError(ID id, String name, String value) throws ConfigException {
    final String MN = "validate";

    if (RAS.isL1())
        RAS.l1(id, CN, MN, "Illegal value for parameter "+name+": "+value);

    throw new ConfigException(name, value, 404);
}

private final String CN = "ValidatorURI";
}
