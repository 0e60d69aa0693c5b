/*
 * Models a rule element whose items live in one-of children. It exposes those items and adds new
 * ones to them.
 */
package com.ibm.voice.server.recognizer.veg;

import java.util.HashMap;

import org.xml.sax.Attributes;

class Erule extends Node {
	static final long serialVersionUID = 61L;

	//  attributes
	String id = null;

	int scope = 8;

	Erule() {
		super((short) NodeType.RULE, (short) NodeType.SRGS_ITEM);
	}

	String getAttributeAsString(short nam)
			throws IllegalArgumentException {
		switch (nam) {
		case 10004:
			return id;
		default:
			return super.getAttributeAsString(nam);
		}
	}

	int getAttributeAsInt(short nam) throws IllegalArgumentException {
		switch (nam) {
		case 10003:
			return scope;
		default:
			return super.getAttributeAsInt(nam);
		}
	}

	void setAttributes(Attributes attr) {
		this.id = attr.getValue("id");
		// The scope attribute is not read, and scope is reset to its default.
		scope = 8;
	}

	Attr[] getAttributes() {
		final String sp = "public";
		// Scope is always printed as public, whatever the scope field holds.
		return new Attr[] { new Attr("id", id), new Attr("scope", sp) };
	}

	final HashMap getItems() {
		if (c != null) {
			for (int y = 0; y < c.length; y++) {
				if (c[y].type == NodeType.ONEOF) {
					// Only the first one-of child is searched, and null means the rule has none.
					return ((Eoneof) c[y]).getItems();
				}
			}
		}
		return null;
	}

	void createItem(Alternative alt) {
		if (c != null) {
			for (int y = 0; y < c.length; y++) {
				// Every one-of child gets a new item, so with two one-ofs the alternative appears
				// twice, and with none nothing is added.
				if (c[y].type == NodeType.ONEOF)
					((Eoneof) c[y]).createItem(alt);
			}
		}
	}
}
