/*
 * Wraps each call on the local synthesizer interface in the container's invocation protocol before
 * handing it to SynthesizerEJBBean. Every method borrows an EJSDeployedSupport and packs its
 * parameters into an array only when the container's JACC check asks for them. It then calls
 * preInvoke with a fixed method index to get the bean, delegates, and finally runs postInvoke and
 * gives the support object back. The ten methods use indexes 0 to 9, and each passes the same
 * index to both preInvoke and postInvoke. Declared checked exceptions are recorded and rethrown,
 * while runtime, remote and other throwables are only recorded on the support object.
 */
package com.ibm.voice.server.synth;

import com.ibm.ejs.container.EJSDeployedSupport;
import com.ibm.ejs.container.EJSLocalWrapper;
import com.ibm.voice.server.common.ID;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;

public class EJSLocalStatelessSynthesizerEJB_9806a55a extends EJSLocalWrapper implements SynthesizerEJBLocal
{
    /**
     * Index 0. result starts as false, so if the bean fails with an exception that is only
     * recorded, false is what the caller gets back, unless postInvoke itself throws.
     */
    public boolean speak(ID id, HashMap props, SpeechData[] data) throws SynthesizerError, Exception
    {
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        final int methodId = 0;
        Object[] args = null;
        boolean result = false;
        try
        {
            boolean doesJaccNeedsEJBArguments = container.doesJaccNeedsEJBArguments(this);
            // The array mirrors the parameter order id, props, data; when JACC does not need the
            // arguments, null goes to preInvoke instead.
            if (doesJaccNeedsEJBArguments)
                args = new Object[] { id, props, data };
            // If preInvoke returned some other type, the ClassCastException would land in the
            // RuntimeException clause below and only be recorded.
            SynthesizerEJBBean beanRef = (SynthesizerEJBBean) container.preInvoke(this, methodId, s, args);
            result = beanRef.speak(id, props, data);
        }
        catch (SynthesizerError ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch (RuntimeException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (Exception ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch (Throwable ex)
        {
            s.setUncheckedLocalException(ex);
        }
        finally
        {
            // postInvoke reads s, so it must run before s is returned; a RemoteException from
            // postInvoke is recorded, and the inner finally returns s even if postInvoke fails in
            // some other way.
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
        return result;
    }

    /**
     * Index 1, with the same path as speak. params goes to the bean unchanged, and the int result
     * stays 0 when a failure is only recorded.
     */
    public int getParams(ID id, HashMap params) throws SynthesizerError, Exception
    {
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        final int methodId = 1;
        Object[] args = null;
        int result = 0;
        try
        {
            boolean doesJaccNeedsEJBArguments = container.doesJaccNeedsEJBArguments(this);
            if (doesJaccNeedsEJBArguments)
                args = new Object[] { id, params };
            SynthesizerEJBBean beanRef = (SynthesizerEJBBean) container.preInvoke(this, methodId, s, args);
            result = beanRef.getParams(id, params);
        }
        catch (SynthesizerError ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch (RuntimeException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (Exception ex)
        {
            s.setCheckedException(ex);
            throw ex;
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
        return result;
    }

    /**
     * Index 2. The JACC array packs id, oldparams and params in call order, and the int result
     * stays 0 when a failure is only recorded.
     */
    public int setParams(ID id, HashMap oldparams, HashMap params) throws SynthesizerError, Exception
    {
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        final int methodId = 2;
        Object[] args = null;
        int result = 0;
        try
        {
            boolean doesJaccNeedsEJBArguments = container.doesJaccNeedsEJBArguments(this);
            if (doesJaccNeedsEJBArguments)
                args = new Object[] { id, oldparams, params };
            SynthesizerEJBBean beanRef = (SynthesizerEJBBean) container.preInvoke(this, methodId, s, args);
            result = beanRef.setParams(id, oldparams, params);
        }
        catch (SynthesizerError ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch (RuntimeException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (Exception ex)
        {
            s.setCheckedException(ex);
            throw ex;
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
        return result;
    }

    /**
     * Index 3. Returns the bean's list, or null when the bean did not finish and its failure was
     * only recorded.
     */
    public ArrayList bargeInOccurred(ID id) throws SynthesizerError, Exception
    {
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        final int methodId = 3;
        Object[] args = null;
        ArrayList result = null;
        try
        {
            boolean doesJaccNeedsEJBArguments = container.doesJaccNeedsEJBArguments(this);
            if (doesJaccNeedsEJBArguments)
                args = new Object[] { id };
            SynthesizerEJBBean beanRef = (SynthesizerEJBBean) container.preInvoke(this, methodId, s, args);
            result = beanRef.bargeInOccurred(id);
        }
        catch (SynthesizerError ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch (RuntimeException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (Exception ex)
        {
            s.setCheckedException(ex);
            throw ex;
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
        return result;
    }

    /**
     * The two stop overloads share a name but get separate indexes, 4 here and 5 for the version
     * taking stopTurns, so the container reports them as different calls.
     */
    public ArrayList stop(ID id) throws SynthesizerError, Exception
    {
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        final int methodId = 4;
        Object[] args = null;
        ArrayList result = null;
        try
        {
            boolean doesJaccNeedsEJBArguments = container.doesJaccNeedsEJBArguments(this);
            if (doesJaccNeedsEJBArguments)
                args = new Object[] { id };
            SynthesizerEJBBean beanRef = (SynthesizerEJBBean) container.preInvoke(this, methodId, s, args);
            result = beanRef.stop(id);
        }
        catch (SynthesizerError ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch (RuntimeException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (Exception ex)
        {
            s.setCheckedException(ex);
            throw ex;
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
        return result;
    }

    /**
     * Index 5. stopTurns goes to the bean unchanged and joins id in the JACC argument array.
     */
    public ArrayList stop(ID id, ArrayList stopTurns) throws SynthesizerError, Exception
    {
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        final int methodId = 5;
        Object[] args = null;
        ArrayList result = null;
        try
        {
            boolean doesJaccNeedsEJBArguments = container.doesJaccNeedsEJBArguments(this);
            if (doesJaccNeedsEJBArguments)
                args = new Object[] { id, stopTurns };
            SynthesizerEJBBean beanRef = (SynthesizerEJBBean) container.preInvoke(this, methodId, s, args);
            result = beanRef.stop(id, stopTurns);
        }
        catch (SynthesizerError ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch (RuntimeException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (Exception ex)
        {
            s.setCheckedException(ex);
            throw ex;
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
        return result;
    }

    /**
     * Index 6. The long result starts at 0, which is what the caller gets if the bean's failure is
     * only recorded.
     */
    public long pause(ID id) throws SynthesizerError, Exception
    {
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        final int methodId = 6;
        Object[] args = null;
        long result = 0;
        try
        {
            boolean doesJaccNeedsEJBArguments = container.doesJaccNeedsEJBArguments(this);
            if (doesJaccNeedsEJBArguments)
                args = new Object[] { id };
            SynthesizerEJBBean beanRef = (SynthesizerEJBBean) container.preInvoke(this, methodId, s, args);
            result = beanRef.pause(id);
        }
        catch (SynthesizerError ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch (RuntimeException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (Exception ex)
        {
            s.setCheckedException(ex);
            throw ex;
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
        return result;
    }

    /**
     * Index 7, handled the same way as pause, with a result of 0 when a failure is only recorded.
     */
    public long resume(ID id) throws SynthesizerError, Exception
    {
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        final int methodId = 7;
        Object[] args = null;
        long result = 0;
        try
        {
            boolean doesJaccNeedsEJBArguments = container.doesJaccNeedsEJBArguments(this);
            if (doesJaccNeedsEJBArguments)
                args = new Object[] { id };
            SynthesizerEJBBean beanRef = (SynthesizerEJBBean) container.preInvoke(this, methodId, s, args);
            result = beanRef.resume(id);
        }
        catch (SynthesizerError ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch (RuntimeException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (Exception ex)
        {
            s.setCheckedException(ex);
            throw ex;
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
        return result;
    }

    /**
     * Index 8. Unlike the methods above, it declares SynthesizerException rather than
     * SynthesizerError, so that type is the one caught first and rethrown.
     */
    public void setup(ID id) throws SynthesizerException, Exception
    {
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        final int methodId = 8;
        Object[] args = null;
        try
        {
            boolean doesJaccNeedsEJBArguments = container.doesJaccNeedsEJBArguments(this);
            if (doesJaccNeedsEJBArguments)
                args = new Object[] { id };
            SynthesizerEJBBean beanRef = (SynthesizerEJBBean) container.preInvoke(this, methodId, s, args);
            beanRef.setup(id);
        }
        catch (SynthesizerException ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch (RuntimeException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (Exception ex)
        {
            s.setCheckedException(ex);
            throw ex;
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

    /**
     * Index 9. It mirrors setup, including SynthesizerException as the first exception type caught
     * and rethrown.
     */
    public void tearDown(ID id) throws SynthesizerException, Exception
    {
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        final int methodId = 9;
        Object[] args = null;
        try
        {
            boolean doesJaccNeedsEJBArguments = container.doesJaccNeedsEJBArguments(this);
            if (doesJaccNeedsEJBArguments)
                args = new Object[] { id };
            SynthesizerEJBBean beanRef = (SynthesizerEJBBean) container.preInvoke(this, methodId, s, args);
            beanRef.tearDown(id);
        }
        catch (SynthesizerException ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch (RuntimeException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch (Exception ex)
        {
            s.setCheckedException(ex);
            throw ex;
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
