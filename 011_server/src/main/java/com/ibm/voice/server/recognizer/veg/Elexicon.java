package com.ibm.voice.server.recognizer.veg;

import org.xml.sax.Attributes;

/**
 * The lexicon element of a personal grammar: by default the lexicon its "lexeme" metas make.
 */
final class Elexicon extends Node
{
    static final long serialVersionUID = 61L;

    static final String META_LEXEMES = "builtin:$this/meta/lexeme";

    String uri = META_LEXEMES;
    String mtype = null;

    Elexicon()
    {
        super((short) NodeType.LEXICON, (short) NodeType.SRGS_ITEM);
    }

    void setAttributes(Attributes attr)
    {
        uri = attr.getValue("uri");
        mtype = attr.getValue("type");
        if (uri == null)
            throw new IllegalArgumentException("missing attribute values");
    }

    Attr[] getAttributes()
    {
        return new Attr[] { new Attr("uri", uri), new Attr("type", mtype) };
    }
}
