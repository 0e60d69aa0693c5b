/*
 * Serves as the home bean whose create_Local the local home's create reaches through preInvoke. It
 * asks the EJSHome superclass for a local wrapper and returns that wrapper as a
 * RecognizerEJBLocal.
 */
package com.ibm.voice.server.recognizer;

import com.ibm.ejs.container.BeanO;
import com.ibm.ejs.container.CreateFailureException;
import com.ibm.ejs.container.EJSHome;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

public class EJSStatelessRecognizerEJBHomeBean_f94604c1 extends EJSHome
{

    static final long serialVersionUID = 61L;

    public EJSStatelessRecognizerEJBHomeBean_f94604c1()
        throws RemoteException
    {
    }

    public RecognizerEJBLocal create_Local()
        throws CreateException, RemoteException
    {
        boolean createError = false;
        BeanO bean = null;
        RecognizerEJBLocal recognizerejblocal;
        try
        {
            recognizerejblocal = (RecognizerEJBLocal)super.createWrapper_Local(null);
        }
        catch(CreateException ex)
        {
            createError = true;
            throw ex;
        }
        catch(RemoteException ex)
        {
            createError = true;
            throw ex;
        }
        catch(Throwable ex)
        {
            createError = true;
            // Failures other than CreateException and RemoteException are wrapped in
            // CreateFailureException, so callers see only the declared kinds.
            throw new CreateFailureException(ex);
        }
        finally
        {
            // createError is set on every failure path, so createFailure runs only after a failed
            // create; bean is not assigned in this method and is passed as null.
            if(createError)
                super.createFailure(bean);
        }
        return recognizerejblocal;
    }
}
