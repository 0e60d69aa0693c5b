package com.ibm.voice.server.asrbean;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.ip.Grammar;
import com.ibm.voice.server.ip.IPEvent;
import com.ibm.voice.server.ip.IPEventResults;
import com.ibm.voice.server.ip.InputResult;

import java.util.HashMap;
import java.util.Map;

/**
 * VegTurnContext is a container for per call-leg data in support of
 * Voice Enrollment.
 *
 */
public class VegTurnContext implements java.io.Serializable {

   Grammar getAbsGrammar() { return m_absGrammar; }

   /**
    * True only until a first-pass result has been stored, or until firstPassGrammars skips the
    * first pass.
    */
   boolean isNewTurn(final ID id) {
      return (m_state == STATE_FIRST_PASS);
   }

   /**
    * Only event types 1 and 2 take part in the two-pass handling. Any other type ends the turn and
    * is returned unchanged. ipEv must be non-null, since getEvType is called on it.
    */
   IPEvent processResult(final ID id, IPEvent ipEv) {
      if (RAS.isL3()) {
         final StringBuffer trc = new StringBuffer(300);
         trc.append("[m_state=").append(VEG_TURN_STATES[m_state]);
         trc.append("][ipEvent:");
         if (ipEv == null || !(ipEv instanceof IPEventResults))
            trc.append(ipEv);
         else
            trc.append(((IPEventResults)ipEv).toStringShort());
         if (RAS.isL3()) RAS.l3(id, CN, "processResult", 
               trc.toString());
      }

      switch (ipEv.getEvType()) {
         case 1:
         case 2:
            ipEv = processResult2(id, ipEv);
            break;
         default:
            m_state = STATE_COMPLETE;
      }

      return ipEv;
   }

    /**
    * processResult2 - marshall the VegResults and modify the state
    * of this VegTurnContext.  Parameter ipEvent is changed as follows:
    *  - on the First Pass Results to null
    *  - on the Last  Pass Results to the marshalled results
    */
   private IPEvent processResult2(final ID id, IPEvent ipEvent) {
      final String MN = "processResult2";
      RAS.enter(id, CN, MN);

      if (m_state == STATE_FIRST_PASS)
      {
          // ipEvent will contain the First Pass results.
          m_state = STATE_LAST_PASS;
          // The first-pass event is held here and null is returned, so the caller runs the second
          // pass instead of delivering a result.
          m_vegResults = (IPEventResults) ipEvent;
          ipEvent = null;
      }
      else
      {
          // Only a type 1 second-pass event is merged. Otherwise the stored first-pass event, if
          // any, is returned.
          if (ipEvent.getEvType() == 1)
          {
              InputResult[] secondPassResults
                  = ((IPEventResults) ipEvent).getResults();
              VegResult[] filteredResults =
                      new VegResult[secondPassResults.length];
              // Each second-pass result must be an ASRResult, or the cast fails.
              for (int i=0; i<secondPassResults.length; i++){
                  VegResult vegResult
                      = new VegResult((com.ibm.voice.server.asrbean.ASRResult)secondPassResults[i]);
                  filteredResults[i] = vegResult;
              }
              // m_vegResults is null when firstPassGrammars went straight to the last pass with
              // only the ABS grammar.
              if (m_vegResults == null) {
                  m_vegResults =
                      new IPEventResults(ipEvent.getEvType(),
                          ((IPEventResults) ipEvent).getWaveformURI(),
                          filteredResults,
                          ((IPEventResults) ipEvent).getAudit());
              }
              else if (m_vegResults.getEvType() == 2) {
                  // A type 2 first pass contributes only its waveform URI and audit; its results
                  // are replaced by the second-pass ones.
                  m_vegResults =
                      new IPEventResults(ipEvent.getEvType(),
                          ((IPEventResults) m_vegResults).getWaveformURI(),
                          filteredResults,
                          ((IPEventResults) m_vegResults).getAudit());
              }
              else {
                  // After a type 1 first pass, only the first second-pass result is appended. For
                  // example, 3 first-pass results give 4 entries. This needs at least one
                  // second-pass result.
                  InputResult[] res1 =
                      ((IPEventResults) m_vegResults).getResults();
                  InputResult[] res2 =
                      new InputResult[res1.length + 1];
                  System.arraycopy(res1, 0, res2, 0, res1.length);
                  res2[res1.length] = filteredResults[0];
                  m_vegResults =
                      new IPEventResults(ipEvent.getEvType(),
                          ((IPEventResults) m_vegResults).getWaveformURI(),
                          res2,
                          ((IPEventResults) m_vegResults).getAudit());
              }
          }
          m_state = STATE_COMPLETE;
          // If nothing was stored, the incoming event is returned as it is.
          if (m_vegResults != null)
             ipEvent = m_vegResults;
      }

      if (RAS.isL3()) {
         final StringBuffer trc = new StringBuffer(300);
         trc.append("[m_state=").append(VEG_TURN_STATES[m_state]);
         trc.append("][ipEvent:");
         if (ipEvent == null || !(ipEvent instanceof IPEventResults))
            trc.append(ipEvent);
         else
            trc.append(((IPEventResults)ipEvent).toStringShort());
         if (RAS.isL3()) RAS.l3(id, CN, MN, trc.toString());
      }

      RAS.exit(id, CN, MN);
      return ipEvent;
    }

   /**
    * A missing header leaves the earlier URI in place; only destroy clears it.
    */
   public void setABSGrammarUriString(final ID id, final java.util.Map params) {
      final String MN = "setABS";
      RAS.enter(id, CN, MN);
      if (params != null) {
         final String headerVal = (String)params.get("abs-grammar-uri");
         if (headerVal != null)
            m_absGrammarUriStr = headerVal;
      }
      RAS.exit(id, CN, MN);
   }

   /**
    * Get the grammars for the first pass of VEG results,
    * pulling out the ABS Grammar.
    * If only the ABS grammar is given, it is used as the
    * first pass grammar.
    */
   Grammar[] firstPassGrammars(
      final ID id, final Grammar[] grams
   ) throws com.ibm.voice.server.ip.ProcessorException {
      final String MN = "firstPassGrammars";
      RAS.enter(id, CN, MN);
      Grammar[] firstPassGrams = null;
      // Starts at the total and drops by one for each grammar whose content ID matches, so exactly
      // one match is required. For example, 3 grammars with one ABS match give 2 first-pass
      // grammars. Every content ID must be non-null.
      int firstPassCount = grams.length;
      if (m_absGrammarUriStr != null) {
         // first pass grammars = all grammars except the ABS grammar
         for (int i=0; i<grams.length; i++) {
            if (grams[i].getContentID().equals(m_absGrammarUriStr)) {
               firstPassCount--;
               m_absGrammar = grams[i];
            }
         }
         // If just the ABS grammar is passed
         if ((grams.length == 1) && (m_absGrammar != null)) {
            m_state = STATE_LAST_PASS;
            firstPassGrams = new Grammar[1];
            firstPassGrams[0] = m_absGrammar;
         }
         else if (firstPassCount != grams.length -1) {
            final com.ibm.voice.server.ip.ProcessorException e =
                  new com.ibm.voice.server.ip.ProcessorException(
                     "Enrollment turn is missing the ABS Grammar");
            throw e;
         }
         else {
            firstPassGrams = new Grammar[firstPassCount];
            int firstPassIndex = 0;
            for (int i=0; i<grams.length; i++) {
               if (!grams[i].getContentID().equals(m_absGrammarUriStr)) {
                  firstPassGrams[firstPassIndex++] = grams[i];
               }
            }
         }
      }
      else {
         // Without an abs-grammar-uri header set, no enrollment turn can start.
         final com.ibm.voice.server.ip.ProcessorException e =
            new com.ibm.voice.server.ip.ProcessorException(
               "Enrollment turn is missing the ABS Grammar");
         throw e;
      }

      RAS.exit(id, CN, MN);
       return firstPassGrams;
   }

    /**
    * Get the grammars for the second pass of VEG results,
    * which is just the ABS grammar.
    *
    * @param id  recoChannel id
    * @return Grammar[] containing just the ABS grammar
    *
    */
    Grammar[] lastPassGrammar(final ID id) {
        final String MN = "lastPassGrammar";
        RAS.enter(id, CN, MN);
        // Holds null unless firstPassGrammars found the ABS grammar first.
        Grammar[] secondPassGrams = new Grammar[1];
        secondPassGrams[0] = m_absGrammar;
        RAS.exit(id, CN, MN);
        return secondPassGrams;
    }

   /**
    * Get the headers for the second pass of VEG results,
    *
    * @param id
    * @return Map of Strings for the headers
    *         - input-waveform-uri of the first pass results
    *
    */
   Map lastPassHeaders(final ID id, final HashMap params) {
      // Valid only after a first-pass result was stored. Otherwise m_vegResults is null.
      final String MN = "lastPassHeaders";
      RAS.enter(id, CN, MN);
      HashMap lastPassHeaders = new HashMap();
      // the second pass recognizes the audio of the first pass
      lastPassHeaders.put("input-waveform-uri",
                          m_vegResults.getWaveformURI().getURI());
      RAS.exit(id, CN, MN);
      return lastPassHeaders;
   }

   /**
    * Returns the context to its initial state so it can serve the next turn.
    */
   void destroy(final ID id) {
      final String MN = "destroy";
      RAS.enter(id, CN, MN);
      m_state = STATE_FIRST_PASS;
      m_absGrammar = null;
      m_absGrammarUriStr = null;
      m_vegResults = null;
      RAS.exit(id, CN, MN);
   }

    /**
    * toString - just what it says
    * @return The String representation of this object
    */
   public String toString()
   {
      StringBuffer sb = new StringBuffer(128);
      sb.append(CN).append(':').append(Integer.toHexString(hashCode()));
      sb.append("(m_absGrammarUriStr=").append(m_absGrammarUriStr);
      sb.append(")(m_state=" + VEG_TURN_STATES[m_state]);
      sb.append(')');
      return sb.toString();
   }


    private Grammar m_absGrammar = null;
    private String m_absGrammarUriStr = null;
    private IPEventResults m_vegResults = null;

    /**
     * Transitions: FIRST_PASS to LAST_PASS on a first-pass event of type 1 or 2, or when only the
     * ABS grammar is given. LAST_PASS to COMPLETE on the next event. Any other event type goes to
     * COMPLETE at once, and destroy returns to FIRST_PASS.
     */
    private int m_state = STATE_FIRST_PASS;
    /**
     * These values index VEG_TURN_STATES, so the two must stay in the same order.
     */
    private static final int STATE_COMPLETE   = 0;
    private static final int STATE_FIRST_PASS = 1;
    private static final int STATE_LAST_PASS  = 2;
   private static final String[] VEG_TURN_STATES = { "STATE_COMPLETE",
      "STATE_FIRST_PASS", "STATE_LAST_PASS" };
   private static final String CN = "VegTurnContext";
}
