/*
 * Gathers pool data and statistics data into one map for system management. A failure is logged,
 * and whatever was already gathered is still returned.
 */
package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.common.sysmgmt.DataCollector;
import com.ibm.voice.server.common.sysmgmt.DataCollectorException;

import java.util.HashMap;

public class RecognizerDataCollector implements DataCollector { 

	public static final String COPYRIGHT = 
		"Licensed Materials - Property of IBM\n\n\"Restricted Materials of IBM\"\n\n%PRODUCT%ID\n\n(C) Copyright IBM Copr. 2003, 2007u  All rights reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.";

	/**
	 * Get all pool and statistics data
	 * @param items filter passed to the pool and statistics collectors
	 */
	public HashMap getData(int items)
		throws DataCollectorException {
		HashMap allData = new HashMap();
		try {
			// Pool entries go in first, so a statistics entry with the same key replaces them.
			allData.putAll(Pools.getInstance().getData(items));
			allData.putAll(Stats.getInstance().getData(items));
		} catch (Exception e) {
			// If the pool data throws, the statistics are skipped and an empty map is returned.
			RAS.log.exception(null, 
					4L,
					"RecognizerDataCollector",
					"getData", e);
		}
		return allData;
	}
	
}
