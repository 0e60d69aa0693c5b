/*
 * Implements CompilerService around one IBMCompilerSession that each loadGrammar replaces, so
 * compileRule, writeBGF, getGrammarProperty and writeMessages all act on the grammar loaded last.
 * Loading reads the whole document into memory. A package that is already compiled is kept as raw
 * bytes; anything else is parsed, given a default mode and language, has its meta data handed to
 * the GrammarDocumentService and its lexicons read, and has its external grammars loaded
 * breadth-first, before each returned rule is walked to check its references. Output goes through
 * the inner BGFBuilder, which writes the asked-for rule and each rule it reaches, across grammars,
 * into a BGFData; compileRule passes that to a Compiler made on first use. String properties set
 * the defaults and option bits, and most failures are recorded in the session's messages as they
 * are thrown.
 */
package com.ibm.speech.grammar;

import com.ibm.speech.grammar.bgf.BGFData;
import com.ibm.speech.grammar.bgf.GrammarCodepages;
import com.ibm.speech.grammar.srgs.Grammar;
import com.ibm.speech.grammar.srgs.InvalidRuleException;
import com.ibm.speech.grammar.srgs.Item;
import com.ibm.speech.grammar.srgs.OneOf;
import com.ibm.speech.grammar.srgs.Rule;
import com.ibm.speech.grammar.srgs.RuleRef;
import com.ibm.speech.grammar.srgs.RuleWalker;
import com.ibm.speech.grammar.srgs.SRGSObject;
import com.ibm.speech.grammar.srgs.SRGSObjectCollection;
import com.ibm.speech.grammar.srgs.SpecialRuleRef;
import com.ibm.speech.grammar.srgs.Tag;
import com.ibm.speech.grammar.srgs.Token;
import com.ibm.speech.grammar.srgs.URIRuleRef;
import com.ibm.speech.grammar.util.DocumentMedia;
import com.ibm.speech.grammar.util.MessageLogger;
import com.ibm.speech.grammar.util.PKGWriter;
import com.ibm.speech.pkg.PkgSwapStreamFactory;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.xml.sax.InputSource;

/**
 * The grammar compiler service. loadGrammar reads a grammar in SRGS XML, SRGS ABNF or JSGF (or
 * takes a precompiled package), with the documents its rules and lexicons name, and checks that
 * every rule reference resolves. writeBGF writes a rule, and every rule it reaches, in the binary
 * grammar format; compileRule has the Compiler build the package of it. Failures end in a
 * CompilerServiceGrammarException whose message writeMessages writes.
 */
public class IBMCompilerService implements CompilerService, CommDefs
{
    static final ITracer tracer = MessageLogger.tracer;
    static final ILogger logger = MessageLogger.logger;
    /**
     * The class name used in trace entries.
     */
    private static final String CN = "IBMCompilerService";

    /** What loadGrammar returns for a package that is already compiled. */
    public static final String[] PRECOMPILED_GRAMMAR = { "<precompiled>" };

    /** The default rule's name when every public rule is activated and there is no root. */
    static final String ALL_PUBLIC_RULES = "<public>";

    private final Locale locale;
    /**
     * Insertion ordered, so enumProperties lists the defaults in the order the constructor sets
     * them, then any names added later.
     */
    private final LinkedHashMap properties = new LinkedHashMap();
    /**
     * Only "IBMCompilerService.Object.ClientSession" is read here, for tracing and for the
     * Compiler.
     */
    private final Map objProperties = new HashMap();
    /**
     * Holds the parsed grammar or precompiled bytes, the externals, lexemes, alphabet and messages
     * of the last load.
     */
    private IBMCompilerSession session = new IBMCompilerSession();
    /**
     * Made on the first compileRule that needs it. Neither loads nor release reset it.
     */
    private Compiler compiler;

    IBMCompilerService(Locale locale)
    {
        this.locale = locale;
        // A null locale gives "", which checkHeader treats as no speech language.
        properties.put("IBMCompilerService.Speech-Language", locale == null ? "" : locale.toString());
        properties.put("IBMCompilerService.Default-Mode", "voice");
        properties.put("IBMCompilerService.languageDeclarationOptional", "false");
        properties.put("IBMCompilerService.activatePublicRules", "false");
        properties.put("IBMCompilerService.autoUseTags", "true");
        // OPT_KEEP_TAGS needs both this and autoUseTags to be "true".
        properties.put("compiler.keepTags", "true");
        properties.put("compiler.addParseTags", "false");
        properties.put("IBMCompilerService.addOptionsToStream", "false");
        // Any value containing "all" selects the full package.
        properties.put("IBMCompilerService.Save-Grammar-PKG", "standard");
        properties.put("IBMCompilerService.GARBAGE_SUPPORT", "true");
        properties.put("IBMCompilerService.TaskId", "");
        properties.put("IBMCompilerService.SPCH_ROOT", "");
    }

    public void setProperty(String name, String value)
    {
        properties.put(name, value);
    }

    public String getProperty(String name)
    {
        return (String) properties.get(name);
    }

    private boolean isTrue(String name)
    {
        // A missing property or any value other than "true", in any letter case, is false.
        return "true".equalsIgnoreCase(getProperty(name));
    }

    public Enumeration enumProperties()
    {
        return Collections.enumeration(properties.keySet());
    }

    public void setObjProperty(String name, Object value)
    {
        objProperties.put(name, value);
    }

    public String getVersion()
    {
        return "1.0";
    }

    public String getBuildVersion()
    {
        return Version.version;
    }

    void release()
    {
        // Drops the loaded grammar, its messages and the object properties. String properties and
        // the Compiler stay.
        session = new IBMCompilerSession();
        objProperties.clear();
    }

    // ------------------------------------------------------------------ loading

    public String[] loadGrammar(String baseURI, String location, GrammarDocumentService gds)
        throws CompilerServiceException
    {
        // The cast picks the String media type overload; a bare null would fit the InputStream and
        // Reader overloads as well.
        return loadGrammar(baseURI, location, (String) null, gds);
    }

    public String[] loadGrammar(String baseURI, String location, String mediaType, GrammarDocumentService gds)
        throws CompilerServiceException
    {
        // A fresh session comes first, so a failed load leaves no earlier grammar behind, and its
        // message lands in the new session.
        session = new IBMCompilerSession();
        try {
            GrammarDocumentLocator doc = getDocument(gds, baseURI, location, mediaType);
            try {
                // A locator with no content counts as not found.
                if (doc.getInputStream() == null)
                    throw new CompilerServiceGrammarException("document not found: " + location);
                // The grammar is registered under the locator's absolute URI, not the location as
                // given, and loadExternals matches references against that URI.
                return load(doc.getAbsoluteURI(), readAll(doc.getInputStream()), null, mediaType, gds);
            } finally {
                // The document is released whether loading succeeds or throws.
                gds.releaseDocument(doc);
            }
        } catch (CompilerServiceException e) {
            throw failed(e);
        }
    }

    public String[] loadGrammar(String baseURI, String sourceURI, InputStream in, GrammarDocumentService gds)
        throws CompilerServiceException
    {
        return loadGrammar(baseURI, sourceURI, in, null, gds);
    }

    public String[] loadGrammar(String baseURI, String sourceURI, InputStream in, String mediaType,
                                GrammarDocumentService gds) throws CompilerServiceException
    {
        session = new IBMCompilerSession();
        try {
            return load(sourceURI, readAll(in), null, mediaType, gds);
        } catch (CompilerServiceException e) {
            throw failed(e);
        }
    }

    public String[] loadGrammar(String baseURI, String sourceURI, Reader in, GrammarDocumentService gds)
        throws CompilerServiceException
    {
        return loadGrammar(baseURI, sourceURI, in, null, gds);
    }

    public String[] loadGrammar(String baseURI, String sourceURI, Reader in, String mediaType,
                                GrammarDocumentService gds) throws CompilerServiceException
    {
        session = new IBMCompilerSession();
        try {
            StringBuffer sb = new StringBuffer();
            char[] buf = new char[4096];
            // Reads until read returns -1, or 0. The text is then passed as text, with no bytes,
            // so it can never be taken for a precompiled package.
            for (int n; (n = in.read(buf)) > 0;)
                sb.append(buf, 0, n);
            return load(sourceURI, null, sb.toString(), mediaType, gds);
        } catch (IOException e) {
            throw failed(new CompilerServiceGrammarException("cannot read the grammar: " + e.getMessage(), e));
        } catch (CompilerServiceException e) {
            throw failed(e);
        }
    }

    private CompilerServiceException failed(CompilerServiceException e)
    {
        // Records the message for writeMessages and traces it at level 1. It returns e so callers
        // can write "throw failed(e)".
        session.messages.add(e.getMessage());
        if (tracer.isLevel1())
            tracer.trace(objProperties.get("IBMCompilerService.Object.ClientSession"), 8L, CN, "loadGrammar",
                         e.getMessage());
        return e;
    }

    private static byte[] readAll(InputStream in) throws CompilerServiceGrammarException
    {
        // A null stream, for example from a locator, gives a grammar error instead of a
        // NullPointerException.
        if (in == null)
            throw new CompilerServiceGrammarException("the grammar document cannot be read");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;)
                out.write(buf, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            throw new CompilerServiceGrammarException("cannot read the grammar: " + e.getMessage(), e);
        }
    }

    private static GrammarDocumentLocator getDocument(GrammarDocumentService gds, String base, String location,
                                                      String mediaType) throws CompilerServiceGrammarException
    {
        try {
            // A null locator and a service exception both become "document not found", the latter
            // with the service's message added.
            GrammarDocumentLocator doc = gds.getDocument(base, location, mediaType);
            if (doc == null)
                throw new CompilerServiceGrammarException("document not found: " + location);
            return doc;
        } catch (GrammarDocumentServiceException e) {
            throw new CompilerServiceGrammarException("document not found: " + location + ": " + e.getMessage());
        }
    }

    /** Loads the grammar in bytes (or text) and everything it names; returns its rule names. */
    private String[] load(String uri, byte[] bytes, String text, String mediaType, GrammarDocumentService gds)
        throws CompilerServiceException
    {
        // Bytes count as precompiled when the media type says so or the first four bytes read
        // "PKG1"; those bytes are then kept unparsed.
        if (bytes != null && (DocumentMedia.isPreCompiled(mediaType)
                              || (bytes.length >= 4 && new String(bytes, 0, 4).equals("PKG1")))) {
            session.precompiled = bytes;
            return PRECOMPILED_GRAMMAR;
        }
        // Order matters: checkHeader settles mode and language before loadExternals copies them
        // into external grammars that declare none.
        IBMGrammar g = parse(uri, bytes, text, mediaType);
        session.grammar = g;
        checkHeader(g);
        declare(g, null, gds);
        loadExternals(g, gds);
        List names = new ArrayList();
        // The default rule comes first, then the other public rules in getPublicRules order
        // without repeating it. With public rules a and b and root b, the result is [b, a].
        String first = defaultRule(g);
        names.add(first);
        List pub = g.getPublicRules();
        for (int i = 0; i < pub.size(); i++)
            if (!pub.get(i).equals(first))
                names.add(pub.get(i));
        // A reference that does not resolve from any returned rule fails the whole load.
        for (int i = 0; i < names.size(); i++)
            check(g, (String) names.get(i));
        return (String[]) names.toArray(new String[names.size()]);
    }

    private IBMGrammar parse(String uri, byte[] bytes, String text, String mediaType)
        throws CompilerServiceGrammarException, CompilerServiceNotSupportedException
    {
        // An explicit media type decides the format; an unknown type, or a lexicon type, falls
        // back to sniffing the start of the document.
        int format = DocumentMedia.getFormat(mediaType);
        String head = (text != null) ? text : new String(bytes, 0, Math.min(bytes.length, 200));
        // Removes a byte order mark, whether it came through as U+FEFF or as its three UTF-8 bytes
        // decoded one character per byte.
        head = head.replace("\uFEFF", "").replace("\u00EF\u00BB\u00BF", "").trim();
        // "#ABNF" means ABNF, "#JSGF" means JSGF, and a leading '<' means XML; anything else is
        // rejected.
        if (format == DocumentMedia.UNKNOWN || format == DocumentMedia.LEXICON) {
            if (head.startsWith("#ABNF"))
                format = DocumentMedia.SRGS_ABNF;
            else if (head.startsWith("#JSGF"))
                format = DocumentMedia.JSGF;
            else if (head.startsWith("<"))
                format = DocumentMedia.SRGS_XML;
            else
                throw new CompilerServiceGrammarException("unsupported grammar format"
                                                          + (mediaType == null ? "" : " " + mediaType));
        }
        if (format == DocumentMedia.SRGS_XML) {
            // Bytes are passed unread so the XML parser works out their encoding itself. The
            // system id lets relative references in the document resolve against uri.
            InputSource in = (text != null) ? new InputSource(new StringReader(text))
                                            : new InputSource(new ByteArrayInputStream(bytes));
            in.setSystemId(uri);
            return SRGSXMLReader.read(in, uri);
        }
        // Reached when a precompiled media type comes with Reader text, since load only keeps
        // bytes as a package.
        if (format == DocumentMedia.PRECOMPILED)
            throw new CompilerServiceGrammarException("a precompiled package cannot be given as text");
        // ABNF and JSGF bytes are decoded by the encoding named in their header.
        if (text == null)
            text = decode(bytes);
        return ABNFReader.read(text, uri, format == DocumentMedia.JSGF);
    }

    /** The text of an ABNF or JSGF document, in the encoding its header names (UTF-8 by default). */
    private static String decode(byte[] bytes) throws CompilerServiceGrammarException
    {
        // Looks at the first 200 bytes, up to the first ';', decoded with the platform charset.
        String ascii = new String(bytes, 0, Math.min(bytes.length, 200));
        int semi = ascii.indexOf(';');
        String[] header = (semi < 0 ? ascii : ascii.substring(0, semi)).trim().split("\\s+");
        // The third header word is the encoding: "#ABNF 1.0 ISO-8859-1;" gives "ISO-8859-1". With
        // no third word it is UTF-8.
        String enc = header.length > 2 ? header[2] : "UTF-8";
        try {
            return new String(bytes, enc);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new CompilerServiceGrammarException("unsupported encoding " + enc);
        }
    }

    /** Language and mode: declared, or taken from the service's settings. */
    private void checkHeader(Grammar g) throws CompilerServiceException
    {
        // A grammar with no mode declared takes Default-Mode.
        if (g.mode == null)
            g.mode = getProperty("IBMCompilerService.Default-Mode");
        if (!"voice".equals(g.mode) && !"dtmf".equals(g.mode))
            throw new CompilerServiceGrammarException("unknown mode \"" + g.mode + "\"");
        // Only voice grammars need a language. A dtmf grammar may keep none, and then the codepage
        // check below is skipped.
        if (g.language == null && "voice".equals(g.mode)) {
            String lang = getProperty("IBMCompilerService.Speech-Language");
            if (lang != null && lang.length() > 0)
                g.language = lang;
            else if (!isTrue("IBMCompilerService.languageDeclarationOptional"))
                throw new CompilerServiceGrammarException("the grammar declares no language");
        }
        // The language must map to a codepage; -1 from getCodepage means the language is not
        // supported.
        if (g.language != null && GrammarCodepages.getCodepage(g.language) == -1)
            throw new CompilerServiceUnsupportedLanguageException("Unsupported language: " + g.language);
    }

    /** Hands the grammar's meta data on, and reads its lexicons. */
    private void declare(IBMGrammar g, GrammarDocumentLocator doc, GrammarDocumentService gds)
        throws CompilerServiceGrammarException
    {
        // Each entry is {meta or http-equiv, name, content}. The locator is null for the top
        // grammar, which declare gets without one.
        for (int i = 0; i < g.metas.size(); i++) {
            String[] m = (String[]) g.metas.get(i);
            gds.setMetaData(doc, m[0], m[1], m[2]);
        }
        for (int i = 0; i < g.lexicons.size(); i++) {
            String[] lex = (String[]) g.lexicons.get(i);
            // "builtin:" lexicons are passed as they are; others are resolved against the grammar
            // and fetched with no base. lex[1] is the declared media type or null.
            String where = lex[0].startsWith("builtin:") ? lex[0] : g.getResolvedURI(lex[0]);
            GrammarDocumentLocator ldoc = getDocument(gds, null, where, lex[1]);
            try {
                InputSource in = new InputSource(new ByteArrayInputStream(readAll(ldoc.getInputStream())));
                // Lexemes from every lexicon add up in the session, and the last lexicon that
                // names an alphabet sets it.
                String alphabet = SRGSXMLReader.readLexicon(in, session.lexemes);
                if (alphabet != null)
                    session.alphabet = alphabet;
            } finally {
                gds.releaseDocument(ldoc);
            }
        }
    }

    /** Loads, once each, the documents that the rules of g (and of those documents) refer to. */
    private void loadExternals(IBMGrammar top, GrammarDocumentService gds) throws CompilerServiceException
    {
        // Breadth-first: each newly loaded grammar is queued so that its own references are loaded
        // too.
        LinkedList todo = new LinkedList();
        todo.add(top);
        while (!todo.isEmpty()) {
            IBMGrammar g = (IBMGrammar) todo.removeFirst();
            List refs = new ArrayList();
            List names = g.getRuleNames();
            for (int i = 0; i < names.size(); i++)
                collectRefs(g.getRule((String) names.get(i)).getExpansion(), refs);
            for (int i = 0; i < refs.size(); i++) {
                URIRuleRef ref = (URIRuleRef) refs.get(i);
                // A reference typed as precompiled cannot be built into the binary grammar, so it
                // stops the load.
                if (DocumentMedia.isPreCompiled(ref.getMediaType()))
                    throw new CompilerServiceGrammarException("a reference to a precompiled grammar cannot be compiled in: "
                                                              + ref.getName());
                String abs = g.getResolvedURI(ref.getURI());
                // Keyed by resolved absolute URI, each document is fetched once however many
                // grammars name it, and cycles end. References back to the top grammar load
                // nothing.
                if (abs.equals(top.getURI()) || session.externals.containsKey(abs))
                    continue;
                GrammarDocumentLocator doc = getDocument(gds, null, abs, ref.getMediaType());
                try {
                    // The grammar is parsed under the locator's absolute URI when it gives one, so
                    // its own relative references resolve from where it was found.
                    String where = doc.getAbsoluteURI() != null ? doc.getAbsoluteURI() : abs;
                    IBMGrammar ext = parse(where, readAll(doc.getInputStream()), null, ref.getMediaType());
                    // An external grammar takes the top mode when it declares none, and must match
                    // it otherwise: a voice grammar referring to a dtmf document fails.
                    if (ext.mode == null)
                        ext.mode = top.mode;
                    if (!ext.mode.equals(top.mode))
                        throw new CompilerServiceGrammarException("grammar " + abs + " is of mode " + ext.mode
                                                                  + ", not " + top.mode);
                    // The language is inherited in the same way but is not compared.
                    if (ext.language == null)
                        ext.language = top.language;
                    // Registered before its own references are followed, so a grammar that refers
                    // back to it does not load it twice.
                    session.externals.put(abs, ext);
                    declare(ext, doc, gds);
                    todo.add(ext);
                } finally {
                    gds.releaseDocument(doc);
                }
            }
        }
        // The top grammar is added last under its own URI, replacing any entry there; with a null
        // URI it is not added.
        if (session.externals.containsKey(top.getURI()))
            session.externals.remove(top.getURI());
        if (top.getURI() != null)
            session.externals.put(top.getURI(), top);
    }

    private static void collectRefs(SRGSObject x, List refs)
    {
        // Only URIRuleRef objects are collected; local references and other objects are searched
        // only for nested URIRuleRefs.
        if (x instanceof URIRuleRef)
            refs.add(x);
        else if (x instanceof SRGSObjectCollection)
            for (Enumeration e = ((SRGSObjectCollection) x).getSRGSObjects(); e.hasMoreElements();)
                collectRefs((SRGSObject) e.nextElement(), refs);
    }

    private String defaultRule(Grammar g) throws CompilerServiceGrammarException
    {
        // A declared root must name a rule of this grammar.
        if (g.root != null) {
            if (g.getRule(g.root) == null)
                throw new CompilerServiceGrammarException("the root rule '" + g.root + "' is not defined");
            return g.root;
        }
        List pub = g.getPublicRules();
        if (pub.isEmpty())
            throw new CompilerServiceGrammarException("the grammar has no root rule and no public rule");
        // With activatePublicRules "true" and two or more public rules, the default is the
        // "<public>" rule that covers them all; with one public rule it is that rule.
        if (isTrue("IBMCompilerService.activatePublicRules") && pub.size() > 1)
            return ALL_PUBLIC_RULES;
        return (String) pub.get(0);
    }

    /** Every reference reachable from the rule must resolve. */
    private void check(IBMGrammar g, String rule) throws CompilerServiceGrammarException
    {
        // "<public>" is no real rule, so it is not walked; its public rules are in the returned
        // names and are checked one by one.
        if (rule.equals(ALL_PUBLIC_RULES))
            return;
        try {
            // The walk uses the session, which holds the loaded externals; an InvalidRuleException
            // becomes a grammar error with its message.
            new RuleWalker().walk(g, rule, session);
        } catch (InvalidRuleException e) {
            throw new CompilerServiceGrammarException(e.getMessage());
        }
    }

    public String getGrammarProperty(String name)
    {
        // For a precompiled package, language and mode come from its header. Other names fall
        // through to session.grammar, which a precompiled load leaves null, so they give null.
        if (session.precompiled != null) {
            // a precompiled package tells its language and mode
            try {
                com.ibm.speech.pkg.PkgInfo pkg = new com.ibm.speech.pkg.PkgInfo(new ByteArrayInputStream(session.precompiled));
                // A language of "NULL" means none. '_' becomes '-', so "en_US" reads as "en-US".
                if (name.equals("language"))
                    return pkg.getLanguage() == null || pkg.getLanguage().equals("NULL") ? null
                           : pkg.getLanguage().replace('_', '-');
                // A value of 2 at index 11 of the package header reads as "dtmf"; anything else
                // reads as "voice".
                if (name.equals("mode"))
                    return pkg.getGrammarHeader()[11] == 2 ? "dtmf" : "voice";
            } catch (IOException e) {
                return null;
            }
        }
        // Before any load, or after a failed one, there is no grammar and every name gives null.
        Grammar g = session.grammar;
        if (g == null)
            return null;
        if (name.equals("language"))
            return g.language;
        if (name.equals("mode"))
            return g.mode;
        if (name.equals("root"))
            return g.root;
        if (name.equals("tag-format"))
            return g.tagFormat;
        return null;
    }

    // ------------------------------------------------------------------ output

    public void writeBGF(String ruleName, OutputStream out, boolean littleEndian)
        throws CompilerServiceException, IOException
    {
        try {
            // The same builder as compileRule, but the BGF is written straight out in the byte
            // order asked for. Builder failures are recorded through failed.
            buildBGF(ruleName).write(out, littleEndian);
        } catch (CompilerServiceException e) {
            throw failed(e);
        } catch (com.ibm.speech.grammar.bgf.StringPoolException e) {
            throw failed(new CompilerServiceGrammarException(e.getMessage(), e));
        }
    }

    public void compileRule(String ruleName, OutputStream out) throws CompilerServiceException, IOException
    {
        // The precompiled bytes are copied out as they are; ruleName plays no part.
        if (session.precompiled != null) {
            InputStream in = new ByteArrayInputStream(session.precompiled);
            try {
                // The copy is switched to native byte order when the package was written in the
                // other order.
                if (PkgSwapStreamFactory.detectByteOrder(session.precompiled) != ByteOrder.nativeOrder())
                    in = PkgSwapStreamFactory.makeStream(in, ByteOrder.nativeOrder());
            } catch (com.ibm.speech.pkg.PkgException e) {
                throw failed(new CompilerServiceGrammarException(e.getMessage()));
            }
            byte[] buf = new byte[8192];
            // Copies until read returns -1 or 0.
            for (int n; (n = in.read(buf)) > 0;)
                out.write(buf, 0, n);
            return;
        }
        try {
            // The BGF is built and checked first, so a bad rule fails before any Compiler is made.
            BGFData.trio tr = buildBGF(ruleName).getData();
            // Compiler.create loads the class named by the Compiler setting by reflection, so this
            // is where a missing builder shows up.
            if (compiler == null)
                compiler = Compiler.create();
            // The client session object is set on every call, because object properties can change
            // between compiles.
            compiler.setClientSession(objProperties.get("IBMCompilerService.Object.ClientSession"));
            int rc = compiler.packageNIO(tr, options(), getProperty("IBMCompilerService.TaskId"),
                                         getProperty("IBMCompilerService.SPCH_ROOT"),
                                         Channels.newChannel(out), new byte[4096]);
            // The builder's messages are added before rc is checked, so writeMessages shows them
            // even when the build fails.
            String[] msgs = compiler.getMessages();
            for (int i = 0; msgs != null && i < msgs.length; i++)
                session.messages.add(msgs[i]);
            // A nonzero return is a failure, and its message includes the builder's first message
            // if there is one.
            if (rc != 0)
                throw new CompilerServiceException("the package builder failed (" + rc + ")"
                                                   + (msgs == null || msgs.length == 0 ? "" : ": " + msgs[0]));
        } catch (CompilerServiceException e) {
            throw failed(e);
        } catch (IOException e) {
            // Write errors on out reach the caller as they are and are not recorded.
            throw e;
        } catch (Exception e) {
            // Any other failure in making or running the Compiler, reflection errors included, is
            // reported as having no package builder.
            throw failed(new CompilerServiceException("no package builder: " + e, e));
        } catch (LinkageError e) {
            // LinkageError is not an Exception, so it needs its own catch to be reported the same
            // way.
            throw failed(new CompilerServiceException("no package builder: " + e, e));
        }
    }

    private int options()
    {
        // For example: keepTags and autoUseTags "true", addParseTags "false", Save-Grammar-PKG
        // "all", addOptionsToStream "false" gives 0x1 | 0x4 = 5.
        int options = 0;
        if (isTrue("compiler.keepTags") && isTrue("IBMCompilerService.autoUseTags"))
            options |= OPT_KEEP_TAGS;
        if (isTrue("compiler.addParseTags"))
            options |= OPT_ADD_PARSE_TAGS;
        // String.valueOf turns a missing property into "null", which contains no "all", instead of
        // throwing.
        if (String.valueOf(getProperty("IBMCompilerService.Save-Grammar-PKG")).indexOf("all") >= 0)
            options |= OPT_FULL_PKG;
        if (isTrue("IBMCompilerService.addOptionsToStream"))
            options |= OPT_WRITE_FLAGS;
        return options;
    }

    public void writeMessages(OutputStream out) throws IOException
    {
        // Each message is followed by '\n'. With no messages an empty text is still written.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < session.messages.size(); i++)
            sb.append(session.messages.get(i)).append('\n');
        // The text goes into a package as a "MSGS" entry.
        PKGWriter w = new PKGWriter(Channels.newChannel(out));
        w.addText("MSGS", sb.toString());
        w.write();
    }

    // ------------------------------------------------------------------ binary grammar

    /** Writes a rule, the rules it reaches and the lexicon into a binary grammar. */
    private BGFData buildBGF(String ruleName) throws CompilerServiceException
    {
        // After a precompiled load the session has no grammar, so building fails here.
        IBMGrammar top = session.grammar;
        if (top == null)
            throw new CompilerServiceGrammarException("no grammar is loaded");
        // Any rule name is allowed, not only the ones loadGrammar returned, so it is checked for
        // existence and walked again.
        if (!ruleName.equals(ALL_PUBLIC_RULES) && top.getRule(ruleName) == null)
            throw new CompilerServiceGrammarException("rule '" + ruleName + "' is not defined");
        check(top, ruleName);
        try {
            return new BGFBuilder(top).build(ruleName);
        } catch (com.ibm.speech.grammar.bgf.StringPoolException e) {
            throw new CompilerServiceGrammarException(e.getMessage(), e);
        }
    }

    /**
     * Made once for each build. It writes rules one at a time: the rules queue holds named rules
     * still to write, and the temporary rules made while writing one rule are written right after
     * it.
     */
    private class BGFBuilder
    {
        private final IBMGrammar top;
        private final BGFData bgf;
        /**
         * Read when the builder is made, so property changes during a build do not apply.
         */
        private final boolean keepTags = (options() & OPT_KEEP_TAGS) != 0;
        /** Rules still to write: {grammar, name}; temporary rules: {id, expansion}. */
        private final LinkedList rules = new LinkedList();
        /**
         * Holds "#name" for top-grammar rules and "uri#name" for others, so each rule is queued,
         * and written, once.
         */
        private final Set queued = new HashSet();
        private final LinkedList temps = new LinkedList();
        /**
         * Temporary rule ids start at 1 and count up within this build.
         */
        private int nextTemp = 1;

        BGFBuilder(IBMGrammar top) throws com.ibm.speech.grammar.bgf.StringPoolException
        {
            this.top = top;
            // A grammar with no language gives BGFData a null Locale.
            Locale lang = top.language == null ? null : toLocale(top.language);
            bgf = new BGFData(lang);
        }

        BGFData build(String ruleName) throws com.ibm.speech.grammar.bgf.StringPoolException,
                                              CompilerServiceGrammarException
        {
            // The root may be "<public>", which the branch below defines.
            bgf.setRoot(ruleName);
            if (top.tagFormat != null)
                bgf.setTagFormat(top.tagFormat);
            bgf.setPkgFormat(String.valueOf(getProperty("IBMCompilerService.Save-Grammar-PKG")));
            if (isTrue("IBMCompilerService.addOptionsToStream"))
                bgf.setCompilingFlags(options());
            // dtmf grammars get decoding flag 2, all others 1.
            if (top.mode != null)
                bgf.setDecodingFlags("dtmf".equals(top.mode) ? 2 : 1);
            if (session.alphabet != null)
                bgf.setAlphabet(session.alphabet);
            // "<public>" is made here as a rule with one alternative of weight 1 for each public
            // rule, each a single reference that also queues that rule.
            if (ruleName.equals(ALL_PUBLIC_RULES)) {
                bgf.AddRule(ruleName);
                List pub = top.getPublicRules();
                for (int i = 0; i < pub.size(); i++) {
                    bgf.AddAlt(1.0f);
                    reference(top, (String) pub.get(i), 1, 1);
                    bgf.EndAlt();
                }
                bgf.EndRule();
            } else {
                queue(top, ruleName);
            }
            // The queue grows while rules are written, as references are found, and the loop ends
            // when no new rule has turned up.
            while (!rules.isEmpty()) {
                Object[] r = (Object[]) rules.removeFirst();
                IBMGrammar g = (IBMGrammar) r[0];
                String name = (String) r[1];
                // Top-grammar rules are named plainly; rules of other grammars are named by
                // grammar URI and name.
                if (g == top)
                    bgf.AddRule(name);
                else
                    bgf.AddRule(g.getURI(), name);
                alternatives(g, g.getRule(name).getExpansion());
                bgf.EndRule();
                // Temporary rules made while writing a temporary rule join the same list, so this
                // loop drains nested ones too.
                while (!temps.isEmpty()) {
                    Object[] t = (Object[]) temps.removeFirst();
                    bgf.AddRule(((Integer) t[0]).intValue());
                    alternatives((IBMGrammar) t[1], (SRGSObject) t[2]);
                    bgf.EndRule();
                }
            }
            // Lexemes are written after all rules. Each lexeme's first string goes in through
            // getSpellingId, with its second string beside it.
            for (int i = 0; i < session.lexemes.size(); i++) {
                String[] lex = (String[]) session.lexemes.get(i);
                bgf.AddBSF(bgf.getSpellingId(lex[0]), lex[1]);
            }
            return bgf;
        }

        private void queue(IBMGrammar g, String name)
        {
            // The same key scheme as queued, so a rule reached from several places is written
            // once.
            String key = (g == top ? "" : g.getURI()) + "#" + name;
            if (queued.add(key))
                rules.add(new Object[] { g, name });
        }

        /** The alternatives of an expansion: those of a lone one-of, else the expansion itself. */
        private void alternatives(IBMGrammar g, SRGSObject x) throws com.ibm.speech.grammar.bgf.StringPoolException,
                                                                     CompilerServiceGrammarException
        {
            // An unrepeated Item whose only child is a OneOf gives that OneOf's alternatives
            // directly, instead of one alternative that calls a temporary rule.
            if (x instanceof Item && !((Item) x).isRepeated() && ((Item) x).size() == 1
                && ((Item) x).get(0) instanceof OneOf)
                x = ((Item) x).get(0);
            // An empty one-of is written as one alternative that cannot match, VOID.
            if (x instanceof OneOf && ((OneOf) x).size() == 0) {
                bgf.AddAlt(1.0f);
                bgf.AddVOID();
                bgf.EndAlt();
            } else if (x instanceof OneOf) {
                OneOf o = (OneOf) x;
                for (int i = 0; i < o.size(); i++) {
                    Item alt = (Item) o.get(i);
                    // Weights of 0 or less, including the -1 that the ABNF reader stores for no
                    // weight, are written as 1.0.
                    bgf.AddAlt(alt.weight > 0 ? alt.weight : 1.0f);
                    // A repeated alternative goes through symbol so its repeat counts are kept; a
                    // plain one is written inline.
                    if (alt.isRepeated())
                        symbol(g, alt);
                    else
                        sequence(g, alt);
                    bgf.EndAlt();
                }
            } else {
                // Anything other than a OneOf must be an Item here, and it becomes a single
                // alternative of weight 1.
                bgf.AddAlt(1.0f);
                sequence(g, (Item) x);
                bgf.EndAlt();
            }
        }

        private void sequence(IBMGrammar g, Item seq) throws com.ibm.speech.grammar.bgf.StringPoolException,
                                                             CompilerServiceGrammarException
        {
            // When the symbols add nothing to the token count, for example a body of tags only
            // with tags dropped, NULL is written so the alternative still holds a symbol.
            int written = bgf.getTokensCount();
            for (int i = 0; i < seq.size(); i++)
                symbol(g, seq.get(i));
            if (bgf.getTokensCount() == written)
                bgf.AddNULL();
        }

        private void symbol(IBMGrammar g, SRGSObject x) throws com.ibm.speech.grammar.bgf.StringPoolException,
                                                               CompilerServiceGrammarException
        {
            // Tokens become terminals; tags become annotations only when tags are kept, and
            // otherwise are dropped.
            if (x instanceof Token) {
                bgf.AddTerminal(((Token) x).getText());
            } else if (x instanceof Tag) {
                if (keepTags)
                    bgf.AddAnnotation(((Tag) x).getText());
            } else if (x instanceof RuleRef) {
                ref(g, (RuleRef) x, 1, 1);
            } else if (x instanceof OneOf) {
                // A nested one-of becomes a temporary rule that is referenced once here.
                temp(g, x, 1, 1);
            } else if (x instanceof Item) {
                Item item = (Item) x;
                // An unrepeated Item is written inline, so plain grouping leaves no trace in the
                // output.
                if (!item.isRepeated()) {
                    sequence(g, item);
                } else if (item.size() == 1 && item.get(0) instanceof Token) {
                    // A repeated lone token carries its counts on the terminal: "yes <1-3>" gives
                    // AddTerminal("yes", 1, 3).
                    bgf.AddTerminal(((Token) item.get(0)).getText(), item.repeatMin, item.repeatMax);
                } else if (item.size() == 1 && item.get(0) instanceof RuleRef
                           && !(item.get(0) instanceof SpecialRuleRef)) {
                    // A repeated lone rule reference carries its counts on the reference. Special
                    // references take the temporary rule path below, since ref drops counts for
                    // them.
                    ref(g, (RuleRef) item.get(0), item.repeatMin, item.repeatMax);
                } else {
                    // The copy is unrepeated, so when written as a temporary rule a lone one-of
                    // inside it can be unwrapped into real alternatives, while the counts go on
                    // the reference to it.
                    Item body = new Item();
                    for (int i = 0; i < item.size(); i++)
                        body.add(item.get(i));
                    temp(g, body, item.repeatMin, item.repeatMax);
                }
            }
        }

        private void temp(IBMGrammar g, SRGSObject body, int min, int max)
        {
            // The body is only queued here, and written after the current rule ends; the reference
            // with its counts is written now.
            int id = nextTemp++;
            temps.add(new Object[] { new Integer(id), g, body });
            bgf.AddTempNonTerminal(id, min, max);
        }

        private void ref(IBMGrammar g, RuleRef ref, int min, int max)
            throws com.ibm.speech.grammar.bgf.StringPoolException, CompilerServiceGrammarException
        {
            // NULL and VOID map to their own symbols and any other special name to GARBAGE. min
            // and max play no part for them.
            if (ref instanceof SpecialRuleRef) {
                if (ref.getName().equals("NULL"))
                    bgf.AddNULL();
                else if (ref.getName().equals("VOID"))
                    bgf.AddVOID();
                else
                    bgf.AddGARBAGE();
                return;
            }
            IBMGrammar target = g;
            String name = ref.getName();
            // A URI reference is resolved through the session's loaded grammars; on failure the
            // session's exception message is thrown.
            if (ref instanceof URIRuleRef) {
                target = (IBMGrammar) session.resolveGrammar(g, ref);
                if (target == null)
                    throw new CompilerServiceGrammarException(session.getException().getMessage());
                name = ((URIRuleRef) ref).getRuleName();
                // A URI reference with no rule name stands for the target grammar's root.
                if (name == null)
                    name = target.root;
            }
            reference(target, name, min, max);
        }

        private void reference(IBMGrammar target, String name, int min, int max)
            throws com.ibm.speech.grammar.bgf.StringPoolException
        {
            // Rules of the top grammar are named plainly; others get their grammar URI and a
            // weight of -1. Either way the target rule is queued for writing.
            if (target == top)
                bgf.AddInternNonTerminal(name, min, max);
            else
                bgf.AddInternNonTerminal(target.getURI(), name, min, max, -1f);
            queue(target, name);
        }
    }

    /** "en-US" or "en_US" as a Locale. */
    static Locale toLocale(String lang)
    {
        // "en_US" and "en-US" both give Locale("en", "US"); "en" gives Locale("en"). Parts after
        // the second are dropped.
        String[] p = lang.replace('_', '-').split("-");
        return p.length > 1 ? new Locale(p[0], p[1]) : new Locale(p[0]);
    }
}
