/*
 * Stand-in for the app server's per-call EJB support object: keeps the call's checked exception,
 * and rethrows an unchecked failure to the caller (wrapped in EJBException unless it is a
 * RuntimeException already).
 */
package com.ibm.ejs.container;

import javax.ejb.EJBException;

public class EJSDeployedSupport
{
    private Exception checked;

    public void setCheckedException(Exception ex)
    {
        checked = ex;
    }

    public Exception getCheckedException()
    {
        return checked;
    }

    public void setUncheckedLocalException(Throwable ex) throws EJBException
    {
        if (ex instanceof RuntimeException)
            throw (RuntimeException) ex;
        if (ex instanceof Error)
            throw (Error) ex;
        EJBException e = new EJBException(ex instanceof Exception ? (Exception) ex : new Exception(ex));
        e.initCause(ex);
        throw e;
    }
}
