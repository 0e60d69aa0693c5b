/*
 * Container home for a stateless verifier bean. create_Local gets a local wrapper from the EJSHome
 * superclass and returns it as a VerifierEJBLocal. On any failure it reports to the container
 * through createFailure. Checked create and remote exceptions are rethrown unchanged, and anything
 * else is wrapped in CreateFailureException.
 */
package com.ibm.voice.server.verifier;

import com.ibm.ejs.container.BeanO;
import com.ibm.ejs.container.CreateFailureException;
import com.ibm.ejs.container.EJSHome;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

// class: com.ibm.voice.server.verifier.EJSStatelessVerifierEJBHomeBean_295faa7f
// methods: 2
// methods: <init>,create_Local
// ---------------------------------------------------------------------------
public class EJSStatelessVerifierEJBHomeBean_295faa7f extends EJSHome {

	static final long serialVersionUID = 61;

	public EJSStatelessVerifierEJBHomeBean_295faa7f()
		throws java.rmi.RemoteException {
		super();
	}

	public com.ibm.voice.server.verifier.VerifierEJBLocal create_Local()
		throws javax.ejb.CreateException, java.rmi.RemoteException {
		com.ibm.voice.server.verifier.VerifierEJBLocal result;
		BeanO beanO = null;
		boolean createFailure = false;

		try {
			result =
				(com.ibm.voice.server.verifier.VerifierEJBLocal) super.createWrapper_Local(
					null);

		}
		catch (javax.ejb.CreateException ex) {
			createFailure = true;
			throw ex;
		}
		catch (java.rmi.RemoteException ex) {
			createFailure = true;
			throw ex;
		}
		catch (Throwable ex) {
			createFailure = true;
			throw new com.ibm.ejs.container.CreateFailureException(ex);
		}
		finally {
			// Every catch path sets the flag, so the failure is reported before any exception
			// leaves; a successful create skips this.
			if (createFailure) {
				super.createFailure(beanO);
			}
		}

		return result;
	}

}
