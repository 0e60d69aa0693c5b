/*
 * Supplies the local wrapper objects that the local home returns from create. create_Local asks
 * EJSHome.createWrapper_Local for a wrapper, passing null, and clears the failure flag once it has
 * one. On any failure the finally block reports createFailure to EJSHome. Throwables other than
 * CreateException and RemoteException are wrapped in CreateFailureException.
 */
package com.ibm.voice.server.synth;

import com.ibm.ejs.container.BeanO;
import com.ibm.ejs.container.CreateFailureException;
import com.ibm.ejs.container.EJSHome;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

public class EJSStatelessSynthesizerEJBHomeBean_9806a55a extends EJSHome
{
    static final long serialVersionUID = 61;

    public EJSStatelessSynthesizerEJBHomeBean_9806a55a() throws RemoteException
    {
        super();
    }

    public SynthesizerEJBLocal create_Local() throws CreateException, RemoteException
    {
        // beanO is never assigned here, so createFailure always receives null.
        BeanO beanO = null;
        Object result = null;
        boolean createFailure = true;
        try
        {
            SynthesizerEJBLocal ejb = (SynthesizerEJBLocal) super.createWrapper_Local(null);
            createFailure = false;
            return ejb;
        }
        catch (CreateException ex)
        {
            createFailure = true;
            throw ex;
        }
        catch (RemoteException ex)
        {
            createFailure = true;
            throw ex;
        }
        catch (Throwable ex)
        {
            createFailure = true;
            throw new CreateFailureException(ex);
        }
        finally
        {
            if (createFailure)
            {
                super.createFailure(beanO);
            }
        }
    }
}
