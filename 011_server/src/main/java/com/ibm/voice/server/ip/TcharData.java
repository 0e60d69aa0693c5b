/*
 * Text node holding raw character data, tagged with the CDATA kind and the MISC_ITEM category.
 */
package com.ibm.voice.server.ip;

final class TcharData
  extends Node {
  protected TcharData(String charData) {
    super(NodeType.CDATA, NodeType.MISC_ITEM);
    this.charData = charData;
  }
  @Override
public String toString() {
    return charData;
  }
  @Override
public String toString(int indent) {
    // Prefixes the padding from pad(indent) and ends with a newline.
    return new StringBuffer(pad(indent))
           .append(charData).append('\n').toString();
  }
  @Override
public StringBuffer toString(StringBuffer tBuf) {
    return tBuf.append(charData);
  }
  /**
   * Builds a new String on each call, so chunks arrive concatenated in order.
   */
  public void append(char[] chars, int start, int length) {
    charData = charData + new String(chars, start, length);
  }

  private String charData;
	/**
	 *  Serial version of this class
	 */
  static final long serialVersionUID = 51L;
}
