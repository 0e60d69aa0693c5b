/*
 * Supplies monitoring data for the synthesizer by delegating to the shared resource pool. getData
 * passes the filter unchanged to the pool's getData and returns that map directly.
 */
package com.ibm.voice.server.synth.impl;

import com.ibm.voice.server.common.sysmgmt.DataCollector;
import com.ibm.voice.server.common.sysmgmt.DataCollectorException;

import java.util.HashMap;

/**
 * The data collector for the synthesizer server.
 */
public class SynthesizerDataCollector implements DataCollector {

    
    /**
     * @see com.ibm.voice.server.common.sysmgmt.DataCollector#getData(int)
     */
    public HashMap getData(int filter) throws DataCollectorException {
        ResourcePool pool = ResourcePool.getPool();
        return pool.getData(filter);
    }

}
