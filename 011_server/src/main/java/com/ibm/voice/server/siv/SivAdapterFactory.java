/*
 * Hands out SIV connections through a lazily created singleton. getConnection and
 * releaseConnection first make sure the instance exists: this class on a J2EE runtime, or a
 * reflectively loaded J2SE subclass otherwise. They then delegate to the instance methods, which
 * look up a SivConnectionFactory in JNDI once, cache it and forward the key to it. On release,
 * whatever connection the factory hands back is closed.
 */
package com.ibm.voice.server.siv;

import com.ibm.voice.server.verifier.RAS;
import com.ibm.voice.server.verifier.RuntimeMode;

import javax.naming.InitialContext;

public class SivAdapterFactory {

  public static SivConnection getConnection (String ckey) throws Exception {
    // Checked again inside the class lock so that concurrent first callers create only one
    // instance.
    if (instance == null) {
      synchronized (SivAdapterFactory.class) {
        if (instance == null)
          createInstance ();    
      }                                   
    }
    return instance.getConnectionHandle (ckey);
  }
  
  public static void releaseConnection (String ckey) throws Exception 
  {

    if (instance == null) {
      synchronized (SivAdapterFactory.class) {
        if (instance == null)
          createInstance ();    
      }                                   
    }

    
    // The factory returns the connection tied to ckey, or null, and only a non-null connection is
    // closed here.
    SivConnection _conn = instance.releaseConnectionHandle (ckey);
    if (_conn != null) {
        _conn.close ();
    }
  }
   
  protected SivConnection getConnectionHandle (String ckey) throws Exception 
   {
	checkConnectionFactory(ckey);
	
    return connectionFactory.getConnection(ckey);
  }
  protected SivConnection releaseConnectionHandle (String ckey) throws Exception 
  {
	checkConnectionFactory(ckey);
	
    return connectionFactory.releaseConnection(ckey);
  }
  
  private void checkConnectionFactory (String ckey) throws Exception
  {
	final String MN = "checkConnectionFactory";

    // The JNDI lookup runs once per factory object, and later calls reuse the cached
    // connectionFactory.
    if (connectionFactory == null) {
      synchronized (SivAdapterFactory.class) {
        if (connectionFactory == null) {
        	
          final String JNDI =  "java:comp/env/eis/SivRA";

          InitialContext _ctx = new InitialContext ();

          if (RAS.isL2())
            RAS.l2 (ckey, CN, MN, "jndi lookup: " + JNDI);
          connectionFactory = (SivConnectionFactory) _ctx.lookup(JNDI);                            
        }
      }
    }
  } // end method
  
  private static void createInstance () throws Exception {
    // The cast requires the J2SE class to extend SivAdapterFactory, and newInstance needs its
    // public no-argument constructor.
    if (RuntimeMode.isJ2EE())
     	instance = new SivAdapterFactory ();
    else {
  	// On a J2SE runtime, the J2SE factory class is used in place of SivAdapterFactory
    	instance = (SivAdapterFactory) Class.forName(J2SE_FACTORY_CN).newInstance();
    }
  }

  /**
   * Set the instance for the factory.
   */
  public static void setInstance (SivAdapterFactory factory) {
    // Replaces the singleton, so later static calls go to the given factory and lazy creation is
    // skipped while it is non-null.
    instance = factory;
  }
  
  private static SivAdapterFactory instance;

  private SivConnectionFactory connectionFactory;

  private static final String CN = "SivAdapterFactory";

  /**
   * Factory to use on the J2SE runtime.  This class must provide a
   * public no-argument constructor.
   **/
  private static final String J2SE_FACTORY_CN = "com.ibm.voice.server.siv.SivJ2SEAdapterFactory";
}
