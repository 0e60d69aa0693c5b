/*
 * Node holding the unmatched input as its single text child.
 */
package com.ibm.voice.server.ip;

final class Enomatch extends Node {
	static final long serialVersionUID = 51L;
    Enomatch(InputResult result) {
        super((short) 4, (short) 64);
        addChild(new TcharData(result.getInput()));
    }
}
