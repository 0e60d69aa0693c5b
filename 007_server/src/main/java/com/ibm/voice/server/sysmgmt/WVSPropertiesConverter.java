package com.ibm.voice.server.sysmgmt;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Command-line tool that merges the properties of a prior install into the file of a new install,
 * keeping prior values for the keys both files share.
 */
public final class WVSPropertiesConverter 
{
  final String NO_UPDATE = "NO_UPDATE";
  /**
   * A prior key that starts with this prefix and ends with END_POOL_SIZE counts toward the ASR
   * pool total.
   */
  final String START_POOL_SIZE = "com.ibm.voice.server.recognizer.asr";
  final String END_POOL_SIZE = "pool";
  Properties specialProperties = new Properties();
  
  public static void main(String[] args)
  {
	  // The exit status is 1 for wrong arguments and 2 for a failed conversion.
	  if (args == null ||
		     args.length != 2) {
		    System.out.println("Wrong number of arguments");
		    System.exit(1);
	  }
	  try {
		 new WVSPropertiesConverter(args[0], args[1]); // pass old props file path, new props file path
	  } catch (Exception e) {
		  System.out.println("Unable process the properties conversion");
		  System.out.println(e.toString());
		  System.exit(2);
	  }
  }
  
  WVSPropertiesConverter(String priorPropsFilePath, String newPropsFilePath) throws Exception  {
	  
	  FileOutputStream out = null;
	    
	  try {
		  
		  // Properties that need special handling instead of a plain copy of the prior value
	    specialProperties.setProperty("com.ibm.voice.server.recognizer.asr.pool-size", "ASR_POOL_SIZE");
	    specialProperties.setProperty("com.ibm.voice.server.gm.cachename", NO_UPDATE);
	    specialProperties.setProperty("com.ibm.voice.server.rr.cachename", NO_UPDATE);
	    specialProperties.setProperty("com.ibm.voice.server.common.httpserver", NO_UPDATE);
	    specialProperties.setProperty("com.ibm.voice.server.mc.asr-buffer-size", NO_UPDATE);
	    specialProperties.setProperty("com.ibm.voice.server.recognizer.asr.languages", NO_UPDATE);
	    specialProperties.setProperty("com.ibm.voice.server.rr.fetchbuiltinurl", NO_UPDATE);
	    specialProperties.setProperty("com.ibm.voice.server.recognizer.asr.asrcontrolcmd", NO_UPDATE);
	    specialProperties.setProperty("com.ibm.voice.server.asrengine.SPCH_ROOT", NO_UPDATE);
	    specialProperties.setProperty("com.ibm.voice.server.asrengine.SPCH_PATH", NO_UPDATE);
	    specialProperties.setProperty("com.ibm.voice.server.common.was-root", NO_UPDATE);
	    specialProperties.setProperty("com.ibm.voice.server.common.wvs-root", NO_UPDATE);
	    specialProperties.setProperty("com.ibm.voice.server.synth.ttscontrolcmd", NO_UPDATE);	    
	    
	    // specialProperties must be filled before the merge, which consults it for every key.
	    Properties updatedVersion = migrateProperties(priorPropsFilePath, newPropsFilePath);
	    
	    // Now save the new merged properties into the appropriate file
	    out = new FileOutputStream(newPropsFilePath);
	    // The output file is opened only after both files have loaded and merged, so a load
	    // failure leaves it untouched. store drops the comments and key order of the original
	    // file.
	    updatedVersion.store(out, null);
  	  
	  } catch (Exception e) {
		  System.out.println("Unable process the properties conversion");
		  System.out.println(e.toString());		  
		  throw e;
	  } finally {
	    if (out != null) out.close();	    
	  }
	  
  }
  
  private Properties loadProperties(String propsFilePath) throws Exception 
  {
	  Properties props = new Properties();
	  FileInputStream stream = null;
	  
	  try {
		
		  stream = new FileInputStream(propsFilePath);
		  props.load(stream);
		
	  } catch (Exception e) {
		  System.out.println("Unable to load the properties file: " + propsFilePath);
		  System.out.println(e.toString());
		  throw e;
	  } finally {
		  if (stream != null) stream.close();
	  }
	  
	  return props;  
  }
  
  private Properties migrateProperties( String priorPropsFilePath, 
		                                String newPropsFilePath ) throws Exception
  {

	// A missing or unreadable file aborts the conversion before anything is written.
	Properties newProps = loadProperties(newPropsFilePath);  
	Properties priorProps = loadProperties(priorPropsFilePath);
	return compareProperties(priorProps, newProps);
  }
  
  private Properties compareProperties(Properties priorInstallProps, Properties newInstallProps) throws Exception {
	  
	  String key = null;
	  
	  try {
		  
		  // Iterate over the new properties list
		  for (Enumeration enumeration = newInstallProps.propertyNames(); enumeration.hasMoreElements();) {
			  // propertyNames returns a snapshot, so setting values on newInstallProps during this
			  // loop is allowed. Keys found only in the prior file are not carried over.
			  key = (String) enumeration.nextElement();

			  // Special keys skip the plain copy, and NO_UPDATE keys keep the value of the new
			  // install.
			  if (specialProperties.containsKey(key)) {
				  specialPropertyHandler(priorInstallProps,newInstallProps,key);
			  } else if (priorInstallProps.containsKey(key)) { // key is present in old properties file

				  // prior value does not equal new value
				  if ( !priorInstallProps.getProperty(key).equals(newInstallProps.getProperty(key)) ) {
					  
					  // Keep the prior installation's value in the new properties
					  newInstallProps.setProperty(key, priorInstallProps.getProperty(key));
					  System.out.println("Updated new installation property: \n" + 
							                    key + "=" + newInstallProps.getProperty(key));					  
				  }
			  }
			  
			  // Otherwise, the key is a new installation property OR
			  // the value should not be updated since it may have changed with new installation
		  }
		  
		  return newInstallProps;
		  
	  } catch (Exception e) {
		  System.out.println("Unable to compare properties");
		  System.out.println("key = "+key);
		  System.out.println(e.toString());		  		  
		  throw e;
	  } 
  }
  
private void specialPropertyHandler(Properties priorProps, Properties newProps, String specialPropertyKey) throws Exception {
	  
	  try {

		  // ------------------------------------------------------------------------------------------------
		  // -----------Special handling for properties with specific requirements---------------------------
		  // ------------------------------------------------------------------------------------------------
		  
		  if ( specialProperties.getProperty(specialPropertyKey).equals("ASR_POOL_SIZE") ) {
			  // Get the ASR pool property from each recognizer entry from the prior install version and sum the values
			  int oldPoolValue = 0;
			  
			  String key = null;
				  
			  // For example, prior keys ending in pool with values 2 and 3 give a new pool size of
			  // 5. With no such keys the pool size becomes 0.
			  for (Enumeration enumeration = priorProps.propertyNames(); enumeration.hasMoreElements();) {
				  key = (String) enumeration.nextElement();
				  if (key.startsWith(START_POOL_SIZE) && key.endsWith(END_POOL_SIZE)) {
					  // A non-integer value throws NumberFormatException, which aborts the whole
					  // conversion. A sum past the int range wraps.
					  oldPoolValue += Integer.parseInt((String)priorProps.get(key));
				  }
		      }
			  
			  // Store the summed prior pool values as the new pool size
			  newProps.setProperty(specialPropertyKey, String.valueOf(oldPoolValue));
			  System.out.println("Updated new installation property: \n " + 
						         specialPropertyKey + "=" + newProps.getProperty(specialPropertyKey));
		  }
		  
		  // Default placeholder to prevent changes to these properties
		  if ( specialProperties.getProperty(specialPropertyKey).equals("NO_UPDATE") ) {
			  
		  }
	  
	  } catch (Exception e) {
		  System.out.println("Unable to handle special properties");
		  System.out.println(e.toString());
		  throw e;
	  }
  }
}
