/*
 * Local home wrapper for the SessionManager EJB, through which a client creates and removes bean
 * references. create runs the home bean's create_Local under container method index 0, and remove
 * forwards its argument under index 1. Each call takes an EJSDeployedSupport from the container,
 * calls preInvoke to get the home bean, makes the call, records any failure on that object, then
 * calls postInvoke with the same index and hands the object back.
 */
package com.ibm.voice.server.sesmgr;

import com.ibm.ejs.container.EJSLocalWrapper;

public class EJSLocalStatelessSessionManagerEJBHome_ccb4788f extends EJSLocalWrapper implements SessionManagerEJBLocalHome
{
    /**
     * The result stays null unless create_Local returns normally, and CreateException is the only
     * failure this method rethrows itself.
     */
    public SessionManagerEJBLocal create()
                     throws javax.ejb.CreateException
    {
        com.ibm.ejs.container.EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        
        Object [] args = (Object[])null;

        SessionManagerEJBLocal EJB_RETURN_VALUE = null;

        try
        {  
            // Arguments are only handed to preInvoke when JACC needs them
            if (container.doesJaccNeedsEJBArguments(this)) {
               // create takes no parameters, so JACC receives an empty array rather than null.
               args = new Object[0];
            }

            EJB_RETURN_VALUE = ((EJSStatelessSessionManagerEJBHomeBean_ccb4788f) (Object) container.preInvoke(this, 0, s, args)).create_Local();
        }
        catch (javax.ejb.CreateException ex)
        {
            // A declared creation failure is marked as checked on s and then passed to the caller
            // unchanged.
            s.setCheckedException(ex);
            throw ex;
        }
        catch (java.rmi.RemoteException ex)
        {
            // Other failures are only recorded as unchecked on s and are not rethrown here; s
            // carries them into postInvoke.
            s.setUncheckedLocalException(ex);
        }
        catch (Throwable ivThrowable)
        {
            s.setUncheckedLocalException(ivThrowable);
        }
        finally
        {
            try {
                // Uses the same index as preInvoke so the container ends the call it began.
                container.postInvoke(this, 0, s);
            } catch (java.rmi.RemoteException postInvokeEx2) {
                s.setUncheckedLocalException(postInvokeEx2);
            } finally {
                // Sits in an inner finally, so s is handed back even when postInvoke throws.
                container.putEJSDeployedSupport(s);
            }
        }


        return EJB_RETURN_VALUE;
    }

    /**
     * Runs under index 1, and RemoveException is the only failure it rethrows; EJBException and
     * every other failure are recorded as unchecked on s.
     */
    public void remove(Object p0) throws javax.ejb.RemoveException, javax.ejb.EJBException
    {
        com.ibm.ejs.container.EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        
        Object [] args = (Object[])null;

        try
        {  
            // Arguments are only handed to preInvoke when JACC needs them
            if (container.doesJaccNeedsEJBArguments(this)) {
               args = new Object[1];
               args[0] = p0;
            }

            EJSStatelessSessionManagerEJBHomeBean_ccb4788f beanRef = (EJSStatelessSessionManagerEJBHomeBean_ccb4788f) (Object) container.preInvoke(this, 1, s, args);beanRef.remove(p0);

        }
        catch (javax.ejb.RemoveException ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch (javax.ejb.EJBException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (java.rmi.RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (Throwable ivThrowable)
        {
            s.setUncheckedLocalException(ivThrowable);
        }
        finally
        {
            try {
                container.postInvoke(this, 1, s);
            } catch (java.rmi.RemoteException postInvokeEx2) {
                s.setUncheckedLocalException(postInvokeEx2);
            } finally {
                container.putEJSDeployedSupport(s);
            }
        }


    }
}
