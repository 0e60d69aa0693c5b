package com.ibm.speech.grammar.bgf;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An alternative expansion item -- part 
 * of an RBNF rule.
 */
public class Alt implements TokenWritable
{
  Vector _vSymbols = new Vector(); // collection of Symbol
  int _weight = DEFAULT_WEIGHT;
  Text _translation = null;
  
  // weight as a float will be converted
  // to an integer.
  static final int MAX_W = 1 << 20;
  /**
   * Weights are stored as fixed point scaled by 2^20, so 1.0 -> 1048576 and 0.5 -> 524288. Zero or
   * negative inputs become 1.0. Tiny positive inputs are clamped to 1. Inputs of 2048 or more
   * saturate at Integer.MAX_VALUE.
   */
  public static int W2I(float fVal) {
    if (fVal <= 0) fVal = 1.0f;
    int i = new Float(fVal * MAX_W).intValue();
    if (i < 1) i = 1;
    return i;
  }
  /**
   * Equals 1048576. An alternative with exactly this weight writes no weight token and shows no
   * "+" prefix.
   */
  static public final int DEFAULT_WEIGHT = W2I(1.0f);
  
  /**
   * Get the weight value of the alternative.
   *
   * @see #setWeight()
   */
  public int getWeight() {
    return _weight;
  }
  /**
   * Set the weight value. Negative values are ignored.
   *
   * @see #getWeight()
   */
  public void setWeight(int iValue) {
    // Unlike W2I, this setter accepts 0 as a weight.
    if (iValue >= 0) 
      _weight = iValue;
  }
  /**
   * Set the weight value.
   *
   * @see #getWeight()
   */
  public void setWeight(float value) {
    _weight = W2I(value); 
  }

  /**
   * Get the translation text string, or <code>null</code>
   * if there is no translation. 
   *
   * @see #setTranslation()
   */
  public String getTranslation() {
    return (null != _translation) ? _translation.getString() : null;
  }
  /**
   * Set the translation text string (which is optional).
   * The content of this string is implementation-specific.
   * This library makes no assertions about the string. 
   *
   * @see #getTranslation()
   */
  public void setTranslation(String s) {
    _translation = new Text(s);
  }
  
  /**
   * Get all the symbols in the alternative
   * expansion. Grammar symbols are either
   * terminal or non-terminal symbols.
   *
   * @see #symbols()
   * @see #setSymbols(Symbol[])
   */
  public Symbol[] getSymbols() {
    Symbol[] symbols = new Symbol[size()];
    _vSymbols.copyInto(symbols);
    return symbols;
  }

  /**
   * Set all the symbols in the alternative expansion.
   * If a <code>Symbol</code> is null then it is
   * inserted into the expansion as null -- possibly
   * a bug.
   *
   * @throws NullPointerException if symbols is null
   * @see #symbols()
   * @see #append(Symbol)
   */
  public void setSymbols(Symbol[] symbols) {
    _vSymbols = new Vector(); // empty out
    for (int i = 0; i < symbols.length; ++i)
      _vSymbols.addElement(symbols[i]);
  }

  /**
   * Adds a <code>Symbol</code> to the end of 
   * the alternative expansion. 
   *
   * @param t The non-null <code>Symbol</code>
   * to append to the end of the expansion
   * @throws NullPointerException if t is null
   * @see #symbols()
   * @see #size()
   */
  public void append(Symbol t) throws NullPointerException {
    if (t == null)
      throw new NullPointerException("cannot append null Symbol");
    _vSymbols.addElement(t);
  }

  /**
   * Get the size of the expansion, that is, the
   * number of <code>Symbol</code>s in the
   * expansion.
   *
   * @return The size of the expansion.
   * @see #symbols()
   */
  public int size() {
    return _vSymbols.size();
  }

  /**
   * Allows enumeration over all terminal
   * and non-terminal symbols in the alternative.
   *
   * @see #append(Symbol)
   * @see #size()
   */
  public Enumeration symbols() {
    return _vSymbols.elements();
  }
  
  /**
   * Counts one token for a non-default weight and one for a translation, plus each symbol's own
   * tokens.
   */
  public int tokenCount() {
    int iTokenCount = 0;
    if (DEFAULT_WEIGHT != getWeight()) ++iTokenCount;
    
    if (size() != 0)
      for (Enumeration e = symbols(); e.hasMoreElements(); ) {
        Symbol t = (Symbol)e.nextElement();
        iTokenCount += t.tokenCount();
      }
    else
      iTokenCount += SpecialSymbol.NULL.tokenCount();
    
    if (null != getTranslation()) ++iTokenCount;

    return iTokenCount;
  }

  public void poolText(StringPool sp) throws StringPoolException {
    // pool text of symbols
    for (Enumeration e = symbols(); e.hasMoreElements(); ) {
      Symbol t = (Symbol)e.nextElement();
      t.poolText(sp);
    }
    // if alternative has a translation...
    if (null != _translation)
      _translation.poolText(sp);
  }
  /**
   * Writes tokens in a fixed order: weight (if not default), then the symbols, then the
   * translation id (if any).
   */
  public void writeTokens(Token.TokenDataOutputStream dos) throws IOException {
    int w = getWeight();
    if (DEFAULT_WEIGHT != w)
      (new Token.WeightToken(w)).write(dos);

    // if A has no symbols, <empty> is assumed
    int c = size();
    // An expansion with no symbols is written as SpecialSymbol.NULL, so it is never empty on
    // output.
    if (c != 0)
      for (Enumeration e = symbols(); e.hasMoreElements(); ) {
        Symbol t = (Symbol)e.nextElement();
        t.writeTokens(dos);
      }
    else
      SpecialSymbol.NULL.writeTokens(dos);

    if (null != _translation)
      (new Token.TranslationToken(_translation.getId())).write(dos);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();

    int c = size();
    if (c != 0) {
      // Despite the name, this flag becomes true after the first symbol, so a space goes before
      // every symbol except the first.
      boolean firstelm = false;
      for (Enumeration e = symbols(); e.hasMoreElements(); ) {
        if (firstelm) sb.append(" ");
        sb.append(((Symbol)e.nextElement()).toString());
        firstelm = true;
      }
    } else
      sb.append(SpecialSymbol.NULL.toString());
    
    // The weight goes at the front, e.g. "+524288 a b -> t".
    if (DEFAULT_WEIGHT != getWeight())
      sb.insert(0, "+" + getWeight() + " ");
    if (null != getTranslation())
      sb.append(" -> ").append(getTranslation());
    
    return sb.toString();
  }
}
