/*
 * Local home wrapper that lets callers in the same JVM create and remove the speech listener
 * manager bean through the EJB container. Each method borrows an EJSDeployedSupport from the
 * container, asks preInvoke for the home bean, calls the matching method on it, then runs
 * postInvoke and hands the support object back. Exceptions the method declares are recorded as
 * checked and rethrown. All other failures are only recorded on the support object, so the caller
 * sees them only if postInvoke throws.
 */
package com.ibm.voice.server.dispatcher;

import com.ibm.ejs.container.EJSDeployedSupport;
import com.ibm.ejs.container.EJSLocalWrapper;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.RemoveException;

public class EJSLocalStatelessSpeechListenerMgrEJBHome_c8d9344f extends EJSLocalWrapper implements SpeechListenerMgrEJBLocalHome
{

    public SpeechListenerMgrEJBLocal create()
        throws CreateException
    {

        // The support object is taken before the try so the finally block can always give it back
        // with putEJSDeployedSupport, even when preInvoke fails.
        EJSDeployedSupport deployedSupport = container.getEJSDeployedSupport(this);
        Object args[] = null;
        SpeechListenerMgrEJBLocal local = null;
        try
        {
            // The argument array is built only when the container says its authorization check
            // needs the EJB arguments; otherwise preInvoke gets null. create has no parameters, so
            // the array is empty.
            if(container.doesJaccNeedsEJBArguments(this))
            {
                args = new Object[0];
            }
            // Index 0 stands for create here and must match the index passed to postInvoke below.
            EJSStatelessSpeechListenerMgrEJBHomeBean_c8d9344f homeBean = (EJSStatelessSpeechListenerMgrEJBHomeBean_c8d9344f)container.preInvoke(this, 0, deployedSupport, args);
            local = homeBean.create_Local();
        }
        catch(CreateException createexception)
        {
            deployedSupport.setCheckedException(createexception);
            throw createexception;
        }
        catch(RemoteException remoteexception)
        {
            // A RemoteException is recorded as an unchecked local exception instead of being
            // thrown. If postInvoke then does not throw, create returns null.
            deployedSupport.setUncheckedLocalException(remoteexception);
        }
        catch(Throwable throwable)
        {
            deployedSupport.setUncheckedLocalException(throwable);
        }
        finally
        {
            try
            {
                // postInvoke runs on every path, including after a recorded exception. A
                // RemoteException it throws is recorded the same way.
                container.postInvoke(this, 0, deployedSupport);
            }
            catch(RemoteException postInvokeException)
            {
                deployedSupport.setUncheckedLocalException(postInvokeException);
            }
            finally
            {
                container.putEJSDeployedSupport(deployedSupport);
            }
        }
        return local;
    }

    public void remove(Object primaryKey)
        throws RemoveException, EJBException
    {

        EJSDeployedSupport deployedSupport = container.getEJSDeployedSupport(this);
        Object args[] = null;
        try
        {
            if(container.doesJaccNeedsEJBArguments(this))
            {
                // The primary key goes into the array unchanged, so the container sees the same
                // value that the bean's remove receives.
                args = (new Object[] {
                    primaryKey
                });
            }
            EJSStatelessSpeechListenerMgrEJBHomeBean_c8d9344f homeBean = (EJSStatelessSpeechListenerMgrEJBHomeBean_c8d9344f)container.preInvoke(this, 1, deployedSupport, args);
            homeBean.remove(primaryKey);
        }
        catch(RemoveException removeexception)
        {
            deployedSupport.setCheckedException(removeexception);
            throw removeexception;
        }
        catch(EJBException ejbexception)
        {
            deployedSupport.setUncheckedLocalException(ejbexception);
        }
        catch(RemoteException remoteexception)
        {
            deployedSupport.setUncheckedLocalException(remoteexception);
        }
        catch(Throwable throwable)
        {
            deployedSupport.setUncheckedLocalException(throwable);
        }
        finally
        {
            try
            {
                container.postInvoke(this, 1, deployedSupport);
            }
            catch(RemoteException postInvokeException)
            {
                deployedSupport.setUncheckedLocalException(postInvokeException);
            }
            finally
            {
                container.putEJSDeployedSupport(deployedSupport);
            }
        }
    }
}
