/*
 * Container home bean whose create_Local builds the local wrapper for a speech listener manager.
 * If creation throws, it reports the failure back to the container.
 */
package com.ibm.voice.server.dispatcher;

import com.ibm.ejs.container.BeanO;
import com.ibm.ejs.container.CreateFailureException;
import com.ibm.ejs.container.EJSHome;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

public class EJSStatelessSpeechListenerMgrEJBHomeBean_c8d9344f extends EJSHome
{
    static final long serialVersionUID = 61L;

    public EJSStatelessSpeechListenerMgrEJBHomeBean_c8d9344f() throws RemoteException
    {
    }


    public SpeechListenerMgrEJBLocal create_Local() throws CreateException, RemoteException
    {
        BeanO beanO = null;
        Object wrapper = null;
        boolean failed = false;
        boolean unusedFlag = false;
        try
        {
            // createWrapper_Local gets null as its argument, and the wrapper it returns is cast to
            // the local interface callers use.
            wrapper = super.createWrapper_Local(null);
            return (SpeechListenerMgrEJBLocal)wrapper;
        } catch (CreateException ex) {
            failed = true;
            throw ex;
        }catch (RemoteException ex) {
            failed = true;
            throw ex;
        }catch (Throwable th) {
            failed = true;
            // Any other throwable leaves wrapped in a CreateFailureException rather than
            // unchanged.
            throw new CreateFailureException(th);
        }
        finally
        {
            // failed is set in every catch clause, so createFailure runs only when creation threw,
            // never after a normal return.
            if(failed)
                super.createFailure(beanO);
        }
    }

}
