/*
 * Local wrapper for the SessionManager session bean: each public method forwards one call to the
 * bean instance that the EJB container returns from preInvoke. Every method runs the same
 * sequence: take an EJSDeployedSupport s, build an argument array only when JACC needs the
 * arguments, call preInvoke with a fixed index, call the bean, record any failure on s, then call
 * postInvoke with the same index and hand s back. Indices run from 0 for describe through 7 for
 * test.
 */
package com.ibm.voice.server.sesmgr;

import com.ibm.ejs.container.EJSLocalWrapper;
import com.ibm.voice.server.sesmgr.impl.SetupResData;

/**
 * The inherited container field supplies every hook used here, and all per-call state lives in the
 * local s of each method.
 */
public class EJSLocalStatelessSessionManagerEJB_ccb4788f extends EJSLocalWrapper implements SessionManagerEJBLocal
{
    /**
     * Runs under index 0, and the result is assigned only after the bean returns, so on any
     * failure EJB_RETURN_VALUE keeps its null start value.
     */
    public SetupResData describe(java.lang.String p0) throws com.ibm.voice.server.sesmgr.SessionManagerException, java.lang.Exception
    {
        // Taken at the start of each call and handed back by putEJSDeployedSupport in the
        // innermost finally on every path.
        com.ibm.ejs.container.EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        
        // Stays null unless JACC asks for arguments, and in that case preInvoke receives null.
        Object [] args = (Object[])null;

        SetupResData EJB_RETURN_VALUE = null;

        try
        {  
            // Arguments are only handed to preInvoke when JACC needs them
            if (container.doesJaccNeedsEJBArguments(this)) {
               args = new Object[1];
               args[0] = p0;
            }

            // The object that preInvoke returns is the bean instance serving this one call; the
            // index passed here must equal the one in the postInvoke call below.
            EJB_RETURN_VALUE = ((SessionManagerEJBBean) (Object) container.preInvoke(this, 0, s, args)).describe(p0);
        }
        catch (com.ibm.voice.server.sesmgr.SessionManagerException ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch (java.lang.RuntimeException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (java.rmi.RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (java.lang.Exception ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch (Throwable ivThrowable)
        {
            s.setUncheckedLocalException(ivThrowable);
        }
        finally
        {
            try {
                container.postInvoke(this, 0, s);
            } catch (java.rmi.RemoteException postInvokeEx2) {
                s.setUncheckedLocalException(postInvokeEx2);
            } finally {
                container.putEJSDeployedSupport(s);
            }
        }


        return EJB_RETURN_VALUE;
    }

    /**
     * Runs under index 1; the three strings and the byte array are passed straight through to the
     * bean.
     */
    public SetupResData setupRecognizer(java.lang.String p0, java.lang.String p1, java.lang.String p2, byte[] p3) throws com.ibm.voice.server.sesmgr.SessionManagerException, java.lang.Exception
    {
        com.ibm.ejs.container.EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        
        Object [] args = (Object[])null;

        SetupResData EJB_RETURN_VALUE = null;

        try
        {  
            // Arguments are only handed to preInvoke when JACC needs them
            if (container.doesJaccNeedsEJBArguments(this)) {
               // Slots follow parameter order p0 to p3; the byte array is stored as the same
               // reference, not as a copy.
               args = new Object[4];
               args[0] = p0;
               args[1] = p1;
               args[2] = p2;
               args[3] = p3;
            }

            // preInvoke and postInvoke both use index 1 for this method.
            EJB_RETURN_VALUE = ((SessionManagerEJBBean) (Object) container.preInvoke(this, 1, s, args)).setupRecognizer(p0, p1, p2, p3);
        }
        catch (com.ibm.voice.server.sesmgr.SessionManagerException ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch (java.lang.RuntimeException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (java.rmi.RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (java.lang.Exception ex)
        {
            s.setCheckedException(ex);
            throw ex;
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


        return EJB_RETURN_VALUE;
    }

    /**
     * Runs under index 2 and has the same argument layout and failure handling as setupRecognizer.
     */
    public SetupResData setupSynthesizer(java.lang.String p0, java.lang.String p1, java.lang.String p2, byte[] p3) throws com.ibm.voice.server.sesmgr.SessionManagerException, java.lang.Exception
    {
        com.ibm.ejs.container.EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        
        Object [] args = (Object[])null;

        SetupResData EJB_RETURN_VALUE = null;

        try
        {  
            // Arguments are only handed to preInvoke when JACC needs them
            if (container.doesJaccNeedsEJBArguments(this)) {
               args = new Object[4];
               args[0] = p0;
               args[1] = p1;
               args[2] = p2;
               args[3] = p3;
            }

            // Index 2 here matches the postInvoke call in this method's finally block.
            EJB_RETURN_VALUE = ((SessionManagerEJBBean) (Object) container.preInvoke(this, 2, s, args)).setupSynthesizer(p0, p1, p2, p3);
        }
        catch (com.ibm.voice.server.sesmgr.SessionManagerException ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch (java.lang.RuntimeException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (java.rmi.RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (java.lang.Exception ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch (Throwable ivThrowable)
        {
            s.setUncheckedLocalException(ivThrowable);
        }
        finally
        {
            try {
                container.postInvoke(this, 2, s);
            } catch (java.rmi.RemoteException postInvokeEx2) {
                s.setUncheckedLocalException(postInvokeEx2);
            } finally {
                container.putEJSDeployedSupport(s);
            }
        }


        return EJB_RETURN_VALUE;
    }

    /**
     * Runs under index 3 and has the same argument layout and failure handling as setupRecognizer.
     */
    public SetupResData setupVerifier(java.lang.String p0, java.lang.String p1, java.lang.String p2, byte[] p3) throws com.ibm.voice.server.sesmgr.SessionManagerException, java.lang.Exception
    {
        com.ibm.ejs.container.EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        
        Object [] args = (Object[])null;

        SetupResData EJB_RETURN_VALUE = null;

        try
        {  
            // Arguments are only handed to preInvoke when JACC needs them
            if (container.doesJaccNeedsEJBArguments(this)) {
               args = new Object[4];
               args[0] = p0;
               args[1] = p1;
               args[2] = p2;
               args[3] = p3;
            }

            // Index 3 here matches the postInvoke call in this method's finally block.
            EJB_RETURN_VALUE = ((SessionManagerEJBBean) (Object) container.preInvoke(this, 3, s, args)).setupVerifier(p0, p1, p2, p3);
        }
        catch (com.ibm.voice.server.sesmgr.SessionManagerException ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch (java.lang.RuntimeException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (java.rmi.RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (java.lang.Exception ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch (Throwable ivThrowable)
        {
            s.setUncheckedLocalException(ivThrowable);
        }
        finally
        {
            try {
                container.postInvoke(this, 3, s);
            } catch (java.rmi.RemoteException postInvokeEx2) {
                s.setUncheckedLocalException(postInvokeEx2);
            } finally {
                container.putEJSDeployedSupport(s);
            }
        }


        return EJB_RETURN_VALUE;
    }

    /**
     * Runs under index 4 and returns nothing, so it keeps no result variable; failures are sorted
     * into checked and unchecked the same way as in describe.
     */
    public void tearDownRecognizer(java.lang.String p0) throws com.ibm.voice.server.sesmgr.SessionManagerException, java.lang.Exception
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

            // The bean reference exists only for this call and is not kept after the method
            // returns.
            SessionManagerEJBBean beanRef = (SessionManagerEJBBean) (Object) container.preInvoke(this, 4, s, args);beanRef.tearDownRecognizer(p0);

        }
        catch (com.ibm.voice.server.sesmgr.SessionManagerException ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch (java.lang.RuntimeException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (java.rmi.RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (java.lang.Exception ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch (Throwable ivThrowable)
        {
            s.setUncheckedLocalException(ivThrowable);
        }
        finally
        {
            try {
                container.postInvoke(this, 4, s);
            } catch (java.rmi.RemoteException postInvokeEx2) {
                s.setUncheckedLocalException(postInvokeEx2);
            } finally {
                container.putEJSDeployedSupport(s);
            }
        }


    }

    /**
     * Runs under index 5, with a single-argument layout like tearDownRecognizer.
     */
    public void tearDownSynthesizer(java.lang.String p0) throws com.ibm.voice.server.sesmgr.SessionManagerException, java.lang.Exception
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

            SessionManagerEJBBean beanRef = (SessionManagerEJBBean) (Object) container.preInvoke(this, 5, s, args);beanRef.tearDownSynthesizer(p0);

        }
        catch (com.ibm.voice.server.sesmgr.SessionManagerException ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch (java.lang.RuntimeException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (java.rmi.RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (java.lang.Exception ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch (Throwable ivThrowable)
        {
            s.setUncheckedLocalException(ivThrowable);
        }
        finally
        {
            try {
                container.postInvoke(this, 5, s);
            } catch (java.rmi.RemoteException postInvokeEx2) {
                s.setUncheckedLocalException(postInvokeEx2);
            } finally {
                container.putEJSDeployedSupport(s);
            }
        }


    }

    /**
     * Runs under index 6, with a single-argument layout like tearDownRecognizer.
     */
    public void tearDownVerifier(java.lang.String p0) throws com.ibm.voice.server.sesmgr.SessionManagerException, java.lang.Exception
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

            SessionManagerEJBBean beanRef = (SessionManagerEJBBean) (Object) container.preInvoke(this, 6, s, args);beanRef.tearDownVerifier(p0);

        }
        catch (com.ibm.voice.server.sesmgr.SessionManagerException ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch (java.lang.RuntimeException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (java.rmi.RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (java.lang.Exception ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch (Throwable ivThrowable)
        {
            s.setUncheckedLocalException(ivThrowable);
        }
        finally
        {
            try {
                container.postInvoke(this, 6, s);
            } catch (java.rmi.RemoteException postInvokeEx2) {
                s.setUncheckedLocalException(postInvokeEx2);
            } finally {
                container.putEJSDeployedSupport(s);
            }
        }


    }

    /**
     * Runs under index 7 and has no SessionManagerException handler, so every checked failure
     * reaches the Exception handler and is rethrown.
     */
    public void test() throws java.lang.Exception
    {
        com.ibm.ejs.container.EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        
        Object [] args = (Object[])null;

        try
        {  
            // Arguments are only handed to preInvoke when JACC needs them
            if (container.doesJaccNeedsEJBArguments(this)) {
               // test takes no parameters, so JACC receives an empty array rather than null.
               args = new Object[0];
            }

            SessionManagerEJBBean beanRef = (SessionManagerEJBBean) (Object) container.preInvoke(this, 7, s, args);beanRef.test();

        }
        catch (java.lang.RuntimeException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (java.rmi.RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (java.lang.Exception ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch (Throwable ivThrowable)
        {
            s.setUncheckedLocalException(ivThrowable);
        }
        finally
        {
            try {
                container.postInvoke(this, 7, s);
            } catch (java.rmi.RemoteException postInvokeEx2) {
                s.setUncheckedLocalException(postInvokeEx2);
            } finally {
                // Hands s back even if postInvoke under index 7 throws.
                container.putEJSDeployedSupport(s);
            }
        }


    }
}
