/*
 * Builds one recognition result from a result element's SAX attributes and character content,
 * requiring utterance, grammar and confidence and turning any failure into a SAXException.
 * Grammars are matched by a native name, the decimal string of the hash code of a grammar's
 * compiled URI. gramName2Nat produces that name, and gramName2Src maps it back to a content ID
 * through the supplied grammar list.
 */
package com.ibm.voice.server.asrbean;

import com.ibm.voice.server.ip.Grammar;
import com.ibm.voice.server.ip.InputResult;

import java.nio.CharBuffer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * ASR Result which implements IP InputResult interface.
 */
public final class ASRResult implements InputResult {
  private static final String CN = "ASRResult";

  private String input;
  private String interpretation;
  private String grammarURI;
  private float confidenceScore;

  ASRResult(Attributes attr, CharBuffer intp, Grammar[] gdsList) throws SAXException {
    input = attr.getValue("utterance");
    if (input == null)
      throw new SAXException("utterance not defined");
    try {
      String grammar = attr.getValue("grammar");
      if (grammar == null)
        throw new SAXException("grammar not defined");
      // gramName2Src throws IllegalArgumentException when the name is not an integer or matches no
      // grammar; the catch below wraps it.
      grammarURI = gramName2Src(grammar, gdsList);
      interpretation = intp.toString();
      if (interpretation == null)
        interpretation = "new Object(\"" + input + "\")";
      else {
        // An interpretation that is empty after trimming falls back to an object literal wrapping
        // the utterance text, the same as the null case.
        interpretation = interpretation.trim();
        if (interpretation.length() == 0)
          interpretation = "new Object(\"" + input + "\")";
      }
      String confidence = attr.getValue("confidence");
      if (confidence == null)
        throw new SAXException("confidence not defined");
      // Confidence arrives on a 0 to 100 scale, so "85" becomes 0.85, while "120" becomes 1.2 and
      // is clamped to 1.0 below.
      confidenceScore = Float.parseFloat(confidence)/100.0f;
      if (confidenceScore>1.0f){
         RAS.l1(null, CN, "<init>", "ERROR ERROR: CONFIDENCE SCORE WAS NORMALIZED: VALUE WAS:" + confidenceScore);
         confidenceScore = 1.0f;
      }else if (confidenceScore<0.0f){
         RAS.l1(null, CN, "<init>", "ERROR ERROR: CONFIDENCE SCORE WAS NORMALIZED: VALUE WAS:" + confidenceScore);
         confidenceScore = 0.0f;
      }
    } catch (Exception e) {
      // This also catches the SAXExceptions thrown above, so they reach the caller wrapped inside
      // another SAXException.
      throw new SAXException(e);
    }
  }

  public final String getInput() {
    return input;
  }

  public final String getInterpretation() {
    return interpretation;
  }

  public final String getSourceURI() {
    return grammarURI;
  }

  public final float getConfidenceScore() {
    return confidenceScore;
  }

  public final int getMode() {
    return 2;
  }

  public String toString() {
    return new StringBuffer("ASRResult@").append(Integer.toHexString(hashCode())).append("[input=").append(input)
      .append("][score=").append(confidenceScore).append("][grammar=").append(grammarURI).append("][intp=").append(interpretation).append(']').toString();
  }

  /**
   * Get the source file name of a compiled native grammar
   */
  static final String gramName2Src(String nativeG, Grammar[] gdsList) throws IllegalArgumentException {
    int nativeHash = Integer.parseInt(nativeG);
    String uri = null;
    for (int i = 0; i < gdsList.length; i++) {
      // Distinct URIs can share a hash code, and the first grammar in list order that matches
      // wins.
      if (gdsList[i].getCompiledURI().toString().hashCode() == nativeHash) {
        uri = gdsList[i].getContentID();
        break;
      }
    }
    if (uri != null)
      return uri;
    throw new IllegalArgumentException("Invalid native grammar name:" + nativeG);
  }

  /**
   * Get the native name of a grammar data source
   */
  static final String gramName2Nat(Grammar gds) {
    return Integer.toString(gds.getCompiledURI().toString().hashCode());
  }

}
