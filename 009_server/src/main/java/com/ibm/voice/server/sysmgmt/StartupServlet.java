/*
 * Starts the server's components in a fixed order when the servlet engine initialises it and stops
 * them when it is destroyed. init first runs initSMStuff, which loads configuration, records the
 * product and build level from the application archive's manifest and creates a dated log
 * directory that replaces the log-root config value. It then registers the admin MBean, starts the
 * log server and raises the work manager's minimum pool, and after that each component is
 * initialised. Any exception stops the sequence and is logged, and destroy is called.
 * destroySMStuff reads the rewritten log root and ends the log server created during init.
 */
package com.ibm.voice.server.sysmgmt;

import com.ibm.cclog.washandler.server.CCgWHLogServer;
import com.ibm.voice.server.common.Version;
import com.ibm.voice.server.common.WorkManagerFactory;
import com.ibm.voice.server.common.config.ConfigComponentService;
import com.ibm.voice.server.common.config.ConfigFactory;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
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
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class StartupServlet extends HttpServlet implements Servlet {

	private static final String CNAME = "StartupServlet";
	private static final ITracer tracer = RAS.tracer;
	private static final ILogger logger = RAS.logger;

	// -- servlet constants --
	private static final String TTSGROUP = "IBM.WVS.TTS.";
	private static final String ASRGROUP = "IBM.WVS.ASR.";

	private com.ibm.cclog.washandler.server.CCgWHLogServer wvslog = null;
	Properties logProps = null;

	private static final ConfigComponentService cfg = ConfigFactory.getConfigComponent();
	/**
	 * Shared formatter for the dated log sub-directory name, appended directly to the configured
	 * log root.
	 */
	private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HH.mm.ss");

	/**
	 * Reads the product and build level from the manifest of the application
	 * archive and stores them in Version.
	 */
	private void initProductLevel() {
		if (tracer.isLevel2()) {
			tracer.entry(null, CNAME, "initProductLevel");
		}

		try {
			// The manifest is read from wvsapp.ear under the configured root, and the finally
			// closes the jar once the manifest has been parsed. Any failure, such as a missing
			// root, jar or entry, logs CWVSY2013E and leaves Version unchanged.
			String myRoot = (String) cfg.get("com.ibm.voice.server.common.wvs-root");

			JarFile jf = new JarFile(myRoot + "/ear/wvsapp.ear");

			Manifest mf;
			try {
				JarEntry je;
				je = jf.getJarEntry("META-INF/MANIFEST.MF");
				mf = new Manifest(jf.getInputStream(je));
			} finally {
				jf.close();
			}

			Attributes atts = mf.getMainAttributes();
			String myRelease = atts.getValue("Product");
			String myBuild = atts.getValue("Build");
			logger.msg(null, 1L, CNAME, "init", "CWVSY2012I", myRelease, myBuild);

			Version.RELEASE = myRelease;
			Version.BUILD = myBuild;

		} catch (Exception e) {
			logger.msg(null, 1L, CNAME, "init", "CWVSY2013E");
		}

		if (tracer.isLevel2()) {
			tracer.exit(null, CNAME, "initProductLevel");
		}
	}

	/*
	 * init - run once by servlet engine upon initialization
	 */
	@Override
	public void init() throws ServletException {
		if (tracer.isLevel2()) {
			tracer.entry(null, CNAME, "init");
		}

		logger.msg(null, 1L, CNAME, "init", "CWVSY2002I");

		super.init();

		try {
			// Infrastructure has to come up first, because the components below read configuration
			// and rely on logging and the enlarged pool.
			initSMStuff();

			// Start up the various parts of the system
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

		} catch (Exception e) {
			tracer.exception(null, CNAME, "init", e);
			logger.msg(null, 4L, CNAME, "init", "CWVSY2006E");
			if (e.getMessage() != null) {
				logger.msg(null, 4L, CNAME, "init", "CWVSY2008E", e.getMessage());
			}
			// init returns normally instead of throwing ServletException. destroy stops whatever
			// parts had started before the failure.
			destroy();
		}

		if (tracer.isLevel2()) {
			tracer.exit(null, CNAME, "init");
		}
	}

	@Override
	public void destroy() {
		if (tracer.isLevel2()) {
			tracer.entry(null, CNAME, "destroy");
		}

		logger.msg(null, 1L, "StartupServlet", "destroy", "CWVSY2004I");

		try {
			// Stop the various parts of the system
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

			destroySMStuff();

			logger.msg(null, 1L, CNAME, "destroy", "CWVSY2005I");
		} catch (Exception e) {
			tracer.exception(null, CNAME, "destroy", e);
			logger.msg(null, 4L, CNAME, "destroy", "CWVSY2007E");
			if (e.getMessage() != null) {
				logger.msg(null, 4L, CNAME, "destroy", "CWVSY2008E", e.getMessage());
			}
		}
		super.destroy();

		if (tracer.isLevel2()) {
			tracer.exit(null, CNAME, "destroy");
		}
	}

	private void initSMStuff() throws Exception {
		String methodName = "initSMStuff";

		if (tracer.isLevel2()) {
			tracer.entry(null, CNAME, methodName);
		}

		// Configuration must be loaded before any cfg.get below, including those in
		// initProductLevel and allocateThreads.
		ConfigFactory.getConfigAdmin().load();

		if (tracer.isLevel3()) {
			tracer.trace(null, 16L, CNAME, methodName, "Loaded config prps=" + cfg.getList("*"));
		}

		// product version/level
		initProductLevel();

		// The root is used as a plain prefix, so it needs a trailing separator: "/logs/" gives
		// "/logs/<timestamp>/". mkdir creates only one level, so the root's parent must already
		// exist.
		String name = cfg.get("com.ibm.voice.server.common.wvs-log-root");
		String directory = null;

		try {
			// create WVS Logging directory
			directory = name;

			if (!new File(directory).exists()) {
				if (!new File(directory).mkdir()) {
					throw new Exception("mkdir failed");
				}
			}

			// create WVS dated sub-directory
			directory = name + formatter.format(new Date()) + "/";
			if (!new File(directory).mkdir()) {
				throw new Exception("mkdir failed");
			}
			if (tracer.isLevel3()) {
				tracer.trace(null, 16L, CNAME, methodName, "Created logging directory [" + directory
						+ "].");
			}

			// update config properties with new logging directory
			cfg.put("com.ibm.voice.server.common.wvs-log-root", directory);
		} catch (Exception e) {
			tracer.trace(null, 8L, CNAME, methodName, "Unable to create directory [" + directory
					+ "]. Exception=" + e.getMessage());
			logger.msg(null, 4L, CNAME, methodName, "CWVSY2000E", directory, e.getMessage());
		}

		WVSAdminControl.createMBean();

		logProps = new Properties();
		// The four log-service settings are copied from config, then begin starts the log server
		// that destroySMStuff later ends.
		logProps.setProperty("ipcID", (String) cfg.get("com.ibm.voice.server.common.log.logservice-ipcid"));
		logProps.setProperty("ipcBufferSize", (String) cfg.get("com.ibm.voice.server.common.log.logservice-ipcbuffersize"));
		logProps.setProperty("noMessageSleepTime", (String) cfg.get("com.ibm.voice.server.common.log.logservice-nomessagesleeptime"));
		logProps.setProperty("maxLogDelay", (String) cfg.get("com.ibm.voice.server.common.log.maxlogdelay"));
		wvslog = new CCgWHLogServer(logProps);
		wvslog.begin();

		if (tracer.isLevel3()) {
			tracer.trace(null, 16L, CNAME, methodName, "Finished creating Loggers");
		}

		allocateThreads();

		if (tracer.isLevel2()) {
			tracer.exit(null, CNAME, "initSMStuff");
		}
	}

	private void destroySMStuff() throws Exception {
		if (tracer.isLevel2()) {
			tracer.entry(null, CNAME, "destroySMStuff");
		}

		// try to remove the WVS logging directory if it is empty
		String directory = (String) cfg.get("com.ibm.voice.server.common.wvs-log-root");
		try {

			File f = new File(directory);
			// File.list returns null when the path is not a directory, and the resulting exception
			// is caught and only traced. Only an empty directory is deleted.
			String[] files = f.list();

			if (tracer.isLevel3()) {
				tracer.trace(null, 16L, CNAME, "destroySMStuff", "number of files in directory = "
						+ files.length);
			}
			if (files.length == 0)
				f.delete();
		} catch (Exception e) {
			if (tracer.isLevel3()) {
				tracer.trace(null, 8L, CNAME, "destroySMStuff",
						"Unable to remove logging directory [" + directory + "]!");
			}
		}

		WVSAdminControl.destroyMBean();
		wvslog.end();

		if (tracer.isLevel2()) {
			tracer.exit(null, CNAME, "destroySMStuff");
		}
	}

	private void allocateThreads() throws Exception {
		// "enabled" is compared exactly with "false", so any other value counts as enabled. For
		// example, ASR pool 8, DTMF pool 2 and TTS pool 4 give numDTMF = 2 + 8/4 = 4 and min = 4 +
		// 32 + 12 + 4 = 52.
		int numASR = cfg.get("com.ibm.voice.server.recognizer.asr.enabled").equals("false") ? 0 : Integer.parseInt((String) cfg
				.get("com.ibm.voice.server.recognizer.asr.pool-size"));
		int numDTMF = Integer.parseInt((String) cfg.get("com.ibm.voice.server.recognizer.dtmf.pool-size"));

		// use 1 DTMF thread for each 4 ASR threads
		numDTMF += (numASR / 4);

		int numTTS = cfg.get("com.ibm.voice.server.synth.enabled").equals("false") ? 0 : Integer.parseInt((String) cfg.get("com.ibm.voice.server.synth"
				+ ".pool-size"));

		// fixed minimum threads
		int min = 2 +
				2;

		min += numASR * 4; // minimum ASR threads
		min += numTTS * 3; // minimum TTS threads
		min += numDTMF; // minimum DTMF threads

		int poolSize = WorkManagerFactory.getMinimumPoolSize();
		// The amount is added to the current minimum rather than replacing it, so each call raises
		// the pool again.
		WorkManagerFactory.setMinimumPoolSize(poolSize + min);

		if (tracer.isLevel3()) {
			tracer.trace(null, 16L, CNAME, "allocateThreads", "min # pool threads=" + min);
		}
	}
}
