package com.ibm.voice.server.recognizer.veg;

/**
 * A TcharData holds pcdata from the xml text data
 */
final class TcharData extends Node {
	static final long serialVersionUID = 61L;
	/** String we are to hold */
	private String charData;
	private static final String PREFIX = "$=";

	/** A constructor for TcharData which takes a String argument */
	TcharData(String charData) {
		super((short)99, (short)256);
		setCharData(charData);
	}
	
	@Override
	public String toString(){
		return charData;
	}
	@Override
	public StringBuffer toString(StringBuffer tBuf) {
		tBuf.append( charData );
		return tBuf;
	}

	@Override
	public String toString(int indent) {
		return new StringBuffer(Node.pad(indent)).append((((Node) p).type == 4 ? PREFIX : "")
			+ charData).append('\n').toString();
	}

	/**
	 * Appends a range of characters to the held text.
	 */
    void append (char[] ch, int start, int length) {
        // Appended text is kept as given. removeExtraChars is not run again, so trimming and
        // prefix removal apply only to the constructor text.
        charData += new String(ch, start, length);
    }

	private void setCharData (String value) {
		charData = value;
		removeExtraChars();
	}
	
    String getCharData() { return charData; }
	
    /**
	 * Trims the text, drops newlines and, under a parent of type 4, the leading prefix.
	 */
    void removeExtraChars() {
    	
        // Trimming comes first, then every newline is dropped. So "  $=a\nb " becomes "$=ab", and
        // when p has type 4 it becomes "ab". The 2 passed to substring is the PREFIX length.
        charData = charData.trim();
        charData = charData.replaceAll("\n", "");
        if( p != null && ((Node) p).type == 4 && charData.startsWith(PREFIX) ) {
        	charData = charData.substring(2);
        }
    }
}
