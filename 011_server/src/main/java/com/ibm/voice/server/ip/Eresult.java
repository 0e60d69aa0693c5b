/*
 * Root node whose sid and iModel the nested Einstance nodes read. Its grammar comes from the first
 * result, so the array must be non-empty. iModel arrives quoted; any model other than quoted nlsml
 * sets xmodel by stripping the quotes, so a quoted x gives builtin:x. Each result adds one
 * Einterpretation with the same match flag.
 */
package com.ibm.voice.server.ip;

import com.ibm.voice.server.common.ID;

final class Eresult extends Node {
    private String grammar;
    private String xmodel;
    ID sid;
    String iModel;
    
	static final long serialVersionUID = 51L;

	Eresult(ID sid, InputResult[] result,boolean match, String imodel) {
        super((short) 7, (short) 64);
        this.grammar= result[0].getSourceURI();
        this.xmodel = null;
        this.sid=sid;
        this.iModel=imodel;
        if (!imodel.equals("\"nlsml\"")) {//$NON-NLS-1$
            this.xmodel  = "builtin:"+imodel.substring(1,imodel.length()-1);//$NON-NLS-1$
        }
        for(int i=0; i<result.length; i++) {
            addChild(new Einterpretation(result[i], match));
        }
        if(NLSMLGenerator.isXMLEncodingEnabled) this.grammar= xmlEncode(this.grammar);
    }

    Attr[] getAttributes() {
        return new Attr[] {
           new Attr(Attr.GRAMMAR,this.grammar),
                    
            new Attr(Attr.XMODEL,this.xmodel)
        };
    }
    
}
