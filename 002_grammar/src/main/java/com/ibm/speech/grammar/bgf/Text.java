package com.ibm.speech.grammar.bgf;

/**
 * A string of a grammar and, once pooled, its string pool index.
 */
public class Text
{
    private final String text;
    private int id = 0;

    public Text(String text)
    {
        this.text = text;
    }

    public String getString()
    {
        return text;
    }

    public int getId()
    {
        return id;
    }

    void setId(int id)
    {
        this.id = id;
    }

    public void poolText(StringPool sp) throws StringPoolException
    {
        sp.add(this);
    }

    public String toString()
    {
        return text;
    }
}
