package com.ibm.voice.server.recognizer.veg;

/**
 * The class describes the phoneme to rollback to. 
 */
public class RollbackEntry {
	/**
	 * Constructor.
	 * @param phoneme The phoneme to rollback to.
	 * @param consistent If the phoneme is in a consistent state and can be used as a start point.
	 */
	public RollbackEntry(String phoneme, boolean consistent){
		// Both values are fixed here. The class has no setters, so an entry never changes once it
		// is built, and a null phoneme is stored as given.
		m_phoneme = phoneme;
		m_consistent = consistent;
	}

	/**
	 * Return the phoneme from the rollback entry.
	 * @return The phoneme for which the rollback is requested.
	 */
	public String getPhoneme(){
		return m_phoneme;
	}
	

	/** 
	 * Return if the phoneme is consistent.
	 * @return True if the phoneme is ready to be used as a startPhoneme, false if the phoneme cannot be used.
	 */
	public boolean isConsistent(){
		return m_consistent;
	}

	
	/** Phoneme that is to be used as the start point */
	private String m_phoneme = null;
	/** Whether or not the phoneme is sufficiently stable enough to be used. */
	private boolean m_consistent = false;

}
