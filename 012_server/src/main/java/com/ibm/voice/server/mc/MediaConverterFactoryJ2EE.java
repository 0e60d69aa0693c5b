/*
 * Supplies media converter instances in a Java EE server by creating them through the local EJB
 * home. _init looks the home up once through JNDI and keeps it in a static field shared by all
 * factory instances. createInstance calls create on it, and _destroy clears it so that a later
 * _init looks it up again. createInstance therefore depends on an earlier _init with a successful
 * lookup.
 */
package com.ibm.voice.server.mc;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

import javax.naming.InitialContext;

public class MediaConverterFactoryJ2EE extends MediaConverterFactory {

   public static final String COPYRIGHT =
	      "Licensed Materials - Property of IBM\n" +
	      "\n" +
	      "\"Restricted Materials of IBM\"\n" +
	      "\n" +
	      "%PRODUCT%ID\n" +
	      "\n" +
	      "(C) Copyright IBM Copr. 2003, 2007u  All rights reserved.\n" +
	      "US Government Users Restricted Rights - Use, duplication or\n" +
	      "disclosure restricted by GSA ADP Schedule Contract with\n" +
	      "IBM Corp.";

   private static final String CNAME = "MediaConverterFactoryJ2EE";
   private static final ITracer tracer = LogFactory.createTracer("IBM WVS","IBM WVS MediaConv");
   private final static ILogger logger = LogFactory.createLogger("IBM WVS","IBM WVS MediaConv","MediaConv");

   /**
    * Null until _init finds the home, and null again after _destroy or a failed lookup.
    */
   private static MediaConverterEJBLocalHome home = null;

   private final static String EJB_REF_PREFIX = "java:comp/env/";
   private final static String EJB_REF_NAME = "ejb/MediaConverterEJB";

   // Creates a local EJB instance through the home looked up in _init
   protected  MediaConverter createInstance() throws MediaConverterException
   {
        if (tracer.isLevel2())
                tracer.entry(null,CNAME,"createInstance");
         MediaConverter bean = null;
	 try {
            // If the lookup failed, home is null and the resulting NullPointerException is caught
            // below like any create failure, so it reaches the caller as a MediaConverterException
            // holding only the message.
            bean = home.create();
	 } catch (Exception ex) {
            tracer.trace(null,8L,CNAME,"createInstance","Failed to create EJB: " + MediaConverterFactoryJ2EE.EJB_REF_NAME);
	    logger.msg(null,4L,CNAME,"createInstance","CWVMC1001E",MediaConverterFactoryJ2EE.EJB_REF_NAME);
	    throw new MediaConverterException(ex.getMessage());
	 }
        if (tracer.isLevel2())
                tracer.exit(null,CNAME,"createInstance",bean);
      return bean;
   }

   @Override
   protected void _init()
   {
      // Checked twice around the class lock so concurrent _init calls do a single lookup; if
      // getHome returns null, a later _init tries again.
      if (home == null) {
         synchronized(MediaConverterFactoryJ2EE.class) {
            if (home == null) {
               home = MediaConverterFactoryJ2EE.getHome();
            }
         }
      }
      super._init();
   }

   @Override
   protected void _destroy()
   {
      // The base class is torn down first, so home stays set while super._destroy runs.
      super._destroy();
      if (home != null) {
         synchronized(MediaConverterFactoryJ2EE.class) {
            if (home != null) {
               home = null;
            }
         }
      }
   }
   private final static MediaConverterEJBLocalHome getHome()
   {
      if (tracer.isLevel2())
         tracer.entry(null,CNAME,"getHome");

      MediaConverterEJBLocalHome home = null;
      try { 
         InitialContext initCtx = new InitialContext();
         // Resolves java:comp/env/ejb/MediaConverterEJB in the component's environment naming
         // context.
         home = (MediaConverterEJBLocalHome) initCtx.lookup(EJB_REF_PREFIX + EJB_REF_NAME);
      } catch (Exception ex) {
         // Lookup failures are traced and logged but not thrown; the caller receives null.
         tracer.trace(null,8L,CNAME,"getHome","Unable to get EJB home: " + EJB_REF_NAME);
         logger.msg(null,4L,CNAME,"getHome","CWVMC1000E",EJB_REF_NAME);
      }
      if (tracer.isLevel2())
         tracer.exit(null,CNAME,"getHome",home);
      return home;
   }
}
