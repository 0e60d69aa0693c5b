/*
 * Routes the two local-home operations, create and remove, through the EJB container instead of
 * calling the home bean directly. Each method borrows an EJSDeployedSupport from the container and
 * builds an argument array only when the container says JACC needs the EJB arguments. It then
 * calls preInvoke, which hands back the home bean to delegate to. The nested finally blocks run
 * postInvoke and then return the support object, whatever the outcome.
 */
package com.ibm.voice.server.synth;

import com.ibm.ejs.container.EJSDeployedSupport;
import com.ibm.ejs.container.EJSLocalWrapper;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.RemoveException;

public class EJSLocalStatelessSynthesizerEJBHome_9806a55a extends EJSLocalWrapper implements SynthesizerEJBLocalHome
{
    public SynthesizerEJBLocal create() throws CreateException
    {
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        // The same index goes to preInvoke and postInvoke, so the container sees both as one call
        // to create; remove uses 1.
        final int methodId = 0;
        Object[] args = null;
        SynthesizerEJBLocal result = null;
        try
        {
            boolean doesJaccNeedsEJBArguments = container.doesJaccNeedsEJBArguments(this);
            if (doesJaccNeedsEJBArguments)
                args = new Object[0];
            EJSStatelessSynthesizerEJBHomeBean_9806a55a beanRef = (EJSStatelessSynthesizerEJBHomeBean_9806a55a) container.preInvoke(this, methodId, s, args);
            result = beanRef.create_Local();
        }
        catch (CreateException ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch (RemoteException ex)
        {
            // create does not declare RemoteException, so it is only recorded on s, not rethrown,
            // and result may still be null when it is returned.
            s.setUncheckedLocalException(ex);
        }
        catch (Throwable ex)
        {
            s.setUncheckedLocalException(ex);
        }
        finally
        {
            try
            {
                // postInvoke still needs s, so it runs first; the inner finally gives s back to
                // the container even when postInvoke throws.
                container.postInvoke(this, methodId, s);
            }
            catch (RemoteException ex)
            {
                s.setUncheckedLocalException(ex);
            }
            finally
            {
                container.putEJSDeployedSupport(s);
            }
        }
        return result;
    }

    public void remove(Object key) throws RemoveException, EJBException
    {
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        final int methodId = 1;
        Object[] args = null;
        try
        {
            boolean doesJaccNeedsEJBArguments = container.doesJaccNeedsEJBArguments(this);
            if (doesJaccNeedsEJBArguments)
                args = new Object[] { key };
            EJSStatelessSynthesizerEJBHomeBean_9806a55a beanRef = (EJSStatelessSynthesizerEJBHomeBean_9806a55a) container.preInvoke(this, methodId, s, args);
            beanRef.remove(key);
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
        catch (Throwable ex)
        {
            s.setUncheckedLocalException(ex);
        }
        finally
        {
            try
            {
                container.postInvoke(this, methodId, s);
            }
            catch (RemoteException ex)
            {
                s.setUncheckedLocalException(ex);
            }
            finally
            {
                container.putEJSDeployedSupport(s);
            }
        }
    }
}
