package com.ibm.voice.server.synth.impl;

import com.ibm.voice.server.common.Work;
import com.ibm.voice.server.common.WorkException;
import com.ibm.voice.server.common.WorkManagerFactory;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.common.sysmgmt.DataCollector;
import com.ibm.voice.server.common.sysmgmt.DataCollectorException;
import com.ibm.voice.server.common.sysmgmt.RuntimeStatus;
import com.ibm.voice.server.synth.ConfigurationException;

import java.util.HashMap;
import java.util.LinkedHashMap;

//
// This class is used to create the pool of TTS resources
// managed by the synthesizer provider
// It also handles the failover of the TTS engines
class ResourcePool 
	implements DataCollector,RuntimeStatus,Work
{

	/**
	 * Single eagerly created instance; the constructor is private.
	 */
	public static final ResourcePool getPool()
	{
		return instance;
	}

	/*
	 * Creates the TTS pool
	 */
	public synchronized int init()
		throws ConfigurationException
	{
		final String MN = "init";

		Object id = null;	// no session-id yet
		logger.msg(id,1L,CN,MN,"CWVSB0010I");

		// nothing to do if the pool is already up (fully or partially)
		if( status == 4 || status == 0 )
			return 0;

		// load and validate configuration
		Config.load();
		Config cfg = Config.getConfig();
		cfg.validate();
		
		int instances = cfg.getPoolSize();
		// A pool size of zero only logs a warning, and setInitialStatus then sets status 0.
		if (instances == 0)
			logger.msg(id,2L,CN,"init","CWVSB0014W");
		
		int started = 0;
		int failed = 0;
		TTSBean bean = null;
		String emsg = null;
		for( int i=0; i<instances	; i++ )
		{
			try
			{
				bean = new TTSBean();
				bean.init();
				pool.add(bean);
				started++;
			}
			catch(Exception e)
			{
				tracer.exception(id,CN,MN,e);
				emsg = e.getMessage() != null ? e.getMessage() : "none";
				logger.msg(id,4L,CN,MN,"CWVSB0001E",emsg);
				failed++;
				// Failures need not be consecutive. The third failure ends the loop even if
				// engines remain to start, so started can fall well below configured.
				if( failed == MAX_INIT_FAILURES ) 
				{
					Integer arg = new Integer(MAX_INIT_FAILURES);
					logger.msg(id,4L,CN,MN,"CWVSB0025E",arg);
					break;
				}
			} 
		}

		setInitialStatus(instances,started);
		Object[] args = new Object[]{STATUS[status],new Integer(started),new Integer(instances)};
		logger.msg(id,1L,CN,MN,"CWVSB0011I",args); 

		return started;
	}


	public synchronized void destroy()
	{
		final String MN = "destroy";
		Object id = null;	// no session id available
		logger.msg(id,1L,CN,MN,"CWVSB0012I");

		if( status == 3 )
			return;

		int stopCounter =0;
		// pool.remove() takes in-use engines before free ones, so sessions still holding engines
		// lose them too.
		TTSBean bean = (TTSBean)pool.remove();
		while( bean != null ) 
		{
			try 
			{
				// stop the engine
				bean.destroy();
				stopCounter++;
			}
			catch(Exception e)
			{
				tracer.exception(id,CN,MN,e);
				String emsg = e.getMessage() != null ? e.getMessage() : "none";
				logger.msg(id,4L,CN,MN,"CWVSB0002E",emsg);
			}
			bean = (TTSBean)pool.remove();
		}

		Config cfg = Config.getConfig();
		// Engines removed by failover and not replaced, or that failed to stop, make the count
		// differ from the configured size and give status 5.
		status = (stopCounter != cfg.getPoolSize() ? 5 : 1);

		if(TTSControl.cclistener != null)
		{
			TTSControl.cclistener.destroy();
			TTSControl.cclistener = null;
		}

		failoverCounter = 0;

		logger.msg(id,1L,CN,MN,"CWVSB0013I");
	}

	public TTSBean getResource(String sid) 
	{
		TTSBean bean = null;
		try
		{
			// Lookup only: returns null when the session holds no engine. A null sid still throws
			// IllegalArgumentException.
			bean = getResource(sid,false);
		} 
		catch(ResourceException e) {}
		return bean;
	}

	public TTSBean allocateResource(String sid) 
		throws ResourceException
	{
		return getResource(sid,true);
	}

	private TTSBean getResource(String sid, boolean bAlloc) 
		throws ResourceException
	{
		final String MN = "getResource";
		if( tracer.isLevel2() )
			tracer.entry(sid,CN,MN,String.valueOf(bAlloc));
		if(sid == null)
			throw new IllegalArgumentException("Missing internal ID.");

		TTSBean bean = null;
		// With bAlloc set, a session that already holds an engine gets it back and its reference
		// count is raised.
		bean = (TTSBean)pool.get(sid,bAlloc);
		if(bean == null && bAlloc)
			throw new ResourceException("No resource available: "+sid);

		tracer.exit(sid,CN,MN);

		return bean;
	}

	public void releaseResource(String sid)
	{
		final String MN = "releaseResource";
		tracer.entry(sid,CN,MN,sid);
		// Traced only when the last reference was dropped and the engine went back to the free
		// list.
		if(pool.release(sid) != null && tracer.isLevel1())
		{
			String trc = pool.available()+" TTS engine(s) available in the pool.";
			tracer.trace(sid,2048L,CN,MN,trc);
		}
		tracer.exit(sid,CN,MN);
	}

	/**
	 * Failover TTS
	 * <p>
	 * Removes the session's TTS from the pool and schedules its replacement.
	 * </p>
	 * 
	 * @param sid
	 *            internal session id owning the failed TTS
	 */
	public void failover(String sid)
	{
		final String MN = "failover";
		tracer.entry(sid,CN,MN);
		// The failed engine leaves the pool entirely, and only the scheduled run() adds a
		// replacement. If scheduling fails, the pool stays one engine smaller.
		if( pool.remove(sid) != null ) 
		{
			if( tracer.isLevel1() )
			{
				String trc = "Resource has been removed from pool.";
				tracer.trace(sid,2048L,CN,MN,"Resource has been removed from pool.");
			}
			try
			{
				// schedule the recovery of the TTS 
				WorkManagerFactory.getInstance().scheduleWork(this);
				// Counts scheduled recoveries, not successful ones.
				synchronized(this)
				{
					failoverCounter++;
				}
			} 
			catch(WorkException e) 
			{
				logger.msg(sid,4L,CN,"failover","CWVSB0018E");
			}
		}
		tracer.exit(sid,CN,MN);
	}


	/**
	 * TTS failover recovery
	 * <p>
	 * This thread tries to recover a failed and removed TTS
	 * by allocating a new TTS and adding it to the pool.
	 * If it fails to instantiate the TTS, it will try again after
	 * sleeping for a while (up to MAX_FAILOVER_ATTEMPTS times)
	 * </p>
	 */
	public void run()
	{

		final String MN = "run";
		Object id = null;	// no session id available
		Integer max = new Integer(MAX_FAILOVER_ATTEMPTS);
		// Setting attempts to 0 marks success and ends the loop. After three failures it reaches
		// 4, which triggers the status change below. Each retry first waits up to
		// MAX_FAILOVER_DELAY (200 ms) on failoverLock.
		int attempts = 1;

		while( attempts > 0 && attempts <= MAX_FAILOVER_ATTEMPTS ) 
		{
			try
			{
				Object[] args = new Object[]{new Integer(attempts),max};
				logger.msg(id,1L,CN,MN,"CWVSB0019I",args);
				TTSBean bean = new TTSBean();
				bean.init();
				pool.add(bean);
				Integer ps = new Integer(pool.poolSize());
				logger.msg(id,1L,CN,MN,"CWVSB0020I",ps);
				attempts = 0;
			} 
			catch(Exception e) 
			{
				tracer.exception(id,CN,MN,e);
				logger.msg(id,4L,CN,MN,"CWVSB0021E");
				try 
				{
					synchronized(failoverLock)
					{
						failoverLock.wait(MAX_FAILOVER_DELAY);
					}
				}
				catch(Throwable t) {}
				attempts++;
			}
		}

		if(attempts > 0)
		{
			// Locks this so the change does not interleave with init and destroy, which are
			// synchronized.
			synchronized(this)
			{
				// recovery failed: update the service status
				status = 4;
				logger.msg(id,4L,CN,MN,"CWVSB0022E");
			}
		}
	}


	public HashMap getData(int dtyp)
		throws DataCollectorException
	{
		final String MN = "getData";
		Object id = null;	// no session id available
		tracer.entry(id,CN,MN,new Integer(dtyp));
		LinkedHashMap res = new LinkedHashMap();

		Config cfg = Config.getConfig();

		// Level 1 and above gives the summary, and 2 and above adds usage figures and one entry
		// per engine. Below 1 the map is empty.
		if( dtyp >= 1 )
		{
			res.put("tts.status",STATUS[status]);
			res.put("tts.engines.config",Integer.toString(cfg.getPoolSize()));
			res.put("tts.engines.available",Integer.toString(pool.available()));
			res.put("synthesizer.engines.inuse",Integer.toString(pool.inUse()));
			res.put("tts.failover",Integer.toString(failoverCounter));
			res.put("tts.default.voice",cfg.getDefaultVoice());
		}

		if( dtyp >= 2 )
		{
			TTSBean bean = null;
			Object[] resources = pool.getAllResources();
			res.put("tts.average.usage",Integer.toString(pool.averageUsage()));
			res.put("tts.hwm.usage",Integer.toString(pool.hwmUsage()));
			// Engine keys follow getAllResources order, in-use first: tts.bean0, tts.bean1 and so
			// on.
			for( int i=0 ;i<resources.length ; i++ )
			{
				bean = (TTSBean)resources[i];
				res.put("tts.bean"+i,bean.getData(dtyp));
			}
		}

		tracer.exit(id,CN,MN,res);
		return res;
	}

	/**
	 * Worked values: 0 configured gives 0. With 4 configured, 4 started gives 0, 2 started gives
	 * 4, and none started gives 1.
	 */
	private void setInitialStatus(int configured , int started)
	{
		if( configured == 0 )
		{
			status = 0;
		}
		else if( started == 0 )
		{
			status = 1;
		}
		else
			status = (started < configured ? 4 : 0);
	}

	private ResourcePool ()
	{
		super();
	}

	private static final ResourcePool instance = new ResourcePool ();

	private int status = 3;
	private Pool pool = new Pool();

	private int failoverCounter;
	private Object failoverLock = new Object(); 

	private static final int MAX_FAILOVER_ATTEMPTS = 3;
	private static final long MAX_FAILOVER_DELAY = 200;
	private static final int MAX_INIT_FAILURES = 3; // failures tolerated before pool creation stops


	private static final String CN = "ResourcePool";
	private static final ITracer tracer  = 
		LogFactory.createTracer(RAS.GROUP,RAS.COMP_NAME);
	private static final ILogger logger  = 
		LogFactory.createLogger(RAS.GROUP,RAS.COMP_NAME,RAS.COMP_SHORT_NAME);
}
