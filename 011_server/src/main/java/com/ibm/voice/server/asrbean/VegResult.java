/*
 * Wraps an ASRResult as an InputResult, copying its source URI, interpretation and confidence
 * score once at construction and storing a filtered copy of its input text.
 */
package com.ibm.voice.server.asrbean;

import com.ibm.voice.server.ip.InputResult;

public final class VegResult implements InputResult {
   VegResult(final ASRResult asrResult) {
      m_grammarURI = asrResult.getSourceURI(); 
      m_interpretation = asrResult.getInterpretation(); 
      m_confidenceScore = asrResult.getConfidenceScore(); 

      // remove leading & trailing silence from input
      ASRBaseformFilter bfFilter = new ASRBaseformFilter(asrResult.getInput());
      // Only the filtered text is kept, so getInput never returns the unfiltered input.
      m_input = bfFilter.filterLeadingNTrailingSilence();
   }

   public final String getInput() {
      return m_input;
   }

   public final String getInterpretation() {
      return m_interpretation;
   }

   public final String getSourceURI() {
      return m_grammarURI;
   }

   public final float getConfidenceScore() {
      return m_confidenceScore;
   }

   /**
    * Returns the fixed value 2 for every instance, whatever the wrapped result held.
    */
   public final int getMode() { return 2; }

   public String toString() {
      return "ASRResult@" + Integer.toHexString(hashCode()) +
            "[input=" + m_input +
            "][score=" + m_confidenceScore +
            "][grammar=" + m_grammarURI +
            "][intp=" + m_interpretation +
            ']';
   }

   private String m_grammarURI, m_interpretation, m_input;
   private float m_confidenceScore;
}
