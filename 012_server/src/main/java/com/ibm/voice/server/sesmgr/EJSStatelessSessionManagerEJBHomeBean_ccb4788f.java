/*
 * Home bean for the SessionManager EJB; create_Local asks the EJSHome base class for a new local
 * wrapper and reports any failed creation back to that base class.
 */
package com.ibm.voice.server.sesmgr;

import com.ibm.ejs.container.BeanO;
import com.ibm.ejs.container.EJSHome;

public class EJSStatelessSessionManagerEJBHomeBean_ccb4788f extends EJSHome
{
   /**
    * A fixed serialVersionUID keeps the serialized form of this class stable.
    */
   static final long serialVersionUID = 61;

    public EJSStatelessSessionManagerEJBHomeBean_ccb4788f() throws java.rmi.RemoteException
    {
        super();
    }

    public SessionManagerEJBLocal create_Local()
                               throws javax.ejb.CreateException, java.rmi.RemoteException
    {
        BeanO beanO = null;
        Object result = null;

        // Starts true and is cleared only after createWrapper_Local returns; a failed cast on
        // return is caught by the Throwable handler, which sets it back to true.
        boolean createFailed = true;

        try
        {
            result = super.createWrapper_Local(null);
            createFailed = false;
            return (SessionManagerEJBLocal) result;
        }
        catch (javax.ejb.CreateException e)
        {
            createFailed = true;
            throw e;
        } 
        catch (java.rmi.RemoteException e)
        {
            createFailed = true;
            throw e;
        }
        catch (Throwable ex)
        {
            createFailed = true;
            // Any failure other than CreateException or RemoteException is wrapped, so callers see
            // a creation failure type.
            throw new com.ibm.ejs.container.CreateFailureException(ex);
        }
        finally
        {
            if (createFailed == true)  
            {
                // Runs for every failed attempt; beanO is passed exactly as it stands here.
                super.createFailure(beanO);
            }
        }
    }

} // End class EJSStatelessSessionManagerEJBHomeBean_ccb4788f
