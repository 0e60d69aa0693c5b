/*
 * Element node named after an object property or a repeated array element, carrying a fixed
 * confidence of 100 as its only attribute.
 */
package com.ibm.voice.server.ip;

final class Eelement extends Node {
    private String elementName;
    private int confidence;

    Eelement(String n) {
        super((short) 8, (short) 64);
        this.elementName= n;
        this.confidence=100;
     }

    protected String getElementName() {
        return elementName;
    }

    Attr[] getAttributes() {
        return new Attr[] {
                           new Attr(Attr.CONFIDENCE, confidence),                           
        };
    }
}
