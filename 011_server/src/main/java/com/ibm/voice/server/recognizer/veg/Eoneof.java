/*
 * Models a one-of element whose item children each hold an Alternative, collected by phrase ID.
 */
package com.ibm.voice.server.recognizer.veg;

import java.util.HashMap;

import org.xml.sax.Attributes;

final class Eoneof extends Node {
	static final long serialVersionUID = 61L;

	//  attributes
	String lang;

	String tag = null;

	Eoneof() {
		super((short) NodeType.ONEOF, (short) NodeType.SRGS_ITEM);
		lang = null;
	}

	String getAttributeAsString(short nam)
			throws IllegalArgumentException {
		switch (nam) {
		case 10006:
			return lang;
		case 10015:
			return tag;
		default:
			return super.getAttributeAsString(nam);
		}
	}

	void setAttributes(Attributes attr) {
		this.lang = attr.getValue("xml:lang");
		this.tag = attr.getValue("tag");
	}

	Attr[] getAttributes() {
		return new Attr[] { new Attr("xml:lang", lang), new Attr("tag", tag) };
	}

	/**
	 * A fixed name is needed here because the class name would print as oneof.
	 */
	protected String getElementName() {
		return "one-of";
	}

	void createItem(Alternative alt) {
		Eitem item = new Eitem();
		// The item joins this node before it receives its alternative.
		this.addChild(item);
		item.setAlternative(alt);
	}

	// return a copy of the hashMap
	final HashMap getItems() {
		// Builds a fresh map on each call, holding the live item nodes. An item whose phrase ID
		// repeats replaces the earlier one.
		HashMap nodes = new HashMap();
		if (c != null) {
			for (int y = 0; y < c.length; y++) {
				if (c[y].type == NodeType.ITEM)
					nodes.put(((Eitem) c[y]).getPhraseID(), c[y]);
			}
		}
		return nodes;
	}
}
