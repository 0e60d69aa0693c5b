/*
 * Example of the app server's part for the custom admin services (the app server can't be had
 * here): it starts WVSAdminConfigService and WVSAdminAppService as the app server does
 * (initialize with their properties, then register each as an MBean of its type through the
 * admin stand-in), then runs one operation on one of them and prints the result.
 *   java -DWVS_ROOT=<root> standin.AdminServices <WVSAdminConfig|WVSAdminApp> <operation> [argument...]
 * An argument true or false is passed as a boolean, any other as a String.
 */
package standin;

import com.ibm.voice.server.sysmgmt.WVSAdminAppService;
import com.ibm.voice.server.sysmgmt.WVSAdminConfigService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.JMXManageable;
import com.ibm.websphere.runtime.CustomService;
import java.util.Arrays;
import java.util.Properties;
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
        for (int i = 0; i < params.length; i++) {
            boolean flag = params[i].equals("true") || params[i].equals("false");
            signature[i] = flag ? boolean.class.getName() : String.class.getName();
            if (flag)
                params[i] = Boolean.valueOf((String) params[i]);
        }
        try {
            Object result = AdminServiceFactory.getMBeanFactory().getMBeanServer().invoke(target, args[1], params, signature);
            System.out.println("RESULT " + result);
        } catch (Exception e) {
            Throwable t = e.getCause() != null ? e.getCause() : e;
            System.out.println("FAILED " + t.getMessage());
            System.exit(1);
        }
    }
}
