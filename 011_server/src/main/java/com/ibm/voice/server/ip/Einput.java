/*
 * Input node: mode is "speech" when the result mode is 2 and "dtmf" otherwise, and confidence is
 * the score times 100 truncated, so 0.875 gives 87. A match adds the input text, a no-match an
 * Enomatch wrapping it.
 */
package com.ibm.voice.server.ip;

final class Einput extends Node {
    private String mode;
    private float confidence;
    static final long serialVersionUID = 51L;

    Einput(InputResult result, boolean match) {
        super((short) 5, (short) 64);
        mode= result.getMode()==2 ? "speech" : "dtmf"; //$NON-NLS-1$ //$NON-NLS-2$
        confidence= result.getConfidenceScore();
        if(match) {
            addChild(new TcharData(result.getInput()));
        }
        else {
            addChild(new Enomatch(result));
        }
    }

    Attr[] getAttributes() {
        return new Attr[] {
			          new Attr(Attr.CONFIDENCE, (int)(confidence*100f)),
			          new Attr(Attr.MODE, mode)
			    };
    }
}
