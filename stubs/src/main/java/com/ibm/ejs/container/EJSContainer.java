/*
 * Stand-in for the app server's EJB container (the app server can't be had here), with the members
 * the generated EJS* wrappers call. Each wrapper is bound to one bean instance; preInvoke hands it
 * back, so the wrapper's call runs on the bean. createLocalHome deploys a stateless session bean
 * from its generated home bean class, the way the app server does at deployment.
 */
package com.ibm.ejs.container;

import java.rmi.RemoteException;

public class EJSContainer
{
    static final EJSContainer INSTANCE = new EJSContainer();

    /**
     * The local home of a stateless session bean, from its generated home bean class
     * ("...EJSStateless&lt;Name&gt;HomeBean_&lt;n&gt;"): the home wrapper
     * "...EJSLocalStateless&lt;Name&gt;Home_&lt;n&gt;" bound to a new home bean.
     */
    public static Object createLocalHome(String homeBeanClassName) throws Exception
    {
        EJSHome home = (EJSHome) Class.forName(homeBeanClassName).newInstance();
        String wrapper = homeBeanClassName.replace(".EJSStateless", ".EJSLocalStateless").replace("HomeBean_", "Home_");
        return INSTANCE.wrap(wrapper, home);
    }

    EJSLocalWrapper wrap(String wrapperClassName, Object bean) throws Exception
    {
        EJSLocalWrapper w = (EJSLocalWrapper) Class.forName(wrapperClassName).newInstance();
        w.container = this;
        w.bean = bean;
        return w;
    }

    public EJSDeployedSupport getEJSDeployedSupport(EJSLocalWrapper wrapper)
    {
        return new EJSDeployedSupport();
    }

    public void putEJSDeployedSupport(EJSDeployedSupport s)
    {
    }

    /** No security check here needs the call's arguments. */
    public boolean doesJaccNeedsEJBArguments(EJSLocalWrapper wrapper)
    {
        return false;
    }

    public Object preInvoke(EJSLocalWrapper wrapper, int methodId, EJSDeployedSupport s, Object[] args)
        throws RemoteException
    {
        if (wrapper.bean == null)
            throw new RemoteException("no bean behind " + wrapper.getClass().getName());
        return wrapper.bean;
    }

    public void postInvoke(EJSLocalWrapper wrapper, int methodId, EJSDeployedSupport s) throws RemoteException
    {
    }
}
