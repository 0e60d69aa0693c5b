package com.ibm.voice.server.amt;

import java.io.File;

/**
 * This class handles all properties used by the tool.
 * The tool can have properties specified at any of the following:
 * <ul>
 * <li>Command line using the following java switch -DpropertyName=propertyValue for example: 
 * to set property name X to value Y the user will have to specify the following -DX=Y</li>
 * <li>Pre-defined properties that the tool expects. These default values are used only
 * when the property was not set via the command line</li>
 * </ul>
 * All the properties used by the tool are accessed via this class, and can be got and set.
 *
 */
public class AMTProperties {
	// Tag / File / Folder names
	
	/**
	 * The name used for source tag (in the XML file) element.
	 */
	public final static String XML_SOURCE_TAG="xml.source.tag";
	
	/**
	 * The name used for destination tag (in the XML file) element.
	 */
	public final static String XML_DESTINATION_TAG="xml.destination.tag";
	
	/**
	 * The name used for file tag (in the XML file) element.
	 */
	public final static String XML_FILE_TAG="xml.file.tag";
	
	/**
	 * The name used for files tag (in the XML file) element.
	 */
	public final static String XML_FILES_TAG="xml.files.tag";
	
	/**
	 * The name used for fix tag (in the XML file) element.
	 */
	public final static String XML_FIX_TAG="xml.fix.tag";
	
	/**
	 * The name used for version tag (in the XML file) element.
	 */
	public final static String XML_VERSION_TAG="xml.version.tag";
	
	/**
	 * The name used for source versions tag (in the XML file) element.
	 */
	public final static String XML_SOURCE_VERSIONS_TAG="xml.allowed.versions.tag";
	
	/**
	 * The name used for required fixes tag (in the XML file) element.
	 */
	public final static String XML_REQUIRED_FIXES_TAG="xml.required.fixes.tag";
	
	/**
	 * The name used for build date tag (in the XML file) element.
	 */
	public final static String XML_BUILD_DATE_TAG="xml.publish.date.tag";
	
	/**
	 * The name used for id tag (in the XML file) element.
	 */
	public final static String XML_ID_TAG="xml.id.tag";
	
	/**
	 * The name used for install date tag (in the XML file) element.
	 */
	public final static String XML_INSTALL_DATE_TAG="xml.install.date.tag";
	
	/**
	 * The data format to be used when reading/writing date values to/from the XML file.
	 */
	public final static String XML_DATE_FORMAT="xml.date.format";
	
	/**
	 * The data format to be used in the log file.
	 */
	public final static String LOG_DATE_FORMAT="log.date.format";
	
	/**
	 * The name of the meta data file that is saved along side each fix installation.
	 */
	public final static String FIX_INFO_FILENAME = "fix.info.filename";

	// WVS files and Folders
	/**
	 * The directory where fixes are installed (normally at $WVS_ROOT\ifix).
	 */
	public final static String WVS_IFIX_DIR = "wvs.ifix.dir";

	/**
	 * The enterprise archive (ear) file that resides under the WVS root,
	 * used to check for currently installed WVS
	 */
	public final static String WVS_EAR_FILE = "wvs.ear.file";

	/**
	 * The ID of the fix under application (either installed, uninstalled, or being build).
	 */
	public final static String AMT_FIX_ID = "amt.fix.id";

	

	// Initializing the properties on loading the class
	static{
		// Runs when the class loads, so the defaults are in the system properties before the first
		// get. Values given with -D are already present and are kept.
		initProperties();
	}

	/**
	 * All access is through static methods, so no instances are made.
	 */
	private AMTProperties(){
	}

	/**
	 * The following method initialize the properties used by the tool 
	 * and their default values.
	 */
	private static void initProperties(){

		// XML File Tags
		set(XML_FILE_TAG,"File",false);		
		set(XML_FILES_TAG,"Files",false);		
		set(XML_FIX_TAG,"Fix",false);		
		set(XML_VERSION_TAG,"Version",false);	
		set(XML_SOURCE_VERSIONS_TAG,"SourceVersions",false);	
		set(XML_REQUIRED_FIXES_TAG,"RequiredFixes",false);		
		set(XML_BUILD_DATE_TAG,"BuildDate",false);		
		set(XML_ID_TAG,"ID",false);		
		set(XML_INSTALL_DATE_TAG,"InstallDate",false);		

		// XML Date
		set(XML_DATE_FORMAT,"yyyy-MM-dd HH:mm",false);
		set(LOG_DATE_FORMAT,"yyyy-MM-dd HH:mm:ss.SSS",false);		

		// File\Folder names
		set(FIX_INFO_FILENAME,"FixInfo.xml",false);		

		set(WVS_IFIX_DIR,getEnvVariable("WVS_ROOT")+File.separator+"ifix",false);
		set(WVS_EAR_FILE,getEnvVariable("WVS_ROOT")+File.separator+"ear"+File.separator+"wvsapp.ear",false);

	}

	/**
	 * This method can be used to get the value of the property.
	 * @param key - The name of the property
	 * @return The value of the property.
	 */
	public static String get(String key){
		// Returns null for a key that was never set and has no default, such as amt.fix.id.
		return System.getProperty(key);
	}

	/**
	 * This method can be used to set the value of the property.
	 * NOTE: Overrides any value set earlier, including via the command line.
	 * @param key - The name of the property.
	 * @param value - The value to set the property to.
	 */
	public static void set(String key,String value){
		set(key,value,true);
	}

	/**
	 * This method can be used to set the value of the property. Unless
	 * overwrite is true, the value will be set only if it was not already set.
	 * @param key - The name of the property.
	 * @param value - The value of the property.
	 * @param overwrite - Should the value be overridden
	 */
	public static void set(String key,String value,boolean overwrite){
		// Without overwrite, only a key that is still unset gets the value, which is how -D values
		// win over the defaults in initProperties.
		if(null==System.getProperty(key) || overwrite){
			// The value must not be null, because System.setProperty rejects null.
			System.setProperty(key,value);
		}
	}
	
	/**
	 * Gets the value of a environmental variable with the given name.
	 * @param name - The name of the environmental variable.
	 * @return The value of the environmental variable or null if the
	 * variable was not set.
	 */
	public static String getEnvVariable(String name){
		// Returns null when the variable is not set.
		return System.getenv(name);
	}

}
