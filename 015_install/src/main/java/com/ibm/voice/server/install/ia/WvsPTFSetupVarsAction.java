/*
 * Works out the WVS_ROOT, WAS_HOME, server name and install directory values and publishes each
 * one both as an installer variable and as a system property. On install most values are detected
 * through WvsPTFUtils; on uninstall they are read back from installer variables. setupVars fills a
 * values array that lines up index by index with VARIABLE_NAMES, so one value is stored under
 * several names, then validates and publishes the pairs in order. It also directs trace output to
 * a version-named log file and, on install, runs a version check after publishing. Failures are
 * recorded in the IBMERR installer variables, and install aborts only in silent mode.
 */
package com.ibm.voice.server.install.ia;

import com.ibm.voice.server.install.Tr;
import com.ibm.voice.server.install.WvsPTFUtils;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.IAProxy;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

/**
 * Detects the environment settings and publishes them as installer variables
 * and system properties.
 */
public class WvsPTFSetupVarsAction extends CustomCodeAction
    implements WvsPTFConstants 
{
	//***************************************************************************************
	//***************************************************************************************
	//                                   Class Initializers
	//***************************************************************************************
	//***************************************************************************************
	private static final String CN = "WvsPTFSetupVarsAction";
	
	//***************************************************************************************
	//***************************************************************************************
	//                                      Constants
	//***************************************************************************************
	//***************************************************************************************
    static final String[] VARIABLE_NAMES = 
    {
    	"$WVSPTF_VERSION$",    "WVSPTF_VERSION",
		"$WVS_ROOT$",          "WVS_ROOT",
		"$USER_MAGIC_FOLDER_1$",
		"$WAS_HOME$",          "WAS_HOME",
		"$USER_MAGIC_FOLDER_2$",
		"$WAS_SERVER_NAME$",      "WAS_SERVER_NAME",
		"$USER_INSTALL_DIR$",
	};

	//***************************************************************************************
	//***************************************************************************************
	//                                   Public interfaces
	//                                       CustomCodeAction
	//***************************************************************************************
	//***************************************************************************************
    public void install(InstallerProxy ip) throws InstallException 
    {
        // setupVars catches its own exceptions, so a false result is the only sign of failure
        // here.
        boolean rc = setupVars(ip, true);
        String installerUI = ip.substitute("$INSTALLER_UI$");
        Tr.dbg(CN, "install", "rc=" + rc + " installerUI=" + installerUI);
        // Only a silent install is aborted; otherwise the error text is left in the IBMERR
        // variables.
        if(!rc && installerUI.equalsIgnoreCase("SILENT"))
        {                    
            Tr.enter(CN, "install", "Aborting installation due to an error");
            ip.abortInstallation(-1);
        }             
    }
    
    public void uninstall(UninstallerProxy up) throws InstallException 
    {
        // The result is ignored, so missing values on uninstall only leave error text in the
        // IBMERR variables.
        setupVars(up, false);     
    }
    
    public String getInstallStatusMessage() 
    {
        return "detecting environment settings";
    }
    
    public String getUninstallStatusMessage() 
    {
        return "detecting environment settings";
    }
    
	//***************************************************************************************
	//***************************************************************************************
	//                                    Private implementation
	//***************************************************************************************
	//***************************************************************************************
    private boolean setupVars(IAProxy ip, boolean install) 
    {
        boolean rc = false;
        // variables[i] is the value for VARIABLE_NAMES[i], so the index assignments below must
        // follow the order of that array's 11 entries.
        String[] variables = new String[VARIABLE_NAMES.length];

        final String productName = ip.substitute("$PRODUCT_NAME$");
        final String version = ip.substitute("$WVSPTF_VERSION$");
  
		variables[0] = version;
		variables[1] = version;

		// The version names the log file, so version X gives wvsptf_X.log; a null version gives
		// wvsptf_null.log and is then rejected by the validation loop.
		final String logFilename = "wvsptf_" + version + ".log";
        // define the output file name
        Tr.setFileHandler(logFilename);
        
        StringBuffer message = new StringBuffer( "Starting the ");
        if (install)
        {
        	message.append( "installation of: ");         	
        }
        else 
        {
        	message.append( "uninstallation of: ");         	        	
        }
        message.append( productName + ' ' + version );
        Tr.dbg(CN, "setupVars", message.toString());        
        
        try 
        {  	
            String magic;
            // Install detects the root through WvsPTFUtils; uninstall reads it back from the
            // $WVS_ROOT$ installer variable.
            if (install)
            {
                magic = WvsPTFUtils.getWVS_ROOT().toString();
            }
            else
            {
            	magic = ip.substitute("$WVS_ROOT$");            	
            }
            // The same root is stored under $WVS_ROOT$, WVS_ROOT and $USER_MAGIC_FOLDER_1$.
            variables[2] = magic;
            variables[3] = magic;
            variables[4] = magic;

            if (install)
            {
                magic = WvsPTFUtils.getWAS_HOME().toString();
            }
            else
            {
            	magic = ip.substitute("$WAS_HOME$");            	
            }
            // Likewise stored under $WAS_HOME$, WAS_HOME and $USER_MAGIC_FOLDER_2$.
            variables[5] = magic;
            variables[6] = magic;
            variables[7] = magic;                        

            // The server name is not detected: it comes from the lax.nl.env.WAS_SERVER_NAME
            // property, else WAS_SERVER_NAME, else the default server1, for install and uninstall
            // alike.
            magic = System.getProperty("lax.nl.env.WAS_SERVER_NAME", System.getProperty("WAS_SERVER_NAME"));
            if (magic == null) 
            {
            	magic = "server1";
            }
            variables[8] = magic;
            variables[9] = magic;        
                    
            if (install)
            {
            	// On install the target directory depends on the version; it is stored only under
            	// $USER_INSTALL_DIR$.
            	magic = WvsPTFUtils.getPTF_ROOT(version).toString();            
            }
            else
            {
            	magic = ip.substitute("$USER_INSTALL_DIR$");               	
            }
            variables[10] = magic;
            
            // Pairs are published in array order and the first invalid value throws, so earlier
            // names stay set while later ones keep their previous values.
            for (int i = 0; i < variables.length; i++)
            {
                final String name = VARIABLE_NAMES[i];
                final String value = variables[i];
                // A value counts as missing when it is null, empty, or the literal $NULL$ that
                // WvsPTFInstallEARAction writes to blank a variable.
                if (value == null || value.length() <= 0 || value.equals("$NULL$"))
                {
                    Tr.dbg(CN, "setupVars", name + '=' + value);
                    throw new IllegalArgumentException("" + name + '=' + value );
                }
                else
                {
                    ip.setVariable(name, value);
                    // Also set as a system property; a later call reads WAS_SERVER_NAME back
                    // through the fallback above.
                    System.setProperty(name, value);
                    Tr.dbg(CN, "setupVars", name + '=' + ip.getVariable(name));
                }
            }
            
            if (install) 
            {            
            	// The check runs only after every variable is published, so a failed check still
            	// leaves them all set.
            	if (!WvsPTFUtils.versionCheck(version)) 
                {
            		throw new IllegalArgumentException( "Failed version check prerequisite");
                }
            }
            rc = true;
        }
        catch (Exception e) 
        {
            // Any exception, whether from detection, validation or the version check, becomes one
            // Incorrect Environment Settings error and rc stays false.
            com.ibm.voice.server.install.InstallException ie = 
                new com.ibm.voice.server.install.InstallException("Incorrect Environment Settings",
                                     "Incorrect Environment Settings",
                                     "Unable to validate installation prerequisites", e);
            Tr.dbg(ie);
            ip.setVariable("IBMERR.title", ie.getTitle());
            ip.setVariable("IBMERR.label", ie.getLabel());
            ip.setVariable("IBMERR.message", ie.getMessage());
        }
        return rc;
    }         
}
