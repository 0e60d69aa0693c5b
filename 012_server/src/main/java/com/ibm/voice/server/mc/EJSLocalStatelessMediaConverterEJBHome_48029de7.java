/*
 * Local home wrapper for the stateless media converter bean. Each call borrows an
 * EJSDeployedSupport from the container, gets the home bean from preInvoke, delegates to it, then
 * calls postInvoke and returns the support object. create hands back a local bean wrapper through
 * create_Local, and remove forwards its key. preInvoke and postInvoke in one method must get the
 * same method index, 0 for create and 1 for remove.
 */
package com.ibm.voice.server.mc;

import com.ibm.ejs.container.EJSDeployedSupport;
import com.ibm.ejs.container.EJSLocalWrapper;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.RemoveException;

public class EJSLocalStatelessMediaConverterEJBHome_48029de7 extends EJSLocalWrapper implements MediaConverterEJBLocalHome {

    
    public MediaConverterEJBLocal create() throws CreateException{
        EJSDeployedSupport s =
            container.getEJSDeployedSupport(this);
        
        MediaConverterEJBLocal result = null;
        // Stays null unless the container says its authorization check needs the call arguments;
        // create takes none, so it then becomes an empty array.
        Object [] f_args=(Object [])null;
        try
        {
            if ( container.doesJaccNeedsEJBArguments(this) ) {
               f_args=new Object [] {};
            }

            EJSStatelessMediaConverterEJBHomeBean_48029de7 home =
                (EJSStatelessMediaConverterEJBHomeBean_48029de7)
                    (Object) container.preInvoke(this,0,s,f_args);

	    result = (MediaConverterEJBLocal) home.create_Local();
	} 
        catch (CreateException ex) {
	   // Recorded as checked and rethrown, with postInvoke still run by the finally block.
	   s.setCheckedException(ex);
	   throw ex;
	} catch (java.rmi.RemoteException ex) {
           // Recorded on s as unchecked and not rethrown here; control goes on to postInvoke with
           // result still null.
           s.setUncheckedLocalException(ex);
	} catch (Throwable ex) {
            s.setUncheckedLocalException(ex);
	} finally {
	    try {
                container.postInvoke(this, 0, s);
            } catch(java.rmi.RemoteException ex) {
                s.setUncheckedLocalException(ex);
	    } finally {
		// Nested in a finally so the support object goes back to the container even when
		// postInvoke throws.
		container.putEJSDeployedSupport(s);
	    }
	}

        return result;
    }
    
    public void remove(java.lang.Object arg0) throws RemoveException, EJBException{
              
        EJSDeployedSupport s =
           container.getEJSDeployedSupport(this);

        Object [] f_args=(Object [])null;
        try
        {
            if ( container.doesJaccNeedsEJBArguments(this) ) {
               f_args=new Object [] {arg0};
            }

            EJSStatelessMediaConverterEJBHomeBean_48029de7 home =
                (EJSStatelessMediaConverterEJBHomeBean_48029de7)
                    (Object) container.preInvoke(this,1,s,f_args);
            
            home.remove(arg0);
        } 
        catch (RemoveException ex) {
	   s.setCheckedException(ex);
	   throw ex;
	} catch (javax.ejb.EJBException ex) {
	    s.setUncheckedLocalException(ex);
	} catch (java.rmi.RemoteException ex) {
            s.setUncheckedLocalException(ex);
	} catch (Throwable ex) {
            s.setUncheckedLocalException(ex);
	} finally {
	    try {
                container.postInvoke(this, 1, s);
            } catch(java.rmi.RemoteException ex) {
                s.setUncheckedLocalException(ex);
	    } finally {
		container.putEJSDeployedSupport(s);
	    }
	}
    }
    
}
