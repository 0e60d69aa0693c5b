package com.ibm.voice.server.recognizer.veg;

import java.util.ArrayList;
import java.util.HashMap;
import org.xml.sax.Attributes;

/**
 * The grammar element of a personal grammar: its metas (creator, expiry, lexicon, one "lexeme"
 * meta per enrolled pronunciation, checksum), the lexicon they make, and the public rule whose
 * one-of holds one item per phrase.
 */
final class Egrammar extends Node
{
    static final long serialVersionUID = 61L;

    static final String XMLNS = "http://www.w3.org/2001/06/grammar";

    String version = "1.0";
    String lang = null;
    String root = null;
    String mode = null;
    String tagFormat = null;
    String xmlns = XMLNS;

    Egrammar()
    {
        super((short) NodeType.GRAMMAR, (short) NodeType.SRGS_ITEM);
    }

    void setAttributes(Attributes attr)
    {
        version = attr.getValue("version");
        lang = attr.getValue("xml:lang");
        root = attr.getValue("root");
        mode = attr.getValue("mode");
        tagFormat = attr.getValue("tag-format");
        // a namespace-aware parser does not report xmlns as an attribute
        if (attr.getValue("xmlns") != null)
            xmlns = attr.getValue("xmlns");
        if (lang == null)
            throw new IllegalArgumentException("missing attribute values");
    }

    Attr[] getAttributes()
    {
        return new Attr[] { new Attr("version", version), new Attr("xml:lang", lang),
                            new Attr("root", root), new Attr("mode", mode),
                            new Attr("tag-format", tagFormat), new Attr("xmlns", xmlns) };
    }

    /** Makes the grammar of a new personal grammar in the language. */
    void setGrammar(String language)
    {
        lang = language;
        Erule_Enroll rule = new Erule_Enroll();
        root = rule.id;
        addChild(new Emeta_Creator());
        addChild(new Emeta_HttpEquiv());
        addChild(new Emeta_Lexicon(language));
        addChild(new Emeta_Checksum());
        addChild(new Elexicon());
        addChild(rule);
        rule.addChild(new Eoneof());
    }

    private Erule getRule()
    {
        if (c != null)
            for (int i = 0; i < c.length; i++)
                if (c[i].type == NodeType.RULE && (root == null || root.equals(((Erule) c[i]).id)))
                    return (Erule) c[i];
        return null;
    }

    /** The phrases' items by phrase ID. */
    HashMap getItems()
    {
        Erule rule = getRule();
        HashMap items = (rule == null) ? null : rule.getItems();
        return items == null ? new HashMap() : items;
    }

    /** The "lexeme" metas. */
    ArrayList getLexemes()
    {
        ArrayList list = new ArrayList();
        if (c != null)
            for (int i = 0; i < c.length; i++)
                if (c[i].type == NodeType.META && ((Emeta) c[i]).isLexeme())
                    list.add(c[i]);
        return list;
    }

    /** The pronunciations of each phrase ID, in document order. */
    HashMap getAllPhonemes()
    {
        HashMap all = new HashMap();
        ArrayList lexemes = getLexemes();
        for (int i = 0; i < lexemes.size(); i++) {
            Emeta m = (Emeta) lexemes.get(i);
            ArrayList prons = (ArrayList) all.get(m.getPhraseID());
            if (prons == null)
                all.put(m.getPhraseID(), prons = new ArrayList());
            prons.add(m.getPhoneme());
        }
        return all;
    }

    Emeta getMetaChecksum()
    {
        if (c != null)
            for (int i = 0; i < c.length; i++)
                if (c[i].type == NodeType.META && ((Emeta) c[i]).isMetaChecksum())
                    return (Emeta) c[i];
        Emeta meta = new Emeta_Checksum();
        insert(meta);
        return meta;
    }

    /** Adds the phrase's item to the rule and a "lexeme" meta for each of its baseforms. */
    void setAlternative(Alternative alt)
    {
        Erule rule = getRule();
        if (rule == null)
            throw new IllegalArgumentException("the personal grammar has no rule");
        if (rule.getItems() == null)
            rule.addChild(new Eoneof());
        rule.createItem(alt);
        for (int i = 0; alt.getBaseforms() != null && i < alt.getBaseforms().size(); i++) {
            Emeta lexeme = new Emeta();
            lexeme.setPhoneme(alt.getPhraseID(), (String) alt.getBaseforms().get(i));
            insert(lexeme);
        }
    }

    /** Adds a node before the first lexicon or rule, where metas belong. */
    private void insert(Node node)
    {
        int at = (c == null) ? 0 : c.length;
        for (int i = 0; c != null && i < c.length; i++)
            if (c[i].type == NodeType.LEXICON || c[i].type == NodeType.RULE) {
                at = i;
                break;
            }
        addChild(node);
        System.arraycopy(c, at, c, at + 1, c.length - 1 - at);
        c[at] = node;
    }
}
