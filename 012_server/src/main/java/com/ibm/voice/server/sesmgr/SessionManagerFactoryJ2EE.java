package com.ibm.voice.server.sesmgr;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

import javax.naming.InitialContext;

/**
 * A SessionManager factory that returns an EJB.
 *
 * @ibm-api  
 */
public class SessionManagerFactoryJ2EE
   extends SessionManagerFactory
{
   // Constants..........................................................
   //    Copyright
   public static final String COPYRIGHT =
      "Licensed Materials - Property of IBM\n\n"+
      "\"Restricted Materials of IBM\"\n\n"+
      "%PRODUCT%ID\n\n"+
      "(C) Copyright IBM Copr. 2003, 2007"+
      "u  All rights reserved.\n"+
      "US Government Users Restricted Rights - Use, duplication or\n"+
      "disclosure restricted by GSA ADP Schedule Contract with\n"+
      "IBM Corp.";

   //    Tracing & logging
   private static final String CNAME = "SessionManagerFactoryJ2EE";
   private static final ITracer tracer =
      LogFactory.createTracer("IBM WVS",
                             "IBM WVS SesMgr");
   private static final ILogger logger =
      LogFactory.createLogger("IBM WVS",
                             "IBM WVS SesMgr",
                             "SesMgr");

   //    EJB
   private static SessionManagerEJBLocalHome home = null;
   private static final String EJB_REF_PREFIX="java:comp/env/";
   /**
    * The lookup name resolves to "java:comp/env/ejb/SessionManagerEJB" in the component's
    * environment naming context.
    */
   private static final String EJB_REF_NAME = "ejb/SessionManagerEJB";
   
   // SessionManagerFactory Implementation..............................................
   //-----------------------------------------------------------------------
   // createInstance
   //-----------------------------------------------------------------------
   /**
    * Create a new SessionManager instance.
    * Each call will create a new SessionManager object, unless there are
    * errors condition which cause the creation to fail.
    *
    * @return New instance.
    * @throws SessionManagerException If there are any errors.
    * 
    * @ibm-api  
    */
   protected SessionManager createInstance()
      throws SessionManagerException
   {
      // Trace
      if (tracer.isLevel2()) tracer.entry(null,CNAME,"createInstance");

      // Create EJB object
      SessionManager bean = null;
      try {
         // home is static and shared by all factory instances. If the lookup failed, or _destroy
         // has cleared it, home is null and this call throws. That exception is handled below like
         // any other create failure.
         bean = home.create();
      }
      catch (Exception e) {
         tracer.trace(null,           // thread
                      8L,             // level
                      CNAME,          // class
                      "createInstance",
                      "Failed to create EJB: "+EJB_REF_NAME);
         logger.msg(null,             // thread
                    4L,               // level
                    CNAME,            // class
                    "createInstance",
                    "CWVSM1001E", // msg key
                    EJB_REF_NAME);    // msg parms
         // Only the cause's message text is passed on; its type and stack are dropped.
         throw new SessionManagerException(e.getMessage());
      }
      
      // Trace
      if (tracer.isLevel2()) tracer.exit(null,CNAME,"createInstance",bean);

      // Next
      return bean;
   }

   
   // SessionManagerFactory Abstract class implementation................................
   //-----------------------------------------------------------------------
   // _destroy
   //-----------------------------------------------------------------------
   /**
    * @exclude
    */
   protected  void _destroy()
   {
      if (home != null) {
         synchronized(SessionManagerFactoryJ2EE.class) {
            // Clearing is class-wide, so destroying one factory affects all of them; the next
            // _init repeats the lookup.
            home = null;
         }
      }
   }

   
   //-----------------------------------------------------------------------
   // _init
   //-----------------------------------------------------------------------
   /**
    * @exclude
    */
   protected void _init()
   {
      // Look up the shared EJB home only once (double-checked)
      if (home == null) {
         // _init declares no exceptions, and getHome returns null instead of throwing. A failed
         // lookup therefore leaves home null, and a later _init tries again.
         synchronized(SessionManagerFactoryJ2EE.class) {
            if (home == null) {
               // Get home interface
               home = getHome();
            }
         }
      }
   }
   

   // Private methods......................................................
   //-----------------------------------------------------------------------
   // getHome
   //-----------------------------------------------------------------------
   /**
    * Get the EJB home object.
    *
    * @return Home interface if successful, null otherwise.
    */
   private static final SessionManagerEJBLocalHome getHome()
   {
      // Trace
      if (tracer.isLevel2()) tracer.entry(null,CNAME,"getHome");
      // This local shadows the static home; only _init stores the result in the field.
      SessionManagerEJBLocalHome home = null;
      
      // Get EJB home interface
      try {
         // create initial context and lookup SessionManager EJB home
         InitialContext initCtx = new InitialContext();
         // Naming or cast failures are logged under CWVSM1000E and swallowed, so callers see null.
         home = (SessionManagerEJBLocalHome)initCtx.lookup(EJB_REF_PREFIX+EJB_REF_NAME);
      }
      catch (Exception e) {
         tracer.trace(null,           // thread
                      8L,             // level
                      CNAME,          // class
                      "getHome",
                      "Unable to get EJB home: "+EJB_REF_NAME);
         logger.msg(null,             // thread
                    4L,               // level
                    CNAME,            // class
                    "getHome",
                    "CWVSM1000E",  // msg key
                    EJB_REF_NAME); // parameters
      }
      if (tracer.isLevel2()) tracer.exit(null,CNAME,"getHome",home);
      return home;
   }
   
}
