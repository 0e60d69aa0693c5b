/*
 * For one dialog turn, sorts recognition results against the current phrase id into a consistency
 * status, a list of confusable-phrase results and a list of clash results. analyse resets the
 * three outcome fields and then fills them from one IPEventResults, reading its thresholds and the
 * working personal grammar from the session context. The get methods return what the last analyse
 * call stored, so they should be read after it.
 */
package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.ip.IPEventResults;
import com.ibm.voice.server.ip.InputResult;
import com.ibm.voice.server.recognizer.veg.PersonalGrammar;

/**
 * A class performing the phonetic analysis for 
 * -one- turn of a Veg Dialog.
 * 
 */
public class PhoneticAnalyser
{
    //-------------------
    // INTERFACE Methods
    //-------------------
    /**
     * Analyses the recognition results for consistency, confusable phrases and clashes.
     * 
     * @param sid Session Identifier for verbose trace.
     * @param recoCtxt The Working Recognition Context
     * @param vegCtxt The Working Veg Context
     * @param vegResults The EOS data structure with the recognition results.
     * @param confPhraUri The url in which the <code>Confusable Phrases </code>are specified as an indexed <code>session:</code> grammar.
     * <p> N.B. <code>confPhraUri==null</code> means to ignore <code>Confusable Phrases</code> checking. </p>  
     */
    public void analyse (ID sid,
                         RecoContext recoCtxt,
                         VegSessionContext vegCtxt,
                         IPEventResults vegResults,
                         String confPhraUri)
    {
        final String MN = "analyse" ;
        RAS.enter (sid, CN, MN) ;

        // Reset so the outcome of an earlier turn never carries into this one.
        this.consistencyStatus = CS_UNDECIDED ;
        this.confusableResults = EMPTY_RESULTS ;
        this.clashResults      = EMPTY_RESULTS ;

        String phraseId = (String)vegCtxt.getSessionProperty("phrase-id") ;
        // Results from this fixed session grammar are the ones checked for consistency and
        // clashes.
        String persGramUri = "session:ibmpersonalgrammar" ;
        float consistThres = vegCtxt.getConsistencyThreshold() ;
        float clashThres = vegCtxt.getClashThreshold() ;
        // An integer percentage, compared against the score times 100 below.
        int confidThres = vegCtxt.getConfidenceThreshold() ;
        PersonalGrammar persGram = vegCtxt.getWorkingPersonalGrammar() ;
        InputResult [] recoResults =  vegResults.getResults() ;

        if(RAS.isL3())
        {
            StringBuffer tr = new StringBuffer (480) ;
            tr.append("[phraseId=").append(phraseId) ;
            tr.append("][persGramUri=").append(persGramUri) ;
            tr.append("][confPhraUri=").append(confPhraUri) ;
            tr.append("][consistThres=").append(consistThres) ;
            tr.append("][clashThres=").append(clashThres) ;
            tr.append("][confidThres=").append(confidThres) ;
            if(recoResults == null)
            {
                tr.append("][recoResults=null") ;
            }
            else
            {
                for(int i = 0 ; i < recoResults.length ; i++)
                {
                    tr.append("][recoResults(").append(i).append(")=") ;
                    tr.append(recoResults[i].getInput()).append(',') ;
                    tr.append(recoResults[i].getConfidenceScore()) ;
                }
            }
            tr.append(']') ;

            if(RAS.isL3()) RAS.l3 (sid, CN, MN, tr.toString()) ;
        }

        String resInput = null ;
        String resGramm = null ;
        float  resScore = 0 ;
        // Each result lands in at most one case, tested in the order below; the first match wins.
        if(recoResults != null)
        for(int i=0 ; i<recoResults.length ; i++)
        {
            resInput = recoResults[i].getInput() ;
            resGramm = recoResults[i].getSourceURI() ;
            resScore = recoResults[i].getConfidenceScore() ;

            // Case Consistent / Inconsistent
            if(resInput.equals(phraseId) && resGramm.equals(persGramUri))
            {
                // E.g. consistThres 0.6 and score 0.72 give CONSISTENT; a later matching result
                // overwrites an earlier one.
                consistencyStatus = 
                    resScore >= consistThres ?
                        CS_CONSISTENT : 
                        CS_INCONSISTENT ;
            }
            // Case Confusable Phrases
            else if( confPhraUri         != null &&
                     resGramm.equals(confPhraUri) && 
                     confidThres <= (int)(resScore*100))
            {
                // E.g. confidThres 50 and score 0.57 give 57 >= 50, so the result counts as
                // confusable; a null confPhraUri skips this case entirely.
                confusableResults = addResult (confusableResults, recoResults[i]) ;
            }
            // Case Clash
            else if( resGramm.equals(persGramUri) &&
                     100-(int)(resScore*100) <= (int)(clashThres*100) )
            {
                // A clash means the score is within clashThres of certainty: clashThres 0.3 and
                // score 0.75 give 100-75=25 <= 30, a clash, while score 0.6 gives 40 > 30, no
                // clash. The int casts truncate, so 0.759 counts as 75.
                clashResults = addResult (clashResults, recoResults[i]) ;
            }
        }

        // No result matched the phrase in the personal grammar, but the grammar holds an
        // alternative for it, so the turn is treated as inconsistent.
        if( consistencyStatus == CS_UNDECIDED && persGram.hasAlternative(phraseId) )
            consistencyStatus = CS_INCONSISTENT;


        if(RAS.isL3()) RAS.l3 (sid, CN, MN, toString()) ;
        
        RAS.exit(sid, CN, MN) ;
    }

    //----------------
    // GET Methods(1)
    //----------------
    public final String getConsistencyStatus()
    {
        return this.consistencyStatus ;
    }
    public final InputResult [] getConfusableResults()
    {
        return this.confusableResults ;
    }
    public final InputResult [] getClashResults()
    {
        return this.clashResults ;
    }

    //-----------------------
    // INTERNAL Methods
    //-----------------------
    private InputResult [] addResult (InputResult [] array,
                                      InputResult result)
    {
        // Always builds a new array one longer than the input and never writes into the input, so
        // the shared EMPTY_RESULTS stays empty.
        if(array.length == 0)
        {
            array = new InputResult [] { result } ;
        }
        else
        {
            InputResult [] newarray = new InputResult [array.length+1] ;
            System.arraycopy(array, 0, newarray, 0, array.length) ;
            newarray [array.length] = result ;
            array = newarray ;
        }

        return array ;
    }

    //------------------------
    // STANDARD Methods(1)
    //------------------------
    public String toString()
    {
        StringBuffer buf = new StringBuffer (256) ;
        buf.append("PhoneticAnalyser") ;
        // The hash code tells apart analyser instances in trace output.
        buf.append(':').append(Integer.toHexString(hashCode())) ;
        buf.append("[Consistency-Status=").append(this.consistencyStatus) ;
        buf.append("][Confusable-Results=").append(this.confusableResults.length) ;
        for(int i=0 ; i<this.confusableResults.length ; i++)
            buf.append(",[").append(i).append("]=").append(this.confusableResults[i]) ;
        buf.append("][Clash-Results=").append(this.clashResults.length) ;
        for(int i=0 ; i<this.clashResults.length ; i++)
            buf.append(",[").append(i).append("]=").append(this.clashResults[i]) ;
        buf.append(']') ;
        return buf.toString() ;
    }
    
    //-------
    // DATA
    //-------
    private String consistencyStatus = CS_UNDECIDED ;
    private InputResult [] confusableResults = EMPTY_RESULTS ;
    private InputResult [] clashResults = EMPTY_RESULTS ;

    //------------------------
    // STATIC Data
    //------------------------

    public static final String CS_UNDECIDED   = "UNDECIDED" ;    // Consistency-Status: undecided
    public static final String CS_CONSISTENT   = "CONSISTENT" ;    // Consistency-Status: consistent
    public static final String CS_INCONSISTENT = "INCONSISTENT" ;    // Consistency-Status: inconsistent

    // Aliases
    private final static Constants C = null ;
    /**
     * Shared by every instance; a zero-length array has no slots to change.
     */
    private final static InputResult [] EMPTY_RESULTS = new InputResult [0] ;

    // Other Data
    private static final String CN = "PhoneticAnalyser" ;

}
