/*
 * Command-line tool that carries settings from a prior install's properties file into a new
 * install's file. The constructor does all the work: it loads both files, and for each key in the
 * new file takes the prior value when it differs, except for keys marked NO_UPDATE in
 * specialProperties, which keep the new value. It then overwrites the new file with the merged
 * set. main exits with 1 on a wrong argument count and 2 on any failure.
 */
package com.ibm.voice.server.sysmgmt;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Properties;

public final class WVSPropertiesConverter
{ 
    final String NO_UPDATE = "NO_UPDATE";
	/**
	 * Maps a property key to its handling mode; NO_UPDATE is the only mode set.
	 */
	Properties specialProperties = new Properties();
    

	public static void main(String[] args) {
        
        if ((args == null) || (args.length != 2)) {
            System.out.println("Wrong number of arguments");
            System.exit(1);
        }
    
        try {
            new WVSPropertiesConverter(args[0], args[1]);
        }
        catch(Exception e) {
            System.out.println("Unable process the properties conversion");
            System.out.println(e.toString());
            System.exit(2);
        }
    }
    
	/**
	 * The first argument is the prior file and the second the new file, which is both read and
	 * overwritten.
	 */
	WVSPropertiesConverter(String priorPropsFilePath, String newPropsFilePath) throws Exception {
    	
    		java.io.FileOutputStream out = null;
    		
    	    try {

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
            
	            Properties updatedVersion = migrateProperties(priorPropsFilePath, newPropsFilePath);
	        
			    // Opened only after both loads and the merge succeed, so a load failure leaves the
			    // new file untouched; store writes a date line and loses the new file's original
			    // comments and key order.
			    out =   new java.io.FileOutputStream( newPropsFilePath);
	        	updatedVersion.store(out, null);
	        
    	    }
	        catch(Exception e) {
	            System.out.println("Unable process the properties conversion");
	            System.out.println(e.toString());
	            throw(e);
	        }
	    	finally {
		    if( out != null )
	        	out.close();	
	   	    }
    	
    	}
	    	
	    /**
	     * The stream is closed in finally whether or not load fails; the error is printed and
	     * rethrown.
	     */
	    private Properties loadProperties(String propsFilePath) throws Exception {
	
    		Properties props = new Properties();
    	    
    		java.io.FileInputStream stream = null;
    	    try {
    	    	stream = new java.io.FileInputStream(propsFilePath);
    	        props.load( stream );
    	    }
    	    catch(Exception e) {
    	        System.out.println("Unable to load the properties file: "+propsFilePath);
                System.out.println(e.toString());
                throw(e);
            }
    	    finally {
		if( stream != null )
    	        	stream.close();	
   	    }
    	    
	    return( props ); 
           
	 }

    private Properties migrateProperties(String priorPropsFilePath, String newPropsFilePath) throws Exception {
        
        Properties newProps = loadProperties(newPropsFilePath);
        Properties priorProps = loadProperties(priorPropsFilePath);
     	return(compareProperties(priorProps, newProps));
    }

    private Properties compareProperties(Properties priorInstallProps, Properties newInstallProps) throws Exception {

        String key = null;
		try {
		    key = null;
    		// Keys found only in the prior file are not added. Example: prior a=1, b=2 and new
    		// a=3, c=4 give a=1, c=4.
    		for(Enumeration enumProps = newInstallProps.propertyNames(); enumProps.hasMoreElements();) {
                key = (String)enumProps.nextElement();
                if (specialProperties.containsKey(key)) {
                    specialPropertyHandler(priorInstallProps, newInstallProps, key);
                }
                else if (priorInstallProps.containsKey(key) && !priorInstallProps.getProperty(key).equals(newInstallProps.getProperty(key))) {
                    newInstallProps.setProperty(key, priorInstallProps.getProperty(key));
                    System.out.println("Updated new installation property: \n" + key + "=" + newInstallProps.getProperty(key));
                }
    		}

        	return newInstallProps;
		}
		catch(Exception e) {
    		System.out.println("Unable to compare properties");
			System.out.println("key = "+ key );
			System.out.println(e.toString());
			throw( e );
		} 
    }
       
    private void specialPropertyHandler(Properties priorProps, Properties newProps, String specialPropertyKey) throws Exception {


		try {

		    // NO_UPDATE keys are left alone, so the new install's value stays.
		    if( specialProperties.getProperty(specialPropertyKey).equals(NO_UPDATE) )	{
		    	// do nothing;	
			}
    		
		}
		catch(Exception  e) {
    		System.out.println("Unable to handle special properties");
    		System.out.println(e.toString());
    		throw( e );	
		}
    
    		
    	}
}
