package com.ibm.voice.server.rtspbridge;

import com.ibm.ejs.container.EJSDeployedSupport;
import com.ibm.ejs.container.EJSLocalWrapper;
import com.ibm.voice.server.common.message.Event;
import com.ibm.voice.server.common.message.Message;
import com.ibm.voice.server.sesmgr.impl.SetupResData;

import java.rmi.RemoteException;

//------------------------------------------------------------------------------
// Product-Internal Class Name: EJSLocalStatelessRTSPBridgeEJB_eb3fdb25
//------------------------------------------------------------------------------

public class EJSLocalStatelessRTSPBridgeEJB_eb3fdb25
                extends EJSLocalWrapper
                implements RTSPBridgeEJBLocal
{

    // Method index passed to the container for each bean method
    private static final int ___EJS_mI = 0;            // processRecognizerMRCPRequest(String, Message)
    /**
     * Each business method passes one of these indexes to both preInvoke and postInvoke; the two
     * calls in a method must use the same constant.
     */
    private static final int ___EJS_mII = 1;            // processSynthesizerMRCPRequest(String, Message)
    private static final int ___EJS_mIII = 2;            // processVerifierMRCPRequest(String, Message)
    private static final int ___EJS_mIV = 3;            // describeSDP(String)
    private static final int ___EJS_mV = 4;            // setupRecognizer(String, String, String, byte[])
    private static final int ___EJS_mVI = 5;            // setupSynthesizer(String, String, String, byte[])
    private static final int ___EJS_mVII = 6;            // setupVerifier(String, String, String, byte[])
    private static final int ___EJS_mVIII = 7;            // handleEvent(String, Event)
    private static final int ___EJS_mIX = 8;            // tearDownRecognizer(String)
    private static final int ___EJS_mX = 9;            // tearDownSynthesizer(String)
    private static final int ___EJS_mXI = 10;            // tearDownVerifier(String)

    // Delegated methods for public business methods from the bean.

    /**
     * This method is a public business method from the bean. 
     * 
     * @param requestId
     * @param message
     * 
     * @return Message return value of this method
     * 
     * @throws RTSPMrcpRequestException
     * @throws Exception
     */
    public Message processRecognizerMRCPRequest(String requestId, Message message)
                    throws RTSPMrcpRequestException, Exception
    {

        // Per-call state obtained from the container; every path below returns it through
        // putEJSDeployedSupport.
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Object[] _jacc_args = null;

        // Declare return variable.
        Message retVal = null;

        try
        {
            // Call preInvoke method on the context manager.
            // Parameters: id, context, args (Object[])
            if (container.doesJaccNeedsEJBArguments(this)) { _jacc_args = new Object[] { requestId, message }; }
            // preInvoke returns the bean instance that services this call; the cast assumes it is
            // an RTSPBridgeEJBBean.
            retVal = ((RTSPBridgeEJBBean)
                                container.preInvoke(this, ___EJS_mI, s, _jacc_args)).processRecognizerMRCPRequest(requestId, message)
                                ;
        }
        catch (RTSPMrcpRequestException e)
        {
            // The declared application exception is recorded as checked and rethrown as is.
            s.setCheckedException(e);
            throw e;
        }
        catch (RuntimeException e) {
            // This must precede catch (Exception); otherwise runtime failures would be treated as
            // checked and rethrown instead of recorded as unchecked.
            s.setUncheckedLocalException(e);
        }
        catch (RemoteException e)
        {
            // RemoteException is a checked Exception subtype, so it has to be caught before the
            // general Exception clause for it to be classed as unchecked.
            s.setUncheckedLocalException(e);
        }
        catch (Exception e)
        {
            // Any other checked exception is allowed by the throws clause, so it is recorded as
            // checked and rethrown to the caller.
            s.setCheckedException(e);
            throw e;
        }
        catch (Throwable e) {
            // Errors and other Throwables are recorded as unchecked and are not rethrown here.
            s.setUncheckedLocalException(e);
        }
        finally
        {
            try
            {
                try
                {
                    // Runs on every path, including after a rethrown checked exception, so the
                    // container can end the call it began in preInvoke.
                    container.postInvoke(this, ___EJS_mI, s);
                }
                catch (RemoteException e)
                {
                    s.setUncheckedLocalException(e);
                }
            }
            finally
            {
                // The inner finally guarantees s is released even when postInvoke fails with an
                // unchecked exception.
                container.putEJSDeployedSupport(s);
            }
        }
        // Null if an unchecked failure was recorded above and postInvoke did not throw.
        return retVal;
    }

    /**
     * This method is a public business method from the bean. 
     * 
     * @param requestId
     * @param message
     * 
     * @return Message return value of this method
     * 
     * @throws RTSPMrcpRequestException
     * @throws Exception
     */
    public Message processSynthesizerMRCPRequest(String requestId, Message message)
                    throws RTSPMrcpRequestException, Exception
    {

        // Same sequence as processRecognizerMRCPRequest, using index 1.
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Object[] _jacc_args = null;

        // Declare return variable.
        Message retVal = null;

        try
        {
            // Call preInvoke method on the context manager.
            // Parameters: id, context, args (Object[])
            if (container.doesJaccNeedsEJBArguments(this)) { _jacc_args = new Object[] { requestId, message }; }
            retVal = ((RTSPBridgeEJBBean)
                                container.preInvoke(this, ___EJS_mII, s, _jacc_args)).processSynthesizerMRCPRequest(requestId, message)
                                ;
        }
        catch (RTSPMrcpRequestException e)
        {
            s.setCheckedException(e);
            throw e;
        }
        catch (RuntimeException e) {
            // Catch order matters here as well: RuntimeException and RemoteException are recorded
            // as unchecked before the general Exception clause.
            s.setUncheckedLocalException(e);
        }
        catch (RemoteException e)
        {
            s.setUncheckedLocalException(e);
        }
        catch (Exception e)
        {
            s.setCheckedException(e);
            throw e;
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
                    container.postInvoke(this, ___EJS_mII, s);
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
        return retVal;
    }

    /**
     * This method is a public business method from the bean. 
     * 
     * @param requestId
     * @param message
     * 
     * @return Message return value of this method
     * 
     * @throws RTSPMrcpRequestException
     * @throws Exception
     */
    public Message processVerifierMRCPRequest(String requestId, Message message)
                    throws RTSPMrcpRequestException, Exception
    {

        // Same sequence as processRecognizerMRCPRequest, using index 2.
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Object[] _jacc_args = null;

        // Declare return variable.
        Message retVal = null;

        try
        {
            // Call preInvoke method on the context manager.
            // Parameters: id, context, args (Object[])
            if (container.doesJaccNeedsEJBArguments(this)) { _jacc_args = new Object[] { requestId, message }; }
            retVal = ((RTSPBridgeEJBBean)
                                container.preInvoke(this, ___EJS_mIII, s, _jacc_args)).processVerifierMRCPRequest(requestId, message)
                                ;
        }
        catch (RTSPMrcpRequestException e)
        {
            s.setCheckedException(e);
            throw e;
        }
        catch (RuntimeException e) {
            s.setUncheckedLocalException(e);
        }
        catch (RemoteException e)
        {
            s.setUncheckedLocalException(e);
        }
        catch (Exception e)
        {
            s.setCheckedException(e);
            throw e;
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
                    container.postInvoke(this, ___EJS_mIII, s);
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
        return retVal;
    }

    /**
     * This method is a public business method from the bean. 
     * 
     * @param requestId
     * 
     * @return SetupResData return value of this method
     * 
     * @throws RTSPDescribeException
     * @throws Exception
     */
    public SetupResData describeSDP(String requestId)
                    throws RTSPDescribeException, Exception
    {

        // Same sequence as the request methods, using index 3; RTSPDescribeException is the
        // declared checked exception.
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Object[] _jacc_args = null;

        // Declare return variable.
        SetupResData retVal = null;

        try
        {
            // Call preInvoke method on the context manager.
            // Parameters: id, context, args (Object[])
            if (container.doesJaccNeedsEJBArguments(this)) { _jacc_args = new Object[] { requestId }; }
            retVal = ((RTSPBridgeEJBBean)
                                container.preInvoke(this, ___EJS_mIV, s, _jacc_args)).describeSDP(requestId)
                                ;
        }
        catch (RTSPDescribeException e)
        {
            s.setCheckedException(e);
            throw e;
        }
        catch (RuntimeException e) {
            s.setUncheckedLocalException(e);
        }
        catch (RemoteException e)
        {
            s.setUncheckedLocalException(e);
        }
        catch (Exception e)
        {
            s.setCheckedException(e);
            throw e;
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
                    container.postInvoke(this, ___EJS_mIV, s);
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
        return retVal;
    }

    /**
     * This method is a public business method from the bean. 
     * 
     * @param requestId
     * @param addr1
     * @param addr2
     * @param config
     * 
     * @return SetupResData return value of this method
     * 
     * @throws RTSPSetupException
     * @throws Exception
     */
    public SetupResData setupRecognizer(String requestId, String addr1, String addr2, byte[] config)
                    throws RTSPSetupException, Exception
    {

        // Same sequence, using index 4; all four arguments, including the config byte array, go to
        // the container in declaration order.
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Object[] _jacc_args = null;

        // Declare return variable.
        SetupResData retVal = null;

        try
        {
            // Call preInvoke method on the context manager.
            // Parameters: id, context, args (Object[])
            if (container.doesJaccNeedsEJBArguments(this)) { _jacc_args = new Object[] { requestId, addr1, addr2, config }; }
            // The bean receives the same argument references that were placed in _jacc_args.
            retVal = ((RTSPBridgeEJBBean)
                                container.preInvoke(this, ___EJS_mV, s, _jacc_args)).setupRecognizer(requestId, addr1, addr2, config)
                                ;
        }
        catch (RTSPSetupException e)
        {
            // RTSPSetupException reaches the caller unchanged after being recorded on s.
            s.setCheckedException(e);
            throw e;
        }
        catch (RuntimeException e) {
            s.setUncheckedLocalException(e);
        }
        catch (RemoteException e)
        {
            s.setUncheckedLocalException(e);
        }
        catch (Exception e)
        {
            s.setCheckedException(e);
            throw e;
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
                    container.postInvoke(this, ___EJS_mV, s);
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
        return retVal;
    }

    /**
     * This method is a public business method from the bean. 
     * 
     * @param requestId
     * @param addr1
     * @param addr2
     * @param config
     * 
     * @return SetupResData return value of this method
     * 
     * @throws RTSPSetupException
     * @throws Exception
     */
    public SetupResData setupSynthesizer(String requestId, String addr1, String addr2, byte[] config)
                    throws RTSPSetupException, Exception
    {

        // Same sequence as setupRecognizer, using index 5.
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Object[] _jacc_args = null;

        // Declare return variable.
        SetupResData retVal = null;

        try
        {
            // Call preInvoke method on the context manager.
            // Parameters: id, context, args (Object[])
            if (container.doesJaccNeedsEJBArguments(this)) { _jacc_args = new Object[] { requestId, addr1, addr2, config }; }
            retVal = ((RTSPBridgeEJBBean)
                                container.preInvoke(this, ___EJS_mVI, s, _jacc_args)).setupSynthesizer(requestId, addr1, addr2, config)
                                ;
        }
        catch (RTSPSetupException e)
        {
            s.setCheckedException(e);
            throw e;
        }
        catch (RuntimeException e) {
            s.setUncheckedLocalException(e);
        }
        catch (RemoteException e)
        {
            s.setUncheckedLocalException(e);
        }
        catch (Exception e)
        {
            s.setCheckedException(e);
            throw e;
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
                    container.postInvoke(this, ___EJS_mVI, s);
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
        return retVal;
    }

    /**
     * This method is a public business method from the bean. 
     * 
     * @param requestId
     * @param addr1
     * @param addr2
     * @param config
     * 
     * @return SetupResData return value of this method
     * 
     * @throws RTSPSetupException
     * @throws Exception
     */
    public SetupResData setupVerifier(String requestId, String addr1, String addr2, byte[] config)
                    throws RTSPSetupException, Exception
    {

        // Same sequence as setupRecognizer, using index 6.
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Object[] _jacc_args = null;

        // Declare return variable.
        SetupResData retVal = null;

        try
        {
            // Call preInvoke method on the context manager.
            // Parameters: id, context, args (Object[])
            if (container.doesJaccNeedsEJBArguments(this)) { _jacc_args = new Object[] { requestId, addr1, addr2, config }; }
            retVal = ((RTSPBridgeEJBBean)
                                container.preInvoke(this, ___EJS_mVII, s, _jacc_args)).setupVerifier(requestId, addr1, addr2, config)
                                ;
        }
        catch (RTSPSetupException e)
        {
            s.setCheckedException(e);
            throw e;
        }
        catch (RuntimeException e) {
            s.setUncheckedLocalException(e);
        }
        catch (RemoteException e)
        {
            s.setUncheckedLocalException(e);
        }
        catch (Exception e)
        {
            s.setCheckedException(e);
            throw e;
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
                    container.postInvoke(this, ___EJS_mVII, s);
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
        return retVal;
    }

    /**
     * This method is a public business method from the bean. 
     * 
     * @param requestId
     * @param evt
     * 
     * @throws Exception
     */
    public void handleEvent(String requestId, Event evt)
                    throws Exception
    {

        // Same sequence, using index 7; with no specific application exception, every checked
        // exception goes through the general Exception clause.
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Object[] _jacc_args = null;

        try
        {
            // Call preInvoke method on the context manager.
            // Parameters: id, context, args (Object[])
            if (container.doesJaccNeedsEJBArguments(this)) { _jacc_args = new Object[] { requestId, evt }; }
            ((RTSPBridgeEJBBean)
                                container.preInvoke(this, ___EJS_mVIII, s, _jacc_args)).handleEvent(requestId, evt)
                                ;
        }
        catch (RuntimeException e) {
            s.setUncheckedLocalException(e);
        }
        catch (RemoteException e)
        {
            s.setUncheckedLocalException(e);
        }
        catch (Exception e)
        {
            // Every checked exception other than RemoteException is rethrown from handleEvent.
            s.setCheckedException(e);
            throw e;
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
                    container.postInvoke(this, ___EJS_mVIII, s);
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

    /**
     * This method is a public business method from the bean. 
     * 
     * @param requestId
     * 
     * @throws RTSPTearDownException
     * @throws Exception
     */
    public void tearDownRecognizer(String requestId)
                    throws RTSPTearDownException, Exception
    {

        // Same sequence, using index 8; RTSPTearDownException is the declared checked exception.
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Object[] _jacc_args = null;

        try
        {
            // Call preInvoke method on the context manager.
            // Parameters: id, context, args (Object[])
            if (container.doesJaccNeedsEJBArguments(this)) { _jacc_args = new Object[] { requestId }; }
            ((RTSPBridgeEJBBean)
                                container.preInvoke(this, ___EJS_mIX, s, _jacc_args)).tearDownRecognizer(requestId)
                                ;
        }
        catch (RTSPTearDownException e)
        {
            s.setCheckedException(e);
            throw e;
        }
        catch (RuntimeException e) {
            s.setUncheckedLocalException(e);
        }
        catch (RemoteException e)
        {
            s.setUncheckedLocalException(e);
        }
        catch (Exception e)
        {
            s.setCheckedException(e);
            throw e;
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
                    container.postInvoke(this, ___EJS_mIX, s);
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

    /**
     * This method is a public business method from the bean. 
     * 
     * @param requestId
     * 
     * @throws RTSPTearDownException
     * @throws Exception
     */
    public void tearDownSynthesizer(String requestId)
                    throws RTSPTearDownException, Exception
    {

        // Same sequence as tearDownRecognizer, using index 9.
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Object[] _jacc_args = null;

        try
        {
            // Call preInvoke method on the context manager.
            // Parameters: id, context, args (Object[])
            if (container.doesJaccNeedsEJBArguments(this)) { _jacc_args = new Object[] { requestId }; }
            ((RTSPBridgeEJBBean)
                                container.preInvoke(this, ___EJS_mX, s, _jacc_args)).tearDownSynthesizer(requestId)
                                ;
        }
        catch (RTSPTearDownException e)
        {
            s.setCheckedException(e);
            throw e;
        }
        catch (RuntimeException e) {
            s.setUncheckedLocalException(e);
        }
        catch (RemoteException e)
        {
            s.setUncheckedLocalException(e);
        }
        catch (Exception e)
        {
            s.setCheckedException(e);
            throw e;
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
                    container.postInvoke(this, ___EJS_mX, s);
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

    /**
     * This method is a public business method from the bean. 
     * 
     * @param requestId
     * 
     * @throws RTSPTearDownException
     * @throws Exception
     */
    public void tearDownVerifier(String requestId)
                    throws RTSPTearDownException, Exception
    {

        // Same sequence as tearDownRecognizer, using index 10, the last index in the table.
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Object[] _jacc_args = null;

        try
        {
            // Call preInvoke method on the context manager.
            // Parameters: id, context, args (Object[])
            if (container.doesJaccNeedsEJBArguments(this)) { _jacc_args = new Object[] { requestId }; }
            ((RTSPBridgeEJBBean)
                                container.preInvoke(this, ___EJS_mXI, s, _jacc_args)).tearDownVerifier(requestId)
                                ;
        }
        catch (RTSPTearDownException e)
        {
            s.setCheckedException(e);
            throw e;
        }
        catch (RuntimeException e) {
            s.setUncheckedLocalException(e);
        }
        catch (RemoteException e)
        {
            s.setUncheckedLocalException(e);
        }
        catch (Exception e)
        {
            s.setCheckedException(e);
            throw e;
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
                    container.postInvoke(this, ___EJS_mXI, s);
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
