/*
 * Builds and reads the 32-bit tokens of the binary grammar format. Static helpers split a raw int
 * into its kind, value, repeat code and weight flag, and comments turns a raw token into readable
 * text for dumps. Each kind has a subclass whose constructor stores a raw int and whose createRaw
 * returns one without making an object. The token output streams write each token as four bytes in
 * big- or little-endian order.
 */
package com.ibm.speech.grammar.bgf;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * One 32-bit token of the binary grammar format: the kind in bits 28..31, the repeat code and
 * weight flag in bits 24..27 (terminals and non-terminals only), the value in bits 0..23 (a string
 * pool index, a rule id or a number).
 */
public abstract class Token implements TokenWritable
{
    /**
     * Each constant is a token kind stored in the top four bits, so kinds can run from 0 to 15.
     */
    public static final int END = 0, RULENAME = 1, RULEID = 2, TERMINAL = 3, INTERN_NONTERMINAL = 4,
        TEMP_NONTERMINAL = 5, SPECIAL = 6, ANNOTATION = 7, WEIGHT = 8, INTEGER = 9, LEXWORD = 10,
        LEXBSF = 11, LEXSOUNDSLIKE = 12, TRANSLATION = 13;

    /**
     * Indexed by kind; it must stay in the same order as the constants above.
     */
    static final String[] NAMES = { "End", "RuleName", "RuleId", "Terminal", "InternNonTerminal",
        "TempNonTerminal", "Special", "Annotation", "Weight", "Integer", "LexWord", "LexBSF",
        "LexSoundslike", "Translation" };

    /** The largest value a token holds; an Integer token of this value means "no upper bound". */
    public static final int MAX_VALUE = 0x00FFFFFF;

    /**
     * The encoded token as it is written, with the kind already shifted into place.
     */
    protected final int raw;

    protected Token(int kind, int value)
    {
        raw = make(kind, value);
    }

    /**
     * Only kind and value are set here, never the repeat or weight bits. A value above MAX_VALUE
     * or below zero is stored as MAX_VALUE. For example, make(TERMINAL, 5) gives 0x30000005, and
     * make(INTEGER, -1) gives 0x90FFFFFF.
     */
    static int make(int kind, int value)
    {
        if (value > MAX_VALUE || value < 0)
            value = MAX_VALUE;
        return (kind << 28) | value;
    }

    public static int kind(int raw)
    {
        // The unsigned shift keeps kinds 8 to 15 positive; a signed shift would turn 0x90FFFFFF
        // into -7 instead of 9.
        return raw >>> 28;
    }

    public static int value(int raw)
    {
        return raw & MAX_VALUE;
    }

    /** 0: once, 1: 0..1, 2: 0..n, 3: 1..n, 4: bounds follow as two Integer tokens. */
    public static int repeat(int raw)
    {
        // Reads bits 24 to 26 only; bit 27 holds the weight flag.
        return (raw >>> 24) & 0x7;
    }

    /** True when a Weight token follows. */
    public static boolean weighted(int raw)
    {
        return (raw & 0x08000000) != 0;
    }

    public static int getByteLength()
    {
        return 4;
    }

    public static String toHexString(int value)
    {
        String s = Integer.toHexString(value);
        // Pads the hex to eight digits; for example 0x1a gives "0000001a".
        return "00000000".substring(s.length()) + s;
    }

    /** A readable note on a raw token, for dumps. */
    public static String comments(int raw)
    {
        int k = kind(raw);
        // A kind beyond the names table, such as 14 or 15, is shown as "Unknown".
        StringBuffer sb = new StringBuffer(k < NAMES.length ? NAMES[k] : "Unknown");
        // End tokens carry no meaningful value, so none is printed.
        if (k != END)
            sb.append(' ').append(value(raw));
        // Repeat codes are noted only for terminal and non-terminal kinds, and only when they are
        // not 0 (once).
        if ((k == TERMINAL || k == INTERN_NONTERMINAL || k == TEMP_NONTERMINAL) && repeat(raw) != 0)
            sb.append(" repeat=").append(repeat(raw));
        // The weighted note is left out for Weight and Integer tokens.
        if (weighted(raw) && k != WEIGHT && k != INTEGER)
            sb.append(" weighted");
        return sb.toString();
    }

    public int tokenCount()
    {
        return 1;
    }

    public void poolText(StringPool sp) throws StringPoolException
    {
    }

    /**
     * Writes the single raw int in whatever byte order the stream uses.
     */
    public void writeTokens(TokenDataOutputStream dos) throws IOException
    {
        dos.writeInteger(raw);
    }

    public void write(TokenDataOutputStream dos) throws IOException
    {
        writeTokens(dos);
    }

    public static class EndToken extends Token {
        public EndToken() { super(END, 0); }
        /**
         * Each createRaw gives the same int its constructor would store, for callers that build
         * raw arrays directly.
         */
        public static int createRaw() { return make(END, 0); }
    }

    public static class RuleNameToken extends Token {
        public RuleNameToken(int v) { super(RULENAME, v); }
        public static int createRaw(int v) { return make(RULENAME, v); }
    }

    public static class RuleIdToken extends Token {
        public RuleIdToken(int v) { super(RULEID, v); }
        public static int createRaw(int v) { return make(RULEID, v); }
    }

    public static class TerminalToken extends Token {
        public TerminalToken(int v) { super(TERMINAL, v); }
        public static int createRaw(int v) { return make(TERMINAL, v); }
    }

    public static class InternNonTerminalToken extends Token {
        public InternNonTerminalToken(int v) { super(INTERN_NONTERMINAL, v); }
        public static int createRaw(int v) { return make(INTERN_NONTERMINAL, v); }
    }

    public static class TempNonTerminalToken extends Token {
        public TempNonTerminalToken(int v) { super(TEMP_NONTERMINAL, v); }
        public static int createRaw(int v) { return make(TEMP_NONTERMINAL, v); }
    }

    /** Value 0: NULL, 1: VOID, 2: GARBAGE. */
    public static class SpecialToken extends Token {
        public SpecialToken(int v) { super(SPECIAL, v); }
        public static int createRaw(int v) { return make(SPECIAL, v); }
    }

    public static class AnnotationToken extends Token {
        public AnnotationToken(int v) { super(ANNOTATION, v); }
        public static int createRaw(int v) { return make(ANNOTATION, v); }
    }

    public static class WeightToken extends Token {
        public WeightToken(int v) { super(WEIGHT, v); }
        public static int createRaw(int v) { return make(WEIGHT, v); }
    }

    public static class IntegerToken extends Token {
        public IntegerToken(int v) { super(INTEGER, v); }
        public static int createRaw(int v) { return make(INTEGER, v); }
    }

    public static class LexWordToken extends Token {
        public LexWordToken(int v) { super(LEXWORD, v); }
        public static int createRaw(int v) { return make(LEXWORD, v); }
    }

    public static class LexBSFToken extends Token {
        public LexBSFToken(int v) { super(LEXBSF, v); }
        public static int createRaw(int v) { return make(LEXBSF, v); }
    }

    public static class LexSoundslikeToken extends Token {
        public LexSoundslikeToken(int v) { super(LEXSOUNDSLIKE, v); }
        public static int createRaw(int v) { return make(LEXSOUNDSLIKE, v); }
    }

    public static class TranslationToken extends Token {
        public TranslationToken(int v) { super(TRANSLATION, v); }
        public static int createRaw(int v) { return make(TRANSLATION, v); }
    }

    /** Writes tokens and header words as 4-byte integers in one byte order. */
    public abstract static class TokenDataOutputStream extends FilterOutputStream
    {
        protected TokenDataOutputStream(OutputStream out)
        {
            super(out);
        }

        /**
         * Subclasses decide the byte order, and every integer must go out as exactly four bytes.
         */
        public abstract void writeInteger(int value) throws IOException;

        /**
         * Hands the whole array to the wrapped stream in one call, instead of FilterOutputStream's
         * default path, which writes one byte at a time.
         */
        public void write(byte[] b) throws IOException
        {
            out.write(b, 0, b.length);
        }
    }

    public static class BigEndianTokenDataOutputStream extends TokenDataOutputStream
    {
        public BigEndianTokenDataOutputStream(OutputStream out)
        {
            super(out);
        }

        public void writeInteger(int v) throws IOException
        {
            // Writes the most significant byte first, so 0x30000005 is written as 30 00 00 05.
            out.write(new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v });
        }
    }

    public static class LittleEndianTokenDataOutputStream extends TokenDataOutputStream
    {
        public LittleEndianTokenDataOutputStream(OutputStream out)
        {
            super(out);
        }

        public void writeInteger(int v) throws IOException
        {
            // Writes the least significant byte first, so 0x30000005 is written as 05 00 00 30.
            out.write(new byte[] { (byte) v, (byte) (v >>> 8), (byte) (v >>> 16), (byte) (v >>> 24) });
        }
    }
}
