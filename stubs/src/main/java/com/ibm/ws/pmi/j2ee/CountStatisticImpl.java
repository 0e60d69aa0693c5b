/*
 * Stand-in for the app server's count statistic.
 */
package com.ibm.ws.pmi.j2ee;

import javax.management.j2ee.statistics.CountStatistic;

public class CountStatisticImpl implements CountStatistic
{
    private final String name;
    private final long count;
    private final long start = System.currentTimeMillis();

    public CountStatisticImpl(String name, long count)
    {
        this.name = name;
        this.count = count;
    }

    public long getCount() { return count; }
    public String getName() { return name; }
    public String getUnit() { return "N/A"; }
    public String getDescription() { return name; }
    public long getStartTime() { return start; }
    /**
     * Fixed at creation in this stub, and the count never changes; the app server's statistic
     * updates it with each new sample.
     */
    public long getLastSampleTime() { return start; }
}
