/*
 * Lends TTSBean resources to sessions: a free list holds unassigned elements, and the inherited
 * map binds each session id to an element with a reference count. get with allocate moves the
 * first free element to the session. release lowers the count and, at zero, appends the element
 * back to the free list unless the session's properties keep it bound. remove(sid) drops the
 * element from the pool.
 */
package com.ibm.voice.server.synth.impl;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;

//
// Utility class to manage a pool of resources
// 
class Pool extends HashMap
{

	public Pool()
	{
		super();
	}

	public Object get(Object sid) 
	{
		return get(sid,false);
	}

	/*
	 * Returns the resource associated to the session if present
	 * Will try to allocate one from the free-pool if none are found and
	 * the allocate flag is set to true.
	 * 
	 */
	public synchronized Object get(Object sid,boolean allocate)
	{
		String MN = "get";

		Object res = null;

		ResElem e = (ResElem)super.get(sid);
		if( e == null )
			if( allocate && resources.size() > 0 ) 
			{
				e = (ResElem)resources.remove(0);
				if(e != null)
				{
					super.put(sid,e);
					// a is the number of bound sessions including this one; the average moves
					// halfway toward it with integer division, so from 0 with a=1 it stays 0, and
					// from 4 with a=2 it becomes 3.
					int a = super.size();
					avgUsage_tts = (avgUsage_tts + a)/2;
					if( a > hwmUsage_tts )
						hwmUsage_tts = a;

					// mark resource allocated to session
					((TTSBean)e.res).allocate((String)sid);
				}
			}

		if( e != null )
		{
			// Every successful get raises the count, whether it allocated or not, so each get must
			// be matched by a release before the element can leave the session.
			e.ref++;
			res = e.res;
			if( tracer.isLevel3() )
				tracer.trace(sid,8192L,CN,MN,""+e.ref);
		}

		return res;
	}


	public synchronized Object put(Object key,Object value)
	{
		// Entries reach the map only through allocation in get, which also marks the bean
		// allocated.
		throw new UnsupportedOperationException("Pool.put(key) not supported");
	}

	public synchronized void add(Object res)
	{
		// A null resource is ignored; any other type is rejected.
		if( res != null )
			if( res instanceof TTSBean )
				resources.add(new ResElem(res));
			else
			{
				String emsg = "Only resources can be added to the pool";
				throw new IllegalArgumentException(emsg);
			}
	}

	public synchronized Object release(Object sid)
	{
		String MN = "release";

		if( sid == null )
			return null;

		Object res = null;

		ResElem e = (ResElem)super.get(sid);
		if( e != null )
		{
			e.ref--;
			if( tracer.isLevel3() )
				tracer.trace(sid,8192L,CN,"release",""+e.ref);
			if( e.ref == 0 )
			{
				boolean release = true;
				// If the session properties cannot be read, release stays true and the element
				// returns to the free list; with session allocation on, it stays bound with a
				// count of zero.
				try
				{
					SessionProperties sp = 
						SessionProperties.SDPget((String)sid);
					release = !sp.sessionAllocation();
				} catch(Throwable t) {}

				if( release )
				{
					e = (ResElem)super.remove(sid);
					((TTSBean)e.res).deallocate();
					resources.add(e);
					res = e.res;
				}
			}
		}

		return res;
	}

	/**
	 * Unlike release, the element does not go back on the free list, so the pool shrinks by one.
	 */
	public synchronized Object remove(Object sid)
	{
		ResElem e = null;
		if( sid != null )
		{
			e = (ResElem)super.remove(sid);
			// mark resource as no longer allocated to the session
			if( e != null )
				((TTSBean)e.res).deallocate();
		}
		return (e != null ? e.res : null);
	}

	public synchronized int poolSize() 
	{
		return (inUse() + available());
	}

	public int inUse()
	{
		return super.size();
	}

	public int available()
	{
		return resources.size();
	}

	public int averageUsage()
	{
		return avgUsage_tts;
	}

	public int hwmUsage()
	{
		return hwmUsage_tts;
	}

	/**
	 * Takes a bound element first, in the map's unspecified key order and without deallocating it,
	 * then a free one; returns null once both are empty, so a caller can drain the pool in a loop.
	 */
	public synchronized Object remove()
	{
		Object res = null;

		if( super.size() > 0 )
		{
			Object[] keys = 
				(Object[])super.keySet().toArray(new Object[super.size()]);
			if(keys != null && keys.length > 0 )
			{
				ResElem e = (ResElem)super.remove(keys[0]);
				res = e.res;
			}
		}
		
		if( res == null )
			if( resources.size() > 0 )
			{
				ResElem e = (ResElem)resources.remove(0);
				res = e.res;
			}
		
		return res;
	}

	public synchronized Object[] getAllResources()
	{
		ArrayList res = new ArrayList();

		ResElem e = null;
		// Every key must be a String, or toArray throws ArrayStoreException.
		String[] keys = (String[])(String[])super.keySet().toArray(new String[super.size()]);
		for( int i=0 ; i<keys.length ; i++ )
		{
			e = (ResElem)super.get(keys[i]);
			if( e != null )
				res.add(e.res);
		}

		for( int i=0 ; i<resources.size() ; i++ )
		{
			e = (ResElem)resources.get(i);
			if( e != null )
				res.add(e.res);
		}

		return res.toArray();
	}

	class ResElem
	{
		ResElem(Object res)
		{
			this.res = res;
			ref = 0;
		}

		int ref;
		Object res;
	}

	// pool of resources which has not been allocated yet
	private ArrayList resources = new ArrayList();

	private static final String CN = "Pool";
	private static final ITracer tracer  = 
		LogFactory.createTracer(RAS.GROUP,RAS.COMP_NAME);
	private static final ILogger logger  = 
		LogFactory.createLogger(RAS.GROUP,RAS.COMP_NAME,RAS.COMP_SHORT_NAME);



	private int avgUsage_tts = 0;	// avg usage of resources during life-time
	private int hwmUsage_tts = 0;	// high-water-mark of allocations

}
