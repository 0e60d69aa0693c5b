/*
 * Gathers the outcome of a voice enrollment turn and renders it as an MRCP enrollment-result XML
 * fragment through toString. The analysing constructor pulls clash and confusable phrases plus
 * consistency status from the phonetic analyser, repetition counts and the personal grammar URI
 * from the session context, and the last transcription from the event results. The setters let a
 * caller fill or override each field afterwards, or build the object from the default constructor.
 */
package com.ibm.voice.server.ip;

import com.ibm.voice.server.recognizer.PhoneticAnalyser;
import com.ibm.voice.server.recognizer.VegSessionContext;

import java.io.Serializable;

/** 
 * Implementation of object containing voice enrollment data.  
 */
public class VegInputResult implements Serializable{

	/** 
	 * Default constructor.
	 */
	public VegInputResult(){	
	}
	
	/* 
	 * Constructor.
	 */
	public VegInputResult(VegSessionContext vegCtxt, 
						  IPEventResults vegEvent,
						  PhoneticAnalyser pa){ 
		// The count comes from the same array stored in clashPhraseIds, so it matches the items
		// printed; for example, two clash results give numClashes 2 and two clash items.
		numClashes = pa.getClashResults().length;
		numGoodRepetitions = vegCtxt.getNumConsistentRepetitions();
		numRepsStillNeeded = vegCtxt.getNumRepetitionsStillNeeded();
		// The session property must hold a String or be absent; any other type throws
		// ClassCastException here.
		personalGrammarURI = (String)vegCtxt.getSessionProperty("personal-grammar-uri");
		clashPhraseIds = pa.getClashResults();
		confusablePhrases = pa.getConfusableResults();
		consistencyStatus = pa.getConsistencyStatus();
		
  		// Only the last event result becomes the transcription; with three results, transcriptions
  		// holds results[2] alone. A null or empty result array leaves transcriptions null, and
  		// toString then omits that element.
  		if (vegEvent.getResults()!= null){
  			if (vegEvent.getResults().length != 0){
  				InputResult transcr = vegEvent.getResults()[vegEvent.getResults().length-1]; 
  				transcriptions = new InputResult[] {transcr};	
  			}
  		}
	}

	/**
	 * @param clashPhraseIds The clashPhraseIds to set.
	 */
	public void setClashPhraseIds(InputResult[] clashPhraseIds) {
		this.clashPhraseIds = clashPhraseIds;
	}
	/**
	 * @param confusablePhrases The confusablePhrases to set.
	 */
	public void setConfusablePhrases(InputResult[] confusablePhrases) {
		this.confusablePhrases = confusablePhrases;
	}
	/**
	 * @param consistencyStatus The consistencyStatus to set.
	 */
	public void setConsistencyStatus(String consistencyStatus) {
		this.consistencyStatus = consistencyStatus;
	}
	/**
	 * @param numClashes The numClashes to set.
	 */
	public void setNumClashes(int numClashes) {
		this.numClashes = numClashes;
	}
	/**
	 * @param numGoodRepetitions The numGoodRepetitions to set.
	 */
	public void setNumGoodRepetitions(int numGoodRepetitions) {
		this.numGoodRepetitions = numGoodRepetitions;
	}
	/**
	 * @param transcriptions The transcriptions to set.
	 */
	public void setTranscriptions(InputResult[] transcriptions) {
		this.transcriptions = transcriptions;
	}
	/**
	 * @param numRepetitionsStillNeeded The numRepetitionsStillNeeded to set.
	 */
	public void setNumRepetitionsStillNeeded(int numRepetitionsStillNeeded) {
		// The value is stored in the field named numRepsStillNeeded, which toString prints as
		// num-repetitions-still-needed.
		this.numRepsStillNeeded = numRepetitionsStillNeeded;
	}
	/**
	 * @param personalGrammarURI The personalGrammarURI to set.
	 */
	public void setPersonalGrammarURI(String personalGrammarURI) {
		this.personalGrammarURI = personalGrammarURI;
	}
		
	/** 
	 * Returns the string presentation of this enrollment result object.
	 */
	public String toString(){
		// The opening result tag is left unclosed on purpose; XMLNS_HEADER on the next append
		// supplies the namespace attribute and the closing bracket. Field values are inserted as
		// they are, so a null grammar URI appears as the text null.
		StringBuffer sb = new StringBuffer("<result grammar=\"" + personalGrammarURI + "\"\n")
			   .append(Util.pad(INDENT) + XMLNS_HEADER)
	   	       .append(Util.pad(INDENT) + "<mrcp:enrollment-result>\n")
	 	       .append(Util.pad(INDENT * 2) + "<num-clashes> " + numClashes + " </num-clashes>\n")	
		       .append(Util.pad(INDENT * 2) + "<num-good-repetitions> " + numGoodRepetitions + " </num-good-repetitions>\n")	
		       .append(Util.pad(INDENT * 2) + "<num-repetitions-still-needed> " + numRepsStillNeeded + " </num-repetitions-still-needed>\n")
		       .append(Util.pad(INDENT * 2) + "<consistency-status> " + consistencyStatus + " </consistency-status>\n");
		
		//Format clash phrase ids	
		if (clashPhraseIds.length > 0){
			// Each clash entry is written as an item holding its input text, and the whole element
			// is skipped when there are no clashes.
			sb.append(Util.pad(INDENT * 2) + "<clash-phrase-ids>\n");
			for (int i=0; i<clashPhraseIds.length; i++){
				sb.append(Util.pad(INDENT * 3) + "<item> " + clashPhraseIds[i].getInput() + " </item>\n");
			}
			sb.append(Util.pad(INDENT * 2) + "</clash-phrase-ids>\n");
		}
		
		//Format the transcriptions
		if (transcriptions != null && transcriptions.length>0){
			// transcriptions needs the null check because the constructor leaves it null when the
			// event carried no results.
			sb.append(Util.pad(INDENT * 2) + "<transcriptions>\n");
			for (int i=0; i<transcriptions.length; i++){
				sb.append(Util.pad(INDENT * 3) + "<item> " + transcriptions[i].getInput() + " </item>\n");
			}
			sb.append(Util.pad(INDENT * 2) + "</transcriptions>\n");
		}

		//Format confusable phrases
		if (confusablePhrases.length>0){
			sb.append(Util.pad(INDENT * 2) + "<confusable-phrases>\n");
			for (int i=0; i<confusablePhrases.length; i++){
				// Each confusable phrase becomes a nested item pairing its input text with its
				// confidence score, reported as confusion-level.
				sb.append(Util.pad(INDENT * 3) + "<item>\n" +
						  Util.pad(INDENT * 4) + "<phrase> " + confusablePhrases[i].getInput() + " </phrase>\n" +
						  Util.pad(INDENT * 4) + "<confusion-level> " + confusablePhrases[i].getConfidenceScore() + " </confusion-level>\n" +
						  Util.pad(INDENT * 3) + "</item>\n");
			}
			sb.append(Util.pad(INDENT * 2) + "</confusable-phrases>\n");
		}
		
		sb.append(Util.pad(INDENT) + "</mrcp:enrollment-result>\n");
		sb.append("</result>\n");
		return sb.toString();
	}

	private String personalGrammarURI = null;
	private int numClashes = 0;
	private int numGoodRepetitions = 0;
	private int numRepsStillNeeded = 0;
	/**
	 * UNDECIDED remains when the default constructor is used and setConsistencyStatus is never
	 * called.
	 */
	private String consistencyStatus = "UNDECIDED";
	private InputResult[] clashPhraseIds=null;
	private InputResult[] transcriptions=null;
	private InputResult[] confusablePhrases=null;

	/**
	 * Finishes the result start tag that toString opens without a closing bracket.
	 */
	private static final String XMLNS_HEADER = "xmlns:mrcp=\"http://www.ietf.org/xml/ns/mrcpv2\">\n";
	/**
	 * Padding width per nesting level; toString multiplies it by a depth from 1 to 4.
	 */
	private static final int INDENT = 4;	
}
