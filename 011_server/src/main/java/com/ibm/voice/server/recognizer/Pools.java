package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.asrbean.ASRBean;
import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.Work;
import com.ibm.voice.server.common.WorkException;
import com.ibm.voice.server.common.WorkManagerFactory;
import com.ibm.voice.server.common.sysmgmt.DataCollector;
import com.ibm.voice.server.common.sysmgmt.DataCollectorException;
import com.ibm.voice.server.common.sysmgmt.RuntimeStatus;
import com.ibm.voice.server.dtmfp.DTMFBean;
import com.ibm.voice.server.ip.InputProcessor;
import com.ibm.voice.server.ip.NLSMLGenerator;
import com.ibm.voice.server.ip.ProcessorException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Pools implements DataCollector, RuntimeStatus {
	private long failoverCounter 		= 0L;
	private ArrayList asrPool;			// used for reservation and return
	private ArrayList dtmfPool;			// used for reservation and return
	private static volatile Pools instance;
	private Map asrSessions;			// reserved pool
	private Map dtmfSessions;			// reserved pool
	private boolean asrEnabled;
	private boolean dtmfEnabled;
	private Failover failoverWorker;
	private int numAsrStarted;
	private int status = 3;
	private int avgUsage_asr	= 0;
	private int avgUsage_dtmf	= 0;
	private int hwmUsage_asr	= 0;
	private int hwmUsage_dtmf	= 0;
	private long poolRefreshComplete = -1L;
	private String poolRefreshInfo = "n/a";
	
	private boolean asrPoolException=false;
	private boolean dtmfPoolException=false;

	// deallocate() resets the grammar manager proxy factory, so a new proxy is taken per instance
	private final GrammarMgrProxy gmProxy;

	private ArrayList failedAsr;	// A list for failed ASR bean

	/**
	 * Creates the singleton pool if it does not exist yet.
	 * @param ID sesID
	 */
	static void init(ID sesID) {
		final String MN = "init";
		RAS.enter(sesID, CN, MN );
		if (instance == null) {
			synchronized (Pools.class) {
				// Checked again under the lock so two concurrent callers create only one instance.
				if (instance == null) {
					instance = new Pools(sesID);
				}
			}
		}
		RAS.exit(sesID, CN, MN );
	}

	static void destroy(ID sesID) {
		final String MN="destroy";
		RAS.enter(sesID, CN, MN);
		if (instance != null) {
			synchronized (Pools.class) {
				if (instance != null) {
					instance.deallocate();
					instance = null;
				}
			}
		}
		RAS.exit(sesID, CN, MN );
	}

	static boolean isInitializing() {
		// Also true after destroy().
		if (instance == null) {
			return true;
		}
		return false;
	}

	static Pools getInstance() {
		if (instance == null) {
			throw new IllegalStateException("Pool has not been initialized.");
		}
		return instance;
	}

	Pools(ID sesID) {
		final String MN="<init>";
		RAS.enter(sesID, CN, MN);
		asrPool = new ArrayList();
		failedAsr = new ArrayList();
		dtmfPool = new ArrayList();
		asrSessions = new HashMap();
		dtmfSessions = new HashMap();
		asrEnabled = Config.isAsrEnabled();
		dtmfEnabled = Config.isDtmfEnabled();
		failoverWorker = new Failover(asrPool,failedAsr);
		gmProxy = GrammarMgrProxyFactory.getInstance();
		numAsrStarted=0;
		if (asrEnabled || dtmfEnabled) {
			// Preload grammars are defined before setupASR(), whose preload step reads them.
			gmProxy.definePreload(sesID);	
			// Encoding support is set once and applies to all engines
	        NLSMLGenerator.getNLSMLGenerator();
	        NLSMLGenerator.setXMLEncodingEnabled(Config.getEncodeGrammarURI());
	        
			if (asrEnabled) {
				numAsrStarted=setupASR(sesID);
			} else {
				RAS.l1(sesID, CN, MN, "ASR is not enabled");
			}

			if (dtmfEnabled) {
				setupDTMF(sesID);	//always return true
			} else {
				RAS.l1(sesID, CN, MN, "DTMF is not enabled");
			}
		}
		// full pool, no engine at all, or a partial pool
		if (numAsrStarted==Config.getAsrPoolSize()) {
			status = 0;
		} else if (numAsrStarted==0) {
			status = 1;
		} else {
			status = 4;
		}
		RAS.exit(sesID, CN, MN);
	}


	// Each engine gets its own resource id, starting at 10
	private int setupASR(ID sesID) {
		int lastResID=0, numStarted=0;
		final String MN = "setupASR";
		RAS.enter(sesID, CN, MN);

		// Initialize instance representing available ASR engines
		int firstResourceId = 10;
		try {
		   // Must run before any ASRBean is created.
		   ASRBean.init(); // execute once before anything else
		  
		   Locale[] locales = Config.getAsrLocales();
		   if (locales!=null) {
				
				lastResID = setAsrPool(sesID, locales, firstResourceId);
				// Resource ids run from 10 upward, one per pooled engine. Example: pool size 4
				// uses ids 10 to 13, returns 14, so 4 engines were started.
				numStarted = (lastResID - firstResourceId);
				// preload default grammars 
				setAsrPreload(sesID);
			} else {
				RAS.warn(sesID, CN, MN, "CWVRB0033E", 
						"Configuration warning: no valid ASR languages found.");
			}
		} catch (Exception e) {
			RAS.error(sesID, CN, MN, "CWVRB0016E", "ASR setup error: {0}",
					e.getMessage(), e);
		}
		RAS.exit(sesID, CN, MN );
		return numStarted;
	}

	private int setAsrPool(ID sesID, Locale[] locales, int resID) {
		
		final String MN = "setAsrPool";

		int poolSize = Config.getAsrPoolSize();
		if (poolSize <= 0) {
			RAS.warn(null, CN, MN, "CWVRB0048W", "asr.pool-size={0}",
					new Object[] {new Integer(poolSize)});
		} else {
			Map adaptedAMs = Config.getAsrAdaptedAMLocales();
			try {
				for (int j=0; j<poolSize; j++) {
					ASRBean asr = new ASRBean(locales, resID++, adaptedAMs);
					asr.allocate();
					asr.setCacheListener(gmProxy.getRbCacheMgr());
					asrPool.add(asr);
				}
			} catch (Exception e) {
				StringBuffer sb = new StringBuffer();
				for (int i=0; i<locales.length; i++) {
					sb.append(locales[i]).append(" ");
				}
				RAS.error(null, CN, MN, "CWVRB0015E", 
						"ASR setup error for locales {0}: {1}. Pool allocation interrupted.",
						new Object[] {sb.toString(), e.getMessage()}, e);
				// resID was already advanced when the failed constructor or allocate() ran, so it
				// is stepped back to keep resID minus the first id equal to the number of engines
				// added. Example: size 4, third engine fails, resID goes from 13 to 12, so 2
				// engines are counted.
				resID--; // the engine was not allocated
			} finally {
				StringBuffer sb = new StringBuffer();
				for (int i=0; i<locales.length; i++) {
					sb.append(locales[i]).append(" ");
				}
				RAS.info(null, CN, MN, "CWVRB0049I", "locales={0};poolcfgsz={2};poolsz={1}",
						new Object[] {sb.toString(), new Integer(asrPool.size()), new Integer(poolSize)});
			}
		}
		return resID;
	}


	private void setAsrPreload(ID sesID) {
		final String MN = "setAsrPreload";
		RAS.enter( sesID, CN, MN );
		
		GrammarCached[] grammars = gmProxy.getPreloadGrammarsAsr();
		if (grammars!=null && grammars.length>0) {
			if (asrPool!=null) {
				synchronized (asrPool) {
				Iterator i = asrPool.iterator();
				while (i.hasNext()) {
					ASRBean asr = (ASRBean)i.next();
					// engines that fail the preload are handed to failover
					try {
						asr.loadGrammars(sesID, grammars);
					} catch (Exception e) {
						RAS.l1( sesID, CN, MN, "Preload failed:"+asr.toString());
						RAS.error(sesID, CN, MN, "CWVRB0014E", 
								"ASR grammar preload error: {0}.", new Object[] {e});
						// Removing through the iterator keeps the loop valid. numAsrStarted still
						// counts this engine, which comes back after failover.
						i.remove();
						recoverAsr(sesID, asr);
					}
				}
				}
			} else {
				RAS.error(sesID, CN, MN, "CWVRB0014E", 
						"ASR grammar preload error: {0}.", new Object[] {"pool=null"});
			}
		}
		RAS.exit( sesID, CN, MN );
	}

	private boolean setupDTMF(ID id) {
		
		final String MN = "setupDTMF";
		RAS.enter( id,CN,MN);
		int poolSize = Config.getDtmfPoolSize();
		if (poolSize > 0) {
			if (!simulateDTMF) {
				DTMFBean.init();
			}
			for (int i=0; i<poolSize; i++) {
				InputProcessor ip = createDTMF(id);
				// Null comes back only when the simulated class can't be loaded; it is not pooled.
				if (ip != null) {
					dtmfPool.add(ip);
				}
			}
			// Trace pool creation
		    if (RAS.isL2()) {
					RAS.l2(id, CN, MN, "poolsz="+poolSize);
		    }
		}

		RAS.exit( id,CN,MN);
		return true;
	}

	private InputProcessor createDTMF(ID id) {
		
		InputProcessor dtmfBean = null;
		if (!simulateDTMF) {
			dtmfBean = new DTMFBean();
			dtmfBean.allocate();
			dtmfBean.setCacheListener(gmProxy.getRbCacheMgr());
		} else {
			try {
				// Loaded by name, so the simulated bean is needed only when simDTMF is set.
				Class dtmfClass = Class.forName("com.ibm.voice.server.asrbean.NoopDTMFBean");
				dtmfBean = (InputProcessor)dtmfClass.newInstance();
				dtmfBean.allocate();
				dtmfBean.setCacheListener(gmProxy.getRbCacheMgr());
			} catch (Exception e) {
				RAS.l3(id, CN, "createDTMF", e.toString());
				e.printStackTrace();
			}
		}
		return dtmfBean;
	}


	private void deallocate() throws IllegalStateException {

		final String MN = "deallocate";
		RAS.enter(null, CN, MN);

		// Both checks run before anything is released, so a refused call leaves the pools intact.
		if (asrSessions.size() > 0) {
			throw new IllegalStateException("unfinished ASR sessions:"+asrSessions.size());
		}
		if (dtmfSessions.size() > 0) {
			throw new IllegalStateException("unfinished DTMF sessions:"+dtmfSessions.size());
		}
		synchronized (dtmfPool) {
		    // Release the pooled dtmf processors.
		    if (dtmfPool.size() > 0) {
		    	Iterator iter = dtmfPool.iterator();
		    	while (iter.hasNext()) {
		    		InputProcessor ip = (InputProcessor)iter.next();
		    		ip.deallocate();
		    	}
		    	// Only when real DTMF beans were created and the pool is not empty.
		    	if (!simulateDTMF) {
		    		DTMFBean.destroy();
		    	}
		    }
		}
		
		synchronized (asrPool) {
			Iterator i = asrPool.iterator();
			while (i.hasNext()) {
				InputProcessor ip = (InputProcessor)i.next();
				ip.deallocate();
			}
			ASRBean.destroy();
		}
		// Reset after all processors are released; the next Pools instance gets a new proxy.
		GrammarMgrProxyFactory.reset();
		status = 1;
		RAS.exit(null, CN, MN );
	}


	/**
	 * Returns the ASR processor reserved for the session, or null if none.
	 * @param ID id
	 */
	InputProcessor hasASR(ID id) {
		return (InputProcessor)asrSessions.get(id.getSession());
	}
	
	/**
	 * Reserves an ASR processor for a session, or returns the one already reserved.
	 * A reserved processor in an invalid state is handed to failover and replaced.
	 * @param ID id
	 * @return InputProcessor - the reserved processor.
	 * @exception PoolException if ASR is disabled or the pool is empty
	 */
	InputProcessor getASR(ID id) throws PoolException {
		final String MN="getASR";
		ASRBean ip = null;
		if (asrEnabled) {
			String session = id.getSession();
			synchronized (asrPool) {
				ip = (ASRBean)asrSessions.get(session);
			}
			// An engine in any state other than 1 is returned, which hands it to failover, and a
			// fresh one is taken from the pool.
			if (ip != null && ip.getState()!= 1) {
				if (RAS.isL1()) RAS.l1(id, CN, MN, 
						"Invalid state, must failover: "+ip);
				returnAsr(id);
				ip=null;
			}
			if (ip==null) {
				if (asrPool==null) {				 	
				 	PoolException pe = 
						new PoolException("Has no pools.");
				 	// The error is logged once; the flag is cleared only by a successful
				 	// reservation.
				 	if (!asrPoolException) {
						RAS.error(id, CN, MN,"CWVRB0012E", "Pool Exception {0}",
							pe.toString());
						asrPoolException=true;
				 	}
                    throw pe;
				}
				synchronized (asrPool) {	// removes from pool
					if (asrPool.size() > 0) {
						// Engines are taken from the front and returned to the back, so idle
						// engines are used in turn.
						ip = (ASRBean)asrPool.remove(0);
						asrPoolException=false;
					} else {	// pool empty: error
						dumpPoolInfo();
						PoolException pe = 
							new PoolException("Empty asr pool.");
						if (!asrPoolException) {
							RAS.error(id, CN, MN,"CWVRB0012E", "Pool Exception {0}",
								pe.toString());
							asrPoolException=true;
						}
						throw pe;
					}
				}
				if (ip!=null) {
					// asrSessions is guarded by the asrPool lock everywhere it is changed.
					synchronized (asrPool) {
						asrSessions.put(session, ip);	// reserves to session
						int nbrActiveSessions = asrSessions.size();
						// This is a running halving average, not a true mean, and integer division
						// truncates. Example: average 4 and 8 active gives 6; average 0 and 1
						// active gives 0.
						avgUsage_asr = (avgUsage_asr + nbrActiveSessions)/2;
						if (nbrActiveSessions>hwmUsage_asr) {
							hwmUsage_asr = nbrActiveSessions;
						}
					}
					ip.sessionAssigned(id);
				}
			}
			if (RAS.isL3()) {
				RAS.l3(id, CN, MN, "returning: "+ip);
			}
			return ip;
		} else {
			PoolException pe = new PoolException("ASR is not enabled.");
			if (!asrPoolException) {
				RAS.error(id, CN, MN,"CWVRB0012E", "Pool Exception {0}",
					pe.toString());
				asrPoolException=true;
			}
			throw pe;
		}
	}
	InputProcessor hasDTMF(ID id) {
		return (InputProcessor)dtmfSessions.get(id.getSession());
	}

	/**
	 * Reserves a DTMF processor for a session, or returns the one already reserved.
	 * If none is available in the pool, a new one is created and reserved.
	 * @param ID id
	 * @return InputProcessor - the reserved processor.
	 * @exception PoolException if DTMF is disabled
	 */
	InputProcessor getDTMF(ID id) throws  PoolException {

		final String MN="getDTMF";
		if (dtmfEnabled) {
			dtmfPoolException=false;
			String session = id.getSession();
			InputProcessor ip = (InputProcessor)dtmfSessions.get(session);
			if (ip == null) {
				synchronized (dtmfPool) {
					if (dtmfPool.size() > 0) {	// get from pool: normal case
						ip = (InputProcessor)dtmfPool.remove(0);
					} else {					// pool empty: create a new one
						// The pool grows past its configured size here, because returned
						// processors are kept.
						ip = createDTMF(id);
						if (ip == null) {
							throw new PoolException("Cannot create DTMF processor.");
						}
					}
					dtmfSessions.put(session, ip);	// reserves to session
					int nbrActiveSessions = dtmfSessions.size();
					avgUsage_dtmf = (avgUsage_dtmf + nbrActiveSessions) / 2;
					if (nbrActiveSessions>hwmUsage_dtmf) {
						hwmUsage_dtmf = nbrActiveSessions;
					}
				}
				if (RAS.isL3()) {
					RAS.l3(id, CN, MN, "Reserved:"+session+":"+ip);
				}
			}
			return ip;
		} else {
			PoolException pe = new PoolException("DTMF is not enabled");
			if (!dtmfPoolException) {
				RAS.error(id, CN, MN,"CWVRB0012E", "Pool Exception {0}",
					pe.toString());
				dtmfPoolException=true;
			}
			throw pe;
		}
	}

	void sessionFinished(ID id) {

		if (dtmfEnabled) returnDtmf( id );
		if (asrEnabled) returnAsr( id );
	}

	void returnDtmf(ID id) {
		InputProcessor dtmf = null;
		try {
			synchronized (dtmfPool) {
				// nothing to do if no processor is reserved for the session
				dtmf = (InputProcessor)dtmfSessions.remove(id.getSession());
				if (dtmf != null) {
					// A processor in state 3 is stopped before it goes back into the pool.
					if (dtmf.getState() == 3) {
						dtmf.stop(id);
					}
					dtmfPool.add(dtmf);
				}
			}
		} catch (Exception e) {
			RAS.error(id, CN, "returnDtmf", "CWVRB0030E", "Error returning DTMF processor to the pool: {0} {1}",
					new Object[] {dtmf,e});
		}
	}
	void returnAsr(ID sid) {
		final String MN = "returnAsr" ;
		RAS.enter( sid,CN,MN );
		ASRBean asr;
		synchronized (asrPool) {
			// asrSessions is changed only under the asrPool lock.
			asr = (ASRBean)asrSessions.remove(sid.getSession());
		}
		if (asr != null) {
			returnAsr(sid, asr, true);
		}
		RAS.exit( sid, CN, MN );
	}
	private void returnAsr(ID sid, ASRBean asr, boolean sessionReleased) {
		if (asr.getState() == 1) {
			if (sessionReleased) {
				asr.sessionReleased(sid);
			}
			try {
				gmProxy.inputProcessorFree(sid, asr);
			} catch (Exception e) {
				RAS.log.exception(sid, 4L, CN, "returnAsr", e);
			} finally {
				synchronized (asrPool) {
					// At least asr is returned if any exception above
					asrPool.add(asr);
				}
				if (RAS.isL3()) {
					RAS.l3(sid, CN, "returnAsr", "returned:"+asr);
				}
			}
		} else {
			// Engine is not in a usable state: hand it to the failover worker
			synchronized (failedAsr) {
				recoverAsr(sid, asr);
			}
		}
	}

    /**
     * Takes each started ASR engine out of the pool in turn, waiting for one to
     * become available when the pool is empty, and returns it to the pool.
     * Timing of the last refresh is kept for getData().
     */
	public void refresh(ID sid) {
		final String MN = "refresh";

		StringBuffer trc = RAS.isL3() ? new StringBuffer(50) : null;

		if (RAS.isL2()) {
			RAS.enter( sid,CN,MN );
		}
		
		long start = System.currentTimeMillis();
		boolean interrupted = false;
		// REFRESHING the runtime pool
		// Use a counter to ensure that all engines are returned to the pool
		try {
			// Each pass takes one idle engine from the front and returns it to the back, so
			// numAsrStarted passes cycle through the engines.
			for (int i=0; i<numAsrStarted; i++) {
				// REFRESH
				ASRBean asr = null;
				synchronized (asrPool){
					while (asr==null) {
						if (asrPool.isEmpty()) {
							// wait() releases the asrPool lock so returning engines can be added.
							// Nothing notifies this lock, so the pool is polled every 100 ms.
							// Engines held by sessions or by failover make this loop wait until
							// they come back.
							asrPool.wait(100);
						} else {
							asr = (ASRBean)asrPool.remove(0);
						}
					}
				}
				// RETURN to pool
				returnAsr(sid, asr, false);
				if (trc!=null) {
					trc.setLength(0);
					trc.append('[').append(i).append('/').append(numAsrStarted);
					trc.append("]:").append(asr.toString());
					RAS.l3( sid, CN, MN, trc.toString());
				}
			}
		  
	    } catch (InterruptedException e) {
	    	interrupted = true;
	    	Thread.currentThread().interrupt();
	    }finally {
	    	long finish = System.currentTimeMillis();
			StringBuffer sbuf = new StringBuffer(60); 
			sbuf.append(DATEFMT.format(new Date()));
			sbuf.append(interrupted ? "interrupted after " : "completed in ").append(finish-start).append(" ms");
			if (poolRefreshComplete>-1) {
				// Gap from the end of the previous refresh to the start of this one. Example:
				// previous finished at 1000, this one started at 61000, giving 60000 ms.
				sbuf.append("; ").append(start-poolRefreshComplete);
				sbuf.append(" ms since last refresh");
			}
			poolRefreshInfo = sbuf.toString();
	        poolRefreshComplete = finish;
	    }
		if (RAS.isL2()) {
			RAS.exit( sid, CN, MN );
		}
	}
	
	public HashMap getData(int filter) throws DataCollectorException {
		ID id = null;
	    // LinkedHashMap keeps keys in insertion order for the report.
	    HashMap data = new LinkedHashMap(numAsrStarted * 2);
		try {
			data.put("asr.status", STATUS[status]);
			// Filter levels: status always; 2 and up adds refresh, cache and DTMF data; 3 and up
			// adds idle ASR beans.
			if (filter >= 2) {
				data.put("recognizer.pool.refresh", poolRefreshInfo);
				RbCacheMgr rbcache = gmProxy.getRbCacheMgr();
				List rbCacheGrams = rbcache.getGrammarsInUse();
				// A null list counts as 0 grammars.
				int rbCacheGramsNbr = ((rbCacheGrams==null)?0:rbCacheGrams.size());
				data.put("rbcache.grammars", String.valueOf(rbCacheGramsNbr));
				data.put("rbcache.grammars.list", rbCacheGrams);
				data.put("rbcache.unload.list", rbcache.getUnloadList() );
			    if (Config.isDtmfEnabled()) {
					getDtmfData(filter,data);
				}
			}
			if (Config.isAsrEnabled()) {
				getASRData(filter,data);
			}
			return data;
		} catch (RuntimeException e) {
			RAS.log.exception(id, 4L, CN, "getData", e);
			throw new DataCollectorException(e);
		}
	}
    
    private void getASRData(int filter, HashMap data) throws DataCollectorException {
    	// Placeholders are overwritten below once the counts are read.
    	final String TMPMSG = "evaluating...";
		int available = 0;
		int beanCounter = 0;
		int configuredEngines = 0;
		data.put("asr.languages", Config.getASRLocales());
		// default message is evaluating while we collect real numbers 
		data.put("asr.engines.config", TMPMSG);
		data.put("asr.engines.available", TMPMSG);
		data.put("asr.engines.inuse", TMPMSG);
		data.put("asr.failover",new Long(failoverCounter));
		if ( filter >= 2 ) {
			data.put("asr.average.usage",new Integer(avgUsage_asr));
			data.put("asr.hwm.usage",new Integer(hwmUsage_asr));
		}
	    available=(asrPool!=null)?asrPool.size():0;
		configuredEngines = Config.getAsrPoolSize();
		data.put("asr.engines.config", new Integer(configuredEngines));
		data.put("asr.engines.available", new Integer(available));		
		data.put("asr.engines.inuse", new Integer(asrSessions.size()));
		// list session with input processors
		if ( filter >= 2 ) {	
			synchronized (asrPool) {
				if (filter >= 3) {
					for (Iterator j=asrPool.iterator(); j.hasNext();) {
						// One counter numbers idle beans first, then reserved ones. Example: 2
						// idle and 1 reserved gives asr.bean.0 to asr.bean.2.
						String p = "asr.bean." + (beanCounter++);
						ASRBean bean = (ASRBean)j.next();
						data.put(p, bean==null?"null":bean.getData(filter));
					}
				}
				Iterator i = asrSessions.keySet().iterator();
				while (i.hasNext()) {
					String sessionKey = (String)i.next();
					ASRBean bean = (ASRBean)asrSessions.get(sessionKey);
					if (bean != null) {
						HashMap bdata = bean.getData(filter);
						bdata.put("asr.bean.sid", sessionKey);
						data.put("asr.bean." + (beanCounter++), bdata);
					} else {
						data.put("asr.bean." + (beanCounter++),"null");
					}
				}
			}
		}
	}

	private void getDtmfData(int filter, HashMap data) throws DataCollectorException {
		data.put("dtmf.config", new Integer(Config.getDtmfPoolSize()));
		synchronized (dtmfPool) {
			data.put("dtmf.available", new Integer(dtmfPool.size()));
			for (int i = 0; i < dtmfPool.size(); i++) {
				InputProcessor ip = (InputProcessor)dtmfPool.get(i);
				data.put("dtmf.bean", ip.getData(filter));
			}
			// Snapshot of the currently reserved session ids
            String[] sids = (String[])dtmfSessions.keySet().
            					toArray(new String[dtmfSessions.size()]);
            
			data.put("dtmf.inuse", new Integer(sids.length));
			for (int i=0; i<sids.length; i++) {
				InputProcessor ip = (InputProcessor)dtmfSessions.get(sids[i]);
				if (ip != null) {
					HashMap bdata = ip.getData(filter);
					bdata.put("dtmf.sid",sids[i]);
					data.put("dtmf.bean", bdata);
				}
			}
			data.put("dtmf.average.usage", new Integer(avgUsage_dtmf));
			data.put("dtmf.hwm.usage", new Integer(hwmUsage_dtmf));
		}
	}

	private void dumpPoolInfo() {
		final String MN = "dumpPoolInfo";
		if (RAS.isL1()) {
			StringBuffer sb = new StringBuffer(256);
			sb.append("\nDTMF enabled:").append(dtmfEnabled);
			if (dtmfEnabled) {
				sb.append("\npool:").append(dtmfPool).append("\nsessions:").append(dtmfSessions);
			}
			sb.append("\nASR enabled:").append(asrEnabled);	
			if (asrEnabled) {
				sb.append("\npool:").append(asrPool).append("\nsessions:").append(asrSessions);
			}
			RAS.l1(null, CN, MN, sb.toString());
		}
	}

  
   /** 
    * Helper used by all call sites to handle a broken ASRBean. 
    * @param ID sesID some session represented by the ID this may not be the one that used the ASRBean.
    * @param ASRBean asr an ASRBean 
    */
   private void recoverAsr(ID sesID, ASRBean asr) {
   	  final String MN = "recoverAsr";
	  // Always trace the ASRBean
	  RAS.info(sesID, CN, MN, "CWVRB0041I","ASRBean added to failover: {0}", asr);
	  synchronized (failedAsr) {
		  // Every hand-off is counted, including repeats of the same bean; reported as
		  // asr.failover.
		  failoverCounter++;
		  failedAsr.add(asr);
		  // The running flag is read and set under the failedAsr lock, as the worker does when it
		  // stops, so a bean added after the worker ends schedules a new one.
		  if (failoverWorker.running) {
			  failedAsr.notify();
		  } else {
			try {
				failoverWorker.running = true;
				WorkManagerFactory.getInstance().scheduleWork(failoverWorker);
			} catch (WorkException e) {
				// The flag is reset so the next failed engine tries to schedule the worker again;
				// the bean stays in failedAsr.
				failoverWorker.running = false;
				RAS.error(sesID, CN, MN,"CWVRB0031E", "Error starting failover thread {0}",
						e.getMessage(), e);
			}
		  }
	  }
   }
	
	/**
	 * Worker that tries to restore failed engines by stopping and re-allocating
	 * them, then puts them back into the pool. It ends when no failed engine is left.
	 */
	private static class Failover implements Work {
	  
	  boolean running = false;
	  private String originalThreadName;
	  private ArrayList asrFailed;
  	  private ArrayList asrPools;
	  private static final String CN = "Failover";
	  
	  Failover(ArrayList asrPools, ArrayList asrFailed) {
		  this.asrPools = asrPools;
		  this.asrFailed = asrFailed;
	  }
	  
	  public void run() {
		  boolean isTraceOn = RAS.isL1();
		  // The thread is renamed only with trace on, and the name is restored on exit.
		  if (isTraceOn) {
			  // Rename the thread
			  originalThreadName = Thread.currentThread().getName();
			  Thread.currentThread().setName("Failover");
		  }
		  ArrayList failedAsr = new ArrayList();
		  try {
			   while (running) {
				   synchronized (asrFailed) {
					   // Waits up to 1 s for recoverAsr() to notify. If the list is still empty,
					   // the worker stops.
					   if (asrFailed.size() == 0) {
						   asrFailed.wait(1000);
					   }
					   if (asrFailed.size() > 0) {
						   // Copy the list and process the engines as one group
						   failedAsr.addAll(asrFailed);
						   asrFailed.clear();
					   } else {
						   running = false;
					   }
				   }
				   if (failedAsr.size() > 0) {
					   ID id = new ID("asr.failover",this.hashCode(),0L);
					   for (Iterator i = failedAsr.iterator(); i.hasNext();) {
						   ASRBean asr = (ASRBean)i.next();
						   recover(id, asr);
						   i.remove();
					   }
				   }
				   if (running) {
					   // Pause between batches while more beans may arrive.
					   Thread.sleep(1000);
				   }
			   }
		  } catch (InterruptedException e) {
			  running = false;
		  }
		  if (isTraceOn) {
			  // Restore the thread name
			  Thread.currentThread().setName(originalThreadName);
		  }
	  }

	  private void recover(ID id, ASRBean asr) {
		  final String MN = "recover";
		  RAS.enter(id, CN, MN, asr);
		  
		  // A bean in state 3 is stopped first; if stop fails, a forced disconnect lets
		  // re-allocation still be tried.
		  if (asr.getState() == 3) {
			  try {
				  asr.stop(id);
			  } catch (ProcessorException e) {
				  // Force disconnect and continue allocation
				  asr.disconnect(false);
			  }
		  }
		  if (asr.getState() == 2) {
			try {
				asr.allocate();
				RAS.info(id, CN, MN, "CWVRB0042I", "ASRBean failover succeeded: {0}",asr);
			} catch (ProcessorException e) {
				RAS.error(id, CN, MN, "CWVRB0032E", "Can't re-allocate ASR.",asr,e);
			}
		  }
		  // Back into the pool
		  synchronized (asrPools) {
			  asrPools.add(asr);
		  }
		  if (RAS.isL1()) {
			  RAS.l3(id, CN, MN,"Back to pool"+asr);
		  }
		  RAS.exit(id, CN, MN);
	  }
	  
  }

  /**
   * True only when the system property simDTMF is "true", ignoring case.
   */
  private final static boolean simulateDTMF = Boolean.getBoolean("simDTMF");
  private static final String CN = "Pools";
  private static final SimpleDateFormat DATEFMT = new SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS: ");

}
