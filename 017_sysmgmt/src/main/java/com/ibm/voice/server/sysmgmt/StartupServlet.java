/*
 * Ties the voice server's lifecycle to the servlet container. On init it loads configuration, logs
 * the product level, creates a per-run log directory, registers the management bean, starts the
 * log service and enlarges the shared work pool, then starts each subsystem factory in a fixed
 * order. destroy does the system-management teardown first, then stops the subsystems in exactly
 * the reverse of their start order. An exception during init is logged and triggers destroy to
 * unwind a partial start. The log-root configuration key is rewritten during init, and
 * destroySMStuff reads it back.
 */
package com.ibm.voice.server.sysmgmt;

import com.ibm.voice.server.common.WorkManagerFactory;
import com.ibm.voice.server.common.config.ConfigComponentService;
import com.ibm.voice.server.common.config.ConfigFactory;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.WVSLogService;
import com.ibm.voice.server.common.sysmgmt.RAS;
import com.ibm.voice.server.dispatcher.SpeechListenerMgrFactory;
import com.ibm.voice.server.gm.GrammarMgr;
import com.ibm.voice.server.mc.MediaConverterFactory;
import com.ibm.voice.server.recognizer.RecognizerFactory;
import com.ibm.voice.server.rr.ResResolver;
import com.ibm.voice.server.rtspbridge.RTSPBridgeFactory;
import com.ibm.voice.server.sesmgr.SessionManagerFactory;
import com.ibm.voice.server.synth.SynthesizerFactory;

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
 * Starts and stops WVS, use by the j2ee container so that
 * WVS starts and stops with the appserver.
 */
public class StartupServlet  extends HttpServlet implements Servlet
{
    private static final String CNAME = "StartupServlet";
    private static final ITracer tracer = RAS.tracer;
    private static final ILogger logger = RAS.logger;

   /**
    * Created in initSMStuff and stopped in destroySMStuff.
    */
   private WVSLogService wvslog = null;
   private static final ConfigComponentService cfg = ConfigFactory.getConfigComponent();
   /**
    * Produces a four-digit year, month and day, an underscore, then hour.minute.second; the result
    * is appended to the log root to name the per-run directory.
    */
   private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HH.mm.ss");


    /**
     * Initialize the servlet.
     *
     * @exception javax.servlet.ServletException
     */
    public void init() throws ServletException
    {
        if (tracer.isLevel2()) tracer.entry(null, CNAME, "init");
        logger.msg(null, 1L, CNAME, "init", "CWVSY2002I");
        super.init();
	try
        {
			// Runs before every subsystem, so configuration is loaded and the work pool minimum is
			// raised before any factory starts.
			initSMStuff();
			ResResolver.init();
			GrammarMgr.init();
			SpeechListenerMgrFactory.init();
			RecognizerFactory.init();
			SynthesizerFactory.init();
			MediaConverterFactory.init();
			SessionManagerFactory.init();
			RTSPBridgeFactory.init();

			logger.msg(null, 1L, CNAME, "init", "CWVSY2003I");
		}
        catch(Exception e)
		{
          tracer.exception(null, CNAME, "init", e);
          logger.msg(null, 4L, CNAME, "init", "CWVSY2006E");
          if (e.getMessage() != null)
            logger.msg(null, 4L, CNAME, "init", "CWVSY2008E", e.getMessage());
          // Unwinds whatever did start; init itself does not rethrow, so the servlet still comes
          // up after a failed start.
          destroy();
		}
        if (tracer.isLevel2()) tracer.exit(null, CNAME, "init");
    }


    /**
     * Destroy this servlet.
     */
    public void destroy()
    {
        if (tracer.isLevel2()) tracer.entry(null, CNAME, "destroy");
        logger.msg(null, 1L, CNAME, "destroy", "CWVSY2004I");
		try
        {
			// The system-management teardown runs first, unlike init where it also runs first.
			destroySMStuff();
			RTSPBridgeFactory.destroy();
			SessionManagerFactory.destroy();
			MediaConverterFactory.destroy();
			SynthesizerFactory.destroy();
			RecognizerFactory.destroy();
			SpeechListenerMgrFactory.destroy();
			GrammarMgr.destroy();
			ResResolver.destroy();
			logger.msg(null, 1L, CNAME, "destroy", "CWVSY2005I");
		}
        catch(Exception e)
		{
          tracer.exception(null, CNAME, "destroy", e);
          logger.msg(null, 4L, CNAME, "destroy", "CWVSY2007E");
          if (e.getMessage() != null)
            logger.msg(null, 4L, CNAME, "destroy", "CWVSY2008E", e.getMessage());
		}
        // Reached even if teardown threw, because the catch above swallows the exception after
        // logging it.
        super.destroy();
        if (tracer.isLevel2()) tracer.exit(null, CNAME, "destroy");
    }

	/**
	 * initialise system management stuff.
	 */
	private void initSMStuff() throws Exception
	{
		if (tracer.isLevel2()) tracer.entry(null, CNAME, "initSMStuff");

        // Force load of configuration file
        ConfigFactory.getConfigAdmin().load();

		if (tracer.isLevel3()) tracer.trace(null, 16L, CNAME, "initSMStuff", "Loaded config prps="+cfg.getList("*"));

		initProductLevel();

		String name = cfg.get("com.ibm.voice.server.common.wvs-log-root");
		String directory = null;
		try
		{
			directory = name;
			// The root is created only when missing. mkdir creates one level, so the root's parent
			// must already exist.
			if (!((new File(directory)).exists()) && !((new File(directory)).mkdir()))
				throw new Exception("mkdir failed");
			// The timestamp is concatenated directly onto the root, so a root of "/logs/" yields
			// "/logs/<stamp>/". A root without a trailing separator yields a sibling name instead.
			directory = name + formatter.format(new Date()) + "/";
			if (!(new File(directory)).mkdir())
				throw new Exception("mkdir failed");
			
			if (tracer.isLevel3()) tracer.trace(null, 16L, CNAME, "initSMStuff", "Created logging directory [" + directory + "].");
			// Runs only after both directories exist; on failure the key keeps the original root.
			cfg.put("com.ibm.voice.server.common.wvs-log-root", directory);
		}
		catch (Exception e)
		{
			// A directory failure is logged but not fatal, and startup continues.
			tracer.trace(null, 8L, CNAME, "initSMStuff", "Unable to create directory [" + directory + "]. Exception=" + e.getMessage());
			logger.msg(null, 4L, CNAME, "initSMStuff", "CWVSY2000E", directory, e.getMessage());
		}

        // initialize the management bean
        WVSAdminControl.createMBean();

		// start the Log Service
		wvslog = new WVSLogService();
        wvslog.start();

		allocateThreads();

		if (tracer.isLevel2()) tracer.exit(null, CNAME, "initSMStuff");
	}



	/**
	 * destroy system management stuff.
	 */
	private void destroySMStuff() throws Exception
	{
		if (tracer.isLevel2()) tracer.entry(null, CNAME, "destroySMStuff");

		String directory = cfg.get("com.ibm.voice.server.common.wvs-log-root");

		// Remove directory if there are no files in it.
		try
		{
			File f = new File(directory);
			String[] list = f.list();
			// If the path is not a directory, list returns null and the resulting exception is
			// caught and only traced.
			if (tracer.isLevel3()) tracer.trace(null, 16L, CNAME, "destroySMStuff", "number of files in directory = " + list.length);
			if (list.length == 0)
			{
				// The directory is removed only when it is empty, so a run that wrote logs keeps
				// them.
				f.delete();
			}
		}
		catch (Exception e)
		{
			if (tracer.isLevel3()) tracer.trace(null, 8L, CNAME, "destroySMStuff", "Unable to remove logging directory [" + directory + "]!");
		}

		// terminate the management bean
		WVSAdminControl.destroyMBean();
                
		// Stop the Log Service
		wvslog.stop();

		if (tracer.isLevel2()) tracer.exit(null, CNAME, "destroySMStuff");
	}


	private void allocateThreads() throws Exception
	{
		// Per-locale ASR pools are read only when ASR is not disabled. Example: pools 2, 2, 1 and
		// 1 give numASR 6. A DTMF pool of 4 then becomes 4 + 6/4 = 5 with integer division. A TTS
		// pool of 3 gives 6*4 + 3*3 + 5 + 2 + 2 = 42. A missing or non-numeric value throws, and
		// init's catch handles it.
		int numASR = (cfg.get("com.ibm.voice.server.recognizer.asr.enabled").equals("false")) ? 0 : 
			(Integer.parseInt(cfg.get("com.ibm.voice.server.recognizer.asr.en_US.pool"))
			+Integer.parseInt(cfg.get("com.ibm.voice.server.recognizer.asr.en_GB.pool"))
			+Integer.parseInt(cfg.get("com.ibm.voice.server.recognizer.asr.ja_JP.pool"))
			+Integer.parseInt(cfg.get("com.ibm.voice.server.recognizer.asr.zh_CN.pool")));
		int numDTMF = Integer.parseInt(cfg.get("com.ibm.voice.server.recognizer.dtmf.pool"));
		numDTMF += numASR/4 ; // DTMF "ASR" rec also...
		int numTTS = (cfg.get("com.ibm.voice.server.synth.enabled").equals("false")) ? 0 : 
			Integer.parseInt(cfg.get("com.ibm.voice.server.synth.pool-size"));
		int numThreads=numASR*4+numTTS*3+numDTMF
			+2
			+2;
		// Adds to the current minimum rather than replacing it, so sizes set elsewhere are kept.
		WorkManagerFactory.setMinimumPoolSize(WorkManagerFactory.getMinimumPoolSize()+numThreads);

		if (tracer.isLevel3()) tracer.trace(null, 16L, CNAME, "allocateThreads", "min # pool threads="+numThreads);
	}



	/*
	 * If we're product code, get product and build number by reading
	 * MANIFEST.MF
	 */
	private void initProductLevel()
	{
		if (tracer.isLevel2()) tracer.entry(null, CNAME, "initProductLevel");
					
		try
		{
			// Reads the manifest from the application archive under the configured root. The jar
			// is closed in finally once the Manifest has been parsed from its stream.
			JarFile input = new JarFile(cfg.get("com.ibm.voice.server.common.wvs-root")+"/ear/wvsapp.ear");
			Manifest manifest;
			try
			{
			JarEntry manifestEntry = input.getJarEntry("META-INF/MANIFEST.MF");
			manifest = new Manifest(input.getInputStream(manifestEntry));
			}
			finally
			{
			input.close();
			}
			
			Attributes attr = manifest.getMainAttributes();
			String product = attr.getValue("Product");
			String build = attr.getValue("Build");
			// product or build is null when the manifest lacks that attribute. A missing archive
			// or manifest entry throws instead and falls to the catch below.
			logger.msg(null, 1L, CNAME, "init", "CWVSY2012I", product, build);
			
		}
		catch (Exception e)
		{
			// we don't have manifest - likely not product code
			logger.msg(null, 1L, CNAME, "init", "CWVSY2013E");
		}



		if (tracer.isLevel2()) tracer.exit(null, CNAME, "initProductLevel");
	}
}
