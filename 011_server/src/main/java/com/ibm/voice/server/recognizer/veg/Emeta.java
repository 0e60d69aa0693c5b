/*
 * Represents a grammar meta element that holds either a name or an http-equiv attribute, plus
 * content, and prints it as an empty open and close tag pair. Lexeme metas carry content of the
 * form spelling=<phrase>;phoneme=<baseform>. setPhoneme builds that form, and getPhraseID and
 * getPhoneme parse it back. The checksum meta is recognized by its name, so the document can find
 * it and rewrite its content.
 */
package com.ibm.voice.server.recognizer.veg;

import java.util.StringTokenizer;

import org.xml.sax.Attributes;

/*  The implementation for all the `meta' elements from the concept tag spellings. */

class Emeta extends Node {
	static final long serialVersionUID = 61L;

	String name, content, http_eq = null;

	Emeta() {
		super((short) NodeType.META, (short) NodeType.SRGS_ITEM);
		content = null;
		name = null;
	}

	/**
	 * The numeric codes select name, content and http-equiv. Any other code goes to Node, whose
	 * base version throws IllegalArgumentException.
	 */
	String getAttributeAsString(short nam)
			throws IllegalArgumentException {
		switch (nam) {
		case 10000:
			return name;
		case 10009:
			return content;
		case 10010:
			return http_eq;
		default:
			return super.getAttributeAsString(nam);
		}
	}

	void setAttributes(Attributes attr) {
		this.name = attr.getValue("name");
		this.content = attr.getValue("content");
		this.http_eq = attr.getValue("http-equiv");
		// Exactly one of name and http-equiv must be given. Content may be absent and then stays
		// null.
		if (this.name == null && this.http_eq == null)
			throw new IllegalArgumentException("missing attribute values");
		if (this.name != null && this.http_eq != null)
			throw new IllegalArgumentException("attributes mismatch");
	}

	Attr[] getAttributes() {
		return new Attr[] { new Attr("name", name),
				new Attr("content", content), new Attr("http-equiv", http_eq) };
	}

	public String toString(int indent) {
		StringBuffer sb = new StringBuffer(pad(indent));
		String ename = null;

		ename = getElementName();
		if (ename == null) {
			ename = this.getClass().getName();
			// With no element name, the class name after the package and its first letter is used,
			// so Emeta and Emeta_Checksum both print as meta.
			ename = ename.substring(ename.lastIndexOf('.') + 2);
			if (ename.indexOf('_') > -1)
				ename = ename.substring(0, ename.lastIndexOf('_'));
		}

		sb.append("<").append(ename);

		Attr[] a = getAttributes();

		String pv = null;

		if (a != null) {
			for (int i = 0; i < a.length; i++) {
				pv = a[i].toString();
				// An attribute is written only when its text is non-null.
				if (pv != null)
					sb.append(' ').append(a[i]);
			}
		}
		// No children are printed, and the element always closes on the same line.
		sb.append('>').append("</").append(ename).append(">\n");

		return sb.toString();
	}

	private static final String LEXEME = "lexeme";

	boolean isLexeme() {
		if (name != null && name.equals(LEXEME))
			return true;

		return false;
	}

	private static final String SPELLING = "spelling";

	String getPhraseID() {
		if (content == null)
			return null;
		// Splitting on '=' and ';' turns spelling=hello;phoneme=HH AH L OW into spelling, hello,
		// phoneme and HH AH L OW, so the token after spelling, hello, is returned.
		StringTokenizer token = new StringTokenizer(content, "=;");
		while (token.hasMoreTokens()) {
			if (((String) token.nextToken()).equals(SPELLING))
				return (String) token.nextToken();
		}
		return null;
	}

	private static final String PHONEME = "phoneme";

	String getPhoneme() {
		if (content == null)
			return null;
		StringTokenizer token = new StringTokenizer(content, "=;");
		while (token.hasMoreTokens()) {
			if (((String) token.nextToken()).equals(PHONEME))
				return (String) token.nextToken();
		}
		return null;
	}

	/**
	 * Overwrites any earlier name and content, turning this into a lexeme that isLexeme accepts.
	 */
	void setPhoneme(String phrase, String baseform) {
		this.name = LEXEME;
		this.content = SPELLING + '=' + phrase + ';' + PHONEME + '='
				+ baseform;
	}

	boolean isMetaChecksum() {
		if (name != null && name.equals(Emeta_Checksum.CHECKSUM))
			return true;

		return false;
	}

	void setContent(String content) {
		this.content = content;
	}
}
