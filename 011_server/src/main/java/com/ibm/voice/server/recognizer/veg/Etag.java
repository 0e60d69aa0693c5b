/*
 * Models a tag element whose text lives in character-data children.
 */
package com.ibm.voice.server.recognizer.veg;

final class Etag extends Node {
	static final long serialVersionUID = 61L;

	Etag() {
		super((short) NodeType.TAG, (short) NodeType.SRGS_ITEM);
	}

	final String getNL() {
		if (c != null) {
			for (int x = 0; x < c.length; x++) {
				if (c[x].type == NodeType.CDATA) {
					// Only the first character-data child counts, so text added by later createNL
					// calls is not returned.
					return c[x].toString();
				}
			}
		}
		return null;
	}

	void createNL(String nl) {
		TcharData tagData = new TcharData(nl);
		this.addChild(tagData);
	}
}
