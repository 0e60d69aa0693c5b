package com.ibm.voice.server.ip;

/**
 * Recognized words results.
 */
public class IPEventWords extends IPEvent {
	/**
	 * Creates an instance of this event
	 * @param words the recognized words
	 */
    public IPEventWords(String words) {
        // The type is always EVTYPE_RECOGNIZED_WORDS, so toString shows "recognized-words". Null
        // words print as "null".
        super(IPEvent.EVTYPE_RECOGNIZED_WORDS);
        this.words = words;
    }
    /**
     * Gets the recognized words from inline grammar processing
     */
    public String getWords() { return words; }

    /**
     * Gets a String representation of this event
     */
    public String toString() {
  	  StringBuffer sb = new StringBuffer(super.toString()).
                            append("[words=").append(words).append(']');
  	  return sb.toString();
    }

    private String words;
}
