/*
 * Converts between one SRGS item element and an Alternative: parsing fills the attributes,
 * getAlternative reads the text and tag children back into an Alternative, and setAlternative
 * builds those children from one.
 */
package com.ibm.voice.server.recognizer.veg;

import org.xml.sax.Attributes;

/**
 * A phrase of a personal grammar: the item's text is the phrase ID, its tag the phrase's
 * semantic value, its weight attribute the phrase's weight.
 */
final class Eitem extends Node
{
    static final long serialVersionUID = 61L;

    String weight = null;
    String repeat = null;
    String lang = null;

    Eitem()
    {
        super((short) NodeType.ITEM, (short) NodeType.SRGS_ITEM);
    }

    void setAttributes(Attributes attr)
    {
        weight = attr.getValue("weight");
        repeat = attr.getValue("repeat");
        lang = attr.getValue("xml:lang");
        // Parsed only to reject a non-numeric weight early with NumberFormatException; the value
        // is kept as text.
        if (weight != null)
            Float.parseFloat(weight);
    }

    Attr[] getAttributes()
    {
        return new Attr[] { new Attr("weight", weight), new Attr("repeat", repeat), new Attr("xml:lang", lang) };
    }

    /** The item's text, trimmed. */
    String getPhraseID()
    {
        StringBuffer sb = new StringBuffer();
        if (c != null)
            for (int i = 0; i < c.length; i++)
                if (c[i] instanceof TcharData)
                    sb.append(((TcharData) c[i]).getCharData());
        return sb.toString().trim();
    }

    Alternative getAlternative()
    {
        Alternative alt = new Alternative(getPhraseID());
        if (c != null)
            for (int i = 0; i < c.length; i++)
                if (c[i] instanceof Etag)
                    alt.setNL(((Etag) c[i]).getNL());
        if (weight != null)
            alt.setWeight(Float.parseFloat(weight));
        return alt;
    }

    void setAlternative(Alternative alt)
    {
        // A negative weight means none, so no attribute is written; example: -1 gives null, 2.5
        // gives "2.5".
        weight = alt.getWeight() >= 0 ? String.valueOf(alt.getWeight()) : null;
        addChild(new TcharData(alt.getPhraseID()));
        if (alt.getNL() != null) {
            Etag tag = new Etag();
            addChild(tag);
            tag.createNL(alt.getNL());
        }
    }
}
