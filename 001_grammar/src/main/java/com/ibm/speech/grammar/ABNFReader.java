/*
 * Parses SRGS ABNF or JSGF grammar text into an IBMGrammar by recursive descent, with one cursor,
 * pos, moving forward through src. For JSGF, read first collects the name of every "<name> ="
 * definition, so a reference to a rule defined further down still resolves as local. grammar()
 * checks the header, then loops over rules, top-level tags and declarations. Rule bodies go
 * through alternatives, sequence and atom, with repeat suffixes applied to each unit, and become
 * Item, OneOf, Token, Tag and RuleRef objects. Errors raised here carry the line that pos is on.
 */
package com.ibm.speech.grammar;

import com.ibm.speech.grammar.srgs.Item;
import com.ibm.speech.grammar.srgs.OneOf;
import com.ibm.speech.grammar.srgs.Rule;
import com.ibm.speech.grammar.srgs.RuleRef;
import com.ibm.speech.grammar.srgs.SRGSObject;
import com.ibm.speech.grammar.srgs.SpecialRuleRef;
import com.ibm.speech.grammar.srgs.Tag;
import com.ibm.speech.grammar.srgs.Token;
import com.ibm.speech.grammar.srgs.URIRuleRef;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads grammars in the SRGS ABNF form ("#ABNF 1.0;", $rule references, &lt;m-n&gt; repeats) and
 * in JSGF ("#JSGF V1.0;", &lt;rule&gt; references, * and + repeats, imports). Both share
 * alternatives with /weights/, (groups), [optional parts], "quoted tokens" and {tags}.
 */
final class ABNFReader
{
    /**
     * The whole document text; nothing here changes it.
     */
    private final String src;
    /**
     * Chooses the dialect: the header word, rule-name syntax, repeat syntax, which declarations
     * are allowed and how references resolve.
     */
    private final boolean jsgf;
    /**
     * The grammar being filled in; read returns it once parsing ends.
     */
    private final IBMGrammar g;
    /**
     * Index into src of the next character not yet consumed; every parse method starts and stops
     * at it.
     */
    private int pos;
    /** JSGF: the rules this grammar defines, and its imports ("a.b.*" or "a.b.rule"). */
    private final Set local = new HashSet();
    /**
     * Kept in declaration order; jsgfRef searches it front to back, so the first matching import
     * wins.
     */
    private final List imports = new ArrayList();

    private ABNFReader(String src, String uri, boolean jsgf)
    {
        this.src = src;
        this.jsgf = jsgf;
        // The uri becomes the grammar's own URI; ABNFReader does not use it itself.
        this.g = new IBMGrammar(uri);
    }

    static IBMGrammar read(String text, String uri, boolean jsgf) throws CompilerServiceGrammarException
    {
        ABNFReader r = new ABNFReader(text, uri, jsgf);
        if (jsgf) {
            // Matches each "<name>" that is followed by optional whitespace and '='. This is a
            // plain text scan, so a match inside a comment or a quoted token also counts as local.
            Matcher m = Pattern.compile("<([^<>\\s]+)>\\s*=").matcher(text);
            while (m.find())
                r.local.add(m.group(1));
        }
        // Parsing fills r.g and throws on the first error, so no partial grammar is returned.
        r.grammar();
        return r.g;
    }

    private CompilerServiceGrammarException error(String msg)
    {
        int line = 1;
        for (int i = 0; i < pos && i < src.length(); i++)
            if (src.charAt(i) == '\n')
                line++;
        return new CompilerServiceGrammarException("line " + line + ": " + msg);
    }

    private boolean eof()
    {
        return pos >= src.length();
    }

    private char peek()
    {
        // At the end this gives '\0', so comparisons against any grammar character fail there and
        // loops stop.
        return eof() ? '\0' : src.charAt(pos);
    }

    private void skipSpace()
    {
        while (!eof()) {
            char c = src.charAt(pos);
            // Also skips U+FEFF, the byte order mark that can lead a decoded document.
            if (Character.isWhitespace(c) || c == '\uFEFF') {
                pos++;
            } else if (src.startsWith("//", pos)) {
                // A line comment runs to the newline but leaves it in place; the next pass skips
                // it as whitespace.
                while (!eof() && src.charAt(pos) != '\n')
                    pos++;
            } else if (src.startsWith("/*", pos)) {
                int end = src.indexOf("*/", pos + 2);
                // An unclosed block comment takes the rest of the text, so parsing ends at eof
                // instead of throwing.
                pos = end < 0 ? src.length() : end + 2;
            } else {
                return;
            }
        }
    }

    private void expect(char c) throws CompilerServiceGrammarException
    {
        skipSpace();
        // Messages quote up to 20 characters of what follows, or say "at the end" once the text is
        // used up.
        if (peek() != c)
            throw error("'" + c + "' expected" + (eof() ? " at the end" : " before \"" + rest() + "\""));
        pos++;
    }

    private String rest()
    {
        return src.substring(pos, Math.min(src.length(), pos + 20));
    }

    /** The text up to the next ';' outside quotes, which is skipped. */
    private String statement() throws CompilerServiceGrammarException
    {
        // Unlike most methods here it does not skip space first, and it keeps quote characters in
        // the text. Quotes only switch whether ';' ends the statement: in `meta "a;b" is "c";` the
        // first ';' is inside quotes.
        StringBuffer sb = new StringBuffer();
        boolean quoted = false;
        while (!eof()) {
            char c = src.charAt(pos++);
            if (c == '"')
                quoted = !quoted;
            else if (c == ';' && !quoted)
                return sb.toString().trim();
            sb.append(c);
        }
        // Running out of text before an unquoted ';' is an error, even for the last declaration.
        throw error("';' expected at the end");
    }

    private void grammar() throws CompilerServiceGrammarException
    {
        skipSpace();
        String self = jsgf ? "#JSGF" : "#ABNF";
        // Only whitespace and comments may come before the header word.
        if (!src.startsWith(self, pos))
            throw error("the grammar does not start with " + self);
        // The header is split on whitespace: "#ABNF 1.0 UTF-8;" gives ["#ABNF", "1.0", "UTF-8"].
        // Only the word count and, for JSGF, the fourth word are used here.
        String[] header = statement().split("\\s+");
        if (header.length < 2)
            throw error("the " + self + " header has no version");
        // JSGF puts the locale fourth: "#JSGF V1.0 UTF-8 en;" sets the language to "en".
        if (jsgf && header.length > 3)
            g.language = header[3];
        while (true) {
            skipSpace();
            if (eof())
                break;
            // A rule starts at its reference sigil or at a "public" or "private" prefix. The
            // prefix is tested as a bare text prefix, so any word starting with those letters also
            // goes to rule().
            if (jsgf ? (peek() == '<' || src.startsWith("public", pos))
                     : (peek() == '$' || src.startsWith("public", pos) || src.startsWith("private", pos))) {
                rule();
            } else if (peek() == '{') {
                // A tag at top level belongs to the grammar, not to a rule, and must end with ';'.
                g.tags.add(tag());
                expect(';');
            } else {
                // Anything else is read as a "key value;" statement.
                declaration(statement());
            }
        }
    }

    private void declaration(String decl) throws CompilerServiceGrammarException
    {
        // The key is the first word; the rest, trimmed, is the value, and "" when there is no
        // rest.
        String[] kv = decl.split("\\s+", 2);
        String key = kv[0];
        String value = kv.length > 1 ? kv[1].trim() : "";
        // A JSGF "grammar name;" declaration is accepted and ignored.
        if (jsgf && key.equals("grammar")) {
            return;
        } else if (jsgf && key.equals("import")) {
            // Stored without brackets: "import <a.b.*>;" keeps "a.b.*".
            imports.add(strip(value, '<', '>'));
        } else if (!jsgf && key.equals("language")) {
            g.language = value;
        } else if (!jsgf && key.equals("mode")) {
            // Only "voice" and "dtmf" are accepted; an absent mode is resolved later by the
            // service.
            if (!value.equals("voice") && !value.equals("dtmf"))
                throw error("unknown mode \"" + value + "\"");
            g.mode = value;
        } else if (!jsgf && key.equals("root")) {
            // The root is stored without its '$'; "root $main;" sets root to "main".
            if (!value.startsWith("$"))
                throw error("root must name a $rule");
            g.root = value.substring(1);
        } else if (!jsgf && key.equals("tag-format")) {
            g.tagFormat = strip(value, '<', '>');
        } else if (!jsgf && key.equals("base")) {
            g.base = strip(value, '<', '>');
        } else if (!jsgf && key.equals("lexicon")) {
            // A lexicon value is "<uri>" or "<uri>~<type>". Each entry is {uri, media type}, and
            // the type is null with no '~'.
            int tilde = value.indexOf('~');
            g.lexicons.add(new String[] { strip(tilde < 0 ? value : value.substring(0, tilde).trim(), '<', '>'),
                                          tilde < 0 ? null : strip(value.substring(tilde + 1).trim(), '<', '>') });
        } else if (!jsgf && (key.equals("meta") || key.equals("http-equiv"))) {
            // Accepts only `"name" is "content"`; each entry becomes {key, name, content}.
            Matcher m = Pattern.compile("\"([^\"]*)\"\\s+is\\s+\"([^\"]*)\"").matcher(value);
            if (!m.matches())
                throw error("bad " + key + " declaration: " + decl);
            g.metas.add(new String[] { key, m.group(1), m.group(2) });
        } else {
            throw error("unknown declaration \"" + decl + "\"");
        }
    }

    private static String strip(String s, char open, char close)
    {
        s = s.trim();
        // Strips only a matching pair: "<x>" gives "x", but "<x" and "x>" come back trimmed and
        // otherwise unchanged.
        if (s.length() >= 2 && s.charAt(0) == open && s.charAt(s.length() - 1) == close)
            return s.substring(1, s.length() - 1).trim();
        return s;
    }

    private void rule() throws CompilerServiceGrammarException
    {
        boolean isPublic = false;
        // The visibility word is consumed by its length alone, so the name may follow it with or
        // without space.
        if (src.startsWith("public", pos)) {
            isPublic = true;
            pos += 6;
        } else if (src.startsWith("private", pos)) {
            pos += 7;
        }
        skipSpace();
        String name;
        if (jsgf) {
            expect('<');
            // A JSGF name is everything up to the next '>', trimmed, with no check on its
            // characters.
            int end = src.indexOf('>', pos);
            if (end < 0)
                throw error("'>' expected");
            name = src.substring(pos, end).trim();
            pos = end + 1;
        } else {
            // An ABNF name is the run of name characters after '$'. The '$' is required even after
            // public or private.
            expect('$');
            name = name();
        }
        if (name.length() == 0)
            throw error("a rule has no name");
        // A second definition of the same name is an error, not an override.
        if (g.getRule(name) != null)
            throw error("rule '" + name + "' is defined twice");
        expect('=');
        // The body is always an Item, so a rule holding one word or one group still gets an Item
        // expansion.
        Item body = asItem(alternatives());
        expect(';');
        g.addRule(new Rule(name, isPublic, body));
    }

    private String name()
    {
        // Consumes letters, digits and "_-.:". This may return "", and callers treat that as an
        // error.
        int start = pos;
        while (!eof() && (Character.isLetterOrDigit(peek()) || "_-.:".indexOf(peek()) >= 0))
            pos++;
        return src.substring(start, pos);
    }

    private static Item asItem(SRGSObject x)
    {
        // A bare OneOf or other object gets wrapped in a new Item so callers always get an Item.
        if (x instanceof Item)
            return (Item) x;
        Item item = new Item();
        item.add(x);
        return item;
    }

    private SRGSObject alternatives() throws CompilerServiceGrammarException
    {
        // Each alternative is a sequence Item with its weight stored on it.
        List alts = new ArrayList();
        while (true) {
            skipSpace();
            // -1 means no weight was given.
            float weight = -1f;
            // A '/' is a weight only when a digit or '.' follows it: "/0.5/ yes | no" gives the
            // first alternative weight 0.5. Otherwise '/' is left for sequence and atom to handle.
            if (peek() == '/' && pos + 1 < src.length()
                && (Character.isDigit(src.charAt(pos + 1)) || src.charAt(pos + 1) == '.')) {
                int end = src.indexOf('/', pos + 1);
                if (end < 0)
                    throw error("a weight has no closing '/'");
                try {
                    weight = Float.parseFloat(src.substring(pos + 1, end).trim());
                } catch (NumberFormatException e) {
                    throw error("bad weight \"" + src.substring(pos + 1, end) + "\"");
                }
                pos = end + 1;
            }
            // The sequence stops at '|', ')', ']', ';' or the end without consuming it.
            Item seq = sequence();
            seq.weight = weight;
            alts.add(seq);
            skipSpace();
            // Any character other than '|' ends the list and is left for the caller's expect.
            if (peek() != '|')
                break;
            pos++;
        }
        // A single alternative is returned as its own Item even if it is empty, so "$r = ;"
        // defines an empty rule. Its weight is kept but nothing turns it into a OneOf.
        if (alts.size() == 1)
            return (Item) alts.get(0);
        OneOf o = new OneOf();
        // With two or more alternatives each must hold at least one object: "a | | b" fails.
        for (int i = 0; i < alts.size(); i++) {
            if (((Item) alts.get(i)).size() == 0)
                throw error("an empty alternative");
            o.add((Item) alts.get(i));
        }
        return o;
    }

    private Item sequence() throws CompilerServiceGrammarException
    {
        // Units go into the Item in source order; the closing character is left unconsumed.
        Item seq = new Item();
        while (true) {
            skipSpace();
            char c = peek();
            if (eof() || c == ')' || c == ']' || c == '|' || c == ';')
                return seq;
            // A tag inside a body becomes a Tag in the sequence and takes no repeat suffix.
            if (c == '{') {
                seq.add(new Tag(tag()));
                continue;
            }
            SRGSObject unit = atom();
            // Suffixes can stack. "a <2> <3>" wraps the already repeated Item in a new one, so the
            // first repeat is kept inside the second.
            while (true) {
                skipSpace();
                // In ABNF a '<' after a unit is always read as a repeat, since ABNF references use
                // '$'.
                if (!jsgf && peek() == '<') {
                    unit = repeat(unit);
                } else if (jsgf && (peek() == '*' || peek() == '+')) {
                    Item r = asRepeatable(unit);
                    // '*' gives 0 to Integer.MAX_VALUE, '+' gives 1 to Integer.MAX_VALUE.
                    r.repeatMin = peek() == '*' ? 0 : 1;
                    r.repeatMax = Integer.MAX_VALUE;
                    pos++;
                    unit = r;
                } else {
                    break;
                }
            }
            seq.add(unit);
        }
    }

    /** An Item the repeat can be set on: the unit itself if it is an unrepeated Item. */
    private static Item asRepeatable(SRGSObject unit)
    {
        // Reusing an unrepeated Item keeps groups flat: "(a b) <2>" repeats the group's own Item.
        // An Item that is already repeated gets wrapped so its count is kept.
        if (unit instanceof Item && !((Item) unit).isRepeated())
            return (Item) unit;
        Item item = new Item();
        item.add(unit);
        return item;
    }

    private SRGSObject repeat(SRGSObject unit) throws CompilerServiceGrammarException
    {
        // The spec runs from after '<' to the first '>'.
        int end = src.indexOf('>', pos);
        if (end < 0)
            throw error("'>' expected");
        String spec = src.substring(pos + 1, end);
        // Anything after '/' is dropped. In "<0-3 /0.4>" only "0-3 " is passed on, so the repeat
        // probability is not stored.
        int slash = spec.indexOf('/');
        if (slash >= 0)
            spec = spec.substring(0, slash);
        int[] r;
        try {
            // The result is used as {min, max}. A failure is thrown again through error() so it
            // carries the line number.
            r = SRGSXMLReader.repeat(spec);
        } catch (CompilerServiceGrammarException e) {
            throw error(e.getMessage());
        }
        pos = end + 1;
        // The counts are set on the unit's own Item or on a new wrapper, as asRepeatable decides.
        Item item = asRepeatable(unit);
        item.repeatMin = r[0];
        item.repeatMax = r[1];
        return item;
    }

    private SRGSObject atom() throws CompilerServiceGrammarException
    {
        // pos is already past whitespace here, because sequence skipped it.
        char c = peek();
        if (c == '(') {
            // A group becomes the Item of its alternatives; several alternatives come back as an
            // Item holding one OneOf.
            pos++;
            SRGSObject x = alternatives();
            expect(')');
            return asItem(x);
        }
        // An optional part sets only repeatMin to 0; repeatMax keeps whatever a new Item starts
        // with.
        if (c == '[') {
            pos++;
            Item opt = new Item();
            opt.add(alternatives());
            expect(']');
            opt.repeatMin = 0;
            return opt;
        }
        if (c == '"') {
            // A quoted token ends at the next '"'; there is no escape for a quote inside it.
            int end = src.indexOf('"', pos + 1);
            if (end < 0)
                throw error("a quoted token has no closing '\"'");
            // Inner whitespace is collapsed and ends trimmed: `"  new   york "` gives the token
            // "new york".
            String t = src.substring(pos + 1, end).trim().replaceAll("\\s+", " ");
            pos = end + 1;
            // An ABNF language suffix such as "!en" right after the token is consumed and dropped.
            skipLanguage();
            return new Token(t);
        }
        if (!jsgf && c == '$')
            return abnfRef();
        if (jsgf && c == '<')
            return jsgfRef();
        // A bare word ends at whitespace or any of ()[]|;{}<>"! and, in JSGF, also at '*' or '+'.
        int start = pos;
        while (!eof() && !Character.isWhitespace(peek()) && "()[]|;{}<>\"!".indexOf(peek()) < 0
               && !(jsgf && (peek() == '*' || peek() == '+')))
            pos++;
        // Nothing consumed means the current character cannot start a unit, for example a stray
        // '}' or '>'.
        if (pos == start)
            throw error("unexpected \"" + rest() + "\"");
        String word = src.substring(start, pos);
        skipLanguage();
        return new Token(word);
    }

    private void skipLanguage()
    {
        // Only in ABNF: from '!' up to whitespace or a delimiter is skipped, so the language never
        // reaches the Token.
        if (!jsgf && peek() == '!')
            while (!eof() && !Character.isWhitespace(peek()) && "()[]|;{}<".indexOf(peek()) < 0)
                pos++;
    }

    private RuleRef abnfRef() throws CompilerServiceGrammarException
    {
        // Steps past '$'; no space is allowed between '$' and the name or '<'.
        pos++;
        // "$<uri>" names another document, optionally with a media type:
        // "$<g.grxml#r>~<application/srgs+xml>".
        if (peek() == '<') {
            int end = src.indexOf('>', pos);
            if (end < 0)
                throw error("'>' expected");
            String uri = src.substring(pos + 1, end).trim();
            pos = end + 1;
            String type = null;
            // The '~' must come directly after '>' and be followed by "<type>".
            if (peek() == '~') {
                pos++;
                int tend = src.indexOf('>', pos);
                if (peek() != '<' || tend < 0)
                    throw error("a media type in <> expected after '~'");
                type = src.substring(pos + 1, tend).trim();
                pos = tend + 1;
            }
            // A URI holding only a fragment, "$<#r>", is a plain local reference to r.
            if (uri.startsWith("#"))
                return new RuleRef(uri.substring(1));
            return new URIRuleRef(uri, type);
        }
        String name = name();
        if (name.length() == 0)
            throw error("a rule name is expected after '$'");
        // Names that SpecialRuleRef recognises get their own reference type instead of naming a
        // rule.
        if (SpecialRuleRef.isSpecial(name))
            return new SpecialRuleRef(name);
        return new RuleRef(name);
    }

    private RuleRef jsgfRef() throws CompilerServiceGrammarException
    {
        // The name is the text between '<' and the next '>', trimmed.
        int end = src.indexOf('>', pos);
        if (end < 0)
            throw error("'>' expected");
        String name = src.substring(pos + 1, end).trim();
        pos = end + 1;
        // JSGF <NULL> and <VOID> become special references; other names are looked up.
        if (name.equals("NULL") || name.equals("VOID"))
            return new SpecialRuleRef(name);
        // Rules defined anywhere in this grammar come first, so a local name hides imports.
        if (local.contains(name))
            return new RuleRef(name);
        // A qualified name splits at its last dot: "<a.b.c>" gives grammar "a.b" and rule "c". A
        // leading dot does not count.
        int dot = name.lastIndexOf('.');
        if (dot > 0)
            return jsgfExternal(name.substring(0, dot), name.substring(dot + 1));
        // Next, an import of exactly this rule: import "a.b.c" serves "<c>".
        for (int i = 0; i < imports.size(); i++) {
            String imp = (String) imports.get(i);
            if (imp.endsWith("." + name))
                return jsgfExternal(imp.substring(0, imp.length() - name.length() - 1), name);
        }
        // Then the first wildcard import: with "a.b.*" imported, "<c>" goes to grammar "a.b".
        for (int i = 0; i < imports.size(); i++) {
            String imp = (String) imports.get(i);
            if (imp.endsWith(".*"))
                return jsgfExternal(imp.substring(0, imp.length() - 2), name);
        }
        // An unresolved name stays a local reference; the service's later check reports it if it
        // is not defined.
        return new RuleRef(name);
    }

    private static RuleRef jsgfExternal(String grammar, String rule)
    {
        // Dots become path separators and the rule becomes the fragment: grammar "a.b", rule "c"
        // gives "a/b#c", typed as JSGF.
        return new URIRuleRef(grammar.replace('.', '/') + "#" + rule, "application/x-jsgf");
    }

    private String tag() throws CompilerServiceGrammarException
    {
        // The "{!{ ... }!}" form is taken as is up to "}!}", so single braces inside it need no
        // balancing.
        if (src.startsWith("{!{", pos)) {
            int end = src.indexOf("}!}", pos + 3);
            if (end < 0)
                throw error("a tag has no closing \"}!}\"");
            String t = src.substring(pos + 3, end);
            pos = end + 3;
            return t.trim();
        }
        // Otherwise pos must be on the opening '{'. Depth counts nested braces, so "{a {b} c}"
        // gives "a {b} c".
        int depth = 0;
        int start = pos + 1;
        while (!eof()) {
            char c = src.charAt(pos++);
            // In JSGF a backslash skips the next character, so "\}" does not close the tag; the
            // backslash stays in the text.
            if (c == '\\' && jsgf) {
                pos++;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return src.substring(start, pos - 1).trim();
            }
        }
        throw error("a tag has no closing '}'");
    }
}
