package com.ibm.speech.grammar;

import java.util.Locale;

/**
 * Makes and releases compiler services. newInstance loads the manager class it is given.
 */
public abstract class CompilerServiceManager
{
    public static CompilerServiceManager newInstance(String className)
        throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        return (CompilerServiceManager) Class.forName(className).newInstance();
    }

    public abstract CompilerService createService(Locale locale)
        throws CompilerServiceCreationException, CompilerServiceNotSupportedException;

    public abstract void releaseService(CompilerService service);
}
