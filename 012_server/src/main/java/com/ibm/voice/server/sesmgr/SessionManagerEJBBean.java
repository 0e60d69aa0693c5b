/*
 * Session bean class behind the SessionManager EJB, and the object that the local wrapper's
 * preInvoke hands back for each call. The describe, setup and teardown methods that the wrapper
 * calls are not declared here, so they come from SessionManagerBase. The container calls
 * setSessionContext, which stores the context for getSessionContext to return. ejbCreate,
 * ejbActivate, ejbPassivate and ejbRemove are empty, so an instance needs no setup or cleanup
 * beyond its constructors.
 */
package com.ibm.voice.server.sesmgr;

import com.ibm.voice.server.sesmgr.impl.SessionManagerBase;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * SessionManager EJB.
 *
 * @ibm-spi
 */
public class SessionManagerEJBBean extends SessionManagerBase implements SessionBean
{
   // Copyright...........................................................
   //-----------------------------------------------------------------------
   // COPYRIGHT
   //-----------------------------------------------------------------------
   public static final String COPYRIGHT =
      "Licensed Materials - Property of IBM\n\n"+
      "\"Restricted Materials of IBM\"\n\n"+
      "%PRODUCT%ID\n\n"+
      "(C) Copyright IBM Copr. 2003, 2004"+
      "  All rights reserved.\n"+
      "US Government Users Restricted Rights - Use, duplication or\n"+
      "disclosure restricted by GSA ADP Schedule Contract with\n"+
      "IBM Corp.";


   // Construction.........................................................
   //-----------------------------------------------------------------------
   // SessionManagerEJBBean
   //-----------------------------------------------------------------------
   /**
    * Constructor.
    */
   public SessionManagerEJBBean()
   {}


   // SessionBean Implementation...........................................
   //-----------------------------------------------------------------------
   // getSessionContext
   //-----------------------------------------------------------------------
   public SessionContext getSessionContext() {
      // Returns null until the container has called setSessionContext.
      return mySessionCtx;
   }

   
   //-----------------------------------------------------------------------
   // setSessionContext
   //-----------------------------------------------------------------------
   public void setSessionContext(SessionContext ctx) {
      // Replaces any earlier context without a null check, so passing null clears it.
      mySessionCtx = ctx;
   }
   /**
    * An instance field, so each bean instance keeps its own context.
    */
   private SessionContext mySessionCtx;  
   
   
   //-----------------------------------------------------------------------
   // ejbCreate
   //-----------------------------------------------------------------------
   public void ejbCreate() throws CreateException
   {}
   
   
   //-----------------------------------------------------------------------
   // ejbActivate
   //-----------------------------------------------------------------------
   public void ejbActivate()
   {}
   
   
   //-----------------------------------------------------------------------
   // ejbPassivate
   //-----------------------------------------------------------------------
   public void ejbPassivate()
   {}
   
   
   //-----------------------------------------------------------------------
   // ejbRemove
   //-----------------------------------------------------------------------
   public void ejbRemove()
   {}

   
   // Methods..............................................................
   public void test()
      throws Exception
   {
      // Prints the thread name and this instance to standard output, so repeated calls show which
      // thread and which instance served each one.
      System.out.println("SessionManagerEJBBean.test() tid="+
                         Thread.currentThread().getName()+" this="+this);
   }
}
