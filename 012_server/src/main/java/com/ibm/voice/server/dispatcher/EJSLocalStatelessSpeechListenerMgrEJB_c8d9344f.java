/*
 * Local wrapper that routes each speech listener callback (recognition result, start of speech,
 * end of playback, marker, verification result and verification start) through the EJB container
 * to a SpeechListenerMgrEJBBean instance. Every method follows the same fixed order. It borrows an
 * EJSDeployedSupport, optionally builds the argument array, calls preInvoke with its own method
 * index, and invokes the bean. It then calls postInvoke with the same index and returns the
 * support object. The indices run from 0 to 5 in the order the methods appear.
 */
package com.ibm.voice.server.dispatcher;

import com.ibm.ejs.container.EJSDeployedSupport;
import com.ibm.ejs.container.EJSLocalWrapper;
import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.recognizer.Result;
import com.ibm.voice.server.verifier.VerifierResult;

import java.rmi.RemoteException;

public class EJSLocalStatelessSpeechListenerMgrEJB_c8d9344f extends EJSLocalWrapper
    implements SpeechListenerMgrEJBLocal
{

    public void recoComplete(ID id, Result result)
        throws Exception
    {

        // Each call borrows its own support object, which carries the exception state from the
        // catch clauses to postInvoke.
        EJSDeployedSupport deployedSupport = container.getEJSDeployedSupport(this);
        Object args[] = null;
        try
        {
            // Arguments are copied into an array only when the container's authorization check
            // asks for them; otherwise null is passed.
            if(container.doesJaccNeedsEJBArguments(this))
            {
                args = (new Object[] {
                    id, result
                });
            }
            // preInvoke returns the bean instance the container chose for this call; index 0
            // stands for recoComplete.
            SpeechListenerMgrEJBBean bean = (SpeechListenerMgrEJBBean)container.preInvoke(this, 0, deployedSupport, args);
            bean.recoComplete(id, result);
        }
        catch(RuntimeException runtimeexception)
        {
            // RuntimeException is caught before the general Exception clause, so it is recorded as
            // unchecked and not rethrown here.
            deployedSupport.setUncheckedLocalException(runtimeexception);
        }
        catch(RemoteException remoteexception)
        {
            deployedSupport.setUncheckedLocalException(remoteexception);
        }
        catch(Exception exception)
        {
            // Any remaining Exception is one the bean may throw under its throws Exception clause.
            // It is recorded as checked and rethrown unchanged, so callers see it directly.
            deployedSupport.setCheckedException(exception);
            throw exception;
        }
        catch(Throwable throwable)
        {
            // Only Errors and other non-Exception throwables reach this clause, since every
            // Exception is handled above.
            deployedSupport.setUncheckedLocalException(throwable);
        }
        finally
        {
            try
            {
                // postInvoke must get the same index as preInvoke so the container closes the call
                // it opened.
                container.postInvoke(this, 0, deployedSupport);
            }
            catch(RemoteException postInvokeException)
            {
                deployedSupport.setUncheckedLocalException(postInvokeException);
            }
            finally
            {
                // The support object is returned in an inner finally, so it goes back even if
                // postInvoke throws something other than RemoteException.
                container.putEJSDeployedSupport(deployedSupport);
            }
        }
    }

    public void startOfSpeech(ID id)
        throws Exception
    {

        EJSDeployedSupport deployedSupport = container.getEJSDeployedSupport(this);
        Object args[] = null;
        try
        {
            if(container.doesJaccNeedsEJBArguments(this))
            {
                args = (new Object[] {
                    id
                });
            }
            // Index 1 stands for startOfSpeech for both preInvoke and postInvoke.
            SpeechListenerMgrEJBBean bean = (SpeechListenerMgrEJBBean)container.preInvoke(this, 1, deployedSupport, args);
            bean.startOfSpeech(id);
        }
        catch(RuntimeException runtimeexception)
        {
            deployedSupport.setUncheckedLocalException(runtimeexception);
        }
        catch(RemoteException remoteexception)
        {
            deployedSupport.setUncheckedLocalException(remoteexception);
        }
        catch(Exception exception)
        {
            deployedSupport.setCheckedException(exception);
            throw exception;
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

    public void speakComplete(ID id, int code)
        throws Exception
    {

        EJSDeployedSupport deployedSupport = container.getEJSDeployedSupport(this);
        Object args[] = null;
        try
        {
            if(container.doesJaccNeedsEJBArguments(this))
            {
                // The array holds objects, so the primitive code is boxed. For example, code 3
                // becomes Integer 3 in slot 1, while the bean still receives the int.
                args = (new Object[] {
                    id, new Integer(code)
                });
            }
            // Index 2 stands for speakComplete.
            SpeechListenerMgrEJBBean bean = (SpeechListenerMgrEJBBean)container.preInvoke(this, 2, deployedSupport, args);
            bean.speakComplete(id, code);
        }
        catch(RuntimeException runtimeexception)
        {
            deployedSupport.setUncheckedLocalException(runtimeexception);
        }
        catch(RemoteException remoteexception)
        {
            deployedSupport.setUncheckedLocalException(remoteexception);
        }
        catch(Exception exception)
        {
            deployedSupport.setCheckedException(exception);
            throw exception;
        }
        catch(Throwable throwable)
        {
            deployedSupport.setUncheckedLocalException(throwable);
        }
        finally
        {
            try
            {
                container.postInvoke(this, 2, deployedSupport);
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

    public void speechMarker(ID id, String marker)
        throws Exception
    {

        EJSDeployedSupport deployedSupport = container.getEJSDeployedSupport(this);
        Object args[] = null;
        try
        {
            if(container.doesJaccNeedsEJBArguments(this))
            {
                // The marker string goes into the array as given, so a null marker appears as a
                // null element.
                args = (new Object[] {
                    id, marker
                });
            }
            // Index 3 stands for speechMarker.
            SpeechListenerMgrEJBBean bean = (SpeechListenerMgrEJBBean)container.preInvoke(this, 3, deployedSupport, args);
            bean.speechMarker(id, marker);
        }
        catch(RuntimeException runtimeexception)
        {
            deployedSupport.setUncheckedLocalException(runtimeexception);
        }
        catch(RemoteException remoteexception)
        {
            deployedSupport.setUncheckedLocalException(remoteexception);
        }
        catch(Exception exception)
        {
            deployedSupport.setCheckedException(exception);
            throw exception;
        }
        catch(Throwable throwable)
        {
            deployedSupport.setUncheckedLocalException(throwable);
        }
        finally
        {
            try
            {
                container.postInvoke(this, 3, deployedSupport);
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

    public void verificationComplete(ID id, VerifierResult verifierresult)
        throws Exception
    {

        EJSDeployedSupport deployedSupport = container.getEJSDeployedSupport(this);
        Object args[] = null;
        try
        {
            if(container.doesJaccNeedsEJBArguments(this))
            {
                args = (new Object[] {
                    id, verifierresult
                });
            }
            // Index 4 stands for verificationComplete.
            SpeechListenerMgrEJBBean bean = (SpeechListenerMgrEJBBean)container.preInvoke(this, 4, deployedSupport, args);
            bean.verificationComplete(id, verifierresult);
        }
        catch(RuntimeException runtimeexception)
        {
            deployedSupport.setUncheckedLocalException(runtimeexception);
        }
        catch(RemoteException remoteexception)
        {
            deployedSupport.setUncheckedLocalException(remoteexception);
        }
        catch(Exception exception)
        {
            deployedSupport.setCheckedException(exception);
            throw exception;
        }
        catch(Throwable throwable)
        {
            deployedSupport.setUncheckedLocalException(throwable);
        }
        finally
        {
            try
            {
                container.postInvoke(this, 4, deployedSupport);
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

    public void verificationStartOfSpeech(ID id)
        throws Exception
    {

        EJSDeployedSupport deployedSupport = container.getEJSDeployedSupport(this);
        Object args[] = null;
        try
        {
            if(container.doesJaccNeedsEJBArguments(this))
            {
                args = (new Object[] {
                    id
                });
            }
            // Index 5 stands for verificationStartOfSpeech, the last of the six indices.
            SpeechListenerMgrEJBBean bean = (SpeechListenerMgrEJBBean)container.preInvoke(this, 5, deployedSupport, args);
            bean.verificationStartOfSpeech(id);
        }
        catch(RuntimeException runtimeexception)
        {
            deployedSupport.setUncheckedLocalException(runtimeexception);
        }
        catch(RemoteException remoteexception)
        {
            deployedSupport.setUncheckedLocalException(remoteexception);
        }
        catch(Exception exception)
        {
            deployedSupport.setCheckedException(exception);
            throw exception;
        }
        catch(Throwable throwable)
        {
            deployedSupport.setUncheckedLocalException(throwable);
        }
        finally
        {
            try
            {
                // Same index 5 as preInvoke above; a mismatch would close a different method's
                // call.
                container.postInvoke(this, 5, deployedSupport);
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
