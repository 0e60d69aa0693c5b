package com.ibm.speech.pkg;

import com.ibm.speech.grammar.bgf.BGFData;
import com.ibm.speech.grammar.bgf.Token;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * What a grammar package holds: its language and phonetic alphabet, the words of its grammar and
 * the pronunciations its lexicon gives them. The package may be in either byte order (the frame is
 * described at swap.filter.PKGFilter); its grammar is the binary grammar of section "BGF ".
 */
public class PkgInfo
{
    /** words(): the grammar's words, the lexicon's words, or both. */
    public static final int GRAMMAR_WORDS = 1, LEXICON_WORDS = 2;

    private final Map sections = new HashMap();
    private int[] header = new int[BGFData.trio.fixedSize];
    private int[] tokens = new int[0];
    private String[] strings = new String[] { null };
    private final TreeSet terminals = new TreeSet();
    private final Map lexicon = new HashMap();

    public PkgInfo(InputStream in) throws IOException, PkgException
    {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;)
            all.write(buf, 0, n);
        byte[] bytes = all.toByteArray();
        ByteOrder order = PkgSwapStreamFactory.detectByteOrder(bytes);
        if (order == null)
            throw new PkgException("Not a PKG File");
        ByteBuffer bb = ByteBuffer.wrap(bytes).order(order);
        try {
            bb.position(4);
            int hdr = bb.getInt();
            int count = bb.getInt();
            bb.position(hdr);
            for (int i = 0; i < count; i++) {
                String tag = new String(bytes, bb.position(), 4, "US-ASCII");
                bb.position(bb.position() + 4);
                bb.getInt();
                int len = bb.getInt();
                ByteBuffer section = bb.slice().order(order);
                section.limit(len);
                sections.put(tag, section);
                bb.position(bb.position() + len);
            }
        } catch (RuntimeException e) {
            throw new PkgException("Damaged PKG File: " + e);
        }
        ByteBuffer bgf = (ByteBuffer) sections.get("BGF ");
        if (bgf != null)
            readGrammar(bgf.duplicate().order(order));
    }

    private PkgInfo()
    {
    }

    /** The grammar of a bare binary grammar (.bgf), in either byte order (its version word tells). */
    public static PkgInfo fromGrammar(byte[] bgf) throws PkgException, UnsupportedEncodingException
    {
        PkgInfo info = new PkgInfo();
        info.readGrammar(ByteBuffer.wrap(bgf).order(bgf[8] == 'L' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN));
        return info;
    }

    private void readGrammar(ByteBuffer bb) throws PkgException, UnsupportedEncodingException
    {
        try {
            for (int i = 0; i < header.length; i++)
                header[i] = bb.getInt();
            tokens = new int[header[BGFData.trio.NTOKENS]];
            for (int i = 0; i < tokens.length; i++)
                tokens[i] = bb.getInt();
            byte[] pool = new byte[bb.remaining()];
            bb.get(pool);
            List list = new ArrayList();
            list.add(null);
            for (int start = 0, i = 0; i < pool.length; i++)
                if (pool[i] == 0) {
                    list.add(new String(pool, start, i - start, "UTF-8"));
                    start = i + 1;
                }
            strings = (String[]) list.toArray(new String[list.size()]);
        } catch (RuntimeException e) {
            throw new PkgException("Damaged grammar in PKG File: " + e);
        }
        for (int i = 0; i < tokens.length; i++) {
            int kind = Token.kind(tokens[i]);
            if (kind == Token.TERMINAL)
                terminals.add(getString(Token.value(tokens[i])));
            else if (kind == Token.LEXWORD && i + 1 < tokens.length && Token.kind(tokens[i + 1]) == Token.LEXBSF) {
                String word = getString(Token.value(tokens[i]));
                List prons = (List) lexicon.get(word);
                if (prons == null)
                    lexicon.put(word, prons = new ArrayList());
                prons.add(getString(Token.value(tokens[++i])));
            }
        }
    }

    /** A string of the grammar's string pool (index 1 and up), or null. */
    public String getString(int index)
    {
        return index > 0 && index < strings.length ? strings[index] : null;
    }

    /** The binary grammar's 20 header words (see bgf.BGFData.trio). */
    public int[] getGrammarHeader()
    {
        return header;
    }

    /** The binary grammar's tokens (see bgf.Token). */
    public int[] getGrammarTokens()
    {
        return tokens;
    }

    public String getLanguage()
    {
        return getString(header[BGFData.trio.LANGUAGE]);
    }

    public String getAlphabet()
    {
        String a = getString(header[BGFData.trio.ALPHABET]);
        return a == null ? "ipa" : a;
    }

    /**
     * @param which GRAMMAR_WORDS, LEXICON_WORDS, or both
     * @return the words, sorted, or null if there are none
     */
    public String[] words(int which)
    {
        TreeSet set = new TreeSet();
        if ((which & GRAMMAR_WORDS) != 0)
            set.addAll(terminals);
        if ((which & LEXICON_WORDS) != 0)
            set.addAll(lexicon.keySet());
        return set.isEmpty() ? null : (String[]) set.toArray(new String[set.size()]);
    }

    /** The pronunciations the package's lexicon gives a word, or null. */
    public String[] pronunciations(String word)
    {
        List prons = (List) lexicon.get(word);
        return prons == null ? null : (String[]) prons.toArray(new String[prons.size()]);
    }

    /** The text of a section that holds text ("MSGS", "LANG", "TASK"), or null. */
    public String getText(String tag) throws UnsupportedEncodingException
    {
        ByteBuffer bb = (ByteBuffer) sections.get(tag);
        if (bb == null)
            return null;
        byte[] b = new byte[bb.limit()];
        bb.duplicate().get(b);
        return new String(b, "UTF-8");
    }
}
