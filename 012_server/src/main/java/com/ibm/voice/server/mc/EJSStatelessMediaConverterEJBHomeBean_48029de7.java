/*
 * Home bean for the stateless media converter bean; create_Local builds a local wrapper through
 * the inherited createWrapper_Local with a null key and reports any failure to the base class.
 */
package com.ibm.voice.server.mc;

import com.ibm.ejs.container.BeanO;

public class EJSStatelessMediaConverterEJBHomeBean_48029de7
	extends com.ibm.ejs.container.EJSHome
{
	static final long serialVersionUID = 61L;

	public EJSStatelessMediaConverterEJBHomeBean_48029de7()
		throws java.rmi.RemoteException
	{
		super();
	}

	public MediaConverterEJBLocal create_Local()
		throws javax.ejb.CreateException, java.rmi.RemoteException 
	{
	    BeanO beanO = null;
	
	    Object key2 = null;
	    // Set in every catch clause, so the finally block calls createFailure on each failure
	    // path; beanO is never assigned, so it receives null.
	    boolean createFailure = false;
	    int createFailureReason = 0;
 
	    try
	    {
		return (MediaConverterEJBLocal)super.createWrapper_Local(key2);
	    } catch (javax.ejb.CreateException ex) {
                createFailure = true;
	        throw ex;
	    } catch (java.rmi.RemoteException ex) {
                createFailure = true;
		throw ex;
	    } catch (Throwable ex) { 
                createFailure = true;
	        // Throwables other than CreateException and RemoteException are wrapped in
	        // CreateFailureException.
	        throw new com.ibm.ejs.container.CreateFailureException(ex);
	    } finally { 
                if (createFailure) { 
                    super.createFailure(beanO);
                }
	    }
	}
}
