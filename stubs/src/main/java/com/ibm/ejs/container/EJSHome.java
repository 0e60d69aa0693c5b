/*
 * Stand-in for the app server's base of generated EJB home beans: makes a bean instance and the
 * local wrapper bound to it. The names follow the generated classes: home bean
 * "EJSStateless<Name>HomeBean_<n>", wrapper "EJSLocalStateless<Name>_<n>", bean "<Name>Bean".
 */
package com.ibm.ejs.container;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import javax.ejb.CreateException;
import javax.ejb.RemoveException;

public abstract class EJSHome
{
    public EJSHome() throws RemoteException
    {
    }

    protected Object createWrapper_Local(Object primaryKey) throws CreateException, RemoteException
    {
        String home = getClass().getName();
        int dot = home.lastIndexOf('.') + 1;
        String pkg = home.substring(0, dot);
        String rest = home.substring(dot + "EJSStateless".length());
        String name = rest.substring(0, rest.indexOf("HomeBean_"));
        String suffix = rest.substring(rest.indexOf("HomeBean_") + "HomeBean".length());
        try {
            Object bean = Class.forName(pkg + name + "Bean").newInstance();
            try {
                Method create = bean.getClass().getMethod("ejbCreate");
                create.invoke(bean);
            } catch (NoSuchMethodException e) {
                // a bean without ejbCreate needs none
            }
            return EJSContainer.INSTANCE.wrap(pkg + "EJSLocalStateless" + name + suffix, bean);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new CreateFailureException(e.getTargetException());
        } catch (Exception e) {
            throw new CreateFailureException(e);
        }
    }

    /** Stateless session beans have no identity, so none can be removed by key. */
    public void remove(Object primaryKey) throws RemoteException, RemoveException
    {
        throw new RemoveException("a stateless session bean cannot be removed by key");
    }

    protected void createFailure(BeanO beanO)
    {
    }
}
