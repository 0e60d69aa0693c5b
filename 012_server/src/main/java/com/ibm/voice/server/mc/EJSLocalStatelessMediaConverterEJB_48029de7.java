/*
 * Local bean wrapper that routes four media converter calls to the stateless bean instance
 * returned by preInvoke. Each method runs the same steps. It borrows an EJSDeployedSupport, builds
 * the argument array only when the container asks for it, and invokes the bean. It then sorts any
 * exception onto the support object, calls postInvoke and hands the support object back in nested
 * finally blocks. Indexes 0 to 3 tell the methods apart, and each method must pass the same index
 * to preInvoke and postInvoke.
 */
package com.ibm.voice.server.mc;

import com.ibm.ejs.container.EJSDeployedSupport;
import com.ibm.ejs.container.EJSLocalWrapper;

public class EJSLocalStatelessMediaConverterEJB_48029de7 extends EJSLocalWrapper implements MediaConverterEJBLocal {

    
    public void setupRecognizer(java.lang.String arg0) throws MediaConverterException, Exception{
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        // Stays null unless doesJaccNeedsEJBArguments is true, in which case it holds the single
        // string argument.
        Object [] f_args=(Object [])null;
        try
        {
            if ( container.doesJaccNeedsEJBArguments(this) ) {
                f_args=new Object []  {arg0};
            }

            ((MediaConverterEJBBean) (Object) container.preInvoke(this, 0, s, f_args)).setupRecognizer(arg0);
        }
        catch (MediaConverterException ex) {
            // Caught before the general Exception clause so it is recorded as checked and rethrown
            // unchanged.
            s.setCheckedException(ex);
            throw ex;
        } 
        catch (java.lang.RuntimeException ex) {
            // Must come ahead of the Exception clause below. Without that order a runtime
            // exception would be recorded as checked and rethrown instead of recorded as unchecked
            // and kept here.
            s.setUncheckedLocalException(ex);
        }
        catch (java.rmi.RemoteException ex) {
            // RemoteException is a checked exception, yet this clause comes before the general
            // Exception one, so it takes the unchecked path.
            s.setUncheckedLocalException(ex);
        }
        catch (Exception ex) {
            // Any other checked exception from the bean is recorded as checked and passed to the
            // caller, as the throws Exception clause allows.
            s.setCheckedException(ex);
            throw ex;
        }
        catch (Throwable ex) {
            // Errors and other throwables outside Exception are recorded on s and not rethrown
            // here.
            s.setUncheckedLocalException(ex);
        }
        finally
        {
            try {
                container.postInvoke(this, 0, s);
            } catch (java.rmi.RemoteException ex) {
                s.setUncheckedLocalException(ex);
            } finally {
                // Runs even when postInvoke throws, so the support object borrowed at the start is
                // always handed back.
                container.putEJSDeployedSupport(s);
            }
        }
    }
    
    public void setupSynthesizer(java.lang.String arg0) throws MediaConverterException, Exception{
        // Same steps as setupRecognizer, under method index 1 for both preInvoke and postInvoke.
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Object [] f_args=(Object [])null;
        try
        {
            if ( container.doesJaccNeedsEJBArguments(this) ) {
                f_args=new Object []  {arg0};
            }

            ((MediaConverterEJBBean) (Object) container.preInvoke(this, 1, s, f_args)).setupSynthesizer(arg0);
        }
        catch (MediaConverterException ex) {
            s.setCheckedException(ex);
            throw ex;
        } 
        catch (java.lang.RuntimeException ex) {
            s.setUncheckedLocalException(ex);
        }
        catch (java.rmi.RemoteException ex) {
            s.setUncheckedLocalException(ex);
        }
        catch (Exception ex) {
            s.setCheckedException(ex);
            throw ex;
        }
        catch (Throwable ex) {
            s.setUncheckedLocalException(ex);
        }
        finally
        {
            try {
                container.postInvoke(this, 1, s);
            } catch (java.rmi.RemoteException ex) {
                s.setUncheckedLocalException(ex);
            } finally {
                container.putEJSDeployedSupport(s);
            }
        }
    }
    
    public void tearDownRecognizer(java.lang.String arg0) throws MediaConverterException, Exception{
        // Same steps as setupRecognizer, under method index 2.
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Object [] f_args=(Object [])null;
        try
        {
            if ( container.doesJaccNeedsEJBArguments(this) ) {
                f_args=new Object []  {arg0};
            }

            ((MediaConverterEJBBean) (Object) container.preInvoke(this, 2, s, f_args)).tearDownRecognizer(arg0);
        }
        catch (MediaConverterException ex) {
            s.setCheckedException(ex);
            throw ex;
        } 
        catch (java.lang.RuntimeException ex) {
            s.setUncheckedLocalException(ex);
        }
        catch (java.rmi.RemoteException ex) {
            s.setUncheckedLocalException(ex);
        }
        catch (Exception ex) {
            s.setCheckedException(ex);
            throw ex;
        }
        catch (Throwable ex) {
            s.setUncheckedLocalException(ex);
        }
        finally
        {
            try {
                container.postInvoke(this, 2, s);
            } catch (java.rmi.RemoteException ex) {
                s.setUncheckedLocalException(ex);
            } finally {
                container.putEJSDeployedSupport(s);
            }
        }
    }

    
    public void tearDownSynthesizer(java.lang.String arg0) throws MediaConverterException, Exception{
        // Same steps as setupRecognizer, under method index 3.
        EJSDeployedSupport s = container.getEJSDeployedSupport(this);
        Object [] f_args=(Object [])null;
        try
        {
            if ( container.doesJaccNeedsEJBArguments(this) ) {
                f_args=new Object []  {arg0};
            }

            ((MediaConverterEJBBean) (Object) container.preInvoke(this, 3, s, f_args)).tearDownSynthesizer(arg0);
        }
        catch (MediaConverterException ex) {
            s.setCheckedException(ex);
            throw ex;
        } 
        catch (java.lang.RuntimeException ex) {
            s.setUncheckedLocalException(ex);
        }
        catch (java.rmi.RemoteException ex) {
            s.setUncheckedLocalException(ex);
        }
        catch (Exception ex) {
            s.setCheckedException(ex);
            throw ex;
        }
        catch (Throwable ex) {
            s.setUncheckedLocalException(ex);
        }
        finally
        {
            try {
                container.postInvoke(this, 3, s);
            } catch (java.rmi.RemoteException ex) {
                s.setUncheckedLocalException(ex);
            } finally {
                container.putEJSDeployedSupport(s);
            }
        }
    }
    
}
