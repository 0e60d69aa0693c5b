/*
 * Gives local callers the recognizer operations by wrapping each call to a RecognizerEJBBean in
 * the container's invocation steps. Every method takes an EJSDeployedSupport from the container
 * and gets the bean instance from preInvoke. It then calls the bean method of the same name with
 * its own arguments, calls postInvoke, and finally returns the support object. Each method gives
 * the same number to its preInvoke and its postInvoke, and the fourteen methods use the numbers 0
 * to 13 with none shared. Runtime, remote and other unchecked failures are recorded and not
 * rethrown here, while the remaining checked exceptions are recorded and rethrown.
 */
package com.ibm.voice.server.recognizer;

import com.ibm.ejs.container.EJSDeployedSupport;
import com.ibm.ejs.container.EJSLocalWrapper;
import com.ibm.voice.server.common.ID;

import java.rmi.RemoteException;
import java.util.Map;

public class EJSLocalStatelessRecognizerEJB_f94604c1
       extends EJSLocalWrapper
       implements RecognizerEJBLocal
{

    /**
     * Forwards a phrase deletion for id to the bean under number 1 and returns the bean's Result,
     * or null when the bean call did not complete.
     */
    public Result deletePhrase(ID id, Map options)
        throws Exception
    {
        // s holds the state of this one call from preInvoke through postInvoke, and it goes back
        // to the container in the innermost finally below.
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Result result = null;
        Object args[] = null;
        try
        {
            // The args array exists only for the container's check and mirrors the parameters in
            // order, id then options, so it has length 2 here. When the check is not needed,
            // preInvoke gets null and the bean still receives the real values.
            if(container.doesJaccNeedsEJBArguments(this))
            {
                args = new Object[2];
                args[0] = id;
                args[1] = options;
            }
            // preInvoke must come first because it is what yields the bean instance, and the cast
            // expects that instance to be a RecognizerEJBBean.
            result = ((RecognizerEJBBean)(RecognizerEJBBean)container.preInvoke(this, 1, s, args)).deletePhrase(id, options);
        }
        catch(RuntimeException ex)
        {
            // RuntimeException is caught before Exception so that it is recorded as unchecked
            // instead of falling into the rethrowing checked branch.
            s.setUncheckedLocalException(ex);
        }
        catch(RemoteException ex)
        {
            // RemoteException is a checked type in Java, but this local view records it as
            // unchecked, and nothing is rethrown here.
            s.setUncheckedLocalException(ex);
        }
        catch(Exception ex)
        {
            // Any other Exception is treated as one the bean declared: it is recorded as checked
            // and reaches the caller unchanged, after the finally runs.
            s.setCheckedException(ex);
            throw ex;
        }
        catch(Throwable ex)
        {
            // Errors and any other Throwable end here as unchecked failures.
            s.setUncheckedLocalException(ex);
        }
        finally
        {
            try
            {
                // postInvoke runs on every path, including after the rethrow above, and gets the
                // same number 1 that preInvoke got.
                container.postInvoke(this, 1, s);
            }
            catch(RemoteException ex)
            {
                // A RemoteException from postInvoke is recorded as unchecked rather than escaping
                // directly.
                s.setUncheckedLocalException(ex);
            }
            finally
            {
                container.putEJSDeployedSupport(s);
            }
        }
        // result is assigned only after a successful bean call, so if control reaches this line
        // after an unchecked failure, the caller gets null.
        return result;
    }

    /**
     * Stops work for id through the bean under number 11. This is the one-argument form of the
     * same wrapping, so args has length 1 when it is built.
     */
    public Result stop(ID id)
        throws Exception
    {
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Result result = null;
        Object args[] = null;
        try
        {
            if(container.doesJaccNeedsEJBArguments(this))
            {
                args = new Object[1];
                args[0] = id;
            }
            // The same number 11 must be given again to postInvoke below.
            result = ((RecognizerEJBBean)(RecognizerEJBBean)container.preInvoke(this, 11, s, args)).stop(id);
        }
        catch(RuntimeException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch(RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch(Exception ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch(Throwable ex)
        {
            s.setUncheckedLocalException(ex);
        }
        finally
        {
            try
            {
                container.postInvoke(this, 11, s);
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
        return result;
    }

    /**
     * Has the bean start recognition timers for id under number 7 and returns its Result.
     */
    public Result recognitionStartTimers(ID id)
        throws Exception
    {
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Result result = null;
        Object args[] = null;
        try
        {
            if(container.doesJaccNeedsEJBArguments(this))
            {
                args = new Object[1];
                args[0] = id;
            }
            // As in the other methods, the instance comes from preInvoke and is not kept between
            // calls.
            result = ((RecognizerEJBBean)(RecognizerEJBBean)container.preInvoke(this, 7, s, args)).recognitionStartTimers(id);
        }
        catch(RuntimeException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch(RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch(Exception ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch(Throwable ex)
        {
            s.setUncheckedLocalException(ex);
        }
        finally
        {
            try
            {
                container.postInvoke(this, 7, s);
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
        return result;
    }

    /**
     * Begins phrase enrollment for id with options through the bean under number 10. args is {id,
     * options} when it is built.
     */
    public Result startPhraseEnrollment(ID id, Map options)
        throws Exception
    {
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Result result = null;
        Object args[] = null;
        try
        {
            if(container.doesJaccNeedsEJBArguments(this))
            {
                args = new Object[2];
                args[0] = id;
                args[1] = options;
            }
            result = ((RecognizerEJBBean)(RecognizerEJBBean)container.preInvoke(this, 10, s, args)).startPhraseEnrollment(id, options);
        }
        catch(RuntimeException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch(RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch(Exception ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch(Throwable ex)
        {
            s.setUncheckedLocalException(ex);
        }
        finally
        {
            try
            {
                container.postInvoke(this, 10, s);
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
        return result;
    }

    /**
     * Runs recognition under number 8. The grammars array goes into args as a single element, so
     * recognize(id, opts, {g1, g2}) builds args {id, opts, grammars} of length 3, not 4.
     */
    public Result recognize(ID id, Map options, Grammar grammars[])
        throws Exception
    {
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Result result = null;
        Object args[] = null;
        try
        {
            if(container.doesJaccNeedsEJBArguments(this))
            {
                args = new Object[3];
                args[0] = id;
                args[1] = options;
                args[2] = grammars;
            }
            // The bean receives the same array reference that was placed in args; no copy is made
            // here.
            result = ((RecognizerEJBBean)(RecognizerEJBBean)container.preInvoke(this, 8, s, args)).recognize(id, options, grammars);
        }
        catch(RuntimeException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch(RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch(Exception ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch(Throwable ex)
        {
            s.setUncheckedLocalException(ex);
        }
        finally
        {
            try
            {
                container.postInvoke(this, 8, s);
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
        return result;
    }

    /**
     * Sets parameters under number 9, passing the byte array body as the third element, so args is
     * {id, options, body}.
     */
    public Result setParams(ID id, Map options, byte body[])
        throws Exception
    {
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Result result = null;
        Object args[] = null;
        try
        {
            if(container.doesJaccNeedsEJBArguments(this))
            {
                args = new Object[3];
                args[0] = id;
                args[1] = options;
                args[2] = body;
            }
            // A checked Exception from the bean is rethrown after postInvoke and
            // putEJSDeployedSupport have run.
            result = ((RecognizerEJBBean)(RecognizerEJBBean)container.preInvoke(this, 9, s, args)).setParams(id, options, body);
        }
        catch(RuntimeException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch(RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch(Exception ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch(Throwable ex)
        {
            s.setUncheckedLocalException(ex);
        }
        finally
        {
            try
            {
                container.postInvoke(this, 9, s);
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
        return result;
    }

    /**
     * Asks the bean to roll back enrollment for id under number 3; the args array has length 1
     * when it is built.
     */
    public Result enrollmentRollback(ID id)
        throws Exception
    {
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Result result = null;
        Object args[] = null;
        try
        {
            if(container.doesJaccNeedsEJBArguments(this))
            {
                args = new Object[1];
                args[0] = id;
            }
            result = ((RecognizerEJBBean)(RecognizerEJBBean)container.preInvoke(this, 3, s, args)).enrollmentRollback(id);
        }
        catch(RuntimeException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch(RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch(Exception ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch(Throwable ex)
        {
            s.setUncheckedLocalException(ex);
        }
        finally
        {
            try
            {
                container.postInvoke(this, 3, s);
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
        return result;
    }

    /**
     * Reads parameters for id with options through the bean under number 4 and returns its Result.
     */
    public Result getParams(ID id, Map options)
        throws Exception
    {
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Result result = null;
        Object args[] = null;
        try
        {
            if(container.doesJaccNeedsEJBArguments(this))
            {
                args = new Object[2];
                args[0] = id;
                args[1] = options;
            }
            result = ((RecognizerEJBBean)(RecognizerEJBBean)container.preInvoke(this, 4, s, args)).getParams(id, options);
        }
        catch(RuntimeException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch(RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch(Exception ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch(Throwable ex)
        {
            s.setUncheckedLocalException(ex);
        }
        finally
        {
            try
            {
                container.postInvoke(this, 4, s);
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
        return result;
    }

    /**
     * Defines one grammar under number 0. Unlike recognize, grammar here is a single Grammar, so
     * args is {id, options, grammar}.
     */
    public Result defineGrammar(ID id, Map options, Grammar grammar)
        throws Exception
    {
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Result result = null;
        Object args[] = null;
        try
        {
            if(container.doesJaccNeedsEJBArguments(this))
            {
                args = new Object[3];
                args[0] = id;
                args[1] = options;
                args[2] = grammar;
            }
            result = ((RecognizerEJBBean)(RecognizerEJBBean)container.preInvoke(this, 0, s, args)).defineGrammar(id, options, grammar);
        }
        catch(RuntimeException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch(RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch(Exception ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch(Throwable ex)
        {
            s.setUncheckedLocalException(ex);
        }
        finally
        {
            try
            {
                container.postInvoke(this, 0, s);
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
        return result;
    }

    /**
     * Modifies a phrase under number 6 with the same two-argument layout as deletePhrase.
     */
    public Result modifyPhrase(ID id, Map options)
        throws Exception
    {
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Result result = null;
        Object args[] = null;
        try
        {
            if(container.doesJaccNeedsEJBArguments(this))
            {
                args = new Object[2];
                args[0] = id;
                args[1] = options;
            }
            result = ((RecognizerEJBBean)(RecognizerEJBBean)container.preInvoke(this, 6, s, args)).modifyPhrase(id, options);
        }
        catch(RuntimeException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch(RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch(Exception ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch(Throwable ex)
        {
            s.setUncheckedLocalException(ex);
        }
        finally
        {
            try
            {
                container.postInvoke(this, 6, s);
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
        return result;
    }

    /**
     * Fetches a Result for id with options under number 5; on an unchecked failure that reaches
     * the return, the caller receives null.
     */
    public Result getResult(ID id, Map options)
        throws Exception
    {
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Result result = null;
        Object args[] = null;
        try
        {
            if(container.doesJaccNeedsEJBArguments(this))
            {
                args = new Object[2];
                args[0] = id;
                args[1] = options;
            }
            result = ((RecognizerEJBBean)(RecognizerEJBBean)container.preInvoke(this, 5, s, args)).getResult(id, options);
        }
        catch(RuntimeException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch(RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch(Exception ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch(Throwable ex)
        {
            s.setUncheckedLocalException(ex);
        }
        finally
        {
            try
            {
                container.postInvoke(this, 5, s);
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
        return result;
    }

    /**
     * Runs the bean's setup for id under number 12. This method is void, so after an unchecked
     * failure it returns nothing unless the container throws.
     */
    public void setup(ID id)
        throws Exception
    {
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Object args[] = null;
        try
        {
            if(container.doesJaccNeedsEJBArguments(this))
            {
                args = new Object[1];
                args[0] = id;
            }
            ((RecognizerEJBBean)(RecognizerEJBBean)container.preInvoke(this, 12, s, args)).setup(id);
        }
        catch(RuntimeException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch(RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch(Exception ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch(Throwable ex)
        {
            s.setUncheckedLocalException(ex);
        }
        finally
        {
            try
            {
                container.postInvoke(this, 12, s);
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

    /**
     * Runs the bean's tearDown for id under number 13, the highest number here, with the same void
     * handling as setup.
     */
    public void tearDown(ID id)
        throws Exception
    {
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Object args[] = null;
        try
        {
            if(container.doesJaccNeedsEJBArguments(this))
            {
                args = new Object[1];
                args[0] = id;
            }
            ((RecognizerEJBBean)(RecognizerEJBBean)container.preInvoke(this, 13, s, args)).tearDown(id);
        }
        catch(RuntimeException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch(RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch(Exception ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch(Throwable ex)
        {
            s.setUncheckedLocalException(ex);
        }
        finally
        {
            try
            {
                // Even when tearDown fails, postInvoke still runs and s is still handed back.
                container.postInvoke(this, 13, s);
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

    /**
     * Ends phrase enrollment for id with options under number 2 and returns the bean's Result.
     */
    public Result endPhraseEnrollment(ID id, Map options)
        throws Exception
    {
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Result result = null;
        Object args[] = null;
        try
        {
            if(container.doesJaccNeedsEJBArguments(this))
            {
                args = new Object[2];
                args[0] = id;
                args[1] = options;
            }
            result = ((RecognizerEJBBean)(RecognizerEJBBean)container.preInvoke(this, 2, s, args)).endPhraseEnrollment(id, options);
        }
        catch(RuntimeException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch(RemoteException ex)
        {
            s.setUncheckedLocalException(ex);
        }
        catch(Exception ex)
        {
            s.setCheckedException(ex);
            throw ex;
        }
        catch(Throwable ex)
        {
            s.setUncheckedLocalException(ex);
        }
        finally
        {
            try
            {
                container.postInvoke(this, 2, s);
            }
            catch(RemoteException ex)
            {
                s.setUncheckedLocalException(ex);
            }
            finally
            {
                // This is the last release of the support object in the file; every method
                // releases its own s in the same nested finally.
                container.putEJSDeployedSupport(s);
            }
        }
        return result;
    }
}
