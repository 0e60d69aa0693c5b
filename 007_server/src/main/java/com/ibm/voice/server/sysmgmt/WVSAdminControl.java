/*
 * Collects runtime status and statistics from the voice server modules and publishes them through
 * one runtime collaborator instance registered with the admin service. createMBean activates that
 * instance and, if none is registered yet, registers and starts a JMX HTTP adaptor listener;
 * destroyMBean deactivates it. getData refills one shared Properties object with system metrics
 * and the per-module maps (RTSP, ASR, TTS, plus SDP, media converter and work manager data at
 * filter 3 or more), then derives an overall status through getOverallStatus. Whether TTS and ASR
 * count toward that status is fixed once, at class load, from configuration.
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

/** Runtime collaborator MBean that collects status and statistics of the voice server modules.
  */
public class WVSAdminControl extends RuntimeCollaborator
{
	private static final String CNAME = "WVSAdminControl";
	private static final ITracer tracer = RAS.tracer;	
	private static final ILogger logger = RAS.logger;
	private static final MBeanFactory mbfactory = AdminServiceFactory.getMBeanFactory();
	private static final MBeanServer mbs = mbfactory.getMBeanServer();
	private static final ConfigComponentService cfg = ConfigFactory.getConfigComponent();		
	/**
	 * Stays false if the configuration read in the static block throws, so the module is then
	 * treated as not installed.
	 */
	private static boolean isTTSinstalled = false;
	private static boolean isASRinstalled = false;
	/**
	 * The single instance; non-null only between a successful createMBean and the next
	 * destroyMBean.
	 */
	private static WVSAdminControl mbean = null;
	
	static { // Detect at startup if TTS / ASR is installed or not
		try {
			// new Boolean(String) is true only for "true" in any letter case, so a missing (null)
			// or different value gives false.
			isTTSinstalled = new Boolean(cfg.get("com.ibm.voice.server.synth.enabled")).booleanValue();
			isASRinstalled = new Boolean(cfg.get("com.ibm.voice.server.recognizer.asr.enabled")).booleanValue();
		} catch (Exception e) {
			tracer.exception(null, CNAME, "static", e);
			logger.msg(null, 4L, CNAME, "static", "CWVSY2008E", e.getMessage());			
		}
	}
	
	/**
	 * Reused by every getData call, so a caller holding an earlier result sees it cleared and
	 * overwritten by the next call.
	 */
	private Properties props = new Properties();	// save reusable temporary properties	
	/**
	 * Constant true, so createMBean always attempts to start the HTTP adaptor.
	 */
	private static final boolean JMX_HTTP_PA = true;
	
	/** Return the overall status
	  */
	public String getStatus() 
	{
		// Filter 1 is the least detailed level; each null module map counts as a null status.
		return getOverallStatus(getRtsp(1), getAsr(1), getTts(1));
	}
	
	/** Return all server stats.
	  */	
	public Properties getStats()
	{
		getSdp(1);	
		// Filter 1 is below 3, so the result has no sdp, mc or tp sections.
		return getData(1);
	}

	public Properties getData(int filter)
	{
		if (tracer.isLevel2()) tracer.entry(null, CNAME, "getData", filter+"");	  
	  // Clearing is needed because props is shared; otherwise keys from a previous, more detailed
	  // call would remain.
	  props.clear();
	  props.put("wvs.version", "5.1");
	  // Writes straight into props, so it must run after the clear.
	  getSystemMetrics();
		HashMap rtsp = getRtsp(filter);
		 // The module getters return null only when their collector threw; such modules are left
		 // out of props.
		 if (rtsp != null) props.put("rtsp", rtsp);
		HashMap asr = getAsr(filter);
		 if (asr != null) props.put("asr", asr);
		HashMap tts = getTts(filter);
		 if (tts != null) props.put("tts", tts);				
		/* ========================================== */
		String status = getOverallStatus(rtsp, asr, tts);		
		// Computed from the same maps just stored, so status and module data are consistent within
		// one call.
		props.put("all.status", status);
		/* ========================================== */
	  if (filter >= 3) {
	  	// getSdp never returns null, so the sdp key is always present at this level, possibly as
	  	// an empty map.
	  	TreeMap sdp = getSdp(filter);
			props.put("sdp", sdp);
			HashMap mc = getMc(filter);
			 if (mc != null) props.put("mc", mc);
			HashMap tp = getTp(filter);
			 if (tp != null) props.put("tp", tp);
		}
		if (tracer.isLevel2()) tracer.exit(null, CNAME, "getData", props);
		return props;
	}
	
	/** Create and Register this MBean Instance with the AdminService based on the definition in WVSAdminControl.xml
	  */
	public static void createMBean() throws AdminException
	{
		if (tracer.isLevel2()) tracer.entry(null, CNAME, "createMBean");		
		
		// Return if already registered. It's a Singleton 		
		if (mbean != null) return;
		
		// Construct and Activate. This creates the Runtime Collaborator.
		// -------------------------------------------------------------------------
		mbean = new WVSAdminControl();		
		try {
		// Activation uses the id that destroyMBean later passes to deactivateMBean.
		mbfactory.activateMBean(CNAME,
						  													mbean,
										                  "WVSAdminControlId",
						  													"WVSAdminControl.xml");
		} catch (AdminException e) {
			// Reset so that a later createMBean call can retry instead of returning early.
			mbean = null;
			throw e;
		}
						  													
		if (JMX_HTTP_PA) {
			try {
				// An empty domain before the colon refers to the MBean server's default domain.
				ObjectName httpPAObjectName = new ObjectName(":type=HTTP_Adaptor");
				// Registering only when absent lets repeated creation after destroyMBean reuse the
				// running listener.
				if (!mbs.isRegistered(httpPAObjectName)) {
			  	if (tracer.isLevel3()) tracer.trace(null, 16L, CNAME, "createMBean", "starting JMX HTTP PA...");
			  	mbs.registerMBean(new Listener(), httpPAObjectName);
			  	mbs.invoke(httpPAObjectName, "startListener", null, null);
			  	if (tracer.isLevel3()) tracer.trace(null, 16L, CNAME, "createMBean", "started JMX HTTP PA.");
				} else {
			  	if (tracer.isLevel3()) tracer.trace(null, 16L, CNAME, "createMBean", "JMX HTTP PA already registered. No need to start.");
				}
			} catch (Exception e) {
				// Adaptor failures are logged, not rethrown, so the collaborator stays active
				// without the adaptor.
				tracer.exception(null, CNAME, "createMBean", e);
				logger.msg(null, 4L, CNAME, "createMBean", "CWVSY2008E", e.getMessage());	
			}
		}
		
		if (tracer.isLevel2()) tracer.exit(null, CNAME, "createMBean");
	}

	/** Deactivate and release this MBean instance
	  */
  public static void destroyMBean()
  {
  	if (tracer.isLevel2()) tracer.entry(null, CNAME, "destroyMBean");
  	
  	// Nothing to deactivate when createMBean never succeeded.
  	if (mbean == null) return;
  	
  	try {
  		mbfactory.deactivateMBean("WVSAdminControlId");
  	} catch (Exception e) {
			tracer.exception(null, CNAME, "destroyMBean", e);
			logger.msg(null, 4L, CNAME, "destroyMBean", "CWVSY2008E", e.getMessage());  		
  	}
		// Cleared even when deactivation failed, allowing a fresh createMBean.
		mbean = null;
  	
  	if (tracer.isLevel2()) tracer.exit(null, CNAME, "destroyMBean");	
  }
  
  /** Collect free memory and CPU figures from the SystemMetrics MBeans into props.
    */
  @SuppressWarnings("unused")
  private void getSystemMetrics() {
	  if (tracer.isLevel2()) tracer.entry(null, CNAME, "getSystemMetrics");
	  try {
	    long freemem = 0;
	  	// Matches MBeans in any domain whose key properties include name=SystemMetrics.
	  	ObjectName oname2 = new ObjectName("*:*,name=SystemMetrics");
	  	Set mbeans = mbs.queryNames(oname2, null);
	    if (tracer.isLevel3()) tracer.trace(null, 16L, CNAME, "getSystemMetrics", "Found "+mbeans.size()+" matching MBeans.");
	    for (Iterator i = mbeans.iterator(); i.hasNext(); ) {
	    	ObjectName oname = (ObjectName)i.next();
	    	if (tracer.isLevel3()) tracer.trace(null, 16L, CNAME, "getSystemMetrics", "oname="+oname.toString());		    	
	    	Stats stats = (Stats)mbs.getAttribute(oname, "stats");
	    	// Jumps to the catch, which skips any remaining MBeans; values already stored stay in
	    	// props.
	    	if (stats == null) throw new Exception("Attribute 'stats' not found!");
        String[] names = stats.getStatisticNames();
        for (int n=0; n<names.length; n++) {
          Statistic stat = stats.getStatistic(names[n]);
          if (stat.getName().equals("systemModule.freeMemory")) {
          	CountStatisticImpl cstat = (CountStatisticImpl)stat;
          	props.put("system.memory.free", cstat.getCount()+"");
          } else if (stat.getName().equals("systemModule.avgCpuUtilization")) {
            TimeStatisticImpl tstat = (TimeStatisticImpl)stat;
            // Divides the total by the number of samples, e.g. total 450 over count 3 stores 150;
            // the count check avoids division by zero when no samples exist.
            if (tstat.getCount() > 0) props.put("system.cpu.avg", (tstat.getTotal()/tstat.getCount())+""); // use actual # of data points
          } else if (stat.getName().equals("systemModule.cpuUtilization")) {
          	CountStatisticImpl cstat = (CountStatisticImpl)stat;
          	props.put("system.cpu.util", cstat.getCount()+"");
          }
        }
      }
	  } catch (Throwable e) {
    	// Catches Throwable, so a failed cast or a missing MBean is only logged and getData
    	// continues.
    	printStackTrace(e, "getSystemMetrics");
	  }
	  if (tracer.isLevel2()) tracer.exit(null, CNAME, "getSystemMetrics", props);  
	}  
  
	/** Return overall service availability
	  */
	private String getOverallStatus(HashMap rtsp, HashMap asr, HashMap tts)
	{
		if (tracer.isLevel2()) tracer.entry(null, CNAME, "getOverallStatus", new Object[]{rtsp, asr, tts});		  
			
		// RTSP is always the first entry; TTS and ASR are added only when installed, so max is 1
		// to 3.
		ArrayList lst = new ArrayList();
		String rtspStatus = (rtsp != null) ? (String)rtsp.get("rtsp.status") : null;
		lst.add(rtspStatus);
		if (isTTSinstalled) lst.add((tts != null) ? (String)tts.get("tts.status") : null);
		if (isASRinstalled) lst.add((asr != null) ? (String)asr.get("asr.status") : null);
			
		int max = lst.size();
		int started = 0;
		int pstarted = 0;
		int stopped = 0;
		// Null or unrecognised statuses raise no counter, which keeps started and stopped below
		// max.
		for (int i = 0; i < max; i++) {
			if (RuntimeStatus.STATUS[0].equals(lst.get(i)))
						started++;
			else if (RuntimeStatus.STATUS[4].equals(lst.get(i)))
						pstarted++;
			else if (RuntimeStatus.STATUS[1].equals(lst.get(i)))
						stopped++;
		}
	
		// A non-started RTSP status takes precedence over the other modules
		String status = RuntimeStatus.STATUS[3];
		// For example, RTSP STATUS[0] and TTS STATUS[1] give started 1, stopped 1, max 2, so the
		// result is STATUS[4]; if nothing matches any branch, STATUS[3] stays.
		if (rtspStatus != null && !rtspStatus.equals(RuntimeStatus.STATUS[0]))
			status = rtspStatus;	
		else if (started == max)
			status = RuntimeStatus.STATUS[0];
		else if (stopped == max)
			status = RuntimeStatus.STATUS[1];
		else if (started > 0 || pstarted > 0)
			status = RuntimeStatus.STATUS[4];
			
		if (tracer.isLevel2()) tracer.exit(null, CNAME, "getOverallStatus", status);
		return status;	
	}

	/* The following methods return per module stats */

	public HashMap getRtsp(int filter)
	{
		try {
			// Any failure, including an absent collector, yields null, which getData treats as no
			// RTSP data.
			return RTSPBridgeFactory.getDataCollector().getData(filter);
	  } catch (Throwable e) {
    	printStackTrace(e, "getRtsp");
    	return null;
    }
	}
	
	public HashMap getAsr(int filter)
	{
		HashMap asr = null;
		try {
			// When ASR is not installed the collector is not called and an empty map is used
			// instead.
			asr = (isASRinstalled) ? RecognizerFactory.getDataCollector().getData(filter) : null;
			// To make available for display on mgmt console
			if (asr == null) asr = new HashMap();
			// Stored as the text "true" or "false".
			asr.put("asr.installed", isASRinstalled+"");			
			asr.put("asr.languages", cfg.get("com.ibm.voice.server.recognizer.asr.languages"));
	  } catch (Throwable e) {
    	printStackTrace(e, "getAsr");
    }
	  // Null only when the collector threw before a map existed.
	  return asr;
	}
	
	public HashMap getTts(int filter)
	{
		HashMap tts = null;
		try {
	  	// Same pattern as getAsr: an uninstalled synthesizer still yields a map with its installed
	  	// flag.
	  	tts = (isTTSinstalled) ? SynthesizerFactory.getDataCollector().getData(filter) : null;
			// To make available for display on mgmt console
			if (tts == null) tts = new HashMap();			
			tts.put("tts.installed", isTTSinstalled+"");						
	  } catch (Throwable e) {
    	printStackTrace(e, "getTts");
    }
	  return tts;	
	}
		  
  public TreeMap getSdp(int filter)
  {
  	// Never null; a failure leaves it empty or partly filled.
  	TreeMap sdp = new TreeMap();
  	try {
  		sdp.putAll(SDP.getStats());
  	} catch (Throwable e) {
    	printStackTrace(e, "getSdp");
    }
  	return sdp;
  }
	  
  public TreeMap getSdpSummary()
  {
  	// Filter 1 is passed, although getSdp does not use its filter argument.
  	TreeMap sdp = getSdp(1);
	  
	  if (tracer.isLevel2()) tracer.entry(null, CNAME, "getSdpSummary", sdp);
	  
	  TreeMap sdpstats = new TreeMap();

	  // No sessions gives an empty summary rather than zero counts.
	  if (sdp.isEmpty()) return sdpstats;
	  
	  int synth_active = 0;
	  int synth_inteardown = 0;
	  int reco_active = 0;
	  int reco_inteardown = 0;
	  int synth_properties = 0;
	  int reco_properties = 0;
	  Set s = sdp.keySet();
	  for (Iterator i = s.iterator(); i.hasNext(); ) {
	  	String sid = (String)i.next();
	  	// Each value is expected to be a Hashtable of session attributes; any other type throws
	  	// ClassCastException out of this method.
	  	Hashtable session = (Hashtable)sdp.get(sid);
	  	if (session.containsKey("synth-active")) {
	  		// Any value other than "true", ignoring case, is counted as being in teardown.
	  		if (((String)session.get("synth-active")).equalsIgnoreCase("true"))
	  			synth_active++;
	  		else
	  			synth_inteardown++;
	  	}
	  	if (session.containsKey("reco-active")) {
	  		if (((String)session.get("reco-active")).equalsIgnoreCase("true"))
	  			reco_active++;
	  		else
	  			reco_inteardown++;	  		
	  	}
	  	if (session.containsKey("synthesizer-properties"))
	  		synth_properties++;
	  	if (session.containsKey("recognizer.context"))
	  		reco_properties++;	  		
	  }
	  // For example, three sessions where two have synth-active "true" and one "false" give
	  // #sessions 3, synth-active-true 2 and synth-active-false 1.
	  sdpstats.put("#sessions", String.valueOf(sdp.size()));
	  sdpstats.put("synth-active-true", String.valueOf(synth_active));
	  sdpstats.put("synth-active-false", String.valueOf(synth_inteardown));
	  sdpstats.put("synthesizer-properties", String.valueOf(synth_properties));	  
	  sdpstats.put("reco-active-true", String.valueOf(reco_active));
	  sdpstats.put("reco-active-false", String.valueOf(reco_inteardown));		  
	  sdpstats.put("recognizer.context", String.valueOf(reco_properties));	  
	  
	  if (tracer.isLevel2()) tracer.exit(null, CNAME, "getSdpSummary", sdpstats);
  	return sdpstats; 
  }
  
	public HashMap getMc(int filter)
	{
		try {
			return MediaConverterFactory.getDataCollector().getData(filter);
	  } catch (Throwable e) {
    	printStackTrace(e, "getMc");
    	return null;
    }
	}
	
	public HashMap getTp(int filter)
	{
		// Unlike the other module getters, no exception handling here, so a failure propagates out
		// of getData.
		return WorkManagerFactory.getData(filter);
	}
	
		// ===========================================
	  // Utility
	  // ===========================================
	  private void printStackTrace(Throwable e, String method)
	  {
	  	// The logger takes an Exception, so Errors and other throwables are wrapped in a new
	  	// Exception with the original as cause.
	  	if (e instanceof Exception)
	    		logger.exception(null, 2L, CNAME, method, (Exception)e);
	    else
	    	  logger.exception(null, 2L, CNAME, method, new Exception(e));
	  }
}
