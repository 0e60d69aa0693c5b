/*
 * Looks up, inserts and removes Alternative objects by phrase ID, passing an ID through for
 * tracing. GrammarDocument implements it.
 */
package com.ibm.voice.server.recognizer.veg;

import com.ibm.voice.server.common.ID;

interface IAlternatives {
	
	public Alternatives getAlternatives(ID id );
	public Alternative getAlternative(ID id, String phraseID);
	
	/**
	 * Implementations may reject an alternative, as GrammarDocument does when its baseforms are
	 * null.
	 */
	public void setAlternative(ID id, Alternative alt)
                                               throws IllegalArgumentException;
	public void setAlternatives(ID id, Alternatives alt)
                                               throws IllegalArgumentException;
											   
	public void removeAlternative(ID id, String phraseID) 
                                               throws IllegalArgumentException;
	public void removeAlternatives(ID id);
	
}
