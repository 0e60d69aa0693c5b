/*
 * Stand-in for the speaker verification engine's adapter (the engine can't be had here). In j2se
 * mode SivAdapterFactory loads this class by name; it hands out one in-JVM connection per session.
 * The connections answer from the state they keep: voiceprints (how many utterances trained them)
 * per repository and identifier, shared by all sessions; per session the mode, the claimed
 * voiceprint, the buffered utterances and the last result. A verify or verify-from-buffer ends in
 * a start-of-speech event and a verification-complete event carrying the result document.
 * In j2ee mode the same connections come from the resource adapter bound at java:comp/env/eis/SivRA
 * (ResourceAdapter, bound by WEB-INF/jetty-env.xml).
 */
package com.ibm.voice.server.siv;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class SivJ2SEAdapterFactory extends SivAdapterFactory
{
    /** Utterances trained into each voiceprint, by "repository#identifier". */
    static final Map voiceprints = new HashMap();
    private final Map connections = new HashMap();

    protected synchronized SivConnection getConnectionHandle(String ckey)
    {
        Connection c = (Connection) connections.get(ckey);
        if (c == null)
            connections.put(ckey, c = new Connection());
        return c;
    }

    protected synchronized SivConnection releaseConnectionHandle(String ckey)
    {
        return (SivConnection) connections.remove(ckey);
    }

    /** The verification resource adapter's connection factory, for the j2ee runtime. */
    public static class ResourceAdapter implements SivConnectionFactory
    {
        private final SivJ2SEAdapterFactory connections = new SivJ2SEAdapterFactory();

        public SivConnection getConnection(String ckey)
        {
            return connections.getConnectionHandle(ckey);
        }

        public SivConnection releaseConnection(String ckey)
        {
            return connections.releaseConnectionHandle(ckey);
        }
    }

    static class Connection implements SivConnection
    {
        private boolean inSession;
        private boolean train;
        private String key;
        private int buffered;
        private int verified;
        private SivResult last;
        private final LinkedBlockingQueue events = new LinkedBlockingQueue();

        public void init(Map params) {}

        public void close() {}

        public void destroy() {}

        private void needSession() throws SivStateException
        {
            if (!inSession)
                throw new SivStateException("no verification session");
        }

        private static String key(Hashtable params)
        {
            return params.get("repository-uri") + "#" + params.get("voiceprint-identifier");
        }

        public synchronized void startSession(Object id, Hashtable params) throws SivStateException
        {
            if (inSession)
                throw new SivStateException("a verification session is already open");
            inSession = true;
            train = "train".equalsIgnoreCase(String.valueOf(params.get("verification-mode")));
            key = key(params);
            buffered = 0;
            verified = 0;
            last = null;
        }

        public synchronized void endSession(Object id, Hashtable params) throws SivStateException
        {
            needSession();
            inSession = false;
            events.add(new SivEvent(id, SivEvent.EV_NONE));
        }

        public void verify(Object id, Hashtable params) throws Exception
        {
            needSession();
            if (Boolean.TRUE.equals(params.get("ver-buffer-utterance")))
                buffered++;
            complete(id, true);
        }

        public void verifyFromBuffer(Object id) throws Exception
        {
            needSession();
            complete(id, false);
        }

        /** Trains the voiceprint, or scores against it, and queues the events. */
        private synchronized void complete(Object id, boolean spoken)
        {
            int cause;
            String decision;
            Map headers = new LinkedHashMap();
            synchronized (voiceprints) {
                Integer trained = (Integer) voiceprints.get(key);
                if (!spoken && buffered == 0) {
                    cause = 5;
                    decision = "undecided";
                } else if (train) {
                    voiceprints.put(key, new Integer((trained == null ? 0 : trained.intValue()) + 1));
                    cause = 0;
                    decision = "trained";
                } else if (trained == null) {
                    cause = 10;
                    decision = "rejected";
                } else {
                    cause = 0;
                    decision = "accepted";
                }
                verified++;
                // In this stub the score depends only on how many utterances have trained the
                // voiceprint: 0.5 plus 0.1 for each, capped at 0.99. One training utterance gives
                // about 0.6, and five or more give 0.99. No audio reaches this stub, whereas a
                // verification engine scores the caller's speech.
                String score = trained == null ? "0.0" : String.valueOf(Math.min(0.99, 0.5 + 0.1 * trained.intValue()));
                // Utterance length, frame counts and device are fixed values in this stub, not
                // measured from any audio.
                String doc = "<?xml version=\"1.0\"?>\n<result><verification-result><voiceprint id=\""
                    + key.substring(key.indexOf('#') + 1) + "\"><incremental><utterance-length>1000</utterance-length>"
                    + "<num-frames>100</num-frames><device>cellular-phone</device><decision>" + decision
                    + "</decision><verification-score>" + score + "</verification-score></incremental>"
                    + "<cumulative><num-frames>" + (100 * verified) + "</num-frames><decision>" + decision
                    + "</decision></cumulative></voiceprint></verification-result></result>\n";
                headers.put("content-type", "application/nlsml+xml");
                last = new SivResult(id, cause, headers, doc.getBytes());
            }
            if (spoken)
                events.add(new SivEvent(id, SivEvent.EV_STARTOFSPEECH));
            SivEvent done = new SivEvent(id, SivEvent.EV_VERIFICATIONCOMPLETE);
            done.setResult(last);
            events.add(done);
        }

        public SivEvent waitForEvent() throws Exception
        {
            return (SivEvent) events.take();
        }

        public synchronized SivResult stop(Object id, Hashtable params)
        {
            SivResult r = last;
            events.add(new SivEvent(id, SivEvent.EV_NONE));
            return r;
        }

        public boolean queryVoicePrint(Object id, Hashtable params)
        {
            synchronized (voiceprints) {
                return voiceprints.containsKey(key(params));
            }
        }

        public void deleteVoicePrint(Object id, Hashtable params)
        {
            synchronized (voiceprints) {
                voiceprints.remove(key(params));
            }
        }

        public synchronized void verifyRollBack(Object id) throws SivStateException
        {
            needSession();
            if (buffered > 0)
                buffered--;
        }

        public void startInputTimers(Object id) throws SivStateException
        {
            needSession();
        }

        public synchronized void clearBuffer(Object id, Hashtable params) throws SivStateException
        {
            needSession();
            buffered = 0;
        }

        public synchronized SivResult getResult(Object id) throws SivStateException
        {
            needSession();
            return last;
        }

        public synchronized void startBuffering(Object id, Hashtable params) throws SivStateException
        {
            needSession();
        }

        public void endBuffering(Object id) {}
    }
}
