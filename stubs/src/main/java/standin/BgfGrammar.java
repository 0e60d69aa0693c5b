/*
 * Part of the stand-in speech engines (the real engines can't be had here): reads the binary
 * grammar that a grammar package holds (or a .bgf file) back into rules, so that the ASR and DTMF
 * stand-ins can answer from the grammar they were given.
 */
package standin;

import com.ibm.speech.grammar.bgf.BGFData;
import com.ibm.speech.grammar.bgf.Token;
import com.ibm.speech.pkg.PkgInfo;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BgfGrammar
{
    /** A symbol: a word, a rule reference (key), a tag, or NULL/VOID/GARBAGE. */
    public static class Sym
    {
        public int kind;
        public String text;
        public int min = 1, max = 1;

        public String toString()
        {
            String s = kind == Token.TERMINAL ? text : kind == Token.ANNOTATION ? "{" + text + "}"
                     : kind == Token.SPECIAL ? text : "<" + text + ">";
            if (min != 1 || max != 1)
                s += "<" + min + "-" + (max == Integer.MAX_VALUE ? "" : String.valueOf(max)) + ">";
            return s;
        }
    }

    /** What a derivation takes: a word, a tag, or a rule (INTERN, its key) with what that rule took. */
    public static class Item
    {
        public final int kind;
        public final String text;
        public final List items;

        public Item(int kind, String text, List items)
        {
            this.kind = kind;
            this.text = text;
            this.items = items;
        }
    }

    /**
     * The script of a rule's derivation: a function of its tags, returning its out (or its words
     * when it has no tags), each rule it took in rules['name']. Its words are added to words.
     */
    public static String script(List items, StringBuffer words)
    {
        int start = words.length();
        StringBuffer body = new StringBuffer();
        boolean tagged = false;
        for (Object o : items) {
            Item it = (Item) o;
            if (it.kind == Token.TERMINAL) {
                words.append(it.text).append(' ');
            } else if (it.kind == Token.ANNOTATION) {
                String tag = it.text.trim();
                body.append(tag.startsWith("$=") ? "out=" + tag.substring(2) : tag).append(";\n");
                tagged = true;
            } else {
                String n = it.text.substring(it.text.lastIndexOf('#') + 1);
                body.append("rules['").append(n).append("']=").append(script(it.items, words)).append(";\n");
                body.append("rules.latest=function(){return rules['").append(n).append("'];};\n");
            }
        }
        String text = words.substring(start).trim().replace("\\", "\\\\").replace("\"", "\\\"");
        return "(function(){var out=new Object();var rules=new Object();\n" + body + "return "
            + (tagged ? "out" : "\"" + text + "\"") + ";})()";
    }

    /** Each rule is its alternatives, each a list of symbols. Temporary rules have the key "#n". */
    public final Map rules = new LinkedHashMap();
    public String root;
    public String language;
    public boolean dtmf;

    public static BgfGrammar fromPackage(byte[] pkg) throws IOException
    {
        return new BgfGrammar(new PkgInfo(new ByteArrayInputStream(pkg)));
    }

    /** A .bgf stream in either byte order. */
    public static BgfGrammar fromBGF(byte[] bgf) throws IOException
    {
        return new BgfGrammar(PkgInfo.fromGrammar(bgf));
    }

    private BgfGrammar(PkgInfo info) throws IOException
    {
        int[] header = info.getGrammarHeader(), tokens = info.getGrammarTokens();
        root = info.getString(header[BGFData.trio.ROOT]);
        language = info.getLanguage();
        dtmf = header[BGFData.trio.DECODINGFLAGS] == 2;
        int i = 0;
        while (i < tokens.length) {
            int kind = Token.kind(tokens[i]), value = Token.value(tokens[i]);
            if (kind != Token.RULENAME && kind != Token.RULEID)
                break;
            String key = kind == Token.RULENAME ? info.getString(value) : "#" + value;
            List alts = new ArrayList();
            i++;
            while (i < tokens.length && Token.kind(tokens[i]) != Token.END) {
                List alt = new ArrayList();
                if (Token.kind(tokens[i]) == Token.WEIGHT)
                    i++;
                while (Token.kind(tokens[i]) != Token.END) {
                    int t = tokens[i++];
                    Sym s = new Sym();
                    s.kind = Token.kind(t);
                    int v = Token.value(t);
                    s.text = s.kind == Token.TEMP_NONTERMINAL ? "#" + v
                           : s.kind == Token.SPECIAL ? new String[] { "NULL", "VOID", "GARBAGE" }[v] : info.getString(v);
                    if (s.kind == Token.TERMINAL || s.kind == Token.INTERN_NONTERMINAL || s.kind == Token.TEMP_NONTERMINAL) {
                        int rep = Token.repeat(t);
                        s.min = (rep == 1 || rep == 2) ? 0 : 1;
                        s.max = rep == 0 ? 1 : rep == 1 ? 1 : Integer.MAX_VALUE;
                        if (Token.weighted(t))
                            i++;
                        if (rep == 4) {
                            s.min = Token.value(tokens[i++]);
                            int max = Token.value(tokens[i++]);
                            s.max = max == Token.MAX_VALUE ? Integer.MAX_VALUE : max;
                        }
                    }
                    alt.add(s);
                }
                i++;
                alts.add(alt);
            }
            i++;
            rules.put(key, alts);
        }
    }

    /** The rules, one per line: "name = alt | alt". */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        for (Object o : rules.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            sb.append(e.getKey()).append(" =");
            List alts = (List) e.getValue();
            for (int a = 0; a < alts.size(); a++) {
                if (a > 0)
                    sb.append(" |");
                for (Object s : (List) alts.get(a))
                    sb.append(' ').append(s);
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
