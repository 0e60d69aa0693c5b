/*
 * Holds the verifier component's settings in one shared instance, returned by getCfg. load reads
 * the enabled flag from the configuration service while holding a lock on the class, and stores it
 * on that shared instance. getAdapterProperties and getProperty ask the same service on every
 * call. When the service fails, both log the failure instead of throwing.
 */
package com.ibm.voice.server.verifier;

import com.ibm.voice.server.common.config.ConfigComponentService;
import com.ibm.voice.server.common.config.ConfigFactory;

import java.util.HashMap;
import java.util.Map;

/**
* Component Configuration and defaults
*/

public class Config
{
    

    public static Config getCfg () {
	return (instance); 
    }
    
    public void load () 
	throws Exception
    {
	String MN = "load";
	Object id = null;
	// The lock on the class object makes concurrent load calls run one at a time while they update
	// the shared instance.
	synchronized (Config.class) {
	    ConfigComponentService cfgSvc = 
		ConfigFactory.getConfigComponent ();
	    
	    // The flag is written to the static instance rather than to this object, so it takes
	    // effect for every caller of getCfg.
	    instance.setVerifierEnabled (cfgSvc.get (CFG_VERIFIER_ENABLED));
	    if (instance.isVerifierEnabled ()) {
		RAS.enter (id, CN, MN);
		RAS.exit (id, CN, MN);
	    }
	}
    }
    
    public Map getAdapterProperties () {
	String MN = "getAdapterProperties";
	Object id = null;
	Map props = null;
	try {
	    String pattern = "com.ibm.voice.server.verifier.adapter." + "*";
	    ConfigComponentService cfgSvc = 
		ConfigFactory.getConfigComponent ();
	    props = cfgSvc.getList ("com.ibm.voice.server.verifier.adapter." + "*");
	} catch (Exception e) {
	    String msg = "Failed to retrieve adapter properties";
	    RAS.trcErr (id, CN, MN, msg);
	}
	// A failed lookup or a null list yields an empty map, so callers can iterate the result
	// without a null check.
	return (props != null) ? props : new HashMap ();
    }
    
    
    
    
    
    protected void setVerifierEnabled (String ve) {
	// Boolean.valueOf gives true only for "true" in any case. Null, "yes" or "1" all leave the
	// verifier disabled.
	verifierEnabled = (ve != null) ? Boolean.valueOf (ve).booleanValue ()
	    : false;
    }
    
    public boolean isVerifierEnabled () {
	return (verifierEnabled);
    }
    
    public String getAdapterJNDI () {
	return (adapterJNDI);
    }
    
    public void setAdapterJNDI (String adapterJNDI) {
	// Passing null selects a fixed connection-factory name rather than leaving the field null.
	this.adapterJNDI = 
	    (adapterJNDI == null) 
	    ? "eis/com/ibm/voice/server/siv/SivConnectionFactory"
	    : adapterJNDI;
    }
    
    /**
     * Get configuration property
     * @param prop property to retrieve
     */
    protected String getProperty (String prop) {
	String MN = "getProperty";
	Object id =  null;
	String v = null;
	try {
	    v = ConfigFactory.getConfigComponent().get (prop);
	} catch (Exception e) {
	    RAS.exc (id, CN, MN, e);
	}
	return (v);
    }
    
    
    
    
    /**
     * Only the static instance field creates an object here; other code reaches it through getCfg.
     */
    protected Config () {}
    
    private boolean verifierEnabled = false;
    private String adapterJNDI;
    
    private static final String CFG_VERIFIER_ENABLED		= 
	"com.ibm.voice.server.verifier.enabled";
    
    protected static Config			instance			= new Config ();
    private static final String			CN				= "Config";
   
}
