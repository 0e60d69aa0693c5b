/*
 * Part of the stand-in speech engines (the real engines can't be had here): reads the binary
 * grammar that a grammar package holds (or a .bgf file) back into rules, so that the ASR and DTMF
 * stand-ins can answer from the grammar they were given.
 */
package standin;

import com.ibm.speech.pkg.PkgInfo;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BgfGrammar
{
    static final int END = 0, RULENAME = 1, RULEID = 2, TERMINAL = 3, INTERN = 4, TEMP = 5, SPECIAL = 6,
        ANNOTATION = 7, WEIGHT = 8, INTEGER = 9;

    /** A symbol: a word, a rule reference (key), a tag, or NULL/VOID/GARBAGE. */
    public static class Sym
    {
        public int kind;
        public String text;
        public int min = 1, max = 1;

        public String toString()
        {
            String s = kind == TERMINAL ? text : kind == ANNOTATION ? "{" + text + "}"
                     : kind == SPECIAL ? text : "<" + text + ">";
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
            if (it.kind == TERMINAL) {
                words.append(it.text).append(' ');
            } else if (it.kind == ANNOTATION) {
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
        PkgInfo info = new PkgInfo(new ByteArrayInputStream(pkg));
        int[] header = info.getGrammarHeader();
        String[] strings = new String[header[6] + 1];
        for (int i = 1; i < strings.length; i++)
            strings[i] = info.getString(i);
        return new BgfGrammar(header, info.getGrammarTokens(), strings);
    }

    /** A .bgf stream in either byte order. */
    public static BgfGrammar fromBGF(byte[] bgf) throws IOException
    {
        ByteOrder order = (bgf[8] == 'L') ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
        ByteBuffer bb = ByteBuffer.wrap(bgf).order(order);
        int[] header = new int[20];
        for (int i = 0; i < 20; i++)
            header[i] = bb.getInt();
        int[] tokens = new int[header[3]];
        for (int i = 0; i < tokens.length; i++)
            tokens[i] = bb.getInt();
        List strings = new ArrayList();
        strings.add(null);
        for (int start = bb.position(), i = start; i < bgf.length; i++)
            if (bgf[i] == 0) {
                strings.add(new String(bgf, start, i - start, "UTF-8"));
                start = i + 1;
            }
        return new BgfGrammar(header, tokens, (String[]) strings.toArray(new String[strings.size()]));
    }

    private BgfGrammar(int[] header, int[] tokens, String[] strings) throws IOException
    {
        root = header[7] > 0 && header[7] < strings.length ? strings[header[7]] : null;
        language = header[13] > 0 && header[13] < strings.length ? strings[header[13]] : null;
        dtmf = header[11] == 2;
        int i = 0;
        while (i < tokens.length) {
            int kind = tokens[i] >>> 28, value = tokens[i] & 0xFFFFFF;
            if (kind != RULENAME && kind != RULEID)
                break;
            String key = kind == RULENAME ? strings[value] : "#" + value;
            List alts = new ArrayList();
            i++;
            while (i < tokens.length && (tokens[i] >>> 28) != END) {
                List alt = new ArrayList();
                if ((tokens[i] >>> 28) == WEIGHT)
                    i++;
                while ((tokens[i] >>> 28) != END) {
                    int t = tokens[i++];
                    Sym s = new Sym();
                    s.kind = t >>> 28;
                    int v = t & 0xFFFFFF;
                    s.text = s.kind == TEMP ? "#" + v
                           : s.kind == SPECIAL ? new String[] { "NULL", "VOID", "GARBAGE" }[v] : strings[v];
                    if (s.kind == TERMINAL || s.kind == INTERN || s.kind == TEMP) {
                        int rep = (t >>> 24) & 7;
                        s.min = (rep == 1 || rep == 2) ? 0 : 1;
                        s.max = rep == 0 ? 1 : rep == 1 ? 1 : Integer.MAX_VALUE;
                        if ((t & 0x08000000) != 0)
                            i++;
                        if (rep == 4) {
                            s.min = tokens[i++] & 0xFFFFFF;
                            int max = tokens[i++] & 0xFFFFFF;
                            s.max = max == 0xFFFFFF ? Integer.MAX_VALUE : max;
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
