/*
 * Lets local callers create and remove recognizer beans through the container. Each method borrows
 * an EJSDeployedSupport from the container and passes it to preInvoke and then postInvoke, using
 * the same number for both. It hands the object back with putEJSDeployedSupport in an inner
 * finally. create gets the home bean EJSStatelessRecognizerEJBHomeBean_f94604c1 from preInvoke and
 * returns what its create_Local builds. remove forwards the key to that same home bean.
 */
package com.ibm.voice.server.recognizer;

import com.ibm.ejs.container.EJSDeployedSupport;
import com.ibm.ejs.container.EJSLocalWrapper;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.RemoveException;

public class EJSLocalStatelessRecognizerEJBHome_f94604c1
       extends EJSLocalWrapper
       implements RecognizerEJBLocalHome
{

    public RecognizerEJBLocal create()
        throws CreateException
    {
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Object args[] = null;
        RecognizerEJBLocal result = null;
        try
        {
            // Arguments are packed only when the container asks for them; otherwise preInvoke gets
            // null, while the home bean call still receives the real values.
            if(container.doesJaccNeedsEJBArguments(this))
                args = new Object[0];
            result = ((EJSStatelessRecognizerEJBHomeBean_f94604c1)(EJSStatelessRecognizerEJBHomeBean_f94604c1)container.preInvoke(this, 0, s, args)).create_Local();
        }
        catch(CreateException ex)
        {
            // CreateException is the declared failure, so it is recorded as checked and rethrown
            // unchanged.
            s.setCheckedException(ex);
            throw ex;
        }
        catch(RemoteException ex)
        {
            // RemoteException and, below, any other Throwable are recorded as unchecked and not
            // rethrown by these handlers, so result stays null if control reaches the return.
            s.setUncheckedLocalException(ex);
        }
        catch(Throwable ex)
        {
            s.setUncheckedLocalException(ex);
        }
        finally
        {
            try
            {
                // postInvoke runs on every path, including after a rethrow, with the same number 0
                // that preInvoke got.
                container.postInvoke(this, 0, s);
            }
            catch(RemoteException ex)
            {
                s.setUncheckedLocalException(ex);
            }
            finally
            {
                // The nested finally hands s back even when postInvoke throws.
                container.putEJSDeployedSupport(s);
            }
        }
        return result;
    }

    public void remove(Object primaryKey)
        throws RemoveException, EJBException
    {
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Object args[] = null;
        try
        {
            if(container.doesJaccNeedsEJBArguments(this))
            {
                args = new Object[1];
                args[0] = primaryKey;
            }
            ((EJSStatelessRecognizerEJBHomeBean_f94604c1)(EJSStatelessRecognizerEJBHomeBean_f94604c1)container.preInvoke(this, 1, s, args)).remove(primaryKey);
        }
        catch(RemoveException ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch(EJBException ex)
        {
            // EJBException is a runtime failure and takes the unchecked path, while
            // RemoveException above takes the checked one.
            s.setUncheckedLocalException(ex);
        }
        catch(RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch(Throwable ex)
        {
            s.setUncheckedLocalException(ex);
        }
        finally
        {
            try
            {
                container.postInvoke(this, 1, s);
            }
            catch(RemoteException ex)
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
