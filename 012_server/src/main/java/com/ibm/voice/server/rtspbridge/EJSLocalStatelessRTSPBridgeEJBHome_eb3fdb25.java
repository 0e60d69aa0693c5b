package com.ibm.voice.server.rtspbridge;

import com.ibm.ejs.container.EJSDeployedSupport;
import com.ibm.ejs.container.EJSLocalWrapper;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.RemoveException;

//------------------------------------------------------------------------------
// Product-Internal Class Name: EJSLocalStatelessRTSPBridgeEJBHome_eb3fdb25
//------------------------------------------------------------------------------

public class EJSLocalStatelessRTSPBridgeEJBHome_eb3fdb25
                extends EJSLocalWrapper
                implements RTSPBridgeEJBLocalHome
{

    // Methods from the EJBLocalHome interface.

    /**
     * This method implements the create method that is defined in the bean's EJB Home interface. 
     * 
     * @return RTSPBridgeEJBLocal return value of this method
     * 
     * @throws CreateException
     */
    public RTSPBridgeEJBLocal create()
                    throws CreateException
    {

        // Per-call invocation state; it must be handed back through putEJSDeployedSupport on every
        // exit path.
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Object[] _jacc_args = null;

        // Declare return variable.
        RTSPBridgeEJBLocal retVal = null;

        try
        {
            // Call preInvoke method on the context manager.
            // Parameters: index, context, args (Object[])
            // index = 0.
            if (container.doesJaccNeedsEJBArguments(this)) { _jacc_args = new Object[] {}; }
            // Index 0 identifies create and must match the postInvoke call below.
            retVal = ((EJSStatelessRTSPBridgeEJBHomeBean_eb3fdb25)
                                container.preInvoke(this, 0, s, _jacc_args)).create_Local()
                                ;
        }
        catch (javax.ejb.CreateException e)
        {
            // CreateException is recorded as a checked failure and rethrown unchanged to the
            // caller.
            s.setCheckedException(e);
            throw e;
        }
        catch (RemoteException e) {
            // Unchecked failures are only recorded on s here and not rethrown in this method, so
            // what the caller sees depends on postInvoke.
            s.setUncheckedLocalException(e);
        }
        catch (Throwable e) {
            s.setUncheckedLocalException(e);
        }
        finally
        {
            try
            {
                // postInvoke runs after both success and failure so the container can finish the
                // call using what was recorded on s.
                try
                {
                    container.postInvoke(this, 0, s);
                }
                catch (RemoteException e)
                {
                    s.setUncheckedLocalException(e);
                }
            }
            finally
            {
                // Kept in an inner finally so s is returned even if postInvoke throws something
                // other than RemoteException.
                container.putEJSDeployedSupport(s);
            }
        }
        // Remains null when the create path failed with an unchecked exception and postInvoke
        // returned normally.
        return retVal;
    }

    /**
     * This method implements the remove method that is defined in the bean's EJB Home interface. 
     * 
     * @param primaryKey
     * 
     * @throws RemoveException
     * @throws EJBException
     */
    public void remove(Object primaryKey)
                    throws RemoveException, EJBException
    {

        // Same call pattern as create, using index 1 in both preInvoke and postInvoke.
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Object[] _jacc_args = null;

        try
        {
            // Call preInvoke method on the context manager.
            // Parameters: index, context, args (Object[])
            // index = 1.
            if (container.doesJaccNeedsEJBArguments(this)) { _jacc_args = new Object[] { primaryKey }; }
            ((EJSStatelessRTSPBridgeEJBHomeBean_eb3fdb25)
                                container.preInvoke(this, 1, s, _jacc_args)).remove((Object)primaryKey)
                                ;
        }
        catch (javax.ejb.RemoveException e)
        {
            // RemoveException is the only failure that this method rethrows directly.
            s.setCheckedException(e);
            throw e;
        }
        catch (EJBException e) {
            // EJBException is a RuntimeException, so it is recorded as unchecked rather than
            // propagated here.
            s.setUncheckedLocalException(e);
        }
        catch (RemoteException e) {
            s.setUncheckedLocalException(e);
        }
        catch (Throwable e) {
            s.setUncheckedLocalException(e);
        }
        finally
        {
            try
            {
                try
                {
                    container.postInvoke(this, 1, s);
                }
                catch (RemoteException e)
                {
                    s.setUncheckedLocalException(e);
                }
            }
            finally
            {
                container.putEJSDeployedSupport(s);
            }
        }
    }


}
