/*
 * Rebuilds a space-separated phone string with the silence phones "X" and "D$" removed at the
 * start, at the end, at both ends, or everywhere. The constructor tokenizes once into a list, and
 * each filter walks that list, joins the kept phones with single spaces and drops the final blank.
 * The two private scans give the index of the first and last non-silence phone, using the list
 * size as the all-silence marker.
 */
package com.ibm.voice.server.asrbean;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class ASRBaseformFilter {
   static String [] silencePhones = { "X", "D$" }  ;  
   
   /**
    * Matching is exact and case-sensitive, so "x" is not silence.
    */
   static boolean  isSilencePhone( String phone) { 
       boolean isSilence = false;
       for( int i = 0; i < silencePhones.length; i++ ) if ( phone.equals( silencePhones[ i] ) ) {
           isSilence = true;
           break ;
       }
       return isSilence;
   }
   
	String m_baseform ;
	
	ArrayList m_phoneList ;
	
    ASRBaseformFilter( String baseform) {
        
        m_baseform = baseform;
        // StringTokenizer skips runs of blanks, so "AA  B" yields two phones and the output uses
        // single spaces.
        StringTokenizer tokenizer = new StringTokenizer( baseform, " ");
        m_phoneList = new ArrayList( tokenizer.countTokens() );
        
        while ( tokenizer.hasMoreTokens() ) {
            String token = tokenizer.nextToken();
            m_phoneList.add( token );
        }
    }

    /**
     * For "X D$ AA X B X" the result is "AA X B", because inner silence stays; an empty or
     * all-silence list returns "".
     */
    public String filterLeadingNTrailingSilence() {
        StringBuffer workBuffer = new StringBuffer();
        int first = firstNonSilence();
        int last = lastNonSilence();
        
        // Both scans return the size when every phone is silence, so testing first alone is
        // enough.
        if ( first == m_phoneList.size() ) return workBuffer.toString();
        for ( int i = first; i <= last; i++ ) workBuffer.append( ((String) m_phoneList.get( i)) + " ");
        int lastBlank = workBuffer.length()-1;
        workBuffer.deleteCharAt( lastBlank );
    
     return workBuffer.toString();
    }
  
    /**
     * For "X AA X B" the result is "AA B"; the length check avoids deleting from an empty buffer
     * when nothing is kept.
     */
    public String filterAllSilence() {
       StringBuffer workBuffer = new StringBuffer();
       for ( int i = 0; i < m_phoneList.size(); i++ ) 
           if ( !isSilencePhone( (String) m_phoneList.get( i ) ) )workBuffer.append( ((String) m_phoneList.get( i)) + " ");
       if ( workBuffer.length() > 0) {
         int lastBlank = workBuffer.length()-1;
          workBuffer.deleteCharAt( lastBlank ); // remove last blank
       }
       
    return workBuffer.toString();
    
   }
    
    public String filterLeadingSilence() {
        StringBuffer workBuffer = new StringBuffer();
        int first = firstNonSilence();
        
        if ( first == m_phoneList.size() ) return workBuffer.toString();
        for ( int i = first; i < m_phoneList.size(); i++ )  workBuffer.append( ((String) m_phoneList.get( i)) + " ");
        int lastBlank = workBuffer.length()-1;
        workBuffer.deleteCharAt( lastBlank );
    return workBuffer.toString();
    }
    
    public String filterTrailingSilence() {
        StringBuffer workBuffer = new StringBuffer();
        int last = lastNonSilence();
        
        // lastNonSilence signals all silence with the size rather than -1, so this test keeps the
        // loop from running past the list.
        if ( last == m_phoneList.size() ) return workBuffer.toString();
        for ( int i = 0; i <= last; i++ ) workBuffer.append( ((String) m_phoneList.get( i)) + " ");
        int lastBlank = workBuffer.length()-1;
        workBuffer.deleteCharAt( lastBlank );
        return workBuffer.toString();
    }
  
    private int firstNonSilence() {
        int first = m_phoneList.size(); // if all silence -> return size
        for (int i=0; i < m_phoneList.size(); i++) {
            if ( !isSilencePhone( (String) m_phoneList.get(i ) ) ) { 
                first = i;
                break;
            }
        }
        return first;
    }
    
    private int lastNonSilence() {
        int last          = m_phoneList.size(); // if all silence -> return size 
        for (int i=m_phoneList.size()-1; i >= 0 ; i--) {
            if ( !isSilencePhone ( (String) m_phoneList.get(i ) ) ) {
              last = i;
              break;
            }
        }
        return last;
    }
}
