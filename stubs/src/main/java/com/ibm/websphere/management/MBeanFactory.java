/*
 * Stand-in for the app server's MBean factory: activateMBean registers an object on the platform
 * MBeanServer as "WebSphere:type=<type>,name=<type>,mbeanIdentifier=<id>", with every public
 * method of its class (not of Object) as an operation.
 */
package com.ibm.websphere.management;

import com.ibm.websphere.management.exception.AdminException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class MBeanFactory
{
    public MBeanServer getMBeanServer()
    {
        return ManagementFactory.getPlatformMBeanServer();
    }

    /**
     * The descriptor argument is ignored in this stub, and every public method becomes an
     * operation; in WebSphere it names the MBean's XML descriptor, which defines its operations
     * and attributes.
     */
    public ObjectName activateMBean(String type, Object collaborator, String id, String descriptor)
        throws AdminException
    {
        try {
            ObjectName name = objectName(type, id);
            getMBeanServer().registerMBean(new Operations(collaborator), name);
            return name;
        } catch (Exception e) {
            throw new AdminException("cannot activate MBean " + id + ": " + e, e);
        }
    }

    public void deactivateMBean(String id) throws AdminException
    {
        try {
            for (Object n : getMBeanServer().queryNames(new ObjectName("WebSphere:mbeanIdentifier=" + id + ",*"), null))
                getMBeanServer().unregisterMBean((ObjectName) n);
        } catch (Exception e) {
            throw new AdminException("cannot deactivate MBean " + id + ": " + e, e);
        }
    }

    static ObjectName objectName(String type, String id) throws Exception
    {
        return new ObjectName("WebSphere:type=" + type + ",name=" + type + ",mbeanIdentifier=" + id);
    }

    /** The object's public methods as MBean operations. */
    static class Operations implements DynamicMBean
    {
        private final Object target;
        private final List methods = new ArrayList();

        Operations(Object target)
        {
            this.target = target;
            for (Method m : target.getClass().getMethods())
                if (m.getDeclaringClass() != Object.class)
                    methods.add(m);
        }

        public Object invoke(String op, Object[] params, String[] signature) throws MBeanException, ReflectionException
        {
            for (Object o : methods) {
                Method m = (Method) o;
                if (!m.getName().equals(op) || m.getParameterTypes().length != (params == null ? 0 : params.length))
                    continue;
                if (signature != null) {
                    String[] types = new String[m.getParameterTypes().length];
                    for (int i = 0; i < types.length; i++)
                        types[i] = m.getParameterTypes()[i].getName();
                    if (!Arrays.equals(types, signature))
                        continue;
                }
                try {
                    return m.invoke(target, params);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getTargetException();
                    throw new MBeanException(t instanceof Exception ? (Exception) t : new Exception(t), t.toString());
                } catch (IllegalAccessException e) {
                    throw new ReflectionException(e);
                }
            }
            throw new ReflectionException(new NoSuchMethodException(op));
        }

        public MBeanInfo getMBeanInfo()
        {
            MBeanOperationInfo[] ops = new MBeanOperationInfo[methods.size()];
            for (int i = 0; i < ops.length; i++)
                ops[i] = new MBeanOperationInfo(((Method) methods.get(i)).getName(), (Method) methods.get(i));
            return new MBeanInfo(target.getClass().getName(), null, null, null, ops, null);
        }

        public Object getAttribute(String attribute) throws AttributeNotFoundException
        {
            throw new AttributeNotFoundException(attribute);
        }

        public void setAttribute(Attribute attribute) throws AttributeNotFoundException
        {
            throw new AttributeNotFoundException(attribute.getName());
        }

        public AttributeList getAttributes(String[] attributes)
        {
            return new AttributeList();
        }

        public AttributeList setAttributes(AttributeList attributes)
        {
            return new AttributeList();
        }
    }
}
