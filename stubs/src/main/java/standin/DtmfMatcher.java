/*
 * Part of the stand-in for the native DTMF grammar matcher library dtmfpjni (the real one can't be
 * had here; stubs/src/main/c/dtmfpjni.c hands its functions on to these). open reads the compiled
 * grammar, the package the package-builder stand-in wrote, into rules. match answers a key
 * sequence with 0 (no match), 1 (a prefix of a match), 2 (a unique match: complete, and no longer
 * sequence matches) or 3 (ambiguous: complete, and a longer sequence matches too), following
 * repeats, alternatives and rule references, and keeps the first complete match: expand gives its
 * tag script, parse its keys and rules.
 */
package standin;

import com.ibm.speech.grammar.bgf.Token;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DtmfMatcher
{
    private static final Map open = new HashMap();
    private static long next = 1;

    private final BgfGrammar grammar;
    private String[] keys;
    /** Whether a derivation wanted a key after the last one. */
    private boolean more;
    private List match;

    DtmfMatcher(BgfGrammar grammar)
    {
        this.grammar = grammar;
    }

    public static synchronized long open(String path) throws Exception
    {
        open.put(Long.valueOf(next), new DtmfMatcher(BgfGrammar.fromPackage(Files.readAllBytes(new File(path).toPath()))));
        return next++;
    }

    public static synchronized void close(long handle)
    {
        open.remove(Long.valueOf(handle));
    }

    private static synchronized DtmfMatcher get(long handle)
    {
        DtmfMatcher m = (DtmfMatcher) open.get(Long.valueOf(handle));
        if (m == null)
            throw new IllegalArgumentException("no grammar open as " + handle);
        return m;
    }

    public static int match(long handle, String[] keys)
    {
        return get(handle).match(keys);
    }

    public static String expand(long handle)
    {
        DtmfMatcher m = get(handle);
        return m.match == null ? null : BgfGrammar.script(m.match, new StringBuffer());
    }

    public static String parse(long handle)
    {
        DtmfMatcher m = get(handle);
        return m.match == null ? null : parse(m.match);
    }

    private static String parse(List items)
    {
        StringBuffer sb = new StringBuffer();
        for (Object o : items) {
            BgfGrammar.Item it = (BgfGrammar.Item) o;
            if (it.kind == Token.TERMINAL)
                sb.append(' ').append(it.text);
            else if (it.kind == Token.INTERN_NONTERMINAL)
                sb.append(" <").append(it.text).append(parse(it.items)).append(" >");
        }
        return sb.toString().trim();
    }

    synchronized int match(String[] keys)
    {
        this.keys = keys;
        more = false;
        match = null;
        for (Object o : rule(grammar.root, 0, 0)) {
            Object[] r = (Object[]) o;
            if (((Integer) r[0]).intValue() == keys.length) {
                match = (List) r[1];
                break;
            }
        }
        return match == null ? (more ? 1 : 0) : (more ? 3 : 2);
    }

    /** Each way a rule takes keys from pos on: {end, items}. */
    private List rule(String key, int pos, int depth)
    {
        List out = new ArrayList();
        List alts = (List) grammar.rules.get(key);
        for (int a = 0; alts != null && depth < 50 && a < alts.size(); a++)
            out.addAll(sequence((List) alts.get(a), 0, pos, depth));
        return out;
    }

    /** Each way the symbols from i on take keys from pos on. */
    private List sequence(List syms, int i, int pos, int depth)
    {
        List out = new ArrayList();
        if (i == syms.size())
            out.add(new Object[] { Integer.valueOf(pos), new ArrayList() });
        else
            repeat((BgfGrammar.Sym) syms.get(i), syms, i, pos, 0, new ArrayList(), depth, out);
        return out;
    }

    /** Symbol i taken count times so far (done), then once more or the rest of the sequence. */
    private void repeat(BgfGrammar.Sym s, List syms, int i, int pos, int count, List done, int depth, List out)
    {
        if (count >= s.min)
            for (Object o : sequence(syms, i + 1, pos, depth)) {
                Object[] rest = (Object[]) o;
                out.add(new Object[] { rest[0], join(done, (List) rest[1]) });
            }
        if (count < s.max)
            for (Object o : once(s, pos, depth)) {
                Object[] r = (Object[]) o;
                int end = ((Integer) r[0]).intValue();
                // a repeat that takes no key goes no further than its minimum
                if (end > pos || count < s.min)
                    repeat(s, syms, i, end, count + 1, join(done, (List) r[1]), depth, out);
            }
    }

    private List once(BgfGrammar.Sym s, int pos, int depth)
    {
        List out = new ArrayList();
        if (s.kind == Token.TERMINAL || s.kind == Token.SPECIAL && s.text.equals("GARBAGE")) {
            if (pos == keys.length)
                more = true;
            else if (s.kind == Token.SPECIAL || keys[pos].equals(s.text))
                out.add(new Object[] { Integer.valueOf(pos + 1), s.kind == Token.SPECIAL ? new ArrayList()
                                       : join(new ArrayList(), new BgfGrammar.Item(s.kind, s.text, null)) });
        } else if (s.kind == Token.ANNOTATION) {
            out.add(new Object[] { Integer.valueOf(pos), join(new ArrayList(), new BgfGrammar.Item(s.kind, s.text, null)) });
        } else if (s.kind == Token.SPECIAL) {
            if (s.text.equals("NULL"))
                out.add(new Object[] { Integer.valueOf(pos), new ArrayList() });
        } else {
            // a rule reference is kept with what it took; a temporary rule belongs to its user
            for (Object o : rule(s.text, pos, depth + 1)) {
                Object[] r = (Object[]) o;
                out.add(s.kind == Token.TEMP_NONTERMINAL ? r
                        : new Object[] { r[0], join(new ArrayList(), new BgfGrammar.Item(s.kind, s.text, (List) r[1])) });
            }
        }
        return out;
    }

    private static List join(List a, Object b)
    {
        List l = new ArrayList(a);
        if (b instanceof List)
            l.addAll((List) b);
        else
            l.add(b);
        return l;
    }
}
