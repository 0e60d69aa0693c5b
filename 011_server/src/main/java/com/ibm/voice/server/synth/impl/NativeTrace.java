package com.ibm.voice.server.synth.impl;

import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogConstants;

/**
 * Keeps the native trace level of each TTS component, derived from
 * the level of the matching tracer.
 */
class NativeTrace implements LogConstants
{
	/**
	 * Every component starts at level 1.
	 */
	NativeTrace()
	{
		for (int i = 0; i < LogConstants.TTScomplist.length; i++)
		{
			levels[i] = 1;
		}
	}
	
	/**
	 * Trace level 3 maps to 4, and levels 1 or 2 map to 3; anything else maps to 1.
	 * RAS.NATIVE_TRACE must have an entry per component. Returns true if any level changed.
	 */
	boolean update()
	{
		boolean res = false;
		for (int i=0;i<LogConstants.TTScomplist.length;i++)
		{
			ITracer trc = RAS.NATIVE_TRACE[i];
			int level = 1; 
			level = (trc.isLevel1() || trc.isLevel2()) ? 3 : level;
			level = trc.isLevel3() ? 4 : level;
				
			// report whether any level changed
			if (levels[i] != level)
			{
				levels[i] = level;
				res = true;
			}	
		}
		
		return res;
	}
	
	private int[] levels = new int[LogConstants.TTScomplist.length];
}
