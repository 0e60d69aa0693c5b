/*
 * Example of the app server's part for the custom admin services (the app server can't be had
 * here): it starts WVSAdminConfigService and WVSAdminAppService as the app server does
 * (initialize with their properties, then register each as an MBean of its type through the
 * admin stand-in), then runs one operation on one of them and prints the result.
 *   java -DWVS_ROOT=<root> standin.AdminServices <WVSAdminConfig|WVSAdminApp> <operation> [argument...]
 * Each argument goes as the type that the MBean's operation of that name and that many parameters
 * declares (of those taking only Strings and booleans): a boolean where that parameter is boolean,
 * else a String.
 */
package standin;

import com.ibm.voice.server.sysmgmt.WVSAdminAppService;
import com.ibm.voice.server.sysmgmt.WVSAdminConfigService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.JMXManageable;
import com.ibm.websphere.runtime.CustomService;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class AdminServices
{
    public static void main(String[] args) throws Exception
    {
        Object[] services = { new WVSAdminConfigService(), new WVSAdminAppService() };
        ObjectName target = null;
        for (Object s : services) {
            ((CustomService) s).initialize(new Properties());
            String type = ((JMXManageable) s).getType();
            ObjectName name = AdminServiceFactory.getMBeanFactory().activateMBean(type, s, type + "Id", type + ".xml");
            if (type.equals(args[0]))
                target = name;
        }
        Object[] params = Arrays.copyOfRange(args, 2, args.length, Object[].class);
        String[] signature = new String[params.length];
        MBeanServer server = AdminServiceFactory.getMBeanFactory().getMBeanServer();
        List<String> plain = Arrays.asList(String.class.getName(), boolean.class.getName());
        for (MBeanOperationInfo op : server.getMBeanInfo(target).getOperations()) {
            String[] types = new String[op.getSignature().length];
            for (int i = 0; i < types.length; i++)
                types[i] = op.getSignature()[i].getType();
            if (op.getName().equals(args[1]) && types.length == params.length && plain.containsAll(Arrays.asList(types)))
                signature = types;
        }
        for (int i = 0; i < params.length; i++) {
            if (boolean.class.getName().equals(signature[i]))
                params[i] = Boolean.valueOf((String) params[i]);
            else
                signature[i] = String.class.getName();
        }
        try {
            Object result = server.invoke(target, args[1], params, signature);
            System.out.println("RESULT " + result);
        } catch (Exception e) {
            Throwable t = e.getCause() != null ? e.getCause() : e;
            System.out.println("FAILED " + t.getMessage());
            System.exit(1);
        }
    }
}
