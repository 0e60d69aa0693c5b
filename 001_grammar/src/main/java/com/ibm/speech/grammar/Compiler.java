package com.ibm.speech.grammar;

import com.ibm.speech.grammar.bgf.BGFData;
import java.lang.reflect.Method;
import java.nio.channels.WritableByteChannel;

/**
 * Builds the package a speech engine loads from a binary grammar. The class is chosen by the
 * setting com.ibm.speech.grammar.Compiler (default: VgCompiler, the bridge to the native package
 * builder); it is made by its static make().
 */
abstract class Compiler
{
    static final String SETTING = "com.ibm.speech.grammar.Compiler";

    static Compiler create() throws Exception
    {
        Method make = Class.forName(System.getProperty(SETTING, "com.ibm.speech.grammar.VgCompiler"))
                           .getDeclaredMethod("make");
        make.setAccessible(true);
        return (Compiler) make.invoke(null);
    }

    abstract void setClientSession(Object session);

    /** Writes the package of the grammar to outChan; 0 when it is written. */
    public abstract int packageNIO(BGFData.trio tr, int options, String taskId, String speech_root,
                                   WritableByteChannel outChan, byte[] msg);

    /** The messages of the last call, or null. */
    public abstract String[] getMessages();
}
