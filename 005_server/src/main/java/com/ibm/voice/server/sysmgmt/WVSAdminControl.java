/*
 * Gathers runtime status and statistics from the RTSP bridge, recognizer, synthesizer, media
 * converter, work manager and session data, and merges them into one Properties snapshot behind a
 * WebSphere admin MBean. createMBean activates the single static instance and starts a JMX HTTP
 * listener if none is registered yet; destroyMBean deactivates it. getData holds the lock while it
 * fills the shared props field: system metrics first, then the per-component maps, then an overall
 * status built from the component status strings, and at level 3 or higher the session, media
 * converter and work manager data. A collector that fails is logged and yields a null or partial
 * map, so the rest of the report is still built.
 */
package com.ibm.voice.server.sysmgmt;

import com.ibm.voice.server.common.SDP;
import com.ibm.voice.server.common.WorkManagerFactory;
import com.ibm.voice.server.common.config.ConfigComponentService;
import com.ibm.voice.server.common.config.ConfigFactory;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.sysmgmt.RAS;
import com.ibm.voice.server.common.sysmgmt.RuntimeStatus;
import com.ibm.voice.server.mc.MediaConverterFactory;
import com.ibm.voice.server.recognizer.RecognizerFactory;
import com.ibm.voice.server.rtspbridge.RTSPBridgeFactory;
import com.ibm.voice.server.synth.SynthesizerFactory;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.MBeanFactory;
import com.ibm.websphere.management.RuntimeCollaborator;
import com.ibm.websphere.management.exception.AdminException;
import com.ibm.websphere.management.statistics.Statistic;
import com.ibm.websphere.management.statistics.Stats;
import com.ibm.websphere.pmi.stat.CountStatisticImpl;
import com.ibm.websphere.pmi.stat.TimeStatisticImpl;
import com.tivoli.jmx.http_pa.Listener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Administration MBean providing runtime status and statistics of the
 * voice server components.
 */
public class WVSAdminControl extends RuntimeCollaborator {

  /**
   * Passed as the class name to every tracer and logger call.
   */
  private static final String CNAME = "WVSAdminControl";
  private static final ITracer tracer = RAS.tracer;
  private static final ILogger logger = RAS.logger;
  private static final MBeanFactory mbfactory =
                                        AdminServiceFactory.getMBeanFactory();
  private static final MBeanServer mbs = mbfactory.getMBeanServer();
  private static final ConfigComponentService cfg =
                          ConfigFactory.getConfigComponent();
  /**
   * getData reuses this instance field on each call, and getSystemMetrics writes into it directly,
   * so it is only filled while getData holds the lock.
   */
  private Properties props = new Properties();
  /**
   * Both flags are read once from configuration when the class loads and stay false if that read
   * fails. They decide whether the ASR and TTS collectors are queried and whether those components
   * count toward the overall status.
   */
  private static boolean isTTSinstalled = false;
  private static boolean isASRinstalled = false;
  /**
   * Non-null while the MBean is activated; createMBean and destroyMBean use it as their guard.
   */
  private static WVSAdminControl mbean = null;
  private static final boolean JMX_HTTP_PA = true;

  static {
    try {
       // new Boolean(String) is true only for "true" in any letter case, so a missing or other
       // value gives false. If the first lookup throws, the ASR flag is never read and keeps its
       // default of false.
       isTTSinstalled = new Boolean(cfg.get("com.ibm.voice.server.synth.enabled")).booleanValue();
       isASRinstalled = new Boolean(cfg.get("com.ibm.voice.server.recognizer.asr.enabled")).booleanValue();
    } catch (Exception e) {
      tracer.exception(null, CNAME, "static", e);
      logger.msg(null, 4L, CNAME, "static", "CWVSY2008E",
                 e.getMessage());
    }
  }

  /**
   * Queries the three components at level 1 and derives the status without touching props, so it
   * needs no lock.
   */
  public String getStatus() {
    HashMap<?,?> rtsp = getRtsp(1);
    HashMap<?,?> asr = getAsr(1);
    HashMap<?,?> tts = getTts(1);
    return getOverallStatus(rtsp, asr, tts);
  }

  /**
   * The getSdp result is discarded. The caller gets getData(1), which at level 1 contains no sdp
   * key.
   */
  public Properties getStats() {
     getSdp(1);
     return getData(1);
  }

  public synchronized Properties getData(int statusLevel) {
    if (tracer.isLevel2())
      tracer.entry(null, CNAME, "getData", statusLevel+"");
    // props is one shared field, filled under the lock, and every call returns a copy of it.
    // Clearing drops keys such as sdp, mc and tp left by an earlier call with a higher level.
    props.clear();
    props.put("wvs.version", "5.1");
    // Must run after props.clear(), because it puts its keys straight into props.
    getSystemMetrics();

    HashMap<?,?> rtsp = getRtsp(statusLevel);
    if (rtsp != null) props.put("rtsp", rtsp);

    HashMap<?,?> asr = getAsr(statusLevel);
    if (asr != null) props.put("asr", asr);

    HashMap<?,?> tts = getTts(statusLevel);
    if (tts != null) props.put("tts", tts);

    // A null component map still takes part here and counts as neither started nor stopped.
    String status = getOverallStatus(rtsp, asr, tts);
    props.put("all.status", status);

    // Below level 3 the sdp, mc and tp keys are left out. getSdp never returns null, so sdp is
    // stored without a check.
    if (statusLevel >= 3) {

      TreeMap<?,?> sdp = getSdp(statusLevel);
      props.put("sdp", sdp);

      HashMap<?,?> mc = getMc(statusLevel);
      if (mc != null) props.put("mc", mc);

      HashMap<?,?> tp = getTp(statusLevel);
      if (tp != null) props.put("tp", tp);
    }

    if (tracer.isLevel2())
      tracer.exit(null, CNAME, "getData", props);
    // Returning a clone keeps the caller's copy stable when the next call clears props. The clone
    // is shallow, so the nested component maps are the same objects.
    return (Properties) props.clone();
  }

  /**
   * Does nothing while an instance is active. If activation fails, mbean is reset so a later call
   * can retry. A failure to start the HTTP listener is only logged and leaves the MBean active.
   */
  public static void createMBean() throws AdminException {
    if (tracer.isLevel2()) tracer.entry(null, CNAME, "createMBean");

    if (mbean != null) return;
    mbean = new WVSAdminControl();
    try {
      mbfactory.activateMBean("WVSAdminControl", mbean, "WVSAdminControlId",
        "WVSAdminControl.xml");
    } catch (AdminException e) {
      mbean = null;
      throw e;
    }

    try {
      ObjectName httpPAObjectName = new ObjectName(
	          ":type=HTTP_Adaptor");
      if (!mbs.isRegistered(httpPAObjectName)) 
      {
		if (tracer.isLevel3())
			tracer.trace(null, 16L, CNAME, "createMBean", "starting JMX HTTP PA...");
	    mbs.registerMBean(new Listener(), httpPAObjectName);
	    // startListener takes no arguments, so both the parameter and signature arrays are null.
	    mbs.invoke(httpPAObjectName, "startListener", null, null);
 		if (tracer.isLevel3())
			tracer.trace(null, 16L, CNAME, "createMBean", "started JMX HTTP PA.");
      }
      else
      {
		if (tracer.isLevel3())
			tracer.trace(null, 16L, CNAME, "createMBean", "JMX HTTP PA already registered. No need to start.");
      }
    } catch (Exception e) {
      tracer.exception(null, CNAME, "createMBean", e);
      logger.msg(null, 4L, CNAME, "createMBean", "CWVSY2008E",
                 e.getMessage());
    }

    if (tracer.isLevel2()) tracer.exit(null, CNAME, "createMBean");
  }

  /**
   * mbean is cleared even when deactivation throws, so the next createMBean builds and activates a
   * fresh instance.
   */
  public static void destroyMBean() {
    if (tracer.isLevel2()) tracer.entry(null, CNAME, "destroyMBean");

    if (mbean == null) return;
    try {
      mbfactory.deactivateMBean("WVSAdminControlId");
    } catch (Exception e) {
      tracer.exception(null, CNAME, "destroyMBean", e);
      logger.msg(null, 4L, CNAME, "destroyMBean", "CWVSY2008E",
                 e.getMessage());
    }
    mbean = null;

    if (tracer.isLevel2()) tracer.exit(null, CNAME, "destroyMBean");
  }

  // ---------------------------------------------------------------
  // Helper methods
  // ---------------------------------------------------------------

  private void getSystemMetrics() {
    if (tracer.isLevel2()) tracer.entry(null, CNAME, "getSystemMetrics");
    try {
      long freemem = 0;
      // The pattern matches a SystemMetrics MBean in any domain. If several match, each one is
      // scanned and later matches overwrite earlier values under the same keys.
      Set<?> mbeans = mbs.queryNames(new ObjectName("*:*,name=SystemMetrics"), null);
      if (tracer.isLevel3()) tracer.trace(null, 16L,
                                          CNAME, "getSystemMetrics",
                                          "Found " + mbeans.size() + " matching MBeans.");
      for(Iterator<?> i = mbeans.iterator(); i.hasNext();) {
        ObjectName oname = (ObjectName)i.next();
        if (tracer.isLevel3()) tracer.trace(null, 16L,
                                            CNAME, "getSystemMetrics",
                                            "oname=" + oname.toString());
        Stats stats = (Stats)mbs.getAttribute(oname, "stats");
        if (stats != null) {
          String[] names = stats.getStatisticNames();
          for(int n = 0; n < names.length; n++) {
            Statistic stat = stats.getStatistic(names[n]);
            if (stat.getName().equals("systemModule.freeMemory")) {
              CountStatisticImpl cstat = (CountStatisticImpl) stat;
              props.put("system.memory.free", cstat.getCount() + "");
            } else if (stat.getName().equals("systemModule.avgCpuUtilization")) {
              TimeStatisticImpl tstat = (TimeStatisticImpl) stat;
              // The average is total divided by count, and it is stored only when count is
              // positive so an empty statistic causes no division by zero.
              if (tstat.getCount() > 0)
                props.put("system.cpu.avg", (tstat.getTotal() / tstat.getCount()) + "");
            } else if (stat.getName().equals("systemModule.cpuUtilization")) {
              CountStatisticImpl cstat = (CountStatisticImpl) stat;
              props.put("system.cpu.util", cstat.getCount() + "");
            }
          }
        } else {
          // Thrown to leave the loop. It is caught below and logged, and metrics already stored
          // from earlier beans stay in props.
          throw new Exception("Attribute 'stats' not found!");
        }
      }
    } catch(Throwable e) {
      printStackTrace(e, "getSystemMetrics");
    }
    if (tracer.isLevel2())
      tracer.exit(null, CNAME, "getSystemMetrics", props);
  }

  /**
   * The RTSP entry is always present, so max is at least 1; TTS and ASR entries are added only
   * when installed. For example, RTSP started and TTS stopped with ASR not installed gives max 2,
   * started 1 and stopped 1, which falls through to partially started. If every entry is null, the
   * status stays unknown.
   */
  private String getOverallStatus(HashMap<?,?> rtsp, HashMap<?,?> asr, HashMap<?,?> tts) {
    if (tracer.isLevel2())
      tracer.entry(null, CNAME, "getOverallStatus", new Object[]{rtsp, asr, tts});
    ArrayList<String> lst = new ArrayList<String>();
    lst.add(rtsp == null ? null : (String)rtsp.get("rtsp.status"));
    if (isTTSinstalled)
      lst.add(tts == null ? null : (String)tts.get("tts.status"));
    if (isASRinstalled)
      lst.add(asr == null ? null : (String)asr.get("asr.status"));

    int max = lst.size();
    int started=0, pstarted=0, stopped=0;
    for(int i = 0; i < max; i++) {
      // equals is called on the constant, so null entries match nothing and are never counted.
      if (RuntimeStatus.STATUS[0].equals(lst.get(i))) started++;
      else if (RuntimeStatus.STATUS[4].equals(lst.get(i))) pstarted++;
      else if (RuntimeStatus.STATUS[1].equals(lst.get(i))) stopped++;
    }
    String status = RuntimeStatus.STATUS[3]; // unknown
    if (started == max)
      status = RuntimeStatus.STATUS[0]; // 'started'
    else if (stopped == max)
      status = RuntimeStatus.STATUS[1]; // 'stopped'
    else if ((started > 0) || (pstarted > 0))
      status = RuntimeStatus.STATUS[4]; // 'partiallystarted'
    if (tracer.isLevel2())
      tracer.exit(null, CNAME, "getOverallStatus", status);

    return status;
  }

  /**
   * Any failure becomes null, which getData then leaves out of props.
   */
  public HashMap<?,?> getRtsp(int statusLevel) {
    try {
	    return RTSPBridgeFactory.getDataCollector().getData(statusLevel);
    }
    catch (Throwable e) {
		printStackTrace(e, "getRtsp");
		return null;
    }
  }

  /**
   * When ASR is not installed, the result holds only the installed flag and the configured
   * languages. If the collector call throws, the result is null; if a later put throws, the partly
   * filled map is returned.
   */
  public HashMap<?,?> getAsr(int statusLevel) {
    HashMap asr = null;
    try {
		asr = isASRinstalled ? RecognizerFactory.getDataCollector().getData(statusLevel) : null;
		// The collector may return null; a new map takes its place so the installed flag is always
		// present. Otherwise the keys are written into the collector's own map.
		if (asr == null) asr = new HashMap<Object,Object>();
    	asr.put("asr.installed", isASRinstalled+"");
    	asr.put("asr.languages", cfg.get("com.ibm.voice.server.recognizer.asr.languages"));
    }
    catch (Throwable e) {
		printStackTrace(e, "getAsr");
    }

    return asr;
  }

  public HashMap<?,?> getTts(int statusLevel) {
    HashMap tts = null;
    try {
		tts = isTTSinstalled ? SynthesizerFactory.getDataCollector().getData(statusLevel) : null;
		// As in getAsr, a null collector result is replaced so tts.installed is always set.
		if (tts == null) tts = new HashMap<Object,Object>();
    	tts.put("tts.installed", isTTSinstalled+"");
    }
    catch (Throwable e) {
		printStackTrace(e, "getTts");
    }

    return tts;
  }

  /**
   * Copies the session statistics into a map sorted by key. It returns an empty map instead of
   * null when SDP.getStats fails.
   */
  public TreeMap<?,?> getSdp(int statusLevel) {
    TreeMap<Object,Object> sdp = new TreeMap<Object,Object>();
    try {
        sdp.putAll(SDP.getStats());
    }
    catch (Throwable e) {
		printStackTrace(e, "getSdp");
    }
    return sdp;
  }

  /**
   * Each session value is cast to a Hashtable and checked for four keys. For example, three
   * sessions, one with synth-active "true", one with "false" and one without the key, give
   * synth-active-true 1 and synth-active-false 1.
   */
  public TreeMap<?,?> getSdpSummary() {
     TreeMap<?,?> sdp = getSdp(1);
     if (tracer.isLevel2())
       tracer.entry(null, CNAME, "getSdpSummary", sdp);
     TreeMap<Object,Object> sdpstats = new TreeMap<Object,Object>(); 
     // With no sessions the summary is empty, with no zero counters and no #sessions key.
     if (sdp.isEmpty()) 
       return sdpstats;

	 int synth_active=0, synth_inteardown=0, reco_active=0, reco_inteardown=0, synth_properties=0, reco_properties=0;
     String sid;

     Set<?> s = sdp.keySet();
     for(Iterator<?> i=s.iterator(); i.hasNext();) {
        sid = (String)i.next();
        Hashtable<?,?> session = (Hashtable<?,?>) sdp.get(sid);
        if (session.containsKey("synth-active")) {
          // Any value other than "true" in any letter case counts as in teardown.
          if (((String)session.get("synth-active")).equalsIgnoreCase("true"))
            synth_active++;
          else synth_inteardown++;
        }
        if (session.containsKey("reco-active")) {
          if (((String)session.get("reco-active")).equalsIgnoreCase("true"))
            reco_active++;
          else reco_inteardown++;
        }
        if (session.containsKey("synthesizer-properties"))
          synth_properties++;
        if (session.containsKey("recognizer.context"))
          reco_properties++;
     }

     // Counts every session, including those with none of the checked keys.
     sdpstats.put("#sessions", String.valueOf(sdp.size()));
     sdpstats.put("synth-active-true", String.valueOf(synth_active));
     sdpstats.put("synth-active-false", String.valueOf(synth_inteardown));
     sdpstats.put("synthesizer-properties", String.valueOf(synth_properties));
     sdpstats.put("reco-active-true", String.valueOf(reco_active));
     sdpstats.put("reco-active-false", String.valueOf(reco_inteardown));
     sdpstats.put("recognizer.context", String.valueOf(reco_properties));
	 if (tracer.isLevel2())
       tracer.exit(null, CNAME, "getSdpSummary", sdpstats);

     return sdpstats;
  }

  public HashMap<?,?> getMc(int statusLevel) {
    try {
		return MediaConverterFactory.getDataCollector().getData(statusLevel);
	}
	catch (Throwable e) {
		printStackTrace(e, "getMc");
		return null;
	}
  }

  public HashMap<?,?> getTp(int statusLevel) {
	// Unlike the other collectors, nothing here catches an exception, so it propagates out of
	// getData.
	return WorkManagerFactory.getData(statusLevel);
  }

  /**
   * Writes through the logger, not standard error. A Throwable that is not an Exception, such as
   * an Error, is wrapped because the logger accepts only Exception.
   */
  private void printStackTrace(Throwable e, String method) {
      if (e instanceof Exception) {
          logger.exception(null, 2L, CNAME, method, (Exception)e);
      } else {
          logger.exception(null, 2L, CNAME, method, new Exception(e));
      }
  }

}
