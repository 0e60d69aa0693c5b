/*
 * Gathers media-converter statistics in static fields shared by every instance and renders them as
 * one report string. Other code feeds it through the synchronized static update methods. getData
 * puts the report produced by toString into the shared map under the key mc.rtp-distrib and
 * returns a copy of that map.
 */
package com.ibm.voice.server.mc.impl;

import com.ibm.voice.server.common.sysmgmt.DataCollector;
import com.ibm.voice.server.common.sysmgmt.DataCollectorException;

import java.util.HashMap;

public class MediaConverterDataCollector implements DataCollector {

    private static HashMap properties = new HashMap();

    public static final int MAX_STATS = 500;
    /**
     * One bucket for each index from 0 through MAX_STATS, which makes 501 in all. numPacketsSent
     * is the running sum of everything added to every bucket.
     */
    private static double[] stats = new double[MAX_STATS + 1];
    private static double numPacketsSent = 0;

    private static long asrNumFailCtrlSend = 0;
    private static long ttsNumFailCtrlSend = 0;
    private static long dtmfNumFailCtrlSend = 0;
    private static long asrNumFailMediaSend = 0;
    private static long dtmfNumFailMediaSend = 0;
    private static long asrNumRTPOutOfSequence = 0;
    private static long underruns = 0;

    private static final String NEWLINE = "<BR>";

    private static final String NUM_PACKETS_TITLE = "#RTP Packets=";

    public HashMap getData(int filter) throws DataCollectorException {

        properties.put("mc.rtp-distrib", this.toString());

        // clone makes a shallow copy of the map, so later getData calls do not change the copy a
        // caller already holds.
        return (HashMap) properties.clone();
    }

    @Override
    public final String toString() {

        // When no packets have been counted, the failure counters are not reported either.
        if (numPacketsSent == 0)
            return "no data";

        StringBuffer buf = new StringBuffer();

        buf.append(NUM_PACKETS_TITLE);
        buf.append(new Double(numPacketsSent));
        buf.append(NEWLINE);

        if (numPacketsSent > 0) {

            for (int i = 0; i <= MAX_STATS; i++) {
                if (stats[i] > 0) {
                    buf.append(i);
                    buf.append("=".intern());
                    // Each non-empty bucket is shown as its share of the total. For example, 3
                    // packets in bucket 20 and 1 in bucket 21 give "20=75.0%" and "21=25.0%".
                    buf.append((stats[i] / numPacketsSent) * 100);
                    buf.append("%".intern());
                    buf.append(NEWLINE);
                }
            }

        }

        formatField("mc.asr-fail-ctrl", asrNumFailCtrlSend, buf);
        formatField("mc.asr-fail-media", asrNumFailMediaSend, buf);
        formatField("asr-rtp-out-of-seq", asrNumRTPOutOfSequence, buf);
        formatField("mc.dtmf-fail-ctrl", dtmfNumFailCtrlSend, buf);
        formatField("mc.dtmf-fail-media", dtmfNumFailMediaSend, buf);
        formatField("mc.tts-fail-ctrl", ttsNumFailCtrlSend, buf);
        formatField("#underruns", underruns, buf);

        return new String(buf);
    }

    /**
     * update must hold at least MAX_STATS + 1 entries, or the loop throws
     * ArrayIndexOutOfBoundsException. Each entry is added both to its bucket and to the total.
     */
    public static final synchronized void updateStats(long[] update, int underrun) {

        // long[] should be of size MAX_STATS + 1
        for (int i = 0; i < MAX_STATS + 1; i++) {
            stats[i] += update[i];
            numPacketsSent += update[i];
        }

        underruns += underrun;

    }

    public static final synchronized void incrementControlSendFailures(String cname) {

        final String base = "ControlSocket-";
        // Only an exact match on "ControlSocket-" plus one of the three thread class names is
        // counted. Any other name changes nothing.
        if (cname.equals(base + "TTSControlSocketThread"))
            ttsNumFailCtrlSend++;
        else if (cname.equals(base + "ASRControlSocketThread"))
            asrNumFailCtrlSend++;
        else if (cname.equals(base + "DTMFControlSocketThread"))
            dtmfNumFailCtrlSend++;

    }

    public static synchronized void updateAsrNumRTPOutOfSequence() {
        asrNumRTPOutOfSequence++;
    }

    private void formatField(String name, long value, StringBuffer buf) {
        // Zero counters are left out of the report.
        if (value > 0) {
            buf.append(name);
            buf.append("=".intern());
            buf.append(new Long(value));
            buf.append(NEWLINE);
        }
    }

}
