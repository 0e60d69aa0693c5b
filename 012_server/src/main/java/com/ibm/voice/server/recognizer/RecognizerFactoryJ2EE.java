package com.ibm.voice.server.recognizer;

import javax.naming.InitialContext;

/**
 * A Recognizer factory for J2EE execution environments, i.e.
 * when running in an Application Server.
 * <P>
 * This class must not be used, directly or indirectly, in a 
 * J2SE (stand-alone) environment because it uses JNDI to bind to 
 * an EJB.
 */
public class RecognizerFactoryJ2EE extends RecognizerFactory {

  /**
   * The notice is held in a public constant so it is embedded in the compiled class; it is not
   * used by any code in this class.
   */
  public static final String COPYRIGHT =
    "Licensed Materials - Property of IBM\n\n" +
    "\"Restricted Materials of IBM\"\n\n" +
    "%PRODUCT%ID\n\n" +
    "(C) Copyright IBM Copr. 2003, 2007u  All rights reserved.\n" +
    "US Government Users Restricted Rights - Use, duplication or\n" +
    "disclosure restricted by GSA ADP Schedule Contract with\n" +
    "IBM Corp.";

  /**
   * Class name passed to every RAS trace and error call so log entries identify this factory.
   */
  private static final String CNAME = "RecognizerFactoryJ2EE";

  /**
   * EJB home, lazily created.
   */
  private static RecognizerEJBLocalHome home;

  /**
   * JNDI name to use for the environment. The name used
   * here must be the same as that in the deployment descriptor. 
   */
  private static final String EJB_REF_PREFIX = "java:comp/env/";
  /**
   * Joined with EJB_REF_PREFIX, the lookup name is "java:comp/env/ejb/RecognizerEJB"; renaming
   * either part also requires changing the deployment descriptor.
   */
  private static final String EJB_REF_NAME = "ejb/RecognizerEJB";

  /**
   * Create a Recognizer
   */
  protected Recognizer createInstance() throws Exception {
    if (RAS.isL2()) RAS.enter(null, CNAME, "createInstance");
    Recognizer bean = null;
    try {
      // The EJB container supplies the bean instance behind this call.
      bean = home.create();
    } catch (Exception e) {
      RAS.error(null, CNAME, "static", "CWVRB1001E", "Failed to create EJB", EJB_REF_NAME, e);
      if (RAS.isL2()) RAS.exit(null, CNAME, "createInstance", bean);
      throw e;
    }
    if (RAS.isL2()) RAS.exit(null, CNAME, "createInstance", bean);
    return bean;
  }

  /**
   * Get the EJB home
   */
  private static final RecognizerEJBLocalHome getHome() {
    if (RAS.isL2()) RAS.enter(null, CNAME, "getHome");
    RecognizerEJBLocalHome home = null;
    try {
      // The java:comp/env namespace only resolves inside a J2EE component, which is why this
      // factory cannot run stand-alone.
      InitialContext initCtx = new InitialContext();
      home = (RecognizerEJBLocalHome)initCtx.lookup(EJB_REF_PREFIX + EJB_REF_NAME);
    } catch (Exception e) {
      // The lookup failure is logged and null is returned, so home stays null and a later _init
      // attempts the lookup again.
      RAS.error(null, CNAME, "getHome", "CWVRB1000E", "Unable to get EJB home", EJB_REF_NAME, e);
    }
    if (RAS.isL2()) RAS.exit(null, CNAME, "getHome", home);
    return home;
  }

  /**
   * Initialise
   */
  protected void _init() {
    if (home == null) {
      synchronized(RecognizerFactoryJ2EE.class) {
        // Checked again under the class lock so that concurrent first calls perform only one JNDI
        // lookup.
        if (home == null) {
          home = getHome();
        }
      }
    }
    super._init();
  }

  /**
   * Destroy
   */
  protected void _destroy() {
    try {
      // The superclass is destroyed first, and the finally block clears home even if that throws,
      // so the next _init looks the home up again.
      super._destroy();
    }
    finally {
      if (home != null) {
        synchronized(RecognizerFactoryJ2EE.class) {
          home = null;
        }
      }
    }
  }
}
