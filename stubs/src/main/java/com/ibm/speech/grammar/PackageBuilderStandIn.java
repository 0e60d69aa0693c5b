/*
 * Stand-in for the native package builder (library "ibmgram" behind VgCompiler), which can't be
 * had here. Chosen with -Dcom.ibm.speech.grammar.Compiler=com.ibm.speech.grammar.PackageBuilderStandIn.
 * It writes the package the stand-in speech engines read: the binary grammar as it is given
 * (section "BGF "), its engine language ("LANG") and task ("TASK"), framed by util.PKGWriter.
 */
package com.ibm.speech.grammar;

import com.ibm.speech.grammar.bgf.BGFData;
import com.ibm.speech.grammar.util.PKGWriter;
import java.nio.ByteOrder;
import java.nio.channels.WritableByteChannel;

final class PackageBuilderStandIn extends Compiler
{
    private String[] messages;

    static Compiler make()
    {
        return new PackageBuilderStandIn();
    }

    void setClientSession(Object session)
    {
    }

    public int packageNIO(BGFData.trio tr, int options, String taskId, String speech_root,
                          WritableByteChannel outChan, byte[] msg)
    {
        messages = null;
        try {
            tr.setVersion(ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? BGFData.trio.VERSION_LBG1
                                                                             : BGFData.trio.VERSION_HBG1);
            PKGWriter w = new PKGWriter(outChan);
            w.addSection("BGF ", PKGWriter.BGF, PKGWriter.grammarBytes(tr.header, tr.tokens, tr.pool));
            w.addText("LANG", String.valueOf(tr.engLang));
            w.addText("TASK", taskId == null ? "" : taskId);
            w.write();
            return 0;
        } catch (Exception e) {
            messages = new String[] { "cannot write the package: " + e };
            return 1;
        }
    }

    public String[] getMessages()
    {
        return messages;
    }
}
