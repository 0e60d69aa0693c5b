package com.ibm.voice.server.recognizer.veg;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One phrase of a personal grammar: its phrase ID (the words spoken), its semantic value (NL),
 * its weight (negative: none) and the pronunciations (baseforms) enrolled for it.
 */
public class Alternative implements Serializable
{
    static final long serialVersionUID = 61L;

    private String phraseID;
    private String nl;
    private float weight = -1;
    private ArrayList baseforms;

    public Alternative(String phraseID)
    {
        this.phraseID = phraseID;
    }

    public String getPhraseID() { return phraseID; }

    public void setPhraseID(String phraseID) { this.phraseID = phraseID; }

    public String getNL() { return nl; }

    public void setNL(String nl) { this.nl = nl; }

    public float getWeight() { return weight; }

    public void setWeight(float weight) { this.weight = weight; }

    public ArrayList getBaseforms() { return baseforms; }

    public void setBaseforms(ArrayList baseforms) { this.baseforms = baseforms; }

    public void addBaseform(String baseform)
    {
        if (baseforms == null)
            baseforms = new ArrayList();
        baseforms.add(baseform);
    }

    /** Removes one occurrence of the baseform. */
    public void removeBaseform(String baseform)
    {
        if (baseforms != null)
            baseforms.remove(baseform);
    }

    public String toString()
    {
        return "[phrase-id=" + phraseID + "][nl=" + nl + "][weight=" + weight + "][baseforms=" + baseforms + "]";
    }
}
