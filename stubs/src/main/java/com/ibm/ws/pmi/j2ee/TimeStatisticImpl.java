/*
 * Stand-in for the app server's time statistic.
 */
package com.ibm.ws.pmi.j2ee;

import javax.management.j2ee.statistics.TimeStatistic;

public class TimeStatisticImpl implements TimeStatistic
{
    private final String name;
    private final long count, min, max, total;
    private final long start = System.currentTimeMillis();

    public TimeStatisticImpl(String name, long count, long min, long max, long total)
    {
        this.name = name;
        this.count = count;
        this.min = min;
        this.max = max;
        this.total = total;
    }

    public long getCount() { return count; }
    public long getMinTime() { return min; }
    public long getMaxTime() { return max; }
    public long getTotalTime() { return total; }
    public String getName() { return name; }
    public String getUnit() { return "MILLISECOND"; }
    public String getDescription() { return name; }
    public long getStartTime() { return start; }
    /**
     * Fixed at creation in this stub, as are all the timing values; the app server's statistic
     * updates it with each new sample.
     */
    public long getLastSampleTime() { return start; }
}
