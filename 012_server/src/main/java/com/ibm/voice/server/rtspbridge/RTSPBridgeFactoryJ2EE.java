package com.ibm.voice.server.rtspbridge;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

import javax.naming.InitialContext;

/**
 * A RTSPBridge factory that returns an RTSPBridgeEJB.
 *
 * @ibm-api  
 */
public class RTSPBridgeFactoryJ2EE
   extends RTSPBridgeFactory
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
   private static final String CNAME = "RTSPBridgeFactoryJ2EE";
   /**
    * The tracer and logger are static, so every factory instance writes under the same component
    * names.
    */
   private static final ITracer tracer =
      LogFactory.createTracer("IBM WVS",
                             "IBM WVS RTSPBridge");
   private static final ILogger logger =
      LogFactory.createLogger("IBM WVS",
                             "IBM WVS RTSPBridge",
                             "RTSPBridge");

   //    EJB
   private static RTSPBridgeEJBLocalHome home = null;
   /**
    * The lookup name is EJB_REF_PREFIX+EJB_REF_NAME, "java:comp/env/ejb/RTSPBridgeEJB", a
    * reference in the component's own environment naming context.
    */
   private static final String EJB_REF_PREFIX="java:comp/env/";
   private static final String EJB_REF_NAME = "ejb/RTSPBridgeEJB";
   
   // RTSPBridgeFactory Implementation..............................................
   //-----------------------------------------------------------------------
   // createInstance
   //-----------------------------------------------------------------------
   /**
    * Create a new RTSPBridge instance.
    * Each call will create a new RTSPBridge object, unless there are
    * errors condition which cause the creation to fail.
    *
    * @return New instance.
    * @throws RTSPBridgeException If there are any errors.
    * 
    * @ibm-api  
    */
   protected RTSPBridge createInstance()
      throws RTSPBridgeException
   {
      // Trace
      if (tracer.isLevel2()) tracer.entry(null,CNAME,"createInstance");

      // Create EJB object
      RTSPBridge bean = null;
      try {
         // home is static and shared by all factory instances. If the lookup in _init failed, or
         // _destroy has cleared it, home is null and this call throws; that exception is handled
         // below like any other create failure.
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
                    "CWVRT1001E", // msg key
                    EJB_REF_NAME);    // msg parms
         // Only the message text of the cause is carried into the RTSPBridgeException; its type
         // and stack are not kept.
         throw new RTSPBridgeException(e.getMessage());
      }
      
      // Trace
      if (tracer.isLevel2()) tracer.exit(null,CNAME,"createInstance",bean);

      // Next
      return bean;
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
   private final static RTSPBridgeEJBLocalHome getHome()
   {
      // Trace
      if (tracer.isLevel2()) tracer.entry(null,CNAME,"getHome");
      // This local shadows the static home; only _init stores the result in the field.
      RTSPBridgeEJBLocalHome home = null;
      
      // Get EJB home interface
      try {
         // create initial context and lookup RTSPBridge EJB home
         InitialContext initCtx = new InitialContext();
         // Any naming or cast failure is logged and swallowed, so the method returns null rather
         // than throwing.
         home = (RTSPBridgeEJBLocalHome)initCtx.lookup(EJB_REF_PREFIX+EJB_REF_NAME);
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
                    "CWVRT1000E",  // msg key
                    EJB_REF_NAME); // parameters
      }
      if (tracer.isLevel2()) tracer.exit(null,CNAME,"getHome",home);
      return home;
   }
   
   
   // RTSPBridgeFactory Abstract class implementation................................
   //-----------------------------------------------------------------------
   // _init
   //-----------------------------------------------------------------------
   /**
    * @exclude
    */
   @Override
   protected void _init()
      throws Exception
   {
      // Look up the shared EJB home only once (double-checked)
      if (home == null) {
         synchronized(RTSPBridgeFactoryJ2EE.class) {
            if (home == null) {
               // On failure getHome returns null, so a later _init call repeats the lookup. The
               // home is resolved before super._init() runs.
               home = getHome();
            }
         }
      }
      super._init();
   }
   
   
   //-----------------------------------------------------------------------
   // _destroy
   //-----------------------------------------------------------------------
   /**
    * @exclude
    */
   @Override
   protected void _destroy()
   {
      // The parent is torn down before the shared home is cleared. Clearing is class-wide: it
      // affects every factory instance, and the next _init looks the home up again.
      super._destroy();
      if (home != null) {
         synchronized(RTSPBridgeFactoryJ2EE.class) {
            home = null;
         }
      }
   }
   
}
