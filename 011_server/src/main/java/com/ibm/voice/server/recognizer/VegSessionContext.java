/*
 * Holds one enrollment session's state in plain fields set from within the recognizer package,
 * with getters that fall back to Config defaults. Confidence threshold and n-best length come from
 * override fields set on the context. The minimum consistent pronunciations and the consistency
 * and clash thresholds come from the session data pool, looked up by ID, and save-best-waveform
 * comes from the session properties. The ID must be set before the pool can be read, and reset
 * clears the turn state but keeps the ID, language and builtin location.
 */
package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.ip.WaveformURI;
import com.ibm.voice.server.recognizer.veg.PersonalGrammar;
import com.ibm.voice.server.recognizer.veg.RollbackEntry;

/**
 * The state of one phrase enrollment session: the personal grammar being worked on, the
 * session's properties, how many consistent repetitions are still needed, the last turn (for
 * rollback) and the best waveform. The thresholds the session was started with are read from the
 * session's data pool, where START-PHRASE-ENROLLMENT stored them.
 */
public class VegSessionContext
{
    private ID id;
    private String language;
    private PersonalGrammar workingPersonalGrammar;
    private Properties sessionProperties;
    private String absBuiltinLocation;
    private boolean activeSession;
    /**
     * Counted down as repetitions arrive; the increment and decrement methods apply no bounds.
     */
    private int numRepetitionsStillNeeded;
    private int numConsistentRepetitions;
    /**
     * The last turn, kept so it can be undone; null when there is none.
     */
    private RollbackEntry rollbackEntry;
    private WaveformURI bestWaveformURI;
    /**
     * Null means no override, so the getter returns the Config default; reset sets both overrides
     * back to null.
     */
    private Integer confidenceThreshold;
    private Integer nBestListLength;

    void setID(ID id) { this.id = id; }

    String getLanguage() { return language; }

    void setLanguage(String language) { this.language = language; }

    PersonalGrammar getWorkingPersonalGrammar() { return workingPersonalGrammar; }

    void setWorkingPersonalGrammar(PersonalGrammar pg) { workingPersonalGrammar = pg; }

    Properties getSessionProperties() { return sessionProperties; }

    void setSessionProperties(Properties p) { sessionProperties = p; }

    public Object getSessionProperty(String name)
    {
        // Null when no properties are set, as after reset.
        return sessionProperties == null ? null : sessionProperties.get(name);
    }

    String getAbsBuiltinLocation() { return absBuiltinLocation; }

    void setAbsBuiltinLocation(String uri) { absBuiltinLocation = uri; }

    boolean isActiveSession() { return activeSession; }

    void setActiveSession(boolean active) { activeSession = active; }

    public int getNumRepetitionsStillNeeded() { return numRepetitionsStillNeeded; }

    void setNumRepetitionsStillNeeded(int n) { numRepetitionsStillNeeded = n; }

    void incrementNumRepetitionsStillNeeded() { numRepetitionsStillNeeded++; }

    void decrementNumRepetitionsStillNeeded() { numRepetitionsStillNeeded--; }

    public int getNumConsistentRepetitions() { return numConsistentRepetitions; }

    void incrementNumConsistentRepetitions() { numConsistentRepetitions++; }

    void decrementNumConsistentRepetitions() { numConsistentRepetitions--; }

    RollbackEntry getRollbackEntry() { return rollbackEntry; }

    void setRollbackEntry(RollbackEntry entry) { rollbackEntry = entry; }

    boolean isSaveBestWaveform()
    {
        Object v = getSessionProperty("save-best-waveform");
        // Only text equal to "true", ignoring case, turns it on: "TRUE" gives true, while "yes" or
        // an absent property gives false.
        return v != null && Boolean.valueOf(v.toString()).booleanValue();
    }

    WaveformURI getBestWaveformURI() { return bestWaveformURI; }

    void setBestWaveformURI(WaveformURI uri) { bestWaveformURI = uri; }

    /** The recognizer's own confidence threshold, which enrollment turns override. */
    int getConfidenceThreshold()
    {
        return confidenceThreshold != null ? confidenceThreshold.intValue() : Config.getEnrollConfidenceThreshold();
    }

    void setConfidenceThreshold(Integer t) { confidenceThreshold = t; }

    int getNBestListLength()
    {
        return nBestListLength != null ? nBestListLength.intValue() : Config.getEnrollNBestListLength();
    }

    void setNBestListLength(Integer n) { nBestListLength = n; }

    int getNumMinConsistentPronunciations()
    {
        // The value must be an integer string, else parseInt throws NumberFormatException;
        // example: a pool value of " 3 " is trimmed and gives 3.
        return Integer.parseInt(sessionValue("num-min-consistent-pronunciations",
                                             Config.getNumMinConsistentPronunciations()));
    }

    float getConsistencyThreshold()
    {
        // Same lookup as above, but the Config default is parsed as it is, without trimming.
        return Float.parseFloat(sessionValue("consistency-threshold", Config.getConsistencyThreshold()));
    }

    float getClashThreshold()
    {
        return Float.parseFloat(sessionValue("clash-threshold", Config.getClashThreshold()));
    }

    private String sessionValue(String name, String dflt)
    {
        Object v = (id == null) ? null : Config.SDPget(id).get(name);
        // A pool value is turned into text and trimmed; with no ID, or no such entry, the default
        // is returned.
        return (v == null) ? dflt : v.toString().trim();
    }

    void reset()
    {
        workingPersonalGrammar = null;
        sessionProperties = null;
        activeSession = false;
        numRepetitionsStillNeeded = 0;
        numConsistentRepetitions = 0;
        rollbackEntry = null;
        bestWaveformURI = null;
        confidenceThreshold = null;
        nBestListLength = null;
    }
}
