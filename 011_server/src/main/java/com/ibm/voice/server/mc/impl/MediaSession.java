/*
 * Holds a process-wide map from session id to a Hashtable of that session's media objects, which
 * are stored under the five key constants. Setup code creates or reuses a session's table, and
 * teardown code removes keys from it and finally removes the whole entry.
 */
package com.ibm.voice.server.mc.impl;

import java.util.Hashtable;

public final class MediaSession {

    public static final String ASR_STREAM_OBJECT = "asr-stream-object";
    public static final String ASR_CTRL_OBJECT = "asr-ctrl-object";
    public static final String DTMF_CTRL_OBJECT = "dtmf-ctrl-object";
    public static final String TTS_CTRL_OBJECT = "tts-control-object";
    public static final String TTS_MEDIA_OBJECT = "tts-media-object";

    private static Hashtable ms = new Hashtable();

    public static Hashtable createSession(String sid) {

        Hashtable tbl = (Hashtable) ms.get(sid);
        if (tbl == null) {

            // The lock is taken on the interned id, and the lookup is repeated inside it. Two
            // callers racing to create the same sid therefore both get the same table, and neither
            // overwrites the other's.
            synchronized (sid.intern()) {
                tbl = (Hashtable) ms.get(sid);
                if (tbl == null) {
                    tbl = new Hashtable();
                    ms.put(sid, tbl);
                }
            }
        }
        return tbl;
    }

    public static Object get(String sid, Object key) {
        Hashtable tbl = (Hashtable) ms.get(sid);
        return tbl.get(key);
    }

    public static boolean containsKey(Object sid) {
        return ms.containsKey(sid);
    }

    public static void put(String sid, Object key, Object value) {
        // Creates the session on demand, so put never needs a prior createSession call.
        Hashtable tbl = createSession(sid);
        tbl.put(key, value);
    }

    public static Hashtable get(String sid) {
        return (Hashtable) ms.get(sid);
    }

    public static void put(String sid, Hashtable properties) {
        Hashtable tbl = createSession(sid);
        tbl.putAll(properties);
    }

    public static void removeSession(String sid) throws IllegalArgumentException {
        // Only the mapping is dropped. Objects still inside the table are not torn down here.
        ms.remove(sid);
    }

}
