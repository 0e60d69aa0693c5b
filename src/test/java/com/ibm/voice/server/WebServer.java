package com.ibm.voice.server;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs the web app as mvn jetty:run does: the shipped web.xml in Jetty, with the classes on this
 * JVM's class path. Arguments: webapp folder, HTTP port.
 */
public class WebServer
{
    public static void main(String[] args) throws Exception
    {
        Server server = new Server(Integer.parseInt(args[1]));
        WebAppContext app = new WebAppContext(args[0], "/");
        app.setParentLoaderPriority(true);
        // the naming environment of WEB-INF/jetty-env.xml, as jetty:run gives it
        app.setConfigurationClasses(new String[] { "org.eclipse.jetty.webapp.WebInfConfiguration",
            "org.eclipse.jetty.webapp.WebXmlConfiguration", "org.eclipse.jetty.webapp.MetaInfConfiguration",
            "org.eclipse.jetty.webapp.FragmentConfiguration", "org.eclipse.jetty.plus.webapp.EnvConfiguration",
            "org.eclipse.jetty.plus.webapp.PlusConfiguration", "org.eclipse.jetty.webapp.JettyWebXmlConfiguration" });
        server.setHandler(app);
        server.setStopAtShutdown(true);
        server.start();
        System.out.println("WEBSERVER STARTED");
        server.join();
    }
}
