/*
 * Gathers runtime status and statistics for the voice server into a managed bean activated through
 * the WebSphere MBean factory. getData clears one shared Properties table and refills it with the
 * version, system metrics read from SystemMetrics MBeans, and per-component maps from the RTSP,
 * recognizer and synthesizer data collectors, then derives an overall status from those maps. At
 * filter 3 or higher it also adds session, media converter and thread pool data. Two static flags,
 * read once from configuration, decide whether the recognizer and synthesizer collectors are asked
 * and whether they count toward the status. Collector failures are logged and give a null or
 * partial map instead of an exception.
 */
package com.ibm.voice.server.sysmgmt;

import com.ibm.voice.server.common.SDP;
import com.ibm.voice.server.common.WorkManagerFactory;
import com.ibm.voice.server.common.config.ConfigComponentService;
import com.ibm.voice.server.common.config.ConfigFactory;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.sysmgmt.DataCollector;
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
import com.ibm.ws.pmi.j2ee.CountStatisticImpl;
import com.ibm.ws.pmi.j2ee.TimeStatisticImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;

/**
 * <p>
 * The MBEAN definition for WVS Administration.
 * <p>
 * This class activates one MBEAN, named 'WVSAdminControl'.
 * <p>
 * This MBEAN is an internal WVS object that provides general management information including status and statistics.
 * <p>
 */
public class WVSAdminControl extends RuntimeCollaborator {
    private static final String CNAME = "WVSAdminControl";
    private static final ITracer tracer = RAS.tracer;
    private static final ILogger logger = RAS.logger;
    private static final MBeanFactory mbfactory = AdminServiceFactory.getMBeanFactory();
    private static final MBeanServer mbs = mbfactory.getMBeanServer();
    private static final ConfigComponentService cfg = ConfigFactory.getConfigComponent();
    /**
     * Set only by the static block below; both flags stay false if the configuration read throws.
     */
    private static boolean isTTSinstalled = false;
    private static boolean isASRinstalled = false;
    /**
     * Non-null only after activateMBean has returned normally; createMBean and destroyMBean use it
     * to make repeated calls do nothing.
     */
    private static WVSAdminControl mbean = null;
    /**
     * Shared by every getData call and also written by getSystemMetrics, so it is touched only
     * while getData holds the object lock.
     */
    private java.util.Properties props = new Properties();
    
    private static final boolean JMX_HTTP_PA = false;
    
    static {
        try {
            // new Boolean(String) is true only for "true" in any case, so a missing (null) or
            // other value turns the component off.
            isTTSinstalled = new Boolean(cfg.get("com.ibm.voice.server.synth.enabled")).booleanValue();
            isASRinstalled = new Boolean(cfg.get("com.ibm.voice.server.recognizer.asr.enabled")).booleanValue();              
        }
        catch (Exception e) {
            tracer.exception(null, CNAME, "static", e);
            logger.msg(null, 4L, CNAME, "static", "CWVSY2008E", e.getMessage());
        }
    }
    
    /**
     * Asks each collector at filter 1 and returns just the combined status, without touching the
     * shared props table.
     */
    public String getStatus() {
        return getOverallStatus(getRtsp(1), getAsr(1), getTts(1));
    }
    
    /**
     * Returns the basic-level snapshot of getData(1), which leaves out the sdp, mc and tp
     * sections.
     */
    public java.util.Properties getStats() {
        getSdp(1);
        return getData(1);
    }
    
    /**
     * One shared Properties object is cleared and refilled under the object lock on every call,
     * and each caller gets its own copy of the result.
     */
    public synchronized java.util.Properties getData(int filter) {
        if (tracer.isLevel2())
            tracer.entry(null, CNAME, "getData", filter + "");
        // Clearing first stops keys from an earlier, more detailed call (such as "sdp" at filter
        // 3) from showing up in a filter 1 result.
        props.clear();
        props.put("wvs.version", DataCollector.WVS_VERSION_VALUE);
        // Writes its system.* keys straight into props, which is why it runs only inside this
        // synchronized method.
        getSystemMetrics();
        HashMap rtsp = getRtsp(filter);
        // Each map is added only when present, because a Properties table cannot hold a null value.
        // getAsr and getTts turn a null collector result into an empty map.
        if (rtsp != null) {
            props.put("rtsp", rtsp);
        }
        HashMap asr = getAsr(filter);
        if (asr != null) {
            props.put("asr", asr);
        }
        HashMap tts = getTts(filter);
        if (tts != null) {
            props.put("tts", tts);
        }
        // Status is computed from the same maps just stored, so "all.status" always agrees with
        // the component sections in this result.
        String status = getOverallStatus(rtsp, asr, tts);
        props.put("all.status", status);

        // With filter 1 or 2 the result holds only the version, system, rtsp, asr, tts and
        // all.status entries; from 3 upward sdp, mc and tp are added.
        if (filter >= 3) {
            TreeMap sdp = getSdp(filter);
            // getSdp never returns null, so unlike the other maps this one needs no check.
            props.put("sdp", sdp);
            HashMap mc = getMc(filter);
            if (mc != null) {
                props.put("mc", mc);
            }
            HashMap tp = getTp(filter);
            if (tp != null) {
                props.put("tp", tp);
            }
        }
        if (tracer.isLevel2())
            tracer.exit(null, CNAME, "getData", props);
        // The Hashtable clone is shallow: the caller gets its own table, which the next call's
        // clear cannot empty, but the nested maps are the same objects.
        return (java.util.Properties) props.clone();
    }
    
    public static void createMBean() throws AdminException {
        if (tracer.isLevel2())
            tracer.entry(null, CNAME, "createMBean");
        // A second call while an instance is held returns here, before the exit trace.
        if (mbean != null) {
            return;
        }
        WVSAdminControl created = new WVSAdminControl();
        // mbean is assigned only after activation succeeds, so an AdminException leaves it null
        // and a later call can try again.
        mbfactory.activateMBean(CNAME, created, "WVSAdminControlId", "WVSAdminControl.xml");
        mbean = created;
        if (tracer.isLevel2())
            tracer.exit(null, CNAME, "createMBean");
    }
    
    public static void destroyMBean() {
        if (tracer.isLevel2())
            tracer.entry(null, CNAME, "destroyMBean");
        if (mbean == null) {
            return;
        }
        try {
            // A failed deactivation is only logged; mbean is still cleared below, so the next
            // createMBean activates a fresh instance.
            mbfactory.deactivateMBean("WVSAdminControlId");
        }
        catch (Exception e) {
            tracer.exception(null, CNAME, "destroyMBean", e);
            logger.msg(null, 4L, CNAME, "destroyMBean", "CWVSY2008E", e.getMessage());
        }
        mbean = null;
        if (tracer.isLevel2())
            tracer.exit(null, CNAME, "destroyMBean");
    }
    
    private void getSystemMetrics() {
        if (tracer.isLevel2())
            tracer.entry(null, CNAME, "getSystemMetrics");
        try {
            long freemem = 0;
            ObjectName oname;
            // Matches every MBean whose name key is SystemMetrics, in any domain; each match
            // writes the same keys, so the last one iterated wins.
            Set mbeans = mbs.queryNames(new ObjectName("*:*,name=SystemMetrics"), null);
            if (tracer.isLevel3())
                tracer.trace(null, 16L, CNAME, "getSystemMetrics", "Found " + mbeans.size()
                    + " matching MBeans.");

            Stats stats;
            for (Iterator i = mbeans.iterator(); i.hasNext();) {
                oname = (ObjectName) i.next();
                if (tracer.isLevel3())
                    tracer.trace(null, 16L, CNAME, "getSystemMetrics", "oname=" + oname.toString());
                stats = (Stats) mbs.getAttribute(oname, "stats");
                if (stats == null) {
                    // Caught by the Throwable handler below, which stops the loop; keys written
                    // from earlier beans stay in props.
                    throw new Exception("Attribute 'stats' not found!");
                }

                int n;
                String[] names = stats.getStatisticNames();
                if (names.length > 0) {
                    for (n = 0; n < names.length; n++) {
                        Statistic stat = stats.getStatistic(names[n]);
                        if (stat.getName().equals("FreeMemory")) {
                            CountStatisticImpl cstat = (CountStatisticImpl) stat;
                            props.put("system.memory.free", cstat.getCount() + "");
                        }
                        else if (stat.getName().equals("CPUUsageSinceServerStarted")) {
                            TimeStatisticImpl tstat = (TimeStatisticImpl) stat;
                            // A zero count would divide by zero, so the key is left out. Otherwise
                            // this is long division, e.g. totalTime 5000 and count 4 give "1250".
                            if (tstat.getCount() > 0) {
                                props.put("system.cpu.avg", (tstat.getTotalTime() / tstat.getCount()) + "");
                            }
                        }
                        else if (stat.getName().equals("CPUUsageSinceLastMeasurement")) {
                            CountStatisticImpl cstat = (CountStatisticImpl) stat;
                            props.put("system.cpu.util", cstat.getCount() + "");
                        }
                    }
                }

            }
        }
        catch (Throwable e) {
            printStackTrace(e, "getSystemMetrics");
        }

        if (tracer.isLevel2())
            tracer.exit(null, CNAME, "getSystemMetrics", props);
    }
    

    private String getOverallStatus(HashMap rtsp, HashMap asr, HashMap tts) {
        if (tracer.isLevel2())
            tracer.entry(null, CNAME, "getOverallStatus", new Object[] { rtsp, asr, tts });
        // The RTSP status always takes a slot; the TTS and ASR slots are added only when
        // installed, so max is 1, 2 or 3.
        ArrayList lst = new ArrayList();
        String rtspStatus = (rtsp == null) ? null : (String) rtsp.get("rtsp.status");
        lst.add(rtspStatus);
        if (isTTSinstalled) {
            lst.add(tts == null ? null : (String) tts.get("tts.status"));
        }
        if (isASRinstalled) {
            lst.add(asr == null ? null : (String) asr.get("asr.status"));
        }
        int max = lst.size();
        int n, started = 0, stopped = 0, pstarted = 0;
        String status;
        for (n = 0; n < max; n++) {
            if (RuntimeStatus.STATUS[0].equals(lst.get(n)))
                started++;
            else if (RuntimeStatus.STATUS[4].equals(lst.get(n)))
                pstarted++;
            else if (RuntimeStatus.STATUS[1].equals(lst.get(n)))
                stopped++;
        }
        status = RuntimeStatus.STATUS[3]; //indeterminate
        // RTSP decides first: a null status gives STATUS[3], and any value other than STATUS[0] is
        // returned unchanged. Example: RTSP STATUS[0], TTS installed at STATUS[1], ASR not
        // installed gives max 2, started 1, stopped 1, so STATUS[4].
        if (rtspStatus == null) {
            status = RuntimeStatus.STATUS[3]; //indeterminate
        } else if (!rtspStatus.equals(RuntimeStatus.STATUS[0])) {
            status = rtspStatus;
        } else if (started == max) {
            status = RuntimeStatus.STATUS[0]; //all started
        } else if (stopped == max) {
            status = RuntimeStatus.STATUS[1]; //all stopped
        } else if (started > 0 || pstarted > 0) {
            status = RuntimeStatus.STATUS[4]; //partially started
        }

        if (tracer.isLevel2())
            tracer.exit(null, CNAME, "getOverallStatus", status);

        return status;
    }
    
    public HashMap getRtsp(int filter) {
        try {
            // Returns null on any failure; getData then leaves out "rtsp" and getOverallStatus
            // reports STATUS[3].
            return RTSPBridgeFactory.getDataCollector().getData(filter);
        }
        catch (Throwable e) {
            printStackTrace(e, "getRtsp");
        }
        return null;
    }
    
    public HashMap getAsr(int filter) {
        HashMap asr = null;
        try {
            // When ASR is off the collector is not called, but the map still carries
            // asr.installed=false and the configured languages.
            asr = isASRinstalled ? RecognizerFactory.getDataCollector().getData(filter) : null;
            if (asr == null) {
                asr = new HashMap();
            }
            asr.put("asr.installed", isASRinstalled + "");
            asr.put("asr.languages", cfg.get("com.ibm.voice.server.recognizer.asr.languages"));
        }
        catch (Throwable e) {
            // If the collector throws, asr is still null and null is returned; if cfg.get throws,
            // the map is returned as filled so far.
            printStackTrace(e, "getAsr");
        }
        return asr;
    }
    
    public HashMap getTts(int filter) {
        HashMap tts = null;
        try {
            // When TTS is off the collector is skipped and an empty map carrying
            // tts.installed=false is returned.
            tts = isTTSinstalled ? SynthesizerFactory.getDataCollector().getData(filter) : null;
            if (tts == null) {
                tts = new HashMap();
            }
            tts.put("tts.installed", isTTSinstalled + "");
        }
        catch (Throwable e) {
            printStackTrace(e, "getTts");
        }
        return tts;
    }
    
    public TreeMap getSdp(int filter) {
        TreeMap sdp = new TreeMap();
        try {
            // Copying into a TreeMap orders sessions by key; on failure the map is returned as
            // filled so far, possibly empty.
            sdp.putAll(SDP.getStats());
        }
        catch (Throwable e) {
            printStackTrace(e, "getSdp");
        }
        return sdp;
    }

    public TreeMap getSdpSummary() {
        // Each value in the session map is cast to a Hashtable whose flag values are Strings.
        TreeMap sdp = getSdp(1);

        if (tracer.isLevel2())
            tracer.entry(null, CNAME, "getSdpSummary", sdp);

        TreeMap sdpstats = new TreeMap();
        if (sdp.isEmpty()) {
            // With no sessions the result is an empty map, not a set of zero counters, and the
            // exit trace is skipped.
            return sdpstats;
        }

        int synth_active = 0;
        int synth_inteardown = 0;
        int reco_active = 0;
        int reco_inteardown = 0;
        int synth_properties = 0;
        int reco_properties = 0;
        String sid;
        Set s = sdp.keySet();
        for (Iterator i = s.iterator(); i.hasNext();) {
            sid = (String)i.next();
            
            Hashtable session = (Hashtable)sdp.get(sid);
            // Any value other than "true" (ignoring case) counts as in teardown. Example: three
            // sessions with synth-active "true", "TRUE" and "false" give synth-active-true 2 and
            // synth-active-false 1.
            if (session.containsKey("synth-active")) {
                if (((String) session.get("synth-active")).equalsIgnoreCase("true"))
                    synth_active++;
                else
                    synth_inteardown++;
            }
            if (session.containsKey("reco-active")) {
                if (((String) session.get("reco-active")).equalsIgnoreCase("true"))
                    reco_active++;
                else
                    reco_inteardown++;
            }
            if (session.containsKey("synthesizer-properties")) {
                synth_properties++;
            }
            if (session.containsKey("recognizer.context")) {
                reco_properties++;
            }
        }
        // Counts every session, including those that carry neither the synth-active nor the
        // reco-active key.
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
    
    public HashMap getMc(int filter) {
        try {
            return MediaConverterFactory.getDataCollector().getData(filter);
        }
        catch (Throwable e) {
            printStackTrace(e, "getMc");
        }
        return null;
    }
    
    public HashMap getTp(int filter) {
        // Unlike the other getters there is no catch here, so an exception from WorkManagerFactory
        // passes out of getData.
        return WorkManagerFactory.getData(filter);
    }
    
    private void printStackTrace(Throwable e, String method) {
        // Non-Exception throwables such as Errors are wrapped, because logger.exception takes an
        // Exception.
        if (e instanceof Exception)
            logger.exception(null, 2L, CNAME, method, (Exception) e);
        else
            logger.exception(null, 2L, CNAME, method, new Exception(e));
    }
    
}
