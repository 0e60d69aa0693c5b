/*
 * Parses SRGS XML grammar documents into IBMGrammar objects, and lexicon documents into
 * spelling/pronunciation pairs, through one shared DOM parse step that does not fetch external
 * entities or DTDs. read walks the children of the grammar element, collecting rules, meta,
 * lexicon and tag entries. Each rule body is built by content, which recurses through item,
 * one-of, ruleref, token and tag elements into the SRGS object tree. Free text becomes tokens via
 * words, and repeat strings become bounds via repeat. Structural and value errors are reported as
 * CompilerServiceGrammarException.
 */
package com.ibm.speech.grammar;

import com.ibm.speech.grammar.srgs.Item;
import com.ibm.speech.grammar.srgs.OneOf;
import com.ibm.speech.grammar.srgs.Rule;
import com.ibm.speech.grammar.srgs.RuleRef;
import com.ibm.speech.grammar.srgs.SRGSObjectCollection;
import com.ibm.speech.grammar.srgs.SpecialRuleRef;
import com.ibm.speech.grammar.srgs.Tag;
import com.ibm.speech.grammar.srgs.Token;
import com.ibm.speech.grammar.srgs.URIRuleRef;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Reads SRGS grammars in their XML form, and lexicon documents. External DTDs and entities are not
 * fetched.
 */
final class SRGSXMLReader
{
    static Document parse(InputSource in) throws CompilerServiceGrammarException
    {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, "xml:lang" and "xml:base" are found by attr as literal
            // qualified attribute names.
            f.setNamespaceAware(false);
            f.setExpandEntityReferences(false);
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder b = f.newDocumentBuilder();
            // Any entity that is still resolved reads as empty input, so nothing is fetched from
            // its system id.
            b.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            b.setErrorHandler(null);
            return b.parse(in);
        } catch (SAXParseException e) {
            // Parse errors carry their position, so the line number is put in front of the
            // message.
            throw new CompilerServiceGrammarException("line " + e.getLineNumber() + ": " + e.getMessage(), e);
        } catch (Exception e) {
            throw new CompilerServiceGrammarException(e.getMessage(), e);
        }
    }

    static IBMGrammar read(InputSource in, String uri) throws CompilerServiceGrammarException
    {
        Element root = parse(in).getDocumentElement();
        if (!"grammar".equals(root.getNodeName()))
            throw new CompilerServiceGrammarException("the document element is <" + root.getNodeName()
                                                      + ">, not <grammar>");
        IBMGrammar g = new IBMGrammar(uri);
        // attr yields null for an absent attribute, so unset grammar properties stay null rather
        // than empty.
        g.mode = attr(root, "mode");
        g.language = attr(root, "xml:lang");
        g.root = attr(root, "root");
        g.tagFormat = attr(root, "tag-format");
        // IBMGrammar.getResolvedURI resolves document references against this base in preference
        // to the load URI.
        g.base = attr(root, "xml:base");
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Whitespace between elements is allowed, but visible text directly under grammar is
            // an error; comments and processing instructions fall through to the next check and
            // are skipped.
            if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() > 0)
                throw new CompilerServiceGrammarException("text outside a rule: " + n.getNodeValue().trim());
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element e = (Element) n;
            String name = e.getNodeName();
            if (name.equals("rule")) {
                String id = attr(e, "id");
                if (id == null)
                    throw new CompilerServiceGrammarException("a <rule> has no id");
                if (g.getRule(id) != null)
                    throw new CompilerServiceGrammarException("rule '" + id + "' is defined twice");
                // The rule body is an Item that wraps the rule's whole content sequence.
                Item body = new Item();
                content(e, body);
                // Only scope="public" makes a rule public; a missing scope or any other value
                // gives a non-public rule.
                g.addRule(new Rule(id, "public".equals(attr(e, "scope")), body));
            } else if (name.equals("meta")) {
                String equiv = attr(e, "http-equiv");
                // Stored as {"http-equiv", equiv, content} or {"meta", name, content}; http-equiv
                // wins when both attributes are present.
                g.metas.add(new String[] { equiv != null ? "http-equiv" : "meta",
                                           equiv != null ? equiv : attr(e, "name"), attr(e, "content") });
            } else if (name.equals("lexicon")) {
                // Stored as {uri, type}; either may be null.
                g.lexicons.add(new String[] { attr(e, "uri"), attr(e, "type") });
            } else if (name.equals("tag")) {
                g.tags.add(text(e));
            } else if (!name.equals("metadata")) {
                throw new CompilerServiceGrammarException("unexpected element <" + name + "> in <grammar>");
            }
        }
        return g;
    }

    /** The rule content of an element, added to seq. */
    private static void content(Element parent, SRGSObjectCollection seq) throws CompilerServiceGrammarException
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                // Text and CDATA are split into words, each its own Token; for example, call "New
                // York" now gives the tokens call, New York and now.
                List words = words(n.getNodeValue());
                for (int i = 0; i < words.size(); i++)
                    seq.add(new Token((String) words.get(i)));
                continue;
            }
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element e = (Element) n;
            String name = e.getNodeName();
            if (name.equals("item")) {
                seq.add(item(e));
            } else if (name.equals("one-of")) {
                OneOf o = new OneOf();
                // Only item elements may appear in one-of; whitespace text and comments are
                // skipped, and an empty one-of is accepted.
                for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c.getNodeType() == Node.ELEMENT_NODE) {
                        if (!c.getNodeName().equals("item"))
                            throw new CompilerServiceGrammarException("<one-of> holds <" + c.getNodeName() + ">");
                        o.add(item((Element) c));
                    } else if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().length() > 0) {
                        throw new CompilerServiceGrammarException("text in <one-of>: " + c.getNodeValue().trim());
                    }
                }
                seq.add(o);
            } else if (name.equals("ruleref")) {
                seq.add(ruleref(e));
            } else if (name.equals("token")) {
                // A token element becomes one Token from its trimmed direct text, so inner spaces
                // are kept in a single token.
                seq.add(new Token(text(e).trim()));
            } else if (name.equals("tag")) {
                seq.add(new Tag(text(e)));
            } else if (!name.equals("example")) {
                throw new CompilerServiceGrammarException("unexpected element <" + name + ">");
            }
        }
    }

    private static Item item(Element e) throws CompilerServiceGrammarException
    {
        Item item = new Item();
        String repeat = attr(e, "repeat");
        // Repeat bounds are set only when the attribute exists; otherwise the Item keeps its own
        // values.
        if (repeat != null) {
            int[] r = repeat(repeat);
            item.repeatMin = r[0];
            item.repeatMax = r[1];
        }
        String weight = attr(e, "weight");
        if (weight != null) {
            try {
                // A weight that is not a parseable float fails the whole grammar instead of being
                // ignored.
                item.weight = Float.parseFloat(weight);
            } catch (NumberFormatException x) {
                throw new CompilerServiceGrammarException("bad weight \"" + weight + "\"");
            }
        }
        content(e, item);
        return item;
    }

    /** "n", "n-m" or "n-" as {min, max}; no upper bound is Integer.MAX_VALUE. */
    static int[] repeat(String s) throws CompilerServiceGrammarException
    {
        try {
            s = s.trim();
            int dash = s.indexOf('-');
            if (dash < 0) {
                // A string without a dash gives equal bounds: "3" yields {3, 3}. A leading minus
                // such as "-1" takes the dash path with an empty minimum and fails there.
                int n = Integer.parseInt(s);
                return new int[] { n, n };
            }
            int min = Integer.parseInt(s.substring(0, dash).trim());
            String rest = s.substring(dash + 1).trim();
            // "2-5" gives {2, 5}, and "1-" gives {1, Integer.MAX_VALUE}; "5-2" fails the min/max
            // check below.
            int max = rest.length() == 0 ? Integer.MAX_VALUE : Integer.parseInt(rest);
            if (min < 0 || max < min)
                throw new NumberFormatException();
            return new int[] { min, max };
        } catch (NumberFormatException x) {
            throw new CompilerServiceGrammarException("bad repeat \"" + s + "\"");
        }
    }

    private static RuleRef ruleref(Element e) throws CompilerServiceGrammarException
    {
        String special = attr(e, "special");
        String uri = attr(e, "uri");
        // special is checked first, so it overrides a uri given on the same element.
        if (special != null) {
            if (!SpecialRuleRef.isSpecial(special))
                throw new CompilerServiceGrammarException("unknown special rule \"" + special + "\"");
            return new SpecialRuleRef(special);
        }
        if (uri == null || uri.length() == 0)
            throw new CompilerServiceGrammarException("<ruleref> has neither uri nor special");
        // A uri starting with "#" names a rule in the same grammar; any other uri becomes a
        // URIRuleRef that keeps the optional type attribute.
        if (uri.startsWith("#"))
            return new RuleRef(uri.substring(1));
        return new URIRuleRef(uri, attr(e, "type"));
    }

    /** The words of a text: separated by white space, or quoted to hold white space. */
    static List words(String text)
    {
        List words = new ArrayList();
        int i = 0, n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                int end = text.indexOf('"', i + 1);
                // An unclosed quote runs to the end of the text.
                if (end < 0)
                    end = n;
                // Inner whitespace is collapsed and the ends trimmed, so a "b   c" quote gives the
                // word b c; an empty quote adds nothing.
                String w = text.substring(i + 1, end).trim().replaceAll("\\s+", " ");
                if (w.length() > 0)
                    words.add(w);
                i = end + 1;
            } else {
                int start = i;
                // A quote inside an unquoted word stays part of that word, so x"y is a single
                // word.
                while (i < n && !Character.isWhitespace(text.charAt(i)))
                    i++;
                words.add(text.substring(start, i));
            }
        }
        return words;
    }

    static String attr(Element e, String name)
    {
        // hasAttribute separates an absent attribute (null) from an empty one ("").
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    static String text(Element e)
    {
        StringBuffer sb = new StringBuffer();
        NodeList l = e.getChildNodes();
        // Only direct text and CDATA children are joined, so text inside nested elements is left
        // out.
        for (int i = 0; i < l.getLength(); i++)
            if (l.item(i).getNodeType() == Node.TEXT_NODE || l.item(i).getNodeType() == Node.CDATA_SECTION_NODE)
                sb.append(l.item(i).getNodeValue());
        return sb.toString();
    }

    /** Adds the {spelling, pronunciation} pairs of a lexicon document; returns its alphabet. */
    static String readLexicon(InputSource in, List lexemes) throws CompilerServiceGrammarException
    {
        Element root = parse(in).getDocumentElement();
        if (!"lexicon".equals(root.getNodeName()))
            throw new CompilerServiceGrammarException("a lexicon's document element is <" + root.getNodeName() + ">");
        // getElementsByTagName finds lexeme elements at any depth below the root.
        NodeList l = root.getElementsByTagName("lexeme");
        for (int i = 0; i < l.getLength(); i++) {
            Element lexeme = (Element) l.item(i);
            List spellings = children(lexeme, "spelling");
            spellings.addAll(children(lexeme, "grapheme"));
            List prons = children(lexeme, "phoneme");
            // Every spelling is paired with every pronunciation: 2 graphemes and 3 phonemes give 6
            // entries, and a lexeme without phonemes adds none.
            for (int s = 0; s < spellings.size(); s++)
                for (int p = 0; p < prons.size(); p++)
                    lexemes.add(new String[] { (String) spellings.get(s), (String) prons.get(p) });
        }
        // The alphabet is null when the root has no alphabet attribute.
        return attr(root, "alphabet");
    }

    private static List children(Element e, String name)
    {
        List texts = new ArrayList();
        // Matches descendants at any depth, each taken as its trimmed direct text.
        NodeList l = e.getElementsByTagName(name);
        for (int i = 0; i < l.getLength(); i++)
            texts.add(text((Element) l.item(i)).trim());
        return texts;
    }
}
