package com.ibm.speech.grammar.bgf;

/**
 * A string could not be put into a string pool.
 */
public class StringPoolException extends Exception
{
    public StringPoolException(String msg)
    {
        super(msg);
    }
}
