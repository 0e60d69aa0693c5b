/*
 * Starts and stops the voice server's subsystems when the servlet container loads and unloads this
 * servlet. init first calls initSMStuff: load configuration, log the product level, create a
 * timestamped log directory, register the admin MBean, begin the data service, and enlarge the
 * work pool. It then calls init on each factory in a fixed order. destroy shuts the same
 * components down in reverse order, then undoes initSMStuff by removing the log directory if it is
 * empty, dropping the MBean and ending the data service. Any failure in init is logged, and
 * destroy is then called to tear down.
 */
package com.ibm.voice.server.sysmgmt;

import com.ibm.voice.server.common.WorkManagerFactory;
import com.ibm.voice.server.common.config.ConfigComponentService;
import com.ibm.voice.server.common.config.ConfigFactory;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.WVSDataService;
import com.ibm.voice.server.common.sysmgmt.RAS;
import com.ibm.voice.server.dispatcher.SpeechListenerMgrFactory;
import com.ibm.voice.server.gm.GrammarMgr;
import com.ibm.voice.server.ip.NLSMLGenerator;
import com.ibm.voice.server.mc.MediaConverterFactory;
import com.ibm.voice.server.recognizer.RecognizerFactory;
import com.ibm.voice.server.rr.ResResolver;
import com.ibm.voice.server.rtspbridge.RTSPBridgeFactory;
import com.ibm.voice.server.sesmgr.SessionManagerFactory;
import com.ibm.voice.server.synth.SynthesizerFactory;
import com.ibm.voice.server.verifier.VerifierFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 *
 *  Startup Servlet
 *  This class sets some system-wide stuff up and 
 *  calls init() on all factories, so that these classes
 *  can have a "single-instance".  
 */
public class StartupServlet extends HttpServlet implements Servlet {
    private static final String CNAME = "StartupServlet";
    private final static ITracer tracer = RAS.tracer; 
    private final static ILogger logger = RAS.logger; 

    /**
     * Created and begun in initSMStuff and ended in destroySMStuff, so it is null until
     * initSMStuff reaches it.
     */
    private WVSDataService wvslog = null;

	private static final ConfigComponentService cfg = ConfigFactory.getConfigComponent();
	/**
	 * Shared static formatter giving the log child directory a yyyyMMdd_HH.mm.ss suffix. It is
	 * used only from init, not per request.
	 */
	private static final SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd_HH.mm.ss");

    public void init() throws ServletException {
        if( tracer.isLevel2() ) tracer.entry(null, CNAME, "init");

        //executed upon startup
        logger.msg(null, 1L, CNAME, "init", "CWVSY2002I"); //startup 

        super.init();
        try {

            // System-management setup runs first, so configuration is loaded before any factory
            // init reads it.
            initSMStuff();

            ResResolver.init();
            GrammarMgr.init();
            SpeechListenerMgrFactory.init();
            NLSMLGenerator.init();
            RecognizerFactory.init();
            SynthesizerFactory.init();
            VerifierFactory.init();
            MediaConverterFactory.init();
            SessionManagerFactory.init();
            RTSPBridgeFactory.init();

            logger.msg(null, 1L, CNAME, "init", "CWVSY2003I");
        }
        catch (Exception e) {
           tracer.exception(null, CNAME, "init", e); 
           logger.msg(null, 4L, CNAME, "init", "CWVSY2006E");
           if (e.getMessage() != null) {
              logger.msg(null, 4L, CNAME, "init", "CWVSY2008E", e.getMessage());
           }
           // On any startup exception the servlet shuts everything down itself, including
           // components whose init never ran, and init then returns normally instead of throwing
           // ServletException.
           this.destroy();
        }
        if( tracer.isLevel2() ) tracer.exit(null, CNAME, "init");

    }

    /**
     * Reverse of the init order, so components started later are stopped before those they were
     * started after.
     */
    public void destroy() {
        if( tracer.isLevel2() ) tracer.entry(null, CNAME, "destroy");
        logger.msg(null, 1L, CNAME, "destroy", "CWVSY2004I"); //shutdown.. 
        
        try {
        // The inner finally makes destroySMStuff run even if a factory destroy throws. The outer
        // catch then logs that exception instead of letting it escape.
        try {
        RTSPBridgeFactory.destroy();
        SessionManagerFactory.destroy();
        MediaConverterFactory.destroy();
        SynthesizerFactory.destroy();
        RecognizerFactory.destroy();
        VerifierFactory.destroy();
        NLSMLGenerator.destroy();
        SpeechListenerMgrFactory.destroy();
        GrammarMgr.destroy();
        ResResolver.destroy();
        }
        finally {
        destroySMStuff();
        }

        logger.msg(null, 1L, CNAME, "destroy", "CWVSY2005I");
        }
        catch (Exception e) {
           tracer.exception(null, CNAME, "destroy", e); 
           logger.msg(null, 4L, CNAME, "destroy", "CWVSY2007E");
           if (e.getMessage() != null) {
              logger.msg(null, 4L, CNAME, "destroy", "CWVSY2008E", e.getMessage());
           }
        }
        // Runs whether or not shutdown failed, because the outer catch handles every Exception.
        super.destroy();

        if( tracer.isLevel2() ) tracer.exit(null, CNAME, "destroy");
    }

    //-------------------------------------------------------------
    //private methods

    private void initSMStuff() throws Exception {
        if( tracer.isLevel2() ) tracer.entry(null, CNAME, "initSMStuff");

        // Load the configuration.
        ConfigFactory.getConfigAdmin().load();
        if( tracer.isLevel3() ) tracer.trace(null,16L,CNAME,"initSMStuff","Loaded config prps="+StartupServlet.cfg.getList("*"));

        // Output WVS Product level string to logs
        initProductLevel();

        // Create the log directory (made unique with a date/timestamp)
        String name  = StartupServlet.cfg.get("com.ibm.voice.server.common.wvs-log-root");
        // Kept outside the try so the catch can report which path failed, either the root or the
        // timestamped child.
        String directory = null;
        try {
           // The root is created with mkdir, not mkdirs, so its parent must already exist or the
           // step fails.
           directory = name;
           // Create parent directory (if it doesn't already exist)
           if (!new File(directory).exists()) {
              boolean success = (new File(directory)).mkdir();
              if (!success) {
                 throw new Exception("mkdir failed");
              }
           }
           // Create now child directory (that is unique)..
           directory = name+formatter.format(new Date())+ "/";
           boolean success = (new File(directory)).mkdir();
           if (!success) {
              throw new Exception("mkdir failed");
           }
          if( tracer.isLevel3() ) tracer.trace(null,16L,CNAME,"initSMStuff","Created logging directory [" + directory + "].");
          // Overwrites the root setting with the new child directory, so later readers, including
          // destroySMStuff, use the per-run directory. On failure the setting is left unchanged.
          StartupServlet.cfg.put("com.ibm.voice.server.common.wvs-log-root", directory);
        }
        catch (Exception e) {
          // Directory failures are logged but not rethrown, so startup carries on without a
          // per-run log directory.
          tracer.trace(null,8L,CNAME,"initSMStuff","Unable to create directory [" + directory + "]. Exception=" + e.getMessage());
          logger.msg(null,4L,CNAME,"initSMStuff","CWVSY2000E",directory,e.getMessage());
        }

        WVSAdminControl.createMBean();

        this.wvslog = new WVSDataService();
        this.wvslog.begin();

        // now allocate the threads needed for this engine 
        allocateThreads();

        if( tracer.isLevel2() ) tracer.exit(null, CNAME, "initSMStuff");
    }

    private void destroySMStuff() throws Exception {
        if( tracer.isLevel2() ) tracer.entry(null, CNAME, "destroySMStuff");
        
        // Remove the log directory (if empty)
        String directory = StartupServlet.cfg.get("com.ibm.voice.server.common.wvs-log-root");
        try {
           File f      = new File(directory);
           // File.list returns null when the path is not a readable directory. The resulting
           // NullPointerException is caught below and only traced.
           String[] fl = f.list();
           if( tracer.isLevel3() ) tracer.trace(null,16L,CNAME,"destroySMStuff","number of files in directory = " + fl.length);
           // The directory is deleted only when it holds no files, so logs written during the run
           // are kept.
           if (fl.length == 0)
              f.delete();
        }
        catch (Exception e) {
           if( tracer.isLevel3() ) tracer.trace(null,8L,CNAME,"destroySMStuff","Unable to remove logging directory [" + directory + "]!");
        }

        WVSAdminControl.destroyMBean();

        this.wvslog.end();

        if( tracer.isLevel2() ) tracer.exit(null, CNAME, "destroySMStuff");
    }

    /**
     *
     *  Raises the minimum size of the thread pool by the
     *  number of threads the configured engines need, so that
     *  there are enough threads to process requests.
     *
     */
    private void allocateThreads() throws Exception {

       // A subsystem counts as disabled only when its enabled flag equals "false" exactly.
       // Otherwise its pool-size must parse as an integer, or allocateThreads throws and startup
       // fails.
       int numASR  = StartupServlet.cfg.get("com.ibm.voice.server.recognizer.asr.enabled").equals("false")?0:
           Integer.parseInt(StartupServlet.cfg.get("com.ibm.voice.server.recognizer.asr.pool-size"));
       int numDTMF = Integer.parseInt(StartupServlet.cfg.get("com.ibm.voice.server.recognizer.dtmf.pool-size"));
       // One extra DTMF thread per four recognizers, by integer division, so an ASR pool of 3 adds
       // none and an ASR pool of 8 adds 2.
       numDTMF += numASR/4;
       int numTTS  = StartupServlet.cfg.get("com.ibm.voice.server.synth.enabled").equals("false")?0:
           Integer.parseInt(StartupServlet.cfg.get("com.ibm.voice.server.synth.pool-size"));
       int h323   = 2;
       int agent  = 2;

       // Example: ASR 4, DTMF 2, TTS 2 gives DTMF 2+1=3, then 16+6+3+2+2 = 29 threads.
       int numThreads = numASR*4 + // four threads per recognizer
                        numTTS*3 + // three threads per synthesizer
                        numDTMF  +
                        h323     +
                        agent;

       /*
        * Update the minimum number of threads this process 
        * needs, on top of what is already requested.
        */
       WorkManagerFactory.setMinimumPoolSize(WorkManagerFactory.getMinimumPoolSize() + numThreads);
      if( tracer.isLevel3() ) tracer.trace(null,16L,CNAME,"allocateThreads","min # pool threads=" + numThreads);
    }

    //
    // Outputs this WVS engines product and version number
    //
    private void initProductLevel() {
       if( tracer.isLevel2() ) tracer.entry(null, CNAME, "initProductLevel");
       try {
          // Retrieve wvsapp.ear manifest
          JarFile  input = new JarFile(StartupServlet.cfg.get("com.ibm.voice.server.common.wvs-root") + "/ear/wvsapp.ear");
          Manifest manifest;
          try {
             JarEntry entry = input.getJarEntry("META-INF/MANIFEST.MF");
             manifest = new Manifest(input.getInputStream(entry));
          }
          finally {
             // The jar is closed in finally. The manifest has already been parsed, so reading its
             // attributes afterwards does not need the file.
             input.close();
          }
          Attributes attr = manifest.getMainAttributes();
          String prod   = attr.getValue("Product");
          // Product or Build may be absent from the manifest, and then null is passed to the log
          // message.
          String build  = attr.getValue("Build");
          logger.msg(null,1L,CNAME,"init","CWVSY2012I",prod,build);
        }
        catch (Exception e) {
           logger.msg(null,1L,CNAME,"init","CWVSY2013E");
        }
        if (tracer.isLevel2()) tracer.exit(null, CNAME, "initProductLevel");
    }

}
