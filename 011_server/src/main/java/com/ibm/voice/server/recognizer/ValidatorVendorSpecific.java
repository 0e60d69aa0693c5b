/*
 * Parses a Vendor-Specific header of key="value" pairs separated by semicolons into a map whose
 * values keep their quotes. A few known keys are then checked or converted. The result is merged
 * over any defaults stored under vendor-specific-parameters. The map type strips a fixed package
 * prefix from keys on lookup.
 */
package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.common.ID;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

final class ValidatorVendorSpecific implements Validator, Constants
{
    /**
     * Keys that start with this prefix are looked up without it by VendorSpecific, so prefixed and
     * bare keys reach the same entry.
     */
    private static String OLD_PREFIX =
        "com.ibm.voice.server.";
    private static int OLD_PREFIX_LEN =
        OLD_PREFIX.length();

    
public Object validate(ID id, String name, String value, Map defaults) throws RuntimeException
   {
   // Values keep their surrounding quotes, so the checks below compare against quoted literals.
   Map vendorSpecific = parseVendorSpecific(new VendorSpecific(), value);        
   String saveGrammarURI = (String) vendorSpecific.get("Save-Grammar-PKG");
   if(saveGrammarURI != null)
   {
       // Only the exact quoted value "all" adds Grammar-PKG-URI, built as the HTTP server base
       // plus the session id plus ".pkg".
       if(saveGrammarURI.equals("\"all\"")) 
        {
            String gramPKG = Config.getHttpServerBase() +id.getSession()+".pkg";
            vendorSpecific.put("Grammar-PKG-URI",gramPKG);
        }
   }
   String nlsmlModelType = (String) vendorSpecific.get("NLSMLModelType");
   if (nlsmlModelType != null)
   {
       // Any other value, or one without quotes, fails the whole header.
       if (   nlsmlModelType.equals("\"x-ibm-si-quoted\"") 
           || nlsmlModelType.equals("\"x-ibm-si-ecmascript\"")
           || nlsmlModelType.equals("\"nlsml\""))
       {
           vendorSpecific.put("NLSMLModelType",nlsmlModelType);
       }
       else
       {
           throw new RuntimeException("Invalid value: "+nlsmlModelType+" for vendor-specific: NLSMLModelType");
       }
   }
 
   //
   // Allow a dictation-uri to to be specified as a Vendor-Specific parameter.
   // Strip quotes at the start and end of the string if present.
   //
   String uri = (String)vendorSpecific.get("dictation-uri");
   if (uri != null)
   {
       if (uri.startsWith("\"") && uri.endsWith("\"")) {
           uri = uri.substring(1, uri.length()-1);
       }
       try {
           // The entry is replaced by a URI object, so readers get a URI and not a String; only
           // syntax is checked, not whether a scheme is present.
           vendorSpecific.put("dictation-uri", new URI(uri));
       }
       catch (URISyntaxException urise) {
           throw new IllegalArgumentException
           (
               "Vendor-Specific: dictation-uri - Invalid URI: "+uri
           );
       }
   }
 
   //
   // Allow logging-level to to be specified as a Vendor-Specific parameter.
   // Strip quotes at the start and end of the string if present.
   //
   String audit = (String)vendorSpecific.get("logging-level");
   if (audit != null)
   {
       if (audit.startsWith("\"") && audit.endsWith("\"")) {
           audit = audit.substring(1, audit.length()-1);
       }
       String level = audit.toUpperCase();
       try {
           // Level.parse is given an upper-case copy, so "fine" is accepted; the stored value
           // keeps the caller's case without quotes.
           Level.parse(level);
           vendorSpecific.put("logging-level", audit);
       }
       catch (IllegalArgumentException iae) {
           throw new IllegalArgumentException
           (
               "Vendor-Specific: logging-level - Invalid level: "+audit
           );
       }
   }
   if(defaults != null)
   {
       if(defaults.containsKey("vendor-specific-parameters"))
       {
           // Defaults are copied first and parsed values second, so a header key overrides the
           // default of the same name and the defaults map itself is not changed.
           Map mergedValues = new VendorSpecific();
           mergedValues.putAll((Map)defaults.get("vendor-specific-parameters"));
           mergedValues.putAll(vendorSpecific);
           vendorSpecific = mergedValues;
       }
   }
   return vendorSpecific;
   }

/**
 * Scans left to right: the key runs from lastindex to the next '=', the value from the next quote
 * to the following quote, and the scan then jumps past the next ';'. Trace for a="1";b="2": key a,
 * value "1" (quotes kept), skip to index 6, key b, value "2", index 11, loop ends. Text between
 * '=' and the opening quote, or between the closing quote and ';', is ignored. A repeated key
 * keeps its last value. A value of length 0 or 1 gives an empty map.
 */
private Map parseVendorSpecific(Map map, String values) {
    int index = 0;
    int lastindex = 0;
    int len = values.length()-1;
    
   try
   {
    while(index < len)
    {
        index = values.indexOf('=',lastindex);
        
        if(index == -1)
            throw new IllegalArgumentException(
                    "vendor-specific-parameters: missing '=' separator");
        String key = values.substring(lastindex, index).trim();
        
        index++;
        
        lastindex = values.indexOf('\"',index);
        
        if(lastindex ==-1)
            throw new IllegalArgumentException(
                    "vendor-specific-parameters: values must be quoted - missing initial quote char");
        
        index = values.indexOf('\"',lastindex+1);

        if(index == -1)
            throw new IllegalArgumentException(
                    "vendor-specific-parameters: values must be quoted - missing terminal quote char");

        index++;
        
        String val = values.substring(lastindex,index); // value keeps its quotes, no trimming
              
        map.put(key,val);              
        // After the last value index passes len, so no ';' is required at the end.
        if(index < len)
        {
            index = values.indexOf(';',index);
            
            if(index == -1)
                throw new IllegalArgumentException(
                        "vendor-specific-parameters values must be separated by semicolons"); 

            index++;
            lastindex = index;
        }                        
    }
    
   } catch(RuntimeException e)
   {
       final String CN = "ValidatorVendorSpecific";
       final String MN = "parseVendorSpecific";
       
       // Every parse error is logged and traced, then rethrown unchanged to the caller.
       RAS.log.textMessage(null, 4L, CN, MN, e.getMessage());
       RAS.trc.exception(null, CN, MN, e);
       throw e;
   }
    return map;   
}

/**
 * HashMap whose toString joins the entries as key=value with ';' in iteration order. Because
 * values keep their quotes, the output takes the same form as the header.
 */
private static class VendorSpecific extends HashMap
{
public String toString()
   {
   StringBuffer sb = new StringBuffer();   
   for(Iterator iter = keySet().iterator(); iter.hasNext(); )
       {
       String key = (String)iter.next();
       sb.append(key);
       sb.append('=');
       sb.append(get(key));        
       sb.append(';');
       }        
   if (sb.length() > 0)
       sb.setLength(sb.length()-1);   // cut last separator
   return sb.toString();
   }

public boolean containsKey(Object key)
{
    String skey = key.toString();
    if ( skey.startsWith(OLD_PREFIX) )
    {
        return super.containsKey(skey.substring(OLD_PREFIX_LEN));
    }
    return super.containsKey(key);
}

public Object get(Object key)
{
    String skey = key.toString();
    if ( skey.startsWith(OLD_PREFIX) )
    {
        return super.get(skey.substring(OLD_PREFIX_LEN));
    }
    return super.get(key);
}

public Object put(Object key, Object value)
{
    // A prefixed key is stored twice, once without the prefix and once as given, so both appear in
    // toString.
    String skey = key.toString();
    if ( skey.startsWith(OLD_PREFIX) )
    {
        skey = skey.substring(OLD_PREFIX_LEN);
        super.put(skey, value);
    }
    return super.put(key, value);
}
}
}
