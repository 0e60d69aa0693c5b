/*
 * Stand-in for the app server's base of generated local EJB wrappers: the container and the bean
 * instance the wrapper's calls go to.
 */
package com.ibm.ejs.container;

import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.RemoveException;

public abstract class EJSLocalWrapper
{
    protected EJSContainer container;
    Object bean;
    EJBLocalHome home;

    public EJBLocalHome getEJBLocalHome()
    {
        return home;
    }

    public Object getPrimaryKey()
    {
        return null;
    }

    public void remove() throws RemoveException
    {
        bean = null;
    }

    public boolean isIdentical(EJBLocalObject other)
    {
        return other == this;
    }
}
