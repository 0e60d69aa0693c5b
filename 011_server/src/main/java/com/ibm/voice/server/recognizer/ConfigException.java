package com.ibm.voice.server.recognizer;

/**
 * ConfigException class extends Exception so that it can be thrown.
 * It takes as parameters a name and value which can be logged with the error.
 */
final class ConfigException
    extends Exception
{
    private Object name;
    private Object value;
    private int mrcpReason;

    /**
     * The message is the name's string form, or null when name is null.
     */
    ConfigException(Object name, Object value, int reason)
    {
        super(name == null ? null : name.toString());
        this.name = name;
        this.value = value;
        this.mrcpReason = reason;
    }


    ConfigException(Object name, Object value, Throwable cause, int reason)
    {
        // Here the message comes from the cause, not from name.
        super(cause);
        this.name = name;
        this.value = value;
        this.mrcpReason = reason;
    }


    final Object getName()
    {
        return name;
    }


    final Object getValue()
    {
        return value;
    }
    
    final int getMrcpReason()
    {
        return mrcpReason;
    }	
}
