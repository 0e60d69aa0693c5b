/*
 * One interpretation per recognition result, with the evaluated semantic instance as first child
 * and the input as second. Confidence is the score times 100 truncated to an int, the grammar URI
 * passes through xmlEncode when NLSMLGenerator.isXMLEncodingEnabled is set, and xmodel stays null,
 * so that Attr's toString gives null.
 */
package com.ibm.voice.server.ip;

final class Einterpretation extends Node {
    private String grammar;
    private String xmodel;
    private int confidence;
    static final long serialVersionUID = 51L;

    Einterpretation(InputResult result, boolean match) {
        super((short) 6, (short) 64);
        this.grammar= result.getSourceURI();
        this.confidence= (int)(result.getConfidenceScore()*100f);
        this.xmodel = null;
        addChild(new Einstance(result.getInterpretation()));
        addChild(new Einput(result, match));
        if(NLSMLGenerator.isXMLEncodingEnabled) this.grammar= xmlEncode(this.grammar);
    }

    Attr[] getAttributes() {
        return new Attr[] {
            new Attr(Attr.CONFIDENCE,this.confidence),    
            new Attr(Attr.GRAMMAR,this.grammar),
                    
            new Attr(Attr.XMODEL,this.xmodel)
        };
    }
}
