package com.ibm.voice.server.rtspbridge;

import com.ibm.ejs.container.BeanO;
import com.ibm.ejs.container.CreateFailureException;
import com.ibm.ejs.container.EJSHome;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

//--------------------------------------------------------------------------------------------
// Product-Internal Class Name: EJSStatelessRTSPBridgeEJBHomeBean_eb3fdb25
//--------------------------------------------------------------------------------------------

public class EJSStatelessRTSPBridgeEJBHomeBean_eb3fdb25
                extends EJSHome
{
    /**
     * Fixed so that serialized homes stay compatible across rebuilds of this class.
     */
    static final long serialVersionUID = 61L;

    /**
     * This is the Home class for a Stateless Session EJB. 
     * 
     * @throws RemoteException
     */
    public EJSStatelessRTSPBridgeEJBHomeBean_eb3fdb25()
                    throws RemoteException
    {
        super();
    }

    // Methods from the EJBLocalHome interface.

    /**
     * This method implements the create method that is defined in the bean's EJB Home interface. 
     * 
     * @return RTSPBridgeEJBLocal return value of this method
     * 
     * @throws CreateException
     * @throws RemoteException
     */
    public RTSPBridgeEJBLocal create_Local()
                    throws CreateException, RemoteException
    {

        BeanO beanO = null;

        // Declare return variable.
        Object weakObj = null;
        RTSPBridgeEJBLocal retVal = null;
        // Set only after the wrapper has been created and cast, so any earlier failure leaves it
        // false and triggers createFailure.
        boolean success = false;

        try
        {
            weakObj = super.createWrapper_Local(null);

            // Cast the return value to the local interface.
            retVal = (RTSPBridgeEJBLocal) weakObj;
            success = true;
        }
        catch (CreateException ex)
        {
            // CreateException and RemoteException are rethrown unwrapped so callers see the
            // declared types.
            throw ex;
        }
        catch (RemoteException ex)
        {
            throw ex;
        }
        catch (Throwable ex)
        {
            // Anything else, including a failed cast, is wrapped in CreateFailureException to fit
            // the throws clause.
            throw new CreateFailureException(ex);
        }
        finally
        {
            // Let the home clean up after a failed create.
            if (!success)
                super.createFailure(beanO);
        }

        return retVal;

    }

}
