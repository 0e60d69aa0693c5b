/*
 * Routes local home calls for the verifier bean through the EJB container. Each method borrows an
 * EJSDeployedSupport record from the container and brackets the home bean call between preInvoke
 * and postInvoke, passing the same method index to both. It records any exception on that record
 * and hands the record back in a nested finally. create returns the local business object produced
 * by the home bean, and remove forwards a primary key. Only the declared checked exceptions are
 * rethrown; every other failure is recorded as an unchecked local exception.
 */
package com.ibm.voice.server.verifier;

import com.ibm.ejs.container.EJSDeployedSupport;
import com.ibm.ejs.container.EJSLocalWrapper;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.RemoveException;

public class EJSLocalStatelessVerifierEJBHome_295faa7f extends EJSLocalWrapper implements VerifierEJBLocalHome
{
   /**
    * Home create method for bean.
    */
   public VerifierEJBLocal create()
      throws CreateException
   {
      EJSDeployedSupport s = container.getEJSDeployedSupport(this);

      VerifierEJBLocal result = null;
      Object ejb = null;
      Object [] allArgs = null;
      try
      {
         // The argument array is built only when the container reports that its JACC check needs
         // EJB arguments; otherwise null is passed. create has no parameters, so the array is
         // empty.
         if (container.doesJaccNeedsEJBArguments(this))
         {
            allArgs = new Object[0];
         }	 
         ejb = container.preInvoke(this, 0, s, allArgs);

         result = ((EJSStatelessVerifierEJBHomeBean_295faa7f) ejb).create_Local();
      }
      catch (CreateException ex)
      {
         s.setCheckedException(ex);
         throw ex;     
      }
      catch (RemoteException ex)
      {
         // RemoteException is caught ahead of the Throwable catch-all and is not rethrown, so
         // unless postInvoke throws, result stays null and null is returned.
         s.setUncheckedLocalException(ex);
      }
      catch (java.lang.Throwable th) 
      {
         s.setUncheckedLocalException(th);
      }
      finally
      {
         try {
            container.postInvoke(this, 0, s);
         }
         catch (RemoteException ex) 
         {
            s.setUncheckedLocalException(ex);
         }
         finally
         {
            // The nested finally returns the borrowed record even when postInvoke throws something
            // other than RemoteException.
            container.putEJSDeployedSupport(s);
         }     
      }
      return result; 
   }

   /**
    * Home remove method for bean.
    */
   public void remove(Object primaryKey)
      throws RemoveException, EJBException
   {
      EJSDeployedSupport s = container.getEJSDeployedSupport(this);

      Object ejb = null;
      Object [] allArgs = null;

      try
      {
         if (container.doesJaccNeedsEJBArguments(this))
         {
            // One slot per parameter in declaration order, so primaryKey sits at index 0.
            allArgs = new Object[1];
            allArgs[0] = primaryKey;
         }				 
         ejb = container.preInvoke(this, 1, s, allArgs);

         ((EJSStatelessVerifierEJBHomeBean_295faa7f) ejb).remove(primaryKey);
      }
      catch (RemoveException ex)
      {
          s.setCheckedException(ex);
          throw ex;
      }
      catch (EJBException ex)
      {
         s.setUncheckedLocalException(ex);
      }
      catch (RemoteException ex)
      {
         s.setUncheckedLocalException(ex);
      }
      catch (java.lang.Throwable th)
      {
         s.setUncheckedLocalException(th);
      }
      finally
      {
         try {
            container.postInvoke(this, 1, s);
         }
         catch (RemoteException ex)
         {
            s.setUncheckedLocalException(ex);
         }
         finally {
            container.putEJSDeployedSupport(s);
         }
      }
   }
}
