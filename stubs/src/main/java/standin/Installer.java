/*
 * Example of the installer program's part for a fix (the installer can't be had here):
 *   WVS_ROOT=<root> WAS_HOME=<app server> java standin.Installer install|uninstall <version>
 * As the installer's launcher does, it hands the environment's WVS_ROOT, WAS_HOME and
 * WAS_SERVER_NAME to the actions as lax.nl.env.* system properties. It sets the installer's own
 * variables (product name, fix version, silent UI, temp folder) and runs the fix's actions in
 * their order, laying down the fix's files (those resources/file.list names, from
 * WVS_ROOT/fixes/<version>, by their VoiceServer or AppServer folder) after the backup. An action's
 * error is printed; an abort ends the run with its code. The variables an install ends with are
 * kept in fixes/<version>/uninstall.properties for the uninstall, which runs the actions in reverse.
 */
package standin;

import com.ibm.voice.server.install.WvsPTFUtils;
import com.ibm.voice.server.install.ia.WsStopAction;
import com.ibm.voice.server.install.ia.WvsPTFBackupAction;
import com.ibm.voice.server.install.ia.WvsPTFCollectorInstallAction;
import com.ibm.voice.server.install.ia.WvsPTFFixBase;
import com.ibm.voice.server.install.ia.WvsPTFInstallEARAction;
import com.ibm.voice.server.install.ia.WvsPTFSetupVarsAction;
import com.ibm.voice.server.install.ia.WvsPTFUpdatePropsAction;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.IAProxy;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;

public class Installer
{
    public static void main(String[] args) throws Exception
    {
        for (String env : new String[] { "WVS_ROOT", "WAS_HOME", "WAS_SERVER_NAME" })
            if (System.getenv(env) != null && System.getProperty("lax.nl.env." + env) == null)
                System.setProperty("lax.nl.env." + env, System.getenv(env));
        String version = args[1];
        File saved = new File(WvsPTFUtils.getPTF_ROOT(version), "uninstall.properties");
        // null: where the installer lays down the fix's files
        CustomCodeAction[] actions = { new WvsPTFSetupVarsAction(), new WsStopAction(), new WvsPTFBackupAction(), null,
            new WvsPTFFixBase(), new WvsPTFUpdatePropsAction(), new WvsPTFCollectorInstallAction(), new WvsPTFInstallEARAction() };
        if (args[0].equals("install")) {
            InstallerProxy ip = new InstallerProxy();
            ip.setVariable("PRODUCT_NAME", "Voice Server fix");
            ip.setVariable("WVSPTF_VERSION", version);
            ip.setVariable("INSTALLER_UI", "SILENT");
            ip.setVariable("TEMP_DIR", System.getProperty("java.io.tmpdir"));
            for (CustomCodeAction action : actions) {
                if (action == null)
                    layDown(version);
                else
                    action.install(ip);
                report(ip);
                if (ip.getAbortCode() != null) {
                    System.out.println("Installation aborted");
                    System.exit(ip.getAbortCode().intValue());
                }
            }
            Properties p = new Properties();
            p.putAll(ip.getVariables());
            try (FileOutputStream out = new FileOutputStream(saved)) {
                p.store(out, "variables of the install of " + version);
            }
        } else {
            UninstallerProxy up = new UninstallerProxy();
            Properties p = new Properties();
            try (FileInputStream in = new FileInputStream(saved)) {
                p.load(in);
            }
            up.getVariables().putAll(p);
            for (int i = actions.length - 1; i >= 0; i--) {
                if (actions[i] != null)
                    actions[i].uninstall(up);
                report(up);
            }
        }
        // the installer ends its JVM (the actions' script timers would keep it running)
        System.exit(0);
    }

    private static void report(IAProxy proxy)
    {
        Object message = proxy.getVariable("IBMERR.message");
        if (message != null && !"$NULL$".equals(message))
            System.out.println(proxy.getVariable("IBMERR.title") + ": " + message);
    }

    private static void layDown(String version) throws Exception
    {
        List names = WvsPTFUtils.getFileList(version);
        for (Object o : names) {
            String name = (String) o;
            int v = name.indexOf("VoiceServer"), a = name.indexOf("AppServer");
            File dest = v >= 0 ? new File(WvsPTFUtils.getWVS_ROOT(), name.substring(v + 11))
                      : a >= 0 ? new File(WvsPTFUtils.getWAS_HOME(), name.substring(a + 9)) : null;
            if (dest != null) {
                dest.getParentFile().mkdirs();
                Files.copy(new File(WvsPTFUtils.getPTF_ROOT(version), name).toPath(), dest.toPath(),
                           StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
